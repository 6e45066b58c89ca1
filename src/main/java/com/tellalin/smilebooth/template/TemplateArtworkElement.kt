/*
 * Holds one serializable piece of template artwork, placed by its center, size and rotation. By
 * default it sits at center 0.5, 0.5 with size 1.0, no rotation, FIT cropping and the above-photos
 * layer.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.Serializable
import kotlin.ranges.coerceIn

@Serializable
data class TemplateArtworkElement(
    val id: String,
    val assetFileName: String,
    val centerX: Double = 0.5,
    val centerY: Double = 0.5,
    val width: Double = 1.0,
    val height: Double = 1.0,
    val rotationDegrees: Double = 0.0,
    val cropMode: TemplateCropMode = TemplateCropMode.FIT,
    val layer: TemplateArtworkLayer = TemplateArtworkLayer.ABOVE_PHOTOS
) {
    // Clamps position, size and rotation into their allowed ranges.
    fun sanitized(): TemplateArtworkElement {
        // The copy keeps id, asset, crop mode and layer as they are. For example, width 0.01
        // becomes 0.04 and centerX 2.0 becomes 1.5, while values already in range pass through
        // unchanged.
        return copy(
            centerX = centerX.coerceIn(-0.5, 1.5),
            centerY = centerY.coerceIn(-0.5, 1.5),
            width = width.coerceIn(0.04, 2.0),
            height = height.coerceIn(0.04, 2.0),
            rotationDegrees = rotationDegrees.coerceIn(-180.0, 180.0)
        )
    }
}
