/*
 * Checks the AutoSync upload client and the local ledger against an upload server built on the
 * shared cloud fixture. bootstrap signs in, provisions a device twice to check it gets the same
 * id, and returns a bootstrap result whose uploadToken the tests use. pendingItem writes a file,
 * queues it in the ledger and takes it back as the next eligible item. Each test builds new fields
 * and closes the cloud afterwards.
 */
package com.tellalin.smilebooth.cloudsync

import android.app.Application
import com.tellalin.smilebooth.smileai.CloudTestFixtures
import com.tellalin.smilebooth.smileai.CloudTestFixtures.context
import com.tellalin.smilebooth.smileai.CloudTestFixtures.metadata
import com.tellalin.smilebooth.stubs.AutoSyncStandIn
import com.tellalin.smilebooth.stubs.SmileAIStandIn
import java.io.File
import java.time.Instant
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The upload path behind the licence check: client and ledger against the upload stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmileCloudAutoSyncClientTest {
    private val cloud = CloudTestFixtures.cloud()
    /**
     * Uploaded files land under cacheDir/cloud-uploads, and the tests read them back through
     * server.root.
     */
    private val server = AutoSyncStandIn(cloud, SmileAIStandIn.installProvisioning(cloud), File(context.cacheDir, "cloud-uploads"))
    private val accounts = CloudTestFixtures.accountRepository()
    private val client = SmileCloudAutoSyncClient(cloud.baseUrl)
    private val ledger = CloudAutoSyncLedger(context)
    private val event = CloudTestFixtures.event()

    @After
    fun tearDown() = cloud.close()

    private fun bootstrap(): CloudBootstrapResult = runBlocking {
        val session = CloudTestFixtures.signIn(cloud, accounts)
        val identity = accounts.ensureIdentity()
        val deviceId = client.provisionDevice(session, identity, metadata)
        // Provisioning again with the same session and identity must return the same device id.
        assertEquals(deviceId, client.provisionDevice(session, identity, metadata))
        client.bootstrap(event, identity, deviceId, metadata.name)
    }

    private fun pendingItem(): CloudUploadItem {
        // The fixed seed 7 gives the same 40,000 random bytes on every run.
        val file = File(context.filesDir, "SMILE_postal.jpg").apply { writeBytes(Random(7).nextBytes(40_000)) }
        ledger.enqueueLocalArtifact(event.id, "postal", file.path, file.name, file.length(), Instant.now())
        // The !! fails the test if the ledger does not offer the item just queued.
        return ledger.nextEligible(event.id)!!
    }

    @Test
    fun uploadsTheFileIntactAndAnswersARepeatAsDuplicate() {
        val token = bootstrap().uploadToken
        val item = pendingItem()

        val first = client.upload(item, token)
        assertFalse(first.duplicate)
        // The stored remote copy must match the local file byte for byte.
        assertArrayEquals(File(item.filePath).readBytes(), File(server.root, first.remotePath).readBytes())
        ledger.markUploaded(item.id, first.remotePath)
        assertEquals(1, ledger.counts(event.id).uploaded)

        // Uploading the same item again must be reported as a duplicate and point to the first
        // remote path.
        val again = client.upload(item, token)
        assertTrue(again.duplicate)
        assertEquals(first.remotePath, again.remotePath)
    }

    @Test
    fun aStaleUploadTokenGivesA401() {
        val stale = bootstrap().uploadToken
        // A second bootstrap issues a new token, so the first one is stale and the server must
        // answer 401.
        bootstrap()
        val item = pendingItem()
        // The item moves to uploading and then failed, to check the ledger's attempt bookkeeping.
        ledger.markUploading(item.id)

        val error = assertThrows(CloudAutoSyncException::class.java) { client.upload(item, stale) }
        assertEquals(401, error.statusCode)
        // A next attempt time of 0 makes the failed item eligible at once, so nextEligible can
        // return it below.
        ledger.markFailed(item.id, error.message, nextAttemptAtMillis = 0L)
        assertEquals(1, ledger.counts(event.id).failed)
        val failed = ledger.nextEligible(event.id)!!
        // One failure counts as one attempt and records when it happened.
        assertEquals(1, failed.attempts)
        assertNotNull(failed.lastAttemptAt)
    }
}
