package com.tellalin.smilebooth.camera

/** Maps the HQ switch to a fixed photo capture profile. */
object PhotoHqPolicy {
    /**
     * Source and export JPEG quality are always equal: 100 with HQ on, 95 with it off. Only HQ
     * uses quality priority.
     */
    fun profile(enabled: Boolean): PhotoHqProfile =
        if (enabled) {
            PhotoHqProfile(
                targetResolutionEnabled = true,
                capturePriority = PhotoCapturePriority.QUALITY,
                sourceJpegQuality = 100,
                exportJpegQuality = 100,
            )
        } else {
            PhotoHqProfile(
                targetResolutionEnabled = false,
                capturePriority = PhotoCapturePriority.LATENCY,
                sourceJpegQuality = 95,
                exportJpegQuality = 95,
            )
        }
}
