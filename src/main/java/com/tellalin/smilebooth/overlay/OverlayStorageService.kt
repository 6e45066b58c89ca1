/*
 * Manages overlay PNGs in app-private storage in two stages. An image is validated and written to
 * a drafts folder, either from a user-picked URI or drawn as a built-in test frame. Only a later
 * commit copies it into the overlays folder under an event-based name. Callers keep the draft name
 * from StagedOverlay and then either commit or discard it. The load, lookup and delete methods
 * take committed names.
 */
package com.tellalin.smilebooth.overlay

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation
import java.io.File
import java.io.FileOutputStream
import java.util.UUID
import kotlin.math.max
import kotlin.math.min

class OverlayStorageService(private val context: Context) {
    private val rootDirectory = File(context.filesDir, "SmileBooth")
    private val overlaysDirectory = File(rootDirectory, "Overlays")
    private val draftsDirectory = File(rootDirectory, "OverlayDrafts")

    fun stageOverlay(
        sourceUri: Uri,
        format: PhotoFormat,
        postalOrientation: PostalOrientation
    ): StagedOverlay {
        // Reads the whole file into memory, because the same bytes are checked, measured and then
        // written out unchanged.
        val rawData = context.contentResolver.openInputStream(sourceUri)?.use { it.readBytes() }
            ?: error("No se pudo leer el archivo seleccionado.")
        require(isPng(rawData)) { "El overlay debe ser un archivo PNG." }

        // inJustDecodeBounds fills only outWidth and outHeight without allocating pixels.
        // Undecodable data leaves them non-positive, which the next check catches.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(rawData, 0, rawData.size, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) { "El PNG seleccionado no contiene una imagen válida." }

        val requirement = OverlayContract.requirement(format, postalOrientation)
        // No scaling is done, so a 1200 × 1800 file is rejected when the format asks for 1800 ×
        // 1200.
        require(requirement.matches(bounds.outWidth, bounds.outHeight)) {
            "El overlay mide ${bounds.outWidth} × ${bounds.outHeight} px. Para ${format.title} debe medir exactamente ${requirement.description}."
        }

        // Folders are prepared only after validation, so a rejected file writes nothing.
        prepareDirectories()
        val fileName = "draft-${UUID.randomUUID().toString().lowercase()}.png"
        val destination = File(draftsDirectory, fileName)
        FileOutputStream(destination).use { output -> output.write(rawData) }
        return StagedOverlay(fileName = fileName, pixelWidth = bounds.outWidth, pixelHeight = bounds.outHeight)
    }

    fun createBuiltInTestOverlay(
        format: PhotoFormat,
        postalOrientation: PostalOrientation
    ): StagedOverlay {
        val requirement = OverlayContract.requirement(format, postalOrientation)
        val width = requirement.width
        val height = requirement.height
        val overlay = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(overlay)

        // Fondo transparente.
        canvas.drawColor(Color.TRANSPARENT)

        // The border scales with the shorter side but never drops below 12 px: for 1200 × 1800 it
        // is 1200 × 0.018 = 21.6 px.
        val border = max(12f, min(width, height) * 0.018f)
        val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(0, 122, 255)
            style = Paint.Style.STROKE
            strokeWidth = border
        }
        // A stroke is centred on the rectangle edge, so insetting by half its width keeps the
        // whole border inside the bitmap.
        val inset = border / 2f
        canvas.drawRect(inset, inset, width - inset, height - inset, borderPaint)

        // At 1800 px tall the strip is 1800 × 0.075 = 135 px; below 1200 px the 90 px floor
        // applies.
        val labelHeight = max(90f, height * 0.075f)
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.argb(180, 0, 0, 0)
            style = Paint.Style.FILL
        }
        canvas.drawRect(0f, height - labelHeight, width.toFloat(), height.toFloat(), labelPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
            textSize = max(30f, min(width, height) * 0.055f)
        }
        // Ascent is negative, so subtracting half of descent plus ascent lowers the baseline until
        // the text sits vertically centred in the strip.
        canvas.drawText(
            "SMILE R5 OVERLAY",
            width / 2f,
            height - labelHeight / 2f - (textPaint.descent() + textPaint.ascent()) / 2f,
            textPaint
        )

        prepareDirectories()
        val fileName = "draft-test-${UUID.randomUUID().toString().lowercase()}.png"
        val destination = File(draftsDirectory, fileName)
        FileOutputStream(destination).use { output ->
            check(overlay.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                "No se pudo crear el overlay de prueba."
            }
        }
        overlay.recycle()
        return StagedOverlay(fileName = fileName, pixelWidth = width, pixelHeight = height)
    }

    /**
     * Throws if the draft is missing, and copyTo also throws if the target already exists. The
     * draft is deleted only after the copy succeeds.
     */
    fun commitStagedOverlay(fileName: String, eventId: String): String {
        prepareDirectories()
        val source = File(draftsDirectory, fileName)
        require(source.isFile) { "No se encontró el overlay temporal." }
        val committedFileName = "overlay-${sanitizeId(eventId)}-${UUID.randomUUID().toString().take(8)}.png"
        val destination = File(overlaysDirectory, committedFileName)
        source.copyTo(destination, overwrite = false)
        source.delete()
        return committedFileName
    }

    /**
     * Returns null when the file is missing, and BitmapFactory also returns null for content it
     * cannot decode.
     */
    fun loadCommittedBitmap(fileName: String): Bitmap? {
        val file = File(overlaysDirectory, fileName)
        if (!file.isFile) return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun committedFile(fileName: String): File? = File(overlaysDirectory, fileName).takeIf { it.isFile }

    /**
     * Null or blank names are ignored, and a failed delete is not reported.
     */
    fun discardStagedOverlay(fileName: String?) {
        if (fileName.isNullOrBlank()) return
        File(draftsDirectory, fileName).delete()
    }

    fun deleteCommittedOverlay(fileName: String?) {
        if (fileName.isNullOrBlank()) return
        File(overlaysDirectory, fileName).delete()
    }

    private fun prepareDirectories() {
        // mkdirs returns false when the folder already exists, so the isDirectory check keeps that
        // case from failing.
        check(overlaysDirectory.mkdirs() || overlaysDirectory.isDirectory) {
            "No se pudo preparar el almacenamiento de overlays."
        }
        check(draftsDirectory.mkdirs() || draftsDirectory.isDirectory) {
            "No se pudo preparar el almacenamiento temporal de overlays."
        }
    }

    /**
     * Keeps letters, digits and hyphens, capped at 48 characters: "Fiesta_A-1" becomes
     * "fiestaa-1", and "!!" falls back to "event".
     */
    private fun sanitizeId(value: String): String = value
        .lowercase()
        .filter { it.isLetterOrDigit() || it == '-' }
        .take(48)
        .ifBlank { "event" }

    companion object {
        private val PNG_SIGNATURE = byteArrayOf(
            0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(),
            0x0D, 0x0A, 0x1A, 0x0A
        )

        /**
         * Compares the first eight bytes with the signature, and shorter input is rejected before
         * any indexing.
         */
        internal fun isPng(data: ByteArray): Boolean {
            if (data.size < PNG_SIGNATURE.size) return false
            return PNG_SIGNATURE.indices.all { data[it] == PNG_SIGNATURE[it] }
        }
    }
}
