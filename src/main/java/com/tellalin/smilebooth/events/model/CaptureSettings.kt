/*
 * Groups the capture settings: countdown seconds, pause between shots in seconds, shot count,
 * camera side, a high-quality photo flag and camera adjustments. STANDARD takes three shots on the
 * front camera after a three-second countdown, with two-second pauses between them.
 */
package com.tellalin.smilebooth.events.model

data class CaptureSettings(
    val countdownSeconds: Int,
    val pauseBetweenShotsSeconds: Double,
    val numberOfShots: Int,
    val cameraPosition: CameraPosition,
    val photoHqEnabled: Boolean = true,
    val cameraAdjustments: CameraAdjustmentSettings = CameraAdjustmentSettings.STANDARD,
) {
    companion object {
        val STANDARD = CaptureSettings(
            countdownSeconds = 3,
            pauseBetweenShotsSeconds = 2.0,
            numberOfShots = 3,
            cameraPosition = CameraPosition.FRONT,
            photoHqEnabled = true,
            cameraAdjustments = CameraAdjustmentSettings.STANDARD,
        )
    }
}
