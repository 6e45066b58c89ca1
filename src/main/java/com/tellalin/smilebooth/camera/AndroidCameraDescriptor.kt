package com.tellalin.smilebooth.camera

import android.hardware.camera2.CameraCharacteristics
import com.tellalin.smilebooth.events.model.CameraLensPreference
import com.tellalin.smilebooth.events.model.CameraPosition

/**
 * Una cámara disponible con su identificador interno y sus características Camera2.
 */
internal data class AndroidCameraDescriptor(
    val cameraId: String,
    val position: CameraPosition,
    val lens: CameraLensPreference,
    val equivalentFocalLengthMm: Double,
    val characteristics: CameraCharacteristics,
)
