/*
 * Maps the permission inputs to a state in strict priority: granted wins, then never-requested,
 * then rationale. For example, not granted, requested once and no rationale gives
 * PERMANENTLY_DENIED.
 */
package com.tellalin.smilebooth.camera

object CameraPermissionEvaluator {
    fun evaluate(
        permissionGranted: Boolean,
        requestedOnce: Boolean,
        shouldShowRationale: Boolean
    ): CameraPermissionState {
        return when {
            permissionGranted -> CameraPermissionState.AUTHORIZED
            !requestedOnce -> CameraPermissionState.NOT_DETERMINED
            shouldShowRationale -> CameraPermissionState.DENIED
            else -> CameraPermissionState.PERMANENTLY_DENIED
        }
    }
}
