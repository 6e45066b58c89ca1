/*
 * Describes which controls the active camera offers and the numeric range for each, as one
 * immutable value whose defaults stand for a camera with nothing adjustable. Exposure bias, ISO,
 * exposure duration and zoom default to equal minimum and maximum, so any range built from them is
 * a single point. White balance defaults to a 2000 to 10000 temperature range and a -150 to 150
 * tint range, even though manual white balance is reported as unsupported.
 */
package com.tellalin.smilebooth.camera

import com.tellalin.smilebooth.events.model.CameraLensPreference
import com.tellalin.smilebooth.events.model.CameraVideoResolution

/** Control ranges and supported features of the active camera. */
data class CameraControlCapabilities(
    val availableLenses: List<CameraLensPreference> = listOf(CameraLensPreference.AUTOMATIC),
    val activeLens: CameraLensPreference = CameraLensPreference.AUTOMATIC,
    val deviceName: String = "Cámara no disponible",
    val minimumExposureBias: Double = 0.0,
    val maximumExposureBias: Double = 0.0,
    val supportsExposureLock: Boolean = false,
    val supportsManualExposure: Boolean = false,
    val minimumISO: Double = 0.0,
    val maximumISO: Double = 0.0,
    val currentISO: Double = 0.0,
    val minimumExposureDurationSeconds: Double = 0.0,
    val maximumExposureDurationSeconds: Double = 0.0,
    val currentExposureDurationSeconds: Double = 0.0,
    val minimumZoomFactor: Double = 1.0,
    val maximumZoomFactor: Double = 1.0,
    val supportsWhiteBalanceLock: Boolean = false,
    val supportsManualWhiteBalance: Boolean = false,
    val minimumWhiteBalanceTemperature: Double = 2000.0,
    val maximumWhiteBalanceTemperature: Double = 10000.0,
    val minimumWhiteBalanceTint: Double = -150.0,
    val maximumWhiteBalanceTint: Double = 150.0,
    val currentWhiteBalanceTemperature: Double = 5000.0,
    val currentWhiteBalanceTint: Double = 0.0,
    val supportsContinuousAutoFocus: Boolean = true,
    val supportsFocusLock: Boolean = false,
    val supportsManualFocus: Boolean = false,
    val currentFocusLensPosition: Double = 0.5,
    val supportedVideoResolutions: List<CameraVideoResolution> =
        listOf(CameraVideoResolution.AUTOMATIC),
    val supportedVideoFrameRates: List<Int> = listOf(30),
    val supportsVideoStabilization: Boolean = false,
    val supportsVideoIllumination: Boolean = false,
) {
    // UNAVAILABLE is built from every default, so it equals any argument-free
    // CameraControlCapabilities(), because data class equality compares all fields.
    companion object {
        /**
         * Reports only the automatic lens, automatic video resolution and 30 frames per second.
         * Continuous autofocus is its only feature flag set to true.
         */
        val UNAVAILABLE: CameraControlCapabilities = CameraControlCapabilities()
    }
}
