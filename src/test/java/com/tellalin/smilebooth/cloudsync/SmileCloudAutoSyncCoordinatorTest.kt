/*
 * Checks that the AutoSync coordinator queues a finished session without uploading it when
 * AutoSync cannot run: with no licence it reports ERROR, and with no validated network it reports
 * OFFLINE. The coordinator is built from the cloud fixture, a ledger, a keystore-backed binding
 * store and CloudConnectivity over the Robolectric network shadow. registerSession sets the
 * network state first, then adds the event, signs in, writes a rendered file, calls
 * registerAndSync and waits on the statuses flow. In both cases the server's upload root must
 * never be created.
 */
package com.tellalin.smilebooth.cloudsync

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET
import android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED
import com.tellalin.smilebooth.composer.RenderedArtifact
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.gallery.GalleryRepository
import com.tellalin.smilebooth.smileai.CloudTestFixtures
import com.tellalin.smilebooth.smileai.CloudTestFixtures.context
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import com.tellalin.smilebooth.stubs.AutoSyncStandIn
import com.tellalin.smilebooth.stubs.SmileAIStandIn
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmileCloudAutoSyncCoordinatorTest {
    private val cloud = CloudTestFixtures.cloud()
    private val server = AutoSyncStandIn(cloud, SmileAIStandIn.installProvisioning(cloud), File(context.cacheDir, "cloud-uploads"))
    private val accounts = CloudTestFixtures.accountRepository()
    private val events = CloudTestFixtures.eventRepository()
    private val ledger = CloudAutoSyncLedger(context)
    private val coordinator = SmileCloudAutoSyncCoordinator(
        eventRepository = events,
        galleryRepository = GalleryRepository(context),
        accountRepository = accounts,
        cloudAccountService = CloudTestFixtures.accountService(cloud, accounts),
        metadata = CloudTestFixtures.metadata,
        client = SmileCloudAutoSyncClient(cloud.baseUrl),
        bindingStore = CloudAutoSyncBindingStore(context, KeystoreSecureStore(context, "smilecloud_autosync_secure", "smilecloud_autosync_secure_key")),
        ledger = ledger,
        connectivity = CloudConnectivity(context),
    )
    /**
     * AutoSync is turned on for the event so the coordinator takes its sessions.
     */
    private val event = CloudTestFixtures.event().copy(cloudAutoSyncEnabled = true)

    @After
    fun tearDown() = cloud.close()

    /** Registers a finished session and waits for the event's status to reach [phase]. */
    private fun registerSession(online: Boolean, phase: CloudAutoSyncPhase): CloudAutoSyncStatus = runBlocking {
        val network = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Online means both INTERNET and VALIDATED. Offline leaves the capabilities empty.
        if (online) listOf(NET_CAPABILITY_INTERNET, NET_CAPABILITY_VALIDATED).forEach { shadowOf(capabilities).addCapability(it) }
        // The capabilities are attached to the active network before registerAndSync runs.
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
        events.add(event)
        CloudTestFixtures.signIn(cloud, accounts)
        // Byte i is i.toByte(), so the 2048 values cycle through 0..127 and then -128..-1.
        val file = File(context.filesDir, "SMILE_postal.jpg").apply { writeBytes(ByteArray(2048) { it.toByte() }) }
        val artifact = RenderedArtifact(file.path, file.name, 1200, 1800, file.length())
        // The same artifact fills both artifact slots of the composed result.
        coordinator.registerAndSync(event, SessionComposedResult(PhotoFormat.POSTAL, artifact, artifact))
        // The wait stops at the first status map whose entry for the event has the wanted phase.
        // After 10,000 ms withTimeout throws TimeoutCancellationException, which fails the test.
        withTimeout(10_000) { coordinator.statuses.first { it[event.id]?.phase == phase } }.getValue(event.id)
    }

    @Test
    fun withoutALicenceTheSessionStaysPendingAndTheStatusIsError() {
        val status = registerSession(online = true, CloudAutoSyncPhase.ERROR)

        // The exact user-facing message is checked, so changing its wording breaks this test.
        assertEquals("Inicia sesión en Cuenta Smile y renueva la licencia para usar AutoSync.", status.lastError)
        assertEquals(1, status.pending)
        // Zero attempts means the coordinator never tried an upload, yet the item is still
        // eligible.
        assertEquals(0, ledger.nextEligible(event.id)?.attempts)
        assertFalse(server.root.exists())
    }

    @Test
    fun offlineItAttemptsNothing() {
        val status = registerSession(online = false, CloudAutoSyncPhase.OFFLINE)

        assertEquals(1, status.pending)
        assertEquals(0, ledger.nextEligible(event.id)?.attempts)
        // Being offline is not treated as an error, so lastError stays null.
        assertEquals(null, status.lastError)
        assertFalse(server.root.exists())
    }
}
