package com.tellalin.smilebooth.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import com.tellalin.smilebooth.camera.CameraConfigurationController

internal class CameraControllerDisposable(
    private val controller: CameraConfigurationController,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        controller.release()
    }
}
