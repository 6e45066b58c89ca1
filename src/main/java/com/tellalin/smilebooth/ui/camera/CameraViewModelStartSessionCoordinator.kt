/*
 * Wraps session start as a callable object that returns the capture attempt from
 * CameraViewModel.captureForSession.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.camera.CameraCaptureAttempt

internal class CameraViewModelStartSessionCoordinator(
    private val viewModel: CameraViewModel,
) {
    suspend operator fun invoke(): CameraCaptureAttempt =
        viewModel.captureForSession()
}
