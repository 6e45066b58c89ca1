/*
 * Pixel rectangle given by its origin and size, with right and bottom derived as exclusive edges.
 */
package com.tellalin.smilebooth.composer

data class IntRect(
    val left: Int,
    val top: Int,
    val width: Int,
    val height: Int
) {
    val right: Int
        get() = left + width

    val bottom: Int
        get() = top + height

    /**
     * Construction fails on a negative origin or a non-positive size.
     */
    init {
        require(left >= 0) { "left debe ser >= 0" }
        require(top >= 0) { "top debe ser >= 0" }
        require(width > 0) { "width debe ser > 0" }
        require(height > 0) { "height debe ser > 0" }
    }
}
