/*
 * Disposal handle for a Compose DisposableEffect that calls the view model's leaveCameraScreen
 * when the effect is disposed.
 */
package com.tellalin.smilebooth.ui.camera

import androidx.compose.runtime.DisposableEffectResult

class LeaveCameraScreenEffect(
    private val viewModel: CameraViewModel
) : DisposableEffectResult {
    override fun dispose() {
        viewModel.leaveCameraScreen()
    }
}
