package com.tellalin.smilebooth.camera

/** Capture priority used to pick the CameraX capture mode. */
enum class PhotoCapturePriority {
    /**
     * QUALITY selects MAXIMIZE_QUALITY; LATENCY selects MINIMIZE_LATENCY.
     */
    QUALITY,
    LATENCY,
}
