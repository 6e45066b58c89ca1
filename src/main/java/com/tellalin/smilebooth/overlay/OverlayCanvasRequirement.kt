/*
 * Holds the exact pixel size an overlay must have; matches accepts only identical width and
 * height.
 */
package com.tellalin.smilebooth.overlay

data class OverlayCanvasRequirement(
    val width: Int,
    val height: Int
) {
    val description: String
        get() = "$width × $height px"

    fun matches(actualWidth: Int, actualHeight: Int): Boolean =
        actualWidth == width && actualHeight == height
}
