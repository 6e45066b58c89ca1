/*
 * Pairs the settings the service reports as applied with the camera's control capabilities.
 */
package com.tellalin.smilebooth.camera

import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings

data class CameraProApplicationResult(
    val settings: CameraAdjustmentSettings,
    val capabilities: CameraControlCapabilities
)
