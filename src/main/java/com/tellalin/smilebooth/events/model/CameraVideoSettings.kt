/*
 * Holds video capture preferences; STANDARD is built from the defaults: automatic resolution and
 * stabilization, 30 fps, zero bias and illumination off.
 */
package com.tellalin.smilebooth.events.model

data class CameraVideoSettings(
    val resolution: CameraVideoResolution = CameraVideoResolution.AUTOMATIC,
    val preferredFramesPerSecond: Int = 30,
    val stabilization: CameraVideoStabilizationPreference = CameraVideoStabilizationPreference.AUTOMATIC,
    val exposureBias: Double = 0.0,
    val illuminationEnabled: Boolean = false,
) {
    companion object {
        val STANDARD = CameraVideoSettings()
    }
}
