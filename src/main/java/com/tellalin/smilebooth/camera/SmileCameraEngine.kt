/*
 * Declares the camera layer as observable state flows plus commands to start, attach or detach a
 * preview, stop, switch lens, capture and toggle high quality photos, so callers drive the camera
 * without knowing which engine implements it.
 */
package com.tellalin.smilebooth.camera

import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.events.model.CameraPosition
import kotlinx.coroutines.flow.StateFlow

/**
 * Engine-agnostic contract for the camera layer.
 */
interface SmileCameraEngine {
    val status: StateFlow<CameraRuntimeStatus>
    val availablePositions: StateFlow<Set<CameraPosition>>
    val position: StateFlow<CameraPosition>
    val lensError: StateFlow<String?>
    val isCapturing: StateFlow<Boolean>
    val lastCapture: StateFlow<CameraCaptureAttempt?>

    fun start(lifecycleOwner: LifecycleOwner, desiredPosition: CameraPosition)
    fun attachPreview(previewView: PreviewView)
    fun detachPreview()
    fun stop()
    fun switchCamera()
    fun clearLensError()
    /**
     * Returns nothing, so the flows above, such as isCapturing and lastCapture, are the only
     * outcome this contract exposes for a capture.
     */
    fun capture()
    fun configurePhotoHq(enabled: Boolean)
}
