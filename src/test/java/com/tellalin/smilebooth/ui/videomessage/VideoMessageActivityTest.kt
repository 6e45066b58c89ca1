/*
 * Launches VideoMessageActivity under Robolectric once an event has been stored and made active.
 * It checks that each mode extra shows its title and requests camera and microphone together, and
 * that denying the request shows the permission message. It also checks that saveVideoMessage
 * reports SAVED and files the recording in the share gallery as video/mp4. All tests work on the
 * one SmileBoothApplication from ApplicationProvider, so repository changes are visible to the
 * launched activity.
 */
package com.tellalin.smilebooth.ui.videomessage

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.videomessage.VideoMessageMode
import com.tellalin.smilebooth.videomessage.VideoMessageRecord
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class VideoMessageActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SmileBoothApplication>()
    private val event = PhotoboothEvent(
        id = "evento-video",
        name = "Boda",
        createdAt = Instant.now(),
        selectedFormat = PhotoFormat.STRIP,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD,
    )

    /**
     * runBlocking finishes all three repository calls before any activity is launched.
     */
    private fun activate() = runBlocking {
        // Loaded first, so the app's own start-up load can't replace the list after the event is added.
        app.container.eventRepository.load()
        app.container.eventRepository.add(event)
        app.container.eventRepository.selectActiveEvent(event.id)
    }

    /**
     * The mode is passed as a string extra. The returned ActivityScenario is closed by each
     * caller's use.
     */
    private fun launch(extra: String) = ActivityScenario.launch<VideoMessageActivity>(
        Intent(app, VideoMessageActivity::class.java).putExtra(VideoMessageActivity.EXTRA_MODE, extra),
    )

    @Test
    fun eachModeShowsItsScreenAndAsksForCameraAndMicrophone() {
        activate()
        // Each mode launches and closes a fresh activity, so lastRequestedPermission belongs to
        // that launch only.
        for ((extra, title) in listOf("classic" to "VIDEO MENSAJE", "signature" to "SIGNATURE CAM")) {
            launch(extra).use { scenario ->
                compose.waitForIdle()
                compose.onNodeWithText(title).assertExists()
                scenario.onActivity { activity ->
                    val request = shadowOf(activity).lastRequestedPermission
                    // The list comparison is order-sensitive: camera must come first, then audio.
                    assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), request.requestedPermissions.toList())
                }
            }
        }
    }

    @Test
    fun deniedPermissionShowsItsMessage() {
        activate()
        launch("signature").use { scenario ->
            compose.waitForIdle()
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                // Replies with the same request code and permissions, every one denied. For two
                // permissions the result is [DENIED, DENIED].
                activity.onRequestPermissionsResult(
                    request.requestCode,
                    request.requestedPermissions,
                    IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
                )
            }
            // Waits for the denial to recompose the screen before looking for its message.
            compose.waitForIdle()
            compose.onNodeWithText("Video Mensajes necesita permiso de cámara y micrófono.").assertExists()
        }
    }

    @Test
    fun savedVideoMessageAppearsInTheShareGalleryAsMp4() {
        // Writes 32 zero bytes, so sizeBytes below is 32.
        val file = File(app.filesDir, "mensaje.mp4").apply { writeBytes(ByteArray(32)) }
        val record = VideoMessageRecord(
            eventId = event.id,
            eventName = event.name,
            filePath = file.absolutePath,
            fileName = file.name,
            width = 1080,
            height = 1920,
            sizeBytes = file.length(),
            durationMillis = 4_000L,
            mode = VideoMessageMode.SIGNATURE_CAM,
        )
        // The phase callback keeps only the last phase reported. The event is not stored first;
        // saveVideoMessage gets it directly.
        var phase: VideoMessagePhase? = null
        runBlocking { saveVideoMessage(app, event, record, { phase = it }, {}) }
        assertEquals(VideoMessagePhase.SAVED, phase)
        // single() throws if the event has no session or more than one.
        val saved = app.container.shareGalleryRepository.sessions(event.id).single()
        assertEquals("video/mp4", saved.mimeType)
        assertEquals(file.absolutePath, saved.digitalFilePath)
    }
}
