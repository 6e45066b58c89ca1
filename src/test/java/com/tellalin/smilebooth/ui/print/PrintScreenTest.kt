/*
 * Drives PrintScreen under Robolectric against local print assistants served from temporary
 * folders, with LAN discovery shadowed and an in-memory Android keystore installed before every
 * test. The first test checks that pairing without a Smile licence shows the refusal message and
 * leaves the assistant pending. The second checks that forgetting a selection while its probe is
 * still running leaves no identity. The third checks that reopening recent jobs turns an errored
 * job back to READY and leaves a sent one as SENT. Each screen gets its own PrintViewModel built
 * from real services on the application context.
 */
package com.tellalin.smilebooth.ui.print

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.SmileLicenseStore
import com.tellalin.smilebooth.print.PrintAssistantCredentialStore
import com.tellalin.smilebooth.print.PrintAssistantDiscoveryService
import com.tellalin.smilebooth.print.PrintAssistantPublicClient
import com.tellalin.smilebooth.print.PrintAssistantSettingsStore
import com.tellalin.smilebooth.print.PrintBridgeClient
import com.tellalin.smilebooth.print.PrintJobKind
import com.tellalin.smilebooth.print.PrintJobStatus
import com.tellalin.smilebooth.print.PrintProductionQueue
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.LanServiceDiscoveryStandIn
import com.tellalin.smilebooth.stubs.PrintAssistantStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [LanServiceDiscoveryStandIn::class])
class PrintScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()
    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Lazy, so the test body and viewModel() share one queue within a test, and the jobs enqueued
     * by a test are the ones the screen lists.
     */
    private val queue by lazy { PrintProductionQueue(context) }
    private val activity by lazy { Robolectric.buildActivity(ComponentActivity::class.java).setup().get() }

    @Before
    fun grantLocalNetwork() {
        // This must run before viewModel() creates KeystoreSecureStore. Calling it again in a
        // later test does nothing once the provider is in place.
        AndroidKeyStoreStandIn.install()
        // The permission is granted on the application's shadow before any screen starts
        // discovery.
        shadowOf(context).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES)
    }

    private fun viewModel(): PrintViewModel {
        // The credential store, identity service and licence store all read and write this one
        // secure store.
        val store = KeystoreSecureStore(context, "print_test_secure", "print_test_key")
        return PrintViewModel(
            PrintAssistantDiscoveryService(context), PrintAssistantPublicClient(), PrintAssistantSettingsStore(context), queue,
            PrintAssistantCredentialStore(store), PrintBridgeClient(), SmileDeviceIdentityService(store), SmileLicenseStore(store),
            SmileDeviceMetadata("Cabina 1", "Pixel", "15", "1.0"),
        )
    }

    /**
     * Polls for up to 10_000 ms and throws a timeout if the text never appears. onAllNodesWithText
     * is used because onNodeWithText would throw when there are zero or several matches.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun pairingWithoutALicenceIsRefusedWithTheMessage() {
        // use closes the assistant after the block, even when an assertion fails. Its printer name
        // appearing on screen shows that discovery has found it.
        PrintAssistantStandIn(folder.newFolder("jobs")).start().use { assistant ->
            activity.setContent { PrintScreen(viewModel(), onBack = {}) }
            waitForText(assistant.printerName)
            // The button may lie below the visible area, so it is scrolled into view before the
            // click.
            compose.onNodeWithText("Vincular con licencia Smile").performScrollTo().performClick()
            waitForText("Abre Cuenta e inicia sesión para obtener la licencia Smile firmada.")
            compose.onNodeWithText("Pendiente de vinculación").assertExists()
        }
    }

    @Test
    fun aProbeEndingAfterTheSelectionIsForgottenLeavesNoIdentity() {
        PrintAssistantStandIn(folder.newFolder("a"), name = "Smile Print A").start().use {
            // Both assistants stay open until the inner block ends. The nested use calls close B
            // first and then A.
            PrintAssistantStandIn(folder.newFolder("b"), name = "Smile Print B").start().use {
                val viewModel = viewModel()
                activity.setContent { PrintScreen(viewModel, onBack = {}) }
                // Both assistants must be discovered before selecting, so that there is a real
                // choice.
                compose.waitUntil(10_000) { viewModel.uiState.value.services.size == 2 }
                viewModel.select(viewModel.uiState.value.services.first())
                // The selection is forgotten at once, before the probe started by select can
                // answer.
                viewModel.forgetSelection()
                // The probe's answer reaches the state through the main looper, which waitForIdle runs.
                compose.waitUntil(10_000) { compose.waitForIdle(); !viewModel.uiState.value.isProbing }
                assertNull(viewModel.uiState.value.identity)
            }
        }
    }

    @Test
    fun reopeningTheLastJobsReturnsFailedOnesToReady() {
        // The content does not matter; the sheet only has to exist as a file for both jobs to
        // point at.
        val sheet = folder.newFile("sheet.jpg").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val failed = queue.enqueueReprint("evento-1", PrintJobKind.POSTAL_4X6, sheet.path, listOf(sheet.path))
        // The first job ends in error and the second is marked sent, so a single click covers both
        // cases.
        queue.markError(failed.id, "Impresora sin papel")
        val sent = queue.enqueueReprint("evento-1", PrintJobKind.POSTAL_4X6, sheet.path, listOf(sheet.path))
        queue.markSent(sent.id, "recibo-1")
        activity.setContent { PrintScreen(viewModel(), onBack = {}, showQueue = true) }

        compose.onNodeWithText("Reabrir últimos 8").performScrollTo().performClick()
        compose.waitForIdle()
        // Maps each job id to its status after the click, so each job can be checked on its own.
        val jobs = queue.jobs().associate { it.id to it.status }
        assertEquals(PrintJobStatus.READY, jobs[failed.id])
        assertEquals(PrintJobStatus.SENT, jobs[sent.id])
        // The button only appears once a job is READY again.
        compose.onNodeWithText("Enviar este trabajo").assertExists()
    }
}
