/*
 * Turns a photobooth session's successful captures into saved JPEG files. `compose` checks the
 * shot count and builds a base bitmap, either from the event's resolved template or from the
 * planner's base recipe. It then paints the event overlay onto that bitmap, saves it as the
 * gallery image and, when the plan has a sheet recipe, tiles it into a print sheet that is also
 * saved. Every bitmap made here is recycled once it has been used, the base one in a finally
 * block. All files go to SmileBooth/results under the app's files directory.
 */
package com.tellalin.smilebooth.composer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.camera.PhotoHqPolicy
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.overlay.OverlayStorageService
import com.tellalin.smilebooth.template.TemplateRenderService
import com.tellalin.smilebooth.template.TemplateStorageService

import java.io.File

class AndroidSessionCompositionRenderer(
    context: Context,
    private val overlayStorage: OverlayStorageService = OverlayStorageService(context),
    private val templateStorage: TemplateStorageService = TemplateStorageService(context)
) {
    /**
     * The template renderer shares the same template storage that `compose` uses to resolve the
     * event's template.
     */
    private val templateRenderer = TemplateRenderService(templateStorage)

    /**
     * The directory is created when the renderer is constructed, and `saveBitmap` writes every
     * JPEG into it.
     */
    private val outputDirectory = File(context.filesDir, "SmileBooth/results").also { it.mkdirs() }

    fun compose(
        event: PhotoboothEvent,
        captures: List<CameraCaptureAttempt.Success>
    ): SessionComposedResult {
        // An empty list is rejected here, before any template lookup or count check.
        require(captures.isNotEmpty()) { "La sesión no produjo capturas para componer." }

        val template = templateStorage.resolvedTemplate(event)
        // A resolved template's shot count takes priority over the format's. With a template
        // needing 4 shots and 3 captures, the check fails even if the format needs 3, and the
        // message still names the format.
        val expected = template?.requiredShots ?: event.selectedFormat.requiredShots
        require(captures.size == expected) { "${event.selectedFormat.title} necesita exactamente $expected fotografía(s)." }

        // The plan is computed even on the template path, because the sheet recipe and the preview
        // choice always come from it.
        val plan = SessionCompositionPlanner.plan(
            event.selectedFormat,
            event.resolvedPostalOrientation
        )
        // The profile picks both the HQ/FAST tag in the file names and the JPEG quality used for
        // every save.
        val profile = PhotoHqPolicy.profile(event.captureSettings.photoHqEnabled)
        val baseBitmap = if (template != null) {
            templateRenderer.render(template, captures.map { it.filePath })
        } else {
            renderBaseComposite(plan.baseRecipe, captures)
        }
        try {
            // The overlay is painted into the base bitmap in place before any save, so the gallery
            // image and every sheet tile include it.
            applyEventOverlayIfConfigured(baseBitmap, event)
            val qualityName = if (profile.enabled) "HQ" else "FAST"
            // Gallery and sheet share this prefix and differ by suffix, giving names like
            // SMILE_R7_HQ_<rawValue>_gallery_<millis>.jpg.
            val galleryArtifact = saveBitmap(
                baseBitmap,
                "SMILE_R7_${qualityName}_${event.selectedFormat.rawValue}",
                "gallery",
                profile.outputJpegQuality
            )
            // A sheet exists only when the plan has a sheet recipe, and its bitmap is recycled as
            // soon as it has been saved.
            val sheetArtifact = plan.sheetRecipe?.let { sheetRecipe ->
                renderSheetComposite(sheetRecipe, baseBitmap).use { sheetBitmap ->
                    saveBitmap(
                        sheetBitmap,
                        "SMILE_R7_${qualityName}_${event.selectedFormat.rawValue}",
                        "sheet",
                        profile.outputJpegQuality
                    )
                }
            }

            // The preview falls back to the gallery image whenever no sheet was produced.
            val compositeArtifact = if (plan.previewUsesSheet && sheetArtifact != null) {
                sheetArtifact
            } else {
                galleryArtifact
            }

            return SessionComposedResult(
                format = event.selectedFormat,
                preview = compositeArtifact,
                gallery = galleryArtifact,
                printSheet = sheetArtifact
            )
        } finally {
            // This runs after the sheet render, which reads pixels from the base bitmap, and also
            // when the overlay, a save or the sheet render throws.
            baseBitmap.recycle()
        }
    }

    /**
     * With no overlay file name this returns without drawing. A name that is configured but cannot
     * be loaded throws instead.
     */
    private fun applyEventOverlayIfConfigured(target: Bitmap, event: PhotoboothEvent) {
        val fileName = event.resolvedPhotoOverlayFileName ?: return
        val overlay = overlayStorage.loadCommittedBitmap(fileName)
            ?: error("No se pudo abrir el overlay configurado para el evento.")
        overlay.use {
            // Sizes must match exactly, so the source and destination rects are identical and the
            // overlay is drawn pixel for pixel.
            require(it.width == target.width && it.height == target.height) {
                "El overlay no coincide con el resultado ${target.width} × ${target.height} px. Vuelve a seleccionarlo desde Configuración."
            }
            val canvas = Canvas(target)
            val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(
                it,
                Rect(0, 0, it.width, it.height),
                Rect(0, 0, target.width, target.height),
                paint
            )
        }
    }

    private fun renderBaseComposite(
        recipe: BaseCompositeRecipe,
        captures: List<CameraCaptureAttempt.Success>
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(recipe.width, recipe.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // The border is drawn before the captures, so any capture that overlaps it is painted on
        // top.
        if (recipe.style == BaseCompositeStyle.MINI_POLAROID) {
            drawMiniPolaroidChrome(canvas, recipe.width, recipe.height)
        }

        // Each placement selects a capture by index, so one capture can fill several slots. An
        // index outside the list throws.
        recipe.placements.forEach { placement ->
            val capture = captures.getOrNull(placement.sourceCaptureIndex)
                ?: error("No existe la captura ${placement.sourceCaptureIndex} para el compositor.")
            drawCaptureCover(canvas, capture.filePath, placement.destination)
        }

        return bitmap
    }

    private fun renderSheetComposite(
        recipe: SheetRecipe,
        baseBitmap: Bitmap
    ): Bitmap {
        val bitmap = Bitmap.createBitmap(recipe.width, recipe.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)

        // Each sheet slot receives a cover-cropped copy of the whole base bitmap.
        recipe.placements.forEach { destination ->
            drawBitmapCover(canvas, baseBitmap, destination)
        }

        return bitmap
    }

    private fun drawMiniPolaroidChrome(canvas: Canvas, width: Int, height: Int) {
        val outer = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // The stroke is faint black (alpha 28 of 255), 2 px wide, drawn as a rounded rect
            // inset 12 px with an 18 px corner radius.
            color = Color.argb(28, 0, 0, 0)
            style = Paint.Style.STROKE
            strokeWidth = 2f
        }
        canvas.drawRoundRect(12f, 12f, width - 12f, height - 12f, 18f, 18f, outer)
    }

    private fun drawCaptureCover(
        canvas: Canvas,
        sourcePath: String,
        destination: IntRect
    ) {
        // The capture is decoded at full size and recycled right after it has been drawn.
        val source = BitmapFactory.decodeFile(sourcePath)
            ?: error("No se pudo decodificar la captura: $sourcePath")
        source.use { drawBitmapCover(canvas, it, destination) }
    }

    // Center-crops the source to the destination's aspect ratio before drawing it.
    private fun drawBitmapCover(
        canvas: Canvas,
        source: Bitmap,
        destination: IntRect
    ) {
        val sourceWidth = source.width
        val sourceHeight = source.height
        require(sourceWidth > 0 && sourceHeight > 0) { "Bitmap fuente inválido." }

        val targetRatio = destination.width.toFloat() / destination.height
        val sourceRatio = sourceWidth.toFloat() / sourceHeight

        // For a 4000×3000 source into a 600×900 slot, 1.333 > 0.667, so cropWidth = 3000 × 0.667 =
        // 2000 and left = 1000. For a 3000×4000 source into a 1200×600 slot, cropHeight = 3000 / 2
        // = 1500 and top = 1250.
        val srcRect = if (sourceRatio > targetRatio) {
            // `coerceAtLeast(1)` keeps the crop non-empty when the ratios are extreme.
            val cropWidth = (sourceHeight * targetRatio).toInt().coerceAtLeast(1)
            val left = (sourceWidth - cropWidth) / 2
            Rect(left, 0, left + cropWidth, sourceHeight)
        } else {
            val cropHeight = (sourceWidth / targetRatio).toInt().coerceAtLeast(1)
            val top = (sourceHeight - cropHeight) / 2
            Rect(0, top, sourceWidth, top + cropHeight)
        }

        // `right` and `bottom` come from IntRect's width and height, which gives the exclusive
        // edges that Android's Rect expects.
        val dstRect = Rect(
            destination.left,
            destination.top,
            destination.right,
            destination.bottom
        )

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        canvas.drawBitmap(source, srcRect, dstRect, paint)
    }

    private fun saveBitmap(
        bitmap: Bitmap,
        prefix: String,
        suffix: String,
        jpegQuality: Int
    ): RenderedArtifact {
        val filename = "${prefix}_${suffix}_${System.currentTimeMillis()}.jpg"
        val file = File(outputDirectory, filename)
        // A false return from `compress` throws inside `use`, so the stream is still closed. The
        // length is read after closing, once all bytes are written.
        file.outputStream().use { output ->
            val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, jpegQuality, output)
            check(ok) { "No se pudo escribir el JPEG compuesto." }
        }

        return RenderedArtifact(
            filePath = file.absolutePath,
            fileName = file.name,
            width = bitmap.width,
            height = bitmap.height,
            sizeBytes = file.length()
        )
    }
}

// Runs the block and recycles the bitmap afterwards, even on failure.
private inline fun <T> Bitmap.use(block: (Bitmap) -> T): T {
    try {
        // The result is returned after the bitmap is recycled, so it must not hold on to the
        // bitmap itself.
        return block(this)
    } finally {
        recycle()
    }
}
