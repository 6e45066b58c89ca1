package com.tellalin.smilebooth.ui.videomessage

import androidx.compose.runtime.DisposableEffectResult

import com.tellalin.smilebooth.videomessage.VideoMessageCameraController

class VideoMessageDisposableEffect(private val controller: VideoMessageCameraController) :
    DisposableEffectResult {
    /**
     * Releases the camera controller when the composition leaves this effect.
     */
    override fun dispose() { controller.release() }
}
