/*
 * A serializable value for one photo slot on a template, giving its center, size, rotation, shot
 * number, crop mode and layer, with a method that clamps these into fixed ranges.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.Serializable

/**
 * Fields missing from decoded data take these defaults, while layerPosition may still arrive as an
 * explicit null.
 */
@Serializable
data class TemplatePhotoZone(
    val id: String,
    val centerX: Double = 0.5,
    val centerY: Double = 0.5,
    val width: Double = 0.72,
    val height: Double = 0.42,
    val rotationDegrees: Double = 0.0,
    val shotNumber: Int = 1,
    val cropMode: TemplateCropMode = TemplateCropMode.FILL,
    val layerPosition: TemplatePhotoLayer? = TemplatePhotoLayer.ABOVE_ARTWORK
) {
    // A missing layer position falls back to drawing the photo above the artwork.
    val resolvedLayerPosition: TemplatePhotoLayer
        get() = layerPosition ?: TemplatePhotoLayer.ABOVE_ARTWORK

    /**
     * Returns a clamped copy: width 1.3 becomes 1.0, width 0.0 becomes 0.04, and shotNumber 7
     * becomes 4, while id, cropMode and layerPosition pass through unchanged.
     */
    fun sanitized(): TemplatePhotoZone {
        return copy(
            centerX = centerX.coerceIn(0.0, 1.0),
            centerY = centerY.coerceIn(0.0, 1.0),
            width = width.coerceIn(0.04, 1.0),
            height = height.coerceIn(0.04, 1.0),
            rotationDegrees = rotationDegrees.coerceIn(-180.0, 180.0),
            shotNumber = shotNumber.coerceIn(1, 4)
        )
    }
}
