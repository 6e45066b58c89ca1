/*
 * Drives the real MainActivity under Robolectric through each top-level route and back again. The
 * single test installs AndroidKeyStoreStandIn, sets the camera-engine system property, grants
 * camera and audio permissions and stores one event, all before the activity is built. It then
 * walks a table of click paths from Home, each paired with a text its destination shows. After
 * each path it presses back once per click and checks that the three Home entries are present
 * again. The engine property is cleared after the test.
 */
package com.tellalin.smilebooth.ui

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tellalin.smilebooth.MainActivity
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.SmileAIEventSettings
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SmileBoothAppTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Finds the first node whose text contains the label or whose content description equals it.
     * It searches the unmerged tree so texts nested inside merged nodes are matched, and onFirst
     * lets a label shown more than once resolve to a single node.
     */
    private fun node(label: String): SemanticsNodeInteraction =
        compose.onAllNodes(hasText(label, substring = true) or hasContentDescription(label), useUnmergedTree = true).onFirst()

    @After
    fun clearEngine() {
        // System properties are process-wide, so the override set in the test is removed and later
        // tests in the same process run without it.
        System.clearProperty("smilebooth.cameraEngine")
    }

    @Test
    fun everyRouteOpensFromHomeAndBackReturnsHome() {
        AndroidKeyStoreStandIn.install()
        System.setProperty("smilebooth.cameraEngine", "com.tellalin.smilebooth.stubs.CameraDeviceStandIn")
        val app = RuntimeEnvironment.getApplication() as SmileBoothApplication
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Robolectric's package manager reports only the features that are set on it, so
        // FEATURE_CAMERA_ANY is declared explicitly alongside the granted permissions.
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // runBlocking waits until the event is stored, so "Fiesta" is already in the repository
        // when the activity starts.
        runBlocking {
            app.container.eventRepository.add(PhotoboothEvent(
                id = "fiesta", name = "Fiesta", createdAt = Instant.parse("2025-03-01T18:00:00Z"),
                selectedFormat = PhotoFormat.POSTAL, captureSettings = CaptureSettings.STANDARD,
                offlineGallery = OfflineGallerySettings.STANDARD,
                smileAISettings = SmileAIEventSettings(isEnabled = true),
            ))
        }
        // setup() takes the activity through create, start and resume, so its Compose content
        // exists before the empty compose rule looks for nodes.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val home = listOf("Crear evento", "Mis eventos", "Cuenta / Smile Cloud")
        home.forEach { node(it).assertExists() }

        val eventHome = listOf("Mis eventos", "Fiesta")
        // The route paths below are built on these shared prefixes; for example, detail is four
        // clicks deep.
        val detail = eventHome + listOf("Configuración", "Detalle del evento")
        // Clicks from Home to the route, then a text the route's screen shows.
        val routes = listOf(
            listOf("Mis eventos") to "Atrás", // events
            eventHome to "ELIGE TU EXPERIENCIA", // event-home
            eventHome + "Configuración" to "Experiencias", // event-configuration
            detail to "Ver galería", // event
            listOf("Crear evento") to "Nombre del evento", // editor
            eventHome + "FOTO" to " · ", // camera
            listOf("↻  Impresión") to "Smile Print", // print
            eventHome + "Impresión" to "Smile Print", // print-queue
            detail + "Ver galería" to "Aún no hay sesiones en esta galería.", // gallery
            detail + "Compartir galería" to "Aún no hay resultados para compartir.", // share-gallery
            eventHome + "BOOMERANG" to "Volver", // boomerang
            eventHome + "GENERAR CON IA" to "Smile IA", // smile-ai
            eventHome + "WI-FI / GALERÍA QR" to "Galería offline", // offline-gallery
            listOf("Cuenta / Smile Cloud") to "Acceso: ", // account
        )
        // Every path starts from Home. For example, detail + "Ver galería" is five clicks, so five
        // back presses follow before Home is checked.
        for ((clicks, expected) in routes) {
            clicks.forEach {
                // Buttons low in a scrolling form are brought on screen first; Home does not scroll.
                node(it).apply { runCatching { performScrollTo() } }.performClick()
                compose.waitForIdle()
            }
            node(expected).assertExists("$clicks should show $expected")
            // One back press per click, so Home reappears only if each click in the path pushed
            // exactly one screen.
            repeat(clicks.size) { activity.onBackPressedDispatcher.onBackPressed(); compose.waitForIdle() }
            home.forEach { node(it).assertExists("back from $clicks should show Home") }
        }
    }
}
