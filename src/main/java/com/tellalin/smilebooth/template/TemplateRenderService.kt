/*
 * Composes a photo-booth template into one new ARGB bitmap at the canvas size of the template's
 * format. The path-based render decodes each session capture and loads the background and artwork
 * bitmaps from storage. It hands them to the bitmap-based overload, and its finally block recycles
 * those inputs whether drawing returned or threw. Layers are stacked in a fixed order: white fill,
 * background when set behind photos, zones behind artwork, artwork behind photos, zones above
 * artwork, artwork above photos, then background when set above photos. Each element is placed by
 * a normalized center and size, rotated about its center, clipped to its box and scaled to fill or
 * fit it.
 */
package com.tellalin.smilebooth.template

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF

internal class TemplateRenderService(
    private val storage: TemplateStorageService,
) {
    fun render(
        template: PhotoTemplate,
        sourcePaths: List<String>,
    ): Bitmap {
        // Extra paths beyond requiredShots are accepted; too few fail with
        // IllegalArgumentException before any file is decoded.
        require(sourcePaths.size >= template.requiredShots) {
            "La plantilla necesita ${template.requiredShots} toma(s) y recibió ${sourcePaths.size}."
        }
        val sourceBitmaps =
            sourcePaths.map { path ->
                checkNotNull(BitmapFactory.decodeFile(path)) {
                    "No se pudo abrir una captura de la sesión."
                }
            }
        val background = storage.backgroundBitmap(template)
        val artwork = storage.artworkBitmaps(template)
        return try {
            render(
                template = template,
                sourceImages = sourceBitmaps,
                background = background,
                artworkImages = artwork,
            )
        } finally {
            // The returned result is a separate bitmap created by the overload, so recycling the
            // inputs here leaves it intact.
            sourceBitmaps.forEach { it.recycle() }
            background?.recycle()
            artwork.values.forEach { bitmap -> if (!bitmap.isRecycled) bitmap.recycle() }
        }
    }

    /**
     * Does not recycle its inputs: the caller keeps ownership of them and receives ownership of
     * the returned bitmap.
     */
    internal fun render(
        template: PhotoTemplate,
        sourceImages: List<Bitmap>,
        background: Bitmap?,
        artworkImages: Map<String, Bitmap>,
    ): Bitmap {
        require(sourceImages.size >= template.requiredShots) {
            "La plantilla necesita ${template.requiredShots} toma(s)."
        }
        val width = template.format.canvasWidth
        val height = template.format.canvasHeight
        val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(result)
        // The white fill stays visible wherever nothing else is drawn, such as with a null
        // background, an empty zone or fit-mode margins.
        canvas.drawColor(Color.WHITE)

        if (template.backgroundLayer == TemplateBackgroundLayer.BEHIND_PHOTOS) {
            drawBackground(canvas, background, width, height)
        }
        drawZones(
            canvas = canvas,
            zones = template.zones.filter { it.resolvedLayerPosition == TemplatePhotoLayer.BEHIND_ARTWORK },
            sourceImages = sourceImages,
            canvasWidth = width,
            canvasHeight = height,
        )
        drawArtwork(
            canvas = canvas,
            elements = template.artworkElements.filter { it.layer == TemplateArtworkLayer.BEHIND_PHOTOS },
            artworkImages = artworkImages,
            canvasWidth = width,
            canvasHeight = height,
        )
        drawZones(
            canvas = canvas,
            zones = template.zones.filter { it.resolvedLayerPosition == TemplatePhotoLayer.ABOVE_ARTWORK },
            sourceImages = sourceImages,
            canvasWidth = width,
            canvasHeight = height,
        )
        drawArtwork(
            canvas = canvas,
            elements = template.artworkElements.filter { it.layer == TemplateArtworkLayer.ABOVE_PHOTOS },
            artworkImages = artworkImages,
            canvasWidth = width,
            canvasHeight = height,
        )
        // Drawn last, the background covers every photo and artwork layer, which show through only
        // where its pixels are transparent.
        if (template.backgroundLayer == TemplateBackgroundLayer.ABOVE_PHOTOS) {
            drawBackground(canvas, background, width, height)
        }
        return result
    }

    private fun drawBackground(canvas: Canvas, background: Bitmap?, width: Int, height: Int) {
        // A null background draws nothing; otherwise the whole bitmap is stretched to the full
        // canvas without keeping its aspect ratio.
        val bitmap = background ?: return
        canvas.drawBitmap(
            bitmap,
            null,
            RectF(0f, 0f, width.toFloat(), height.toFloat()),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
    }

    private fun drawZones(
        canvas: Canvas,
        zones: List<TemplatePhotoZone>,
        sourceImages: List<Bitmap>,
        canvasWidth: Int,
        canvasHeight: Int,
    ) {
        zones.forEach { zone ->
            val bitmap = sourceImages.getOrNull(zone.shotNumber - 1) ?: return@forEach
            drawBitmapInElement(
                canvas = canvas,
                bitmap = bitmap,
                centerX = zone.centerX,
                centerY = zone.centerY,
                normalizedWidth = zone.width,
                normalizedHeight = zone.height,
                rotationDegrees = zone.rotationDegrees,
                cropMode = zone.cropMode,
                canvasWidth = canvasWidth,
                canvasHeight = canvasHeight,
            )
        }
    }

    private fun drawArtwork(
        canvas: Canvas,
        elements: List<TemplateArtworkElement>,
        artworkImages: Map<String, Bitmap>,
        canvasWidth: Int,
        canvasHeight: Int,
    ) {
        elements.forEach { element ->
            val bitmap = artworkImages[element.id] ?: return@forEach
            drawBitmapInElement(
                canvas = canvas,
                bitmap = bitmap,
                centerX = element.centerX,
                centerY = element.centerY,
                normalizedWidth = element.width,
                normalizedHeight = element.height,
                rotationDegrees = element.rotationDegrees,
                cropMode = element.cropMode,
                canvasWidth = canvasWidth,
                canvasHeight = canvasHeight,
            )
        }
    }

    private fun drawBitmapInElement(
        canvas: Canvas,
        bitmap: Bitmap,
        centerX: Double,
        centerY: Double,
        normalizedWidth: Double,
        normalizedHeight: Double,
        rotationDegrees: Double,
        cropMode: TemplateCropMode,
        canvasWidth: Int,
        canvasHeight: Int,
    ) {
        // Normalized sizes are fractions of the canvas: on a 1200x1800 canvas, width 0.5 and
        // height 0.25 give a 600x450 box centered on the origin.
        val width = (canvasWidth * normalizedWidth).toFloat()
        val height = (canvasHeight * normalizedHeight).toFloat()
        val bounds = RectF(-width / 2f, -height / 2f, width / 2f, height / 2f)
        // Translating before rotating makes the rotation pivot on the element's center, and the
        // clip is applied in that rotated space; restore keeps these transforms from leaking into
        // the next element.
        canvas.save()
        canvas.translate((canvasWidth * centerX).toFloat(), (canvasHeight * centerY).toFloat())
        canvas.rotate(rotationDegrees.toFloat())
        canvas.clipRect(bounds)
        drawBitmapWithCrop(canvas, bitmap, bounds, cropMode)
        canvas.restore()
    }

    private fun drawBitmapWithCrop(
        canvas: Canvas,
        bitmap: Bitmap,
        destination: RectF,
        cropMode: TemplateCropMode,
    ) {
        val sourceWidth = bitmap.width.toFloat()
        val sourceHeight = bitmap.height.toFloat()
        // A zero-size bitmap would make both scale factors infinite.
        require(sourceWidth > 0 && sourceHeight > 0) { "Imagen de plantilla inválida." }
        val scaleX = destination.width() / sourceWidth
        val scaleY = destination.height() / sourceHeight
        // FILL takes the larger factor so the image covers the box, with overflow cut by the clip;
        // any other mode takes the smaller factor so the whole image fits. For a 4000x3000 source
        // in a 600x600 box, FILL uses 0.2 and draws 800x600, losing 100 px per side, while fit
        // uses 0.15 and draws 600x450, leaving 75 px above and below.
        val scale = if (cropMode == TemplateCropMode.FILL) maxOf(scaleX, scaleY) else minOf(scaleX, scaleY)
        val drawnWidth = sourceWidth * scale
        val drawnHeight = sourceHeight * scale
        val drawn =
            RectF(
                destination.centerX() - drawnWidth / 2f,
                destination.centerY() - drawnHeight / 2f,
                destination.centerX() + drawnWidth / 2f,
                destination.centerY() + drawnHeight / 2f,
            )
        canvas.drawBitmap(bitmap, null, drawn, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
    }
}
