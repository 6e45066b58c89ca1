/*
 * Bundles photo quality settings and rejects, at construction, any JPEG quality outside 1 to 100.
 */
package com.tellalin.smilebooth.camera

data class PhotoHqProfile(
    val enabled: Boolean,
    val capturePriority: PhotoCapturePriority,
    val sourceJpegQuality: Int,
    val outputJpegQuality: Int,
) {
    init {
        require(sourceJpegQuality in 1..100)
        require(outputJpegQuality in 1..100)
    }
}
