/*
 * Turns the HQ flag into one of two fixed profiles: quality priority with JPEG 100, or latency
 * priority with JPEG 95; bindInternal takes the capture priority and source quality from it.
 */
package com.tellalin.smilebooth.camera

/** Maps the HQ switch to a fixed photo capture profile. */
object PhotoHqPolicy {
    fun profile(enabled: Boolean): PhotoHqProfile =
        if (enabled) {
            PhotoHqProfile(
                enabled = true,
                capturePriority = PhotoCapturePriority.QUALITY,
                sourceJpegQuality = 100,
                outputJpegQuality = 100,
            )
        } else {
            PhotoHqProfile(
                enabled = false,
                capturePriority = PhotoCapturePriority.LATENCY,
                sourceJpegQuality = 95,
                outputJpegQuality = 95,
            )
        }
}
