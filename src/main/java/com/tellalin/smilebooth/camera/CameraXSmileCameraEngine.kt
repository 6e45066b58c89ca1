/*
 * Wraps CameraX behind SmileCameraEngine and publishes status, lens position, available lenses,
 * the capture flag, the last capture result and lens errors as read-only StateFlows. Public
 * mutators go through runOnMain, so the shared fields are touched on the main thread. start
 * fetches the ProcessCameraProvider asynchronously, records which default lenses exist, then
 * bindInternal binds a Preview and an ImageCapture to the lifecycle owner. A bind generation
 * counter, bumped by stop and by every bind, lets capture callbacks and late binds detect that
 * they are stale. switchCamera and capture do nothing until a bind has reached Ready.
 */
package com.tellalin.smilebooth.camera

import android.content.Context
import android.os.Looper
import android.view.Surface
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraPosition
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class CameraXSmileCameraEngine(
    context: Context,
    captureDirectory: File? = null,
) : SmileCameraEngine {
    private val appContext = context.applicationContext
    private val mainExecutor = ContextCompat.getMainExecutor(appContext)
    /**
     * Defaults to a captures folder under the app's private files directory; capture creates it on
     * demand with mkdirs.
     */
    private val captureDirectory = captureDirectory
        ?: File(appContext.filesDir, CAPTURES_DIRECTORY)

    private val _status = MutableStateFlow<CameraRuntimeStatus>(CameraRuntimeStatus.Idle)
    override val status: StateFlow<CameraRuntimeStatus> = _status.asStateFlow()

    private val _position = MutableStateFlow(CameraPosition.FRONT)
    override val position: StateFlow<CameraPosition> = _position.asStateFlow()

    private val _availablePositions = MutableStateFlow<Set<CameraPosition>>(emptySet())
    override val availablePositions: StateFlow<Set<CameraPosition>> = _availablePositions.asStateFlow()

    private val _isCapturing = MutableStateFlow(false)
    override val isCapturing: StateFlow<Boolean> = _isCapturing.asStateFlow()

    private val _lastCapture = MutableStateFlow<CameraCaptureAttempt?>(null)
    override val lastCapture: StateFlow<CameraCaptureAttempt?> = _lastCapture.asStateFlow()

    private val _lensError = MutableStateFlow<String?>(null)
    override val lensError: StateFlow<String?> = _lensError.asStateFlow()

    /**
     * Set once start's provider future completes; while null, bindInternal returns without
     * binding.
     */
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * Cleared by stop, so a provider future that resolves after stop skips binding.
     */
    private var lifecycleOwner: LifecycleOwner? = null
    private var previewViewRef: PreviewView? = null
    private var previewUseCase: Preview? = null
    private var imageCaptureUseCase: ImageCapture? = null
    /**
     * Incremented by stop and by each bindInternal call; capture callbacks compare their snapshot
     * against it.
     */
    private var bindGeneration = 0
    private var photoHqEnabled = true
    /**
     * Overwritten with the settings cameraPro reports after each successful bind.
     */
    private var adjustments = CameraAdjustmentSettings.STANDARD
    private val cameraPro = CameraProDeviceService(appContext)

    /**
     * Runs the action inline when already on the main looper, otherwise queues it on the main
     * executor, so off-thread callers return before the action has run.
     */
    private fun runOnMain(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            mainExecutor.execute { action() }
        }
    }

    /**
     * Only stores the flag; bindInternal reads it when building ImageCapture, so a change applies
     * from the next start or switch.
     */
    override fun configurePhotoHq(enabled: Boolean) = runOnMain {
        photoHqEnabled = enabled
    }

    fun configureAdjustments(settings: CameraAdjustmentSettings) = runOnMain {
        adjustments = settings
    }

    /**
     * Status becomes Configuring at once; the listener below runs on the main executor once the
     * provider is ready.
     */
    override fun start(owner: LifecycleOwner, position: CameraPosition) = runOnMain {
        lifecycleOwner = owner
        _status.value = CameraRuntimeStatus.Configuring
        _lensError.value = null

        val providerFuture = ProcessCameraProvider.getInstance(appContext)
        providerFuture.addListener(
            {
                try {
                    val provider = providerFuture.get()
                    cameraProvider = provider
                    refreshAvailability(provider)
                    // stop may have cleared the owner between start and the future completing; in
                    // that case availability is recorded but nothing is bound.
                    if (lifecycleOwner != null) {
                        bindInternal(
                            requested = position,
                            allowFallback = true,
                        )
                    }
                } catch (error: Exception) {
                    // An empty lens set makes later switch attempts report the lens as
                    // unavailable.
                    _availablePositions.value = emptySet()
                    _status.value = CameraRuntimeStatus.Failed(
                        "No se pudo iniciar la cámara: ${error.message ?: "error desconocido"}",
                    )
                }
            },
            mainExecutor,
        )
    }

    override fun stop() = runOnMain {
        // Bumping the generation makes callbacks of any shot still in flight discard their
        // results.
        bindGeneration += 1
        lifecycleOwner = null
        runCatching { cameraProvider?.unbindAll() }
        previewUseCase = null
        imageCaptureUseCase = null
        _isCapturing.value = false
        // Failed and Unavailable are left in place so their message stays visible after stopping.
        if (_status.value == CameraRuntimeStatus.Ready || _status.value is CameraRuntimeStatus.Configuring) {
            _status.value = CameraRuntimeStatus.Idle
        }
    }

    override fun switchCamera() = runOnMain {
        // Ignored while configuring, failed or mid-capture, so a switch never interrupts a shot.
        if (_status.value != CameraRuntimeStatus.Ready || _isCapturing.value) return@runOnMain
        if (lifecycleOwner == null) return@runOnMain
        val current = _position.value
        val target = CameraPositionLogic.toggle(current)
        // When the other lens is missing, only the error is set and the current binding stays as
        // it is.
        if (!CameraPositionLogic.canSwitchFrom(current, _availablePositions.value)) {
            _lensError.value = "La cámara ${target.title.lowercase()} no está disponible en este equipo."
            return@runOnMain
        }

        _lensError.value = null
        _status.value = CameraRuntimeStatus.Configuring
        bindInternal(target, allowFallback = true)
    }

    override fun capture() = runOnMain {
        // No ImageCapture exists until a bind has succeeded, so capture before that is a no-op.
        val imageCapture = imageCaptureUseCase ?: return@runOnMain
        if (_status.value != CameraRuntimeStatus.Ready || _isCapturing.value) return@runOnMain

        val position = _position.value
        // Snapshot of the binding this shot belongs to, checked again in the callbacks.
        val generation = bindGeneration
        _isCapturing.value = true

        try {
            captureDirectory.mkdirs()
            // Millisecond precision in the pattern gives two shots taken within the same second
            // distinct file names.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US)
                .format(Date(System.currentTimeMillis()))
            val file = File(
                captureDirectory,
                "SMILE_R2_${position.rawValue}_$timestamp.jpg",
            )

            // Uses the attached preview's current display rotation so the saved JPEG matches the
            // device orientation; without a preview or display, the rotation set at bind time
            // stays.
            previewViewRef?.display?.rotation?.let { rotation ->
                imageCapture.targetRotation = rotation
            }

            val outputOptions = ImageCapture.OutputFileOptions.Builder(file).build()
            imageCapture.takePicture(
                outputOptions,
                mainExecutor,
                object : ImageCapture.OnImageSavedCallback {
                    override fun onImageSaved(results: ImageCapture.OutputFileResults) {
                        // A stale callback returns without touching the flag, because the bind or
                        // stop that made it stale already released it.
                        if (!isCurrentCaptureGeneration(generation, bindGeneration)) return
                        _lastCapture.value = CameraCaptureAttempt.Success(
                            filePath = file.absolutePath,
                            fileName = file.name,
                            sizeBytes = file.length(),
                            capturedAtMillis = System.currentTimeMillis(),
                            position = position,
                        )
                        _isCapturing.value = false
                    }

                    // Failures reported by CameraX after the call are stored as Failure, under the
                    // same generation check as success.
                    override fun onError(exception: ImageCaptureException) {
                        if (!isCurrentCaptureGeneration(generation, bindGeneration)) return
                        _lastCapture.value = CameraCaptureAttempt.Failure(
                            message = exception.message ?: "Error desconocido al capturar la fotografía.",
                            atMillis = System.currentTimeMillis(),
                        )
                        _isCapturing.value = false
                    }
                },
            )
        } catch (error: Exception) {
            // Synchronous errors from mkdirs or takePicture setup come here, before any callback
            // exists, so the flag is released directly.
            _lastCapture.value = CameraCaptureAttempt.Failure(
                message = "No se pudo capturar: ${error.message ?: "error desconocido"}",
                atMillis = System.currentTimeMillis(),
            )
            _isCapturing.value = false
        }
    }

    override fun attachPreview(view: PreviewView) = runOnMain {
        // Re-attaching the same view is skipped to avoid resetting its surface.
        if (previewViewRef === view) return@runOnMain
        previewViewRef = view
        // With no binding yet, the view is only remembered and bindInternal connects it later.
        previewUseCase?.setSurfaceProvider(view.surfaceProvider)
    }

    override fun detachPreview() = runOnMain {
        previewViewRef = null
        // Setting the provider to null may throw, so the call is wrapped and any failure ignored.
        runCatching { previewUseCase?.setSurfaceProvider(null) }
    }

    override fun clearLensError() {
        _lensError.value = null
    }

    /**
     * Checks only the default front and back selectors, so the result is empty, one position or
     * both.
     */
    private fun refreshAvailability(provider: ProcessCameraProvider) {
        val positions = mutableSetOf<CameraPosition>()
        if (provider.hasCameraSafe(CameraSelector.DEFAULT_FRONT_CAMERA)) {
            positions += CameraPosition.FRONT
        }
        if (provider.hasCameraSafe(CameraSelector.DEFAULT_BACK_CAMERA)) {
            positions += CameraPosition.BACK
        }
        _availablePositions.value = positions
    }

    /**
     * Treats an unavailable camera info or a rejected selector as no camera instead of failing
     * start.
     */
    private fun ProcessCameraProvider.hasCameraSafe(selector: CameraSelector): Boolean =
        try {
            hasCamera(selector)
        } catch (error: CameraInfoUnavailableException) {
            false
        } catch (error: IllegalArgumentException) {
            false
        }

    /**
     * Resolves the lens, builds fresh use cases, rebinds them and publishes Ready; on
     * IllegalArgumentException it may retry once with the other lens.
     */
    private fun bindInternal(
        requested: CameraPosition,
        allowFallback: Boolean,
    ) {
        val provider = cameraProvider ?: return
        val owner = lifecycleOwner ?: return
        val available = _availablePositions.value
        val resolved = CameraPositionLogic.resolveInitial(requested, available)
        // With no usable lens, status becomes Unavailable and nothing is unbound or rebound.
        if (resolved == null) {
            _status.value = CameraRuntimeStatus.Unavailable
            return
        }

        // The substitution is reported as a lens error, yet status still proceeds to Ready.
        if (resolved != requested) {
            _lensError.value =
                "La cámara ${requested.title.lowercase()} no está disponible; se usa la ${resolved.title.lowercase()}."
        }

        // Stale capture callbacks and late binds are ignored by comparing this generation. A shot
        // still in flight is dropped with them, so its capture flag is released here, as in stop.
        val generation = ++bindGeneration
        _isCapturing.value = false
        // Chosen by cameraPro from the resolved position and the current lens preference.
        val cameraSelector = cameraPro.selectorFor(provider, resolved, adjustments.lensPreference)
        val preview = Preview.Builder().build()
        previewViewRef?.let { preview.setSurfaceProvider(it.surfaceProvider) }

        val photoProfile = PhotoHqPolicy.profile(photoHqEnabled)
        val imageCapture = ImageCapture.Builder()
            .setCaptureMode(
                when (photoProfile.capturePriority) {
                    PhotoCapturePriority.QUALITY -> ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY
                    PhotoCapturePriority.LATENCY -> ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY
                },
            )
            .setJpegQuality(photoProfile.sourceJpegQuality)
            .build()
        // Falls back to ROTATION_0 when no preview view or display is attached.
        imageCapture.targetRotation = previewViewRef?.display?.rotation ?: Surface.ROTATION_0

        try {
            // Unbinding everything first leaves only this preview and capture pair bound to the
            // owner.
            provider.unbindAll()
            val boundCamera = provider.bindToLifecycle(
                owner,
                cameraSelector,
                preview,
                imageCapture,
            )
            adjustments = cameraPro.apply(
                camera = boundCamera,
                requested = adjustments,
                requestedPosition = resolved,
                captureKind = CameraProCaptureKind.PHOTO,
            ).settings
            previewUseCase = preview
            imageCaptureUseCase = imageCapture
            _position.value = resolved
            // Ready is published only if no other bind or stop moved the generation during this
            // call.
            if (bindGeneration == generation) {
                _status.value = CameraRuntimeStatus.Ready
            }
        } catch (error: IllegalArgumentException) {
            // Example: FRONT throws, allowFallback is true and BACK is available, so BACK is tried
            // with allowFallback false; a second failure ends in Unavailable, capping attempts at
            // two.
            val fallback = CameraPositionLogic.toggle(resolved)
            if (allowFallback && available.contains(fallback)) {
                bindInternal(fallback, allowFallback = false)
            } else {
                // Clearing the use cases makes capture return early until a later bind succeeds.
                previewUseCase = null
                imageCaptureUseCase = null
                _status.value = CameraRuntimeStatus.Unavailable
                _lensError.value =
                    "No se pudo abrir la cámara ${resolved.title.lowercase()} (${error.message ?: "lente inaccesible"})."
            }
        } catch (error: Exception) {
            // Other errors skip the fallback and leave status Failed with the message.
            previewUseCase = null
            imageCaptureUseCase = null
            _status.value = CameraRuntimeStatus.Failed(
                "Error configurando la cámara: ${error.message ?: "error desconocido"}",
            )
        }
    }

    /**
     * Maps FRONT to the default front selector and every other position to the default back
     * selector.
     */
    private fun selectorFor(position: CameraPosition): CameraSelector =
        if (position == CameraPosition.FRONT) {
            CameraSelector.DEFAULT_FRONT_CAMERA
        } else {
            CameraSelector.DEFAULT_BACK_CAMERA
        }

    private companion object {
        const val CAPTURES_DIRECTORY = "captures"
    }
}

/**
 * True only when no bind or stop occurred since the shot began; for example, a shot taken at
 * generation 3 followed by a switch to 4 compares 3 with 4 and is ignored.
 */
fun isCurrentCaptureGeneration(
    callbackGeneration: Int,
    currentGeneration: Int,
): Boolean = callbackGeneration == currentGeneration
