/*
 * Tests the session renderer and template storage. For each format, solid red captures are
 * composed under a built-in test overlay, and the result's sizes are checked against
 * SessionCompositionPlanner and its pixels at the border and inside the photo. Other tests check
 * that an overlay or background of the wrong size is refused with its user message, and that a
 * saved strip template applies to a double-strip event and sets its shot count. The renderer and
 * the tests share one TemplateStorageService, so templates saved here are the ones it resolves.
 * testEvent is internal so other tests in the module can build a minimal event.
 */
package com.tellalin.smilebooth.composer

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.PostalOrientation
import com.tellalin.smilebooth.overlay.OverlayStorageService
import com.tellalin.smilebooth.template.PhotoTemplate
import com.tellalin.smilebooth.template.TemplateCanvasFormat
import com.tellalin.smilebooth.template.TemplateDefaults
import com.tellalin.smilebooth.template.TemplateStorageService
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The id "evento-1" matches the event id used when committing overlays below. The fixed creation
 * instant keeps the event the same on every run.
 */
internal fun testEvent(format: PhotoFormat, orientation: PostalOrientation = PostalOrientation.VERTICAL) = PhotoboothEvent(
    id = "evento-1",
    name = "Boda",
    createdAt = Instant.parse("2026-06-01T10:00:00Z"),
    selectedFormat = format,
    postalOrientation = orientation,
    captureSettings = CaptureSettings.STANDARD,
    offlineGallery = OfflineGallerySettings.STANDARD,
)

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SessionCompositionTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val overlays = OverlayStorageService(context)
    private val templates = TemplateStorageService(context)
    private val renderer = AndroidSessionCompositionRenderer(context, templateStorage = templates)

    private fun image(name: String, width: Int, height: Int, format: Bitmap.CompressFormat): File {
        val file = File(context.cacheDir, name)
        // eraseColor fills every pixel with red, so any pixel of the photo area should read red
        // after composing.
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // Quality 95 only affects JPEG. PNG is lossless and ignores it.
        file.outputStream().use { bitmap.compress(format, 95, it) }
        return file
    }

    private fun captures(count: Int) = List(count) { index ->
        val file = image("toma-$index.jpg", 400, 300, Bitmap.CompressFormat.JPEG)
        CameraCaptureAttempt.Success(file.absolutePath, file.name, file.length(), 0L, CameraPosition.BACK)
    }

    private fun overlay(format: PhotoFormat, orientation: PostalOrientation): String =
        overlays.commitStagedOverlay(overlays.createBuiltInTestOverlay(format, orientation).fileName, "evento-1")

    @Test
    fun eachFormatComposesAtThePlannerSizeWithTheOverlayOnTop() {
        listOf(
            PhotoFormat.POSTAL to PostalOrientation.VERTICAL,
            PhotoFormat.POSTAL to PostalOrientation.HORIZONTAL,
            PhotoFormat.STRIP to PostalOrientation.VERTICAL,
            PhotoFormat.DOUBLE_STRIP to PostalOrientation.VERTICAL,
            PhotoFormat.MINI_POLAROID to PostalOrientation.VERTICAL,
        ).forEach { (format, orientation) ->
            val fileName = overlay(format, orientation)
            // The same file is set as both overlay names, so the overlay is found whichever name
            // the orientation reads.
            val event = testEvent(format, orientation).copy(overlayFileName = fileName, postalLandscapeOverlayFileName = fileName)
            // Each format receives exactly as many captures as it requires.
            val result = renderer.compose(event, captures(format.requiredShots))
            val plan = SessionCompositionPlanner.plan(format, orientation)

            assertEquals(format, result.format)
            assertEquals(plan.baseRecipe.width to plan.baseRecipe.height, result.gallery.width to result.gallery.height)
            // When the plan has no sheet recipe, the result must have no print sheet either, since
            // both sides are then null.
            assertEquals(plan.sheetRecipe?.let { it.width to it.height }, result.printSheet?.let { it.width to it.height })
            // The preview must be the very same artifact as the sheet or the gallery, as the plan
            // selects.
            assertEquals(if (plan.previewUsesSheet) result.printSheet else result.gallery, result.preview)
            val gallery = BitmapFactory.decodeFile(result.gallery.filePath)
            // The overlay's blue border covers the white margin; the photo shows inside it.
            val corner = gallery.getPixel(3, 3)
            assertTrue("$format $orientation", Color.blue(corner) > 200 && Color.red(corner) < 60)
            // At half the width and a y of 330 the pixel must be the red photo in every listed
            // format.
            val photo = gallery.getPixel(gallery.width / 2, 330)
            assertTrue("$format $orientation", Color.red(photo) > 200 && Color.blue(photo) < 60)
        }
    }

    @Test
    fun anOverlayOfAnotherSizeIsRefused() {
        // A postal overlay on a strip event must be refused, because its size differs from the
        // strip result.
        val event = testEvent(PhotoFormat.STRIP).copy(overlayFileName = overlay(PhotoFormat.POSTAL, PostalOrientation.VERTICAL))
        val error = assertThrows(IllegalArgumentException::class.java) { renderer.compose(event, captures(3)) }
        // The message names the strip result size, 600 × 1800 px.
        assertEquals(
            "El overlay no coincide con el resultado 600 × 1800 px. Vuelve a seleccionarlo desde Configuración.",
            error.message,
        )
    }

    @Test
    fun aSavedTemplateResolvesForItsEventAndSetsTheShots() {
        // The template has the strip defaults plus one added zone, and the test expects four shots
        // from it.
        val zones = TemplateDefaults.zones(TemplateCanvasFormat.STRIP) + TemplateDefaults.addZone(TemplateCanvasFormat.STRIP, 3)
        val saved = templates.save(PhotoTemplate(id = "plantilla-1", name = "Tira", format = TemplateCanvasFormat.STRIP, zones = zones))
        // The template is saved for the STRIP canvas but used by a DOUBLE_STRIP event, which must
        // still resolve it.
        val event = testEvent(PhotoFormat.DOUBLE_STRIP).copy(templateId = saved.id)

        assertEquals(saved.id, templates.resolvedTemplate(event)?.id)
        assertEquals(4, templates.requiredShots(event))
        val result = renderer.compose(event, captures(4))
        assertEquals(600 to 1800, result.gallery.width to result.gallery.height)
        // The double strip keeps a strip-sized gallery image and a 1200 × 1800 print sheet.
        assertEquals(1200 to 1800, result.printSheet?.let { it.width to it.height })
        // A postcard reads the same id, but the strip canvas does not fit it.
        val postal = event.copy(selectedFormat = PhotoFormat.POSTAL)
        // The postcard keeps the template id, but that template does not resolve, and the shot
        // count falls back to 1.
        assertNull(templates.resolvedTemplate(postal))
        assertEquals(1, templates.requiredShots(postal))
    }

    @Test
    fun aBackgroundOfAnotherSizeIsRefused() {
        // The background is 600 × 900 px, while a POSTAL background must be exactly 1200 × 1800
        // px.
        val file = image("fondo.png", 600, 900, Bitmap.CompressFormat.PNG)
        val error = assertThrows(IllegalArgumentException::class.java) {
            templates.importBackground("plantilla-2", Uri.fromFile(file), TemplateCanvasFormat.POSTAL)
        }
        assertEquals(
            "El fondo base debe medir exactamente 1200 × 1800 px. El archivo seleccionado mide 600 × 900 px.",
            error.message,
        )
    }
}
