package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.camera.CameraProCaptureKind

internal enum class CameraConfigurationTarget(
    val title: String,
) {
    PHOTO("FOTOS"),
    VIDEO("VIDEO"),
    ;

    /**
     * Exhaustive when: a new entry will not compile until it maps to a capture kind.
     */
    val captureKind: CameraProCaptureKind
        get() = when (this) {
            PHOTO -> CameraProCaptureKind.PHOTO
            VIDEO -> CameraProCaptureKind.VIDEO
        }
}
