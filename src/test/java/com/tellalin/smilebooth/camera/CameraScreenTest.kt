/*
 * CameraTestBase prepares each camera test. It registers the host activity and names
 * CameraDeviceStandIn in the smilebooth.cameraEngine system property. It grants camera permission
 * and reports a camera feature. It also offers helpers that store and select an event, show
 * CameraScreen, and wait while draining the main looper. CameraScreenTest checks the permission
 * prompts and the app-settings intent. It checks the no-camera message on both the camera screen
 * and its configuration route. It also checks that pressing CAMBIAR writes BACK into the stored
 * event.
 */
package com.tellalin.smilebooth.camera

import android.Manifest
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.stubs.CameraDeviceStandIn
import com.tellalin.smilebooth.ui.camera.CameraConfigurationRoute
import com.tellalin.smilebooth.ui.camera.CameraScreen
import com.tellalin.smilebooth.ui.camera.CameraViewModel
import com.tellalin.smilebooth.ui.camera.PhotoCaptureIntent
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Shared set-up for the camera tests: the stand-in camera, a granted permission and an active event. */
abstract class CameraTestBase {
    /**
     * Not annotated as a rule itself; the chain runs it after the activity has been registered.
     */
    val compose = createAndroidComposeRule<ComponentActivity>()

    // The compose rule hosts a plain ComponentActivity, which the app manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    val app: SmileBoothApplication get() = ApplicationProvider.getApplicationContext()

    @Before
    fun useStandInCamera() {
        // The property is set before each test and cleared in clearEngine, so its value does not
        // carry over to later tests in the same JVM.
        System.setProperty("smilebooth.cameraEngine", CameraDeviceStandIn::class.java.name)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // Set to present by default; the no-camera test turns it off after this runs.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
    }

    @After
    fun clearEngine() {
        System.clearProperty("smilebooth.cameraEngine")
    }

    fun activate(format: PhotoFormat, change: (PhotoboothEvent) -> PhotoboothEvent = { it }): PhotoboothEvent {
        // change lets a test adjust the event before it is stored; a zero countdown and a zero
        // pause keep captures from waiting.
        val event = change(
            PhotoboothEvent(
                id = "evento-${format.rawValue}",
                name = "Boda",
                createdAt = Instant.now(),
                selectedFormat = format,
                captureSettings = CaptureSettings.STANDARD.copy(countdownSeconds = 0, pauseBetweenShotsSeconds = 0.0),
                offlineGallery = OfflineGallerySettings.STANDARD,
                localPrintingEnabled = true,
            )
        )
        val repository = app.container.eventRepository
        // The repository calls run in order on the test thread: load, then add the event, then
        // mark it active.
        runBlocking {
            repository.load()
            repository.add(event)
            repository.selectActiveEvent(event.id)
        }
        return event
    }

    fun showCamera(intent: PhotoCaptureIntent = PhotoCaptureIntent.STANDARD): CameraViewModel {
        // ViewModelProvider scopes the instance to the activity, so each request within one test
        // returns the same CameraViewModel.
        val viewModel = ViewModelProvider(compose.activity, CameraViewModel.Factory)[CameraViewModel::class.java]
        compose.setContent { CameraScreen(viewModel, {}, {}, intent) }
        return viewModel
    }

    /**
     * Each poll drains the main looper first, so work posted there runs between checks; the wait
     * fails after 30 s.
     */
    fun waitFor(condition: () -> Boolean) = compose.waitUntil(timeoutMillis = 30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }
}

@RunWith(RobolectricTestRunner::class)
class CameraScreenTest : CameraTestBase() {
    @Test
    fun deniedPermissionOffersToAskAgainAndPermanentDenialOpensTheAppSettings() {
        // Runs after the @Before grant, so it overrides that grant for this test only.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        val viewModel = showCamera()
        compose.onNodeWithText("Solicitar permiso").assertExists()

        // A denial with the rationale flag set offers to ask again.
        viewModel.onPermissionResult(granted = false, shouldShowRationale = true)
        compose.onNodeWithText(app.getString(com.tellalin.smilebooth.R.string.camera_permission_request_again)).assertExists()

        // A denial without the rationale flag offers the app settings. The started intent's data
        // is a package URI, and its scheme-specific part is the package name.
        viewModel.onPermissionResult(granted = false, shouldShowRationale = false)
        compose.onNodeWithText(app.getString(com.tellalin.smilebooth.R.string.camera_permission_open_settings)).performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.action)
        assertEquals(app.packageName, started.data?.schemeSpecificPart)
    }

    @Test
    fun withoutACameraTheCameraAndItsConfigurationSaySo() {
        // Overrides the camera feature that useStandInCamera reported as present.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, false)
        val viewModel = ViewModelProvider(compose.activity, CameraViewModel.Factory)[CameraViewModel::class.java]
        // Observable state, so flipping it swaps the camera screen for the configuration route
        // inside the same composition.
        var configuration by mutableStateOf(false)
        compose.setContent {
            if (configuration) CameraConfigurationRoute(initialEventId = null, onBack = {}) else CameraScreen(viewModel, {}, {}, PhotoCaptureIntent.STANDARD)
        }
        compose.onNodeWithText("No hay cámaras disponibles").assertExists()

        configuration = true
        compose.onNodeWithText("Configuración de cámara").assertExists()
        compose.onNodeWithText("No hay cámaras disponibles").assertExists()
    }

    @Test
    fun switchingTheCameraSavesTheNewPositionOnTheActiveEvent() {
        val event = activate(PhotoFormat.STRIP)
        val viewModel = showCamera()
        // Waits for both a ready camera and a loaded active event, so the click below has an event
        // to update.
        waitFor { viewModel.status.value == CameraRuntimeStatus.Ready && viewModel.activeEvent.value != null }

        compose.onNodeWithText("CAMBIAR").performClick()
        // Passes only once the switch has been written to the stored copy of the event, not just
        // shown on screen.
        waitFor { app.container.eventRepository.event(event.id)?.captureSettings?.cameraPosition == CameraPosition.BACK }
    }
}
