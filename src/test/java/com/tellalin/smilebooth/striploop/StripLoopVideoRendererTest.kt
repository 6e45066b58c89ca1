/*
 * Renders a strip loop video from three small captures in the test environment, where render
 * reports that no H.264 encoder is available. It checks that render fails with that message and
 * leaves no mp4 in the event's StripLoop folder. The event has the strip format and has
 * stripLoopVideoEnabled set, so the renderer has a strip event with the loop switched on.
 */
package com.tellalin.smilebooth.striploop

import android.app.Application
import android.graphics.Bitmap
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StripLoopVideoRendererTest {
    @Test
    fun renderWithoutAnEncoderFailsWithItsMessageAndLeavesNoVideo() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        // Three 40x60 JPEGs written to the cache folder serve as the strip session's shots.
        val captures = (0 until 3).map { index ->
            val file = File(context.cacheDir, "shot$index.jpg")
            file.outputStream().use { Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it) }
            CameraCaptureAttempt.Success(file.absolutePath, file.name, file.length(), 0L, CameraPosition.FRONT)
        }
        val event = PhotoboothEvent(
            id = "evento-1",
            name = "Boda",
            createdAt = Instant.now(),
            selectedFormat = PhotoFormat.STRIP,
            captureSettings = CaptureSettings.STANDARD,
            offlineGallery = OfflineGallerySettings.STANDARD,
            stripLoopVideoEnabled = true,
        )
        // runCatching keeps whatever render throws so its message can be compared. If render
        // returns normally, error is null and the assertion fails.
        val error = runCatching { StripLoopVideoRenderer(context).render(event, captures) }.exceptionOrNull()
        assertEquals("El dispositivo no ofrece un codificador H.264 para el GIF social.", error?.message)
        val output = File(context.filesDir, "SmileBooth/StripLoop/evento-1")
        // orEmpty() covers a folder that was never created, where listFiles() returns null, and
        // that case passes too.
        assertFalse(output.listFiles().orEmpty().any { it.extension == "mp4" })
    }
}
