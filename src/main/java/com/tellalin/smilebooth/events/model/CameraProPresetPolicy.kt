/*
 * Applies a chosen preset to the current camera adjustments and records the preset. It first
 * resets exposure, white balance, focus and video stabilization to automatic. Each preset then
 * sets the control mode and its exposure bias, and some presets also set the frame rate or zoom.
 * Bias values are fractions of the exposure limits passed in, which default to -2.0 and 2.0, so
 * the result follows the device range the caller supplies.
 */
package com.tellalin.smilebooth.events.model

object CameraProPresetPolicy {
    fun apply(
        current: CameraAdjustmentSettings,
        preset: CameraProPreset,
        minimumZoom: Double = 1.0,
        minimumExposureBias: Double = -2.0,
        maximumExposureBias: Double = 2.0,
    ): CameraAdjustmentSettings {
        // Every preset starts from automatic exposure, white balance, focus and stabilization.
        val neutral = current.copy(
            preset = preset,
            exposureMode = CameraExposureMode.AUTOMATIC,
            whiteBalanceMode = CameraWhiteBalanceMode.AUTOMATIC,
            focusPreference = CameraFocusPreference.AUTOMATIC,
            video = current.video.copy(
                stabilization = CameraVideoStabilizationPreference.AUTOMATIC,
            ),
        )
        // Used as an expression, so adding a value to CameraProPreset requires a new branch here.
        return when (preset) {
            // Bias is reset to zero for both photo and video, and zoom to at least 1.0: a
            // minimumZoom of 0.5 gives 1.0, while 2.0 gives 2.0.
            CameraProPreset.AUTOMATIC -> neutral.copy(
                controlMode = CameraControlMode.AUTOMATIC,
                exposureBias = 0.0,
                zoomFactor = maxOf(minimumZoom, 1.0),
                video = neutral.video.copy(exposureBias = 0.0),
            )

            CameraProPreset.LOW_LIGHT -> {
                // 15% of the maximum bias, never negative: the default 2.0 gives 0.3, and a
                // non-positive maximum gives 0.0.
                val brighterBias = maxOf(0.0, 0.15 * maximumExposureBias)
                neutral.copy(
                    controlMode = CameraControlMode.PRO,
                    exposureBias = brighterBias,
                    video = neutral.video.copy(
                        preferredFramesPerSecond = 30,
                        exposureBias = brighterBias,
                    ),
                )
            }

            // 8% of the maximum bias for photo and video alike, so the default 2.0 gives 0.16;
            // zoom stays as in current.
            CameraProPreset.INTERIOR -> neutral.copy(
                controlMode = CameraControlMode.PRO,
                exposureBias = maxOf(0.0, maximumExposureBias * 0.08),
                video = neutral.video.copy(
                    preferredFramesPerSecond = 30,
                    exposureBias = maxOf(0.0, maximumExposureBias * 0.08),
                ),
            )

            // Darkens by 8% of the minimum bias, never positive: the default -2.0 gives -0.16;
            // frame rate and zoom stay as in current.
            CameraProPreset.EXTERIOR -> neutral.copy(
                controlMode = CameraControlMode.PRO,
                exposureBias = minOf(0.0, minimumExposureBias * 0.08),
                video = neutral.video.copy(
                    exposureBias = minOf(0.0, minimumExposureBias * 0.08),
                ),
            )

            // Keeps the current bias, zoom and frame rate, changing only the control mode after
            // the automatic reset.
            CameraProPreset.CUSTOM -> neutral.copy(controlMode = CameraControlMode.PRO)
        }
    }
}
