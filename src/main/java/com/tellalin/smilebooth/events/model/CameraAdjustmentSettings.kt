/*
 * Holds one immutable set of camera adjustments; every property has a default, with each
 * enum-typed field at AUTOMATIC, so CameraAdjustmentSettings() is the baseline and variants come
 * from copy().
 */
package com.tellalin.smilebooth.events.model

data class CameraAdjustmentSettings(
    val controlMode: CameraControlMode = CameraControlMode.AUTOMATIC,
    val preset: CameraProPreset = CameraProPreset.AUTOMATIC,
    val lensPreference: CameraLensPreference = CameraLensPreference.AUTOMATIC,
    val exposureMode: CameraExposureMode = CameraExposureMode.AUTOMATIC,
    val exposureBias: Double = 0.0,
    val manualISO: Double = 0.0,
    val manualExposureDurationSeconds: Double = 0.0,
    val whiteBalanceMode: CameraWhiteBalanceMode = CameraWhiteBalanceMode.AUTOMATIC,
    val whiteBalanceTemperature: Double = 5000.0,
    val whiteBalanceTint: Double = 0.0,
    val zoomFactor: Double = 1.0,
    val focusPreference: CameraFocusPreference = CameraFocusPreference.AUTOMATIC,
    val manualFocusLensPosition: Double = 0.5,
    val video: CameraVideoSettings = CameraVideoSettings.STANDARD,
) {
    companion object {
        /**
         * Shared default instance; because data-class equality is structural, comparing a value
         * with it shows whether any field was changed.
         */
        val STANDARD = CameraAdjustmentSettings()
    }
}
