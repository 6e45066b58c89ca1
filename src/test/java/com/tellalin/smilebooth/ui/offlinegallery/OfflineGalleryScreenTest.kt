/*
 * Stores a new event, renders OfflineGalleryScreen for it in a Robolectric activity, and checks
 * that the screen shows the gallery URL. That URL is built from this machine's LAN IPv4 address,
 * the port in the gallery server's current state and the event slug. The test then rebuilds the QR
 * code from the drawn pixels, decodes it with ZXing and checks that it encodes the same URL.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryNetwork
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class OfflineGalleryScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The manifest declares no bare ComponentActivity, so the screen is hosted in one built directly.
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun showsTheEventUrlOnTheServerPortAndAQrOfIt() {
        // The cast works only because no @Config(application) is given, so Robolectric uses the
        // manifest's application class, whose container holds the repository and the server.
        val app = activity.application as SmileBoothApplication
        // The event's stored port differs from the one the server listens on.
        val event = PhotoboothEvent(
            id = "offline-1",
            name = "Fiesta local",
            createdAt = Instant.now(),
            selectedFormat = PhotoFormat.POSTAL,
            captureSettings = CaptureSettings.STANDARD,
            offlineGallery = OfflineGallerySettings.STANDARD.copy(port = 9191),
        )
        // runBlocking waits for the add to finish, so the event is stored before the screen looks
        // it up by id.
        runBlocking { app.container.eventRepository.add(event) }
        // checkNotNull throws IllegalStateException with this message when no address is found, so
        // the test fails plainly rather than expecting a URL containing "null".
        val address = checkNotNull(OfflineGalleryNetwork.currentIpv4Address()) { "this machine has no LAN address" }
        // The expected URL takes its port from the server's state rather than from the event's
        // 9191.
        val url = "http://$address:${app.container.offlineGalleryServer.state.value.port}/evento/${event.slug}"

        activity.setContent { OfflineGalleryScreen(event.id) {} }

        compose.onNodeWithText(url).assertExists()
        // Robolectric's PixelCopy never completes, so the window is drawn on a canvas and the QR cut from it.
        val bounds = compose.onNodeWithContentDescription("QR de la galería").fetchSemanticsNode().boundsInWindow
        val root = activity.window.decorView
        val window = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
        // toInt truncates the float bounds, for example a left of 12.7 becomes 12. createBitmap
        // throws IllegalArgumentException if the rectangle reaches past the drawn window.
        val qr = Bitmap.createBitmap(window, bounds.left.toInt(), bounds.top.toInt(), bounds.width.toInt(), bounds.height.toInt())
        // getPixels with a stride equal to the width fills the array row by row with ARGB ints,
        // the layout RGBLuminanceSource reads.
        val pixels = IntArray(qr.width * qr.height).also { qr.getPixels(it, 0, qr.width, 0, 0, qr.width, qr.height) }
        // HybridBinarizer turns the luminance into black and white modules. decode throws
        // NotFoundException when no QR is found, which fails the test.
        val decoded = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, pixels))))
        assertEquals(url, decoded.text)
    }
}
