package com.tellalin.smilebooth.smileai

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.SmileAIEventSettings
import com.tellalin.smilebooth.smileai.CloudTestFixtures.context
import com.tellalin.smilebooth.smileai.CloudTestFixtures.metadata
import com.tellalin.smilebooth.stubs.SmileAIStandIn
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmileAIPhotoPipelineTest {
    private val cloud = CloudTestFixtures.cloud()
    private val accounts = CloudTestFixtures.accountRepository()
    private val repository = SmileAIRepository(accounts, metadata, SmileAIProvisioningClient(cloud.baseUrl), SmileAIClient(cloud.baseUrl))
    private val event = CloudTestFixtures.event().copy(smileAISettings = SmileAIEventSettings(isEnabled = true, styleSlug = "sepia"))
    /**
     * The folder where the pipeline is expected to put this event's generated images.
     */
    private val results = File(context.filesDir, "SmileBooth/SmileAIResults/${event.id}")

    @After
    fun tearDown() = cloud.close()

    /** A 300×300 JPEG shot, as the camera stores it. */
    private fun shot(): CameraCaptureAttempt.Success {
        val file = File(context.filesDir, "original.jpg")
        val bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(200, 40, 40)) }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        return CameraCaptureAttempt.Success(file.path, file.name, file.length(), 0L, CameraPosition.FRONT)
    }

    @Test
    fun turnsTheShotIntoAStoredJpegAndTakesACredit() = runBlocking {
        SmileAIStandIn(cloud, startingCredits = 2)
        CloudTestFixtures.signIn(cloud, accounts)
        val pipeline = SmileAIPhotoPipeline(context, repository)

        val result = pipeline.generate(event, shot(), "op-1")

        val stored = File(result.generatedCapture.filePath)
        assertEquals(results, stored.parentFile)
        // inJustDecodeBounds makes decodeFile read only the image size into outWidth and
        // outHeight, without decoding the pixels.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(stored.path, bounds)
        // The 300x300 shot comes back as 200x300, and the reported size must match the size of the
        // file actually written.
        assertEquals(200 to 300, result.generation.pixelWidth to result.generation.pixelHeight)
        assertEquals(200 to 300, bounds.outWidth to bounds.outHeight)
        assertEquals("sepia", result.generation.styleSlug)
        // Starting from two credits, one generation leaves one, both in the result and in a fresh
        // refresh from the server.
        assertEquals(1, result.generation.creditsAvailable)
        assertEquals(1, repository.refresh().first.credits.available)
    }

    @Test
    fun withNoCreditsLeftItFailsAndStoresNothing() {
        SmileAIStandIn(cloud, startingCredits = 0)
        CloudTestFixtures.signIn(cloud, accounts)
        val pipeline = SmileAIPhotoPipeline(context, repository)

        val error = assertThrows(SmileAICloudException::class.java) {
            runBlocking { pipeline.generate(event, shot(), "op-2") }
        }
        // The message is compared exactly, including the available count of 0.
        assertEquals("Smile IA no tiene créditos suficientes. Disponibles: 0.", error.message)
        // Walks the whole SmileAIResults root, not only this event's folder, so no file may be
        // left anywhere under it.
        assertFalse(File(context.filesDir, "SmileBooth/SmileAIResults").walk().any { it.isFile })
    }
}
