/*
 * Checks, under Robolectric with the LanServiceDiscoveryStandIn shadow of NsdManager, that LAN
 * discovery finds a running PrintAssistantStandIn and that a probe of it returns its name and
 * printer. Discovery starts, reports READY with one service whose id and endpoint match the
 * assistant, then the found service is probed, and stopping discovery sets the state back to IDLE.
 */
package com.tellalin.smilebooth.print

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.stubs.LanServiceDiscoveryStandIn
import com.tellalin.smilebooth.stubs.PrintAssistantStandIn
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LanServiceDiscoveryStandIn::class])
class PrintAssistantDiscoveryTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun discoveryFindsTheAssistantAndTheProbeShowsItsNameAndPrinter() {
        PrintAssistantStandIn(folder.newFolder("jobs")).start().use { assistant ->
            val discovery = PrintAssistantDiscoveryService(ApplicationProvider.getApplicationContext())
            discovery.start()
            // single() fails on zero or several services; the shadow announces every running
            // assistant, so only this one may run.
            val found = discovery.services.value.single()
            assertEquals(PrintDiscoveryState.READY, discovery.state.value)
            assertEquals(assistant.assistantId, found.assistantId)
            assertEquals("127.0.0.1:${assistant.port}", found.endpointDescription)

            val probe = PrintAssistantPublicClient().probe(found)
            assertEquals(assistant.name, probe.identity.name)
            assertEquals(assistant.printerName, probe.status.printerName)
            discovery.stop()
            assertEquals(PrintDiscoveryState.IDLE, discovery.state.value)
        }
    }
}
