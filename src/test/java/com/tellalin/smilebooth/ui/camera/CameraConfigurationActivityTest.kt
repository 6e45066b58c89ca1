/*
 * Checks that choosing PRO control and the "Poca luz" preset in CameraConfigurationActivity is
 * saved on the event. The test gives Robolectric's CameraManager one back camera, grants the
 * camera permission and stores an event. It then launches the activity with that event's id,
 * clicks through the form and presses "Guardar". The expected adjustments come from
 * CameraProPresetPolicy.apply, called with the standard settings switched to PRO, LOW_LIGHT, and
 * the zoom and exposure limits of CameraControlCapabilities.UNAVAILABLE. The stored value must
 * equal that result.
 */
package com.tellalin.smilebooth.ui.camera

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.camera.CameraControlCapabilities
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraControlMode
import com.tellalin.smilebooth.events.model.CameraProPreset
import com.tellalin.smilebooth.events.model.CameraProPresetPolicy
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics

@RunWith(RobolectricTestRunner::class)
class CameraConfigurationActivityTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<SmileBoothApplication>()

    @Test
    fun proModeAndTheLowLightPresetAreSavedOnTheEvent() {
        // One back camera on the host's camera service, which CameraX itself cannot open.
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        // Registering camera id "0" with these characteristics makes the camera service list
        // exactly one back-facing camera.
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val event = PhotoboothEvent(
            id = "evento-camara",
            name = "Boda",
            createdAt = Instant.now(),
            selectedFormat = PhotoFormat.POSTAL,
            captureSettings = CaptureSettings.STANDARD,
            offlineGallery = OfflineGallerySettings.STANDARD,
        )
        val repository = app.container.eventRepository
        runBlocking {
            // The repository is loaded before the add, so a later load cannot replace the list
            // that holds the new event.
            repository.load()
            repository.add(event)
        }

        ActivityScenario.launch<CameraConfigurationActivity>(
            Intent(app, CameraConfigurationActivity::class.java).putExtra(CameraConfigurationActivity.EXTRA_EVENT_ID, event.id),
        ).use {
            // Waits up to ten seconds for "Guardar" to appear before the first click.
            compose.waitUntil(10_000) { compose.onAllNodesWithText("Guardar").fetchSemanticsNodes().isNotEmpty() }
            compose.onNodeWithText("PRO").performScrollTo().performClick()
            // The presets scroll sideways inside the page, which is scrolled to its end first.
            compose.onNodeWithText("Guardar").performScrollTo()
            // Scrolling to the preset moves its sideways row; the page itself is already at its
            // end.
            compose.onNodeWithText("Poca luz").performScrollTo().performClick()
            compose.onNodeWithText("Guardar").performClick()

            // The save completes asynchronously, so the test waits until the stored adjustments
            // differ from STANDARD.
            compose.waitUntil(10_000) { repository.event(event.id)?.captureSettings?.cameraAdjustments != CameraAdjustmentSettings.STANDARD }
            // CameraX cannot open the host camera, so the expectation uses the UNAVAILABLE limits
            // for minimum zoom and exposure bias.
            val capabilities = CameraControlCapabilities.UNAVAILABLE
            val expected = CameraProPresetPolicy.apply(
                CameraAdjustmentSettings.STANDARD.copy(controlMode = CameraControlMode.PRO),
                CameraProPreset.LOW_LIGHT,
                capabilities.minimumZoomFactor,
                capabilities.minimumExposureBias,
                capabilities.maximumExposureBias,
            )
            assertEquals(expected, repository.event(event.id)?.captureSettings?.cameraAdjustments)
        }
    }
}
