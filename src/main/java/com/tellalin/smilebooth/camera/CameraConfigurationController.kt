/*
 * Binds a CameraX preview for a chosen front or back camera to a lifecycle owner and pushes
 * adjustment settings onto that camera through CameraProDeviceService. bind gets the process
 * camera provider asynchronously, unbinds everything, binds a fresh preview, applies the settings
 * as a PHOTO capture and reports the resulting settings or an error message. apply reuses the
 * camera and position stored by the last bind. release switches illumination off and unbinds. The
 * provider, bound camera and current position are shared state that bind, apply and release all
 * change.
 */
package com.tellalin.smilebooth.camera

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraPosition

class CameraConfigurationController(context: Context) {
    private val appContext = context.applicationContext
    /**
     * The provider listener runs on the main thread through this executor, which CameraX binding
     * needs, so onReady and onError from bind also arrive there.
     */
    private val executor = ContextCompat.getMainExecutor(appContext)
    private val service = CameraProDeviceService(appContext)
    private var provider: ProcessCameraProvider? = null
    private var boundCamera: Camera? = null
    /**
     * Stays FRONT until a bind runs; apply sends this as the requested position.
     */
    private var currentPosition: CameraPosition = CameraPosition.FRONT

    fun availablePositions(): Set<CameraPosition> = service.availablePositions()

    fun bind(
        owner: LifecycleOwner,
        previewView: PreviewView,
        position: CameraPosition,
        settings: CameraAdjustmentSettings,
        onReady: (CameraProApplicationResult) -> Unit,
        onError: (String) -> Unit
    ) {
        val future = ProcessCameraProvider.getInstance(appContext)
        // bind returns at once; all binding happens later in this listener.
        future.addListener({
            try {
                val cameraProvider = future.get().also { this.provider = it }
                // Set before the camera is selected, so a failed bind still leaves the new
                // position for a later apply.
                currentPosition = position
                val cameraSelector = service.selectorFor(cameraProvider, position, settings.lensPreference)
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                // Illumination on the old camera is switched off and the reference cleared before
                // unbinding, so if binding throws, boundCamera stays null and apply does nothing.
                boundCamera?.let { previousCamera -> service.applyVideoIllumination(previousCamera, false) }
                boundCamera = null
                cameraProvider.unbindAll()
                val newCamera = cameraProvider.bindToLifecycle(owner, cameraSelector, preview)
                boundCamera = newCamera
                val result = service.apply(
                    camera = newCamera,
                    requested = settings,
                    requestedPosition = position,
                    captureKind = CameraProCaptureKind.PHOTO
                )
                // Illumination follows the settings returned by the service, not the requested
                // ones.
                service.applyVideoIllumination(newCamera, result.settings.video.illuminationEnabled)
                onReady(result)
            } catch (error: Throwable) {
                // Catches every Throwable, including failures from future.get, and falls back to a
                // fixed message when there is none.
                onError(error.message ?: "No se pudo abrir la cámara configurada.")
            }
        }, executor)
    }

    fun apply(
        settings: CameraAdjustmentSettings,
        captureKind: CameraProCaptureKind = CameraProCaptureKind.PHOTO,
        onApplied: (CameraProApplicationResult) -> Unit,
        onError: (String) -> Unit
    ) {
        // With no bound camera it returns without calling onApplied or onError.
        val camera = boundCamera ?: return
        runCatching {
            val result = service.apply(
                camera = camera,
                requested = settings,
                requestedPosition = currentPosition,
                captureKind = captureKind
            )
            service.applyVideoIllumination(camera, result.settings.video.illuminationEnabled)
            result
        }.onSuccess(onApplied).onFailure { error ->
            onError(error.message ?: "No se pudieron aplicar los ajustes de cámara.")
        }
    }

    fun release() {
        boundCamera?.let { camera -> service.applyVideoIllumination(camera, false) }
        boundCamera = null
        // Unbind failures are ignored, and provider is cleared either way.
        runCatching { provider?.unbindAll() }
        provider = null
    }
}
