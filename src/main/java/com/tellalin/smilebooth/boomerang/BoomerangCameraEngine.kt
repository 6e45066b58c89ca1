/*
 * Runs a CameraX session that records short boomerang clips. start fetches the process camera
 * provider asynchronously, notes which of the front and back cameras exist, then binds a preview
 * and a video-capture use case under a 9:16 viewport. Three state flows publish the runtime
 * status, the bound position and the available positions. recordClip suspends until a timed
 * recording finalizes. A generation counter, bumped by stop and by every rebind, lets stale stop
 * timers and finalize callbacks see that their camera is gone.
 */
package com.tellalin.smilebooth.boomerang

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Rational
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfoUnavailableException
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCaseGroup
import androidx.camera.core.ViewPort
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.camera.CameraProCaptureKind
import com.tellalin.smilebooth.camera.CameraProDeviceService
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraPosition
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class BoomerangCameraEngine(context: Context) {
    private val appContext = context.applicationContext
    /**
     * Delivers the provider-ready listener and the recording events on the main thread.
     */
    private val mainExecutor = ContextCompat.getMainExecutor(appContext)
    /**
     * Posts each clip's delayed stop on the main looper so it can be removed once the clip
     * finalizes.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val _status = MutableStateFlow<CameraRuntimeStatus>(CameraRuntimeStatus.Idle)
    val status: StateFlow<CameraRuntimeStatus> = _status.asStateFlow()
    private val _position = MutableStateFlow(CameraPosition.FRONT)
    val position: StateFlow<CameraPosition> = _position.asStateFlow()
    private val _availablePositions = MutableStateFlow<Set<CameraPosition>>(emptySet())
    val availablePositions: StateFlow<Set<CameraPosition>> = _availablePositions.asStateFlow()
    private var provider: ProcessCameraProvider? = null
    /**
     * stop sets this to null, and the provider listener checks it, so a stop that lands before the
     * provider resolves prevents the bind.
     */
    private var owner: LifecycleOwner? = null
    private var preview: Preview? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null
    /**
     * Kept so that a later bind can attach the new preview's surface and read the display
     * rotation, which defaults to 0 when no view is attached.
     */
    private var previewView: PreviewView? = null
    // Bumped on every stop/rebind so stale timed stops are ignored and a stale finalize fails its
    // clip.
    private var generation = 0
    /**
     * After each bind this is replaced by the settings that cameraPro.apply returns, so later
     * binds start from those settings.
     */
    private var adjustments = CameraAdjustmentSettings.STANDARD
    private val cameraPro = CameraProDeviceService(appContext)
    /**
     * Held so video illumination can be switched off before this camera is unbound, by stop or by
     * a rebind.
     */
    private var boundCamera: Camera? = null

    fun attachPreview(view: PreviewView) {
        previewView = view
        // If no preview is bound yet, bind attaches previewView's surface provider later.
        preview?.setSurfaceProvider(view.surfaceProvider)
    }

    fun detachPreview() {
        previewView = null
        runCatching { preview?.setSurfaceProvider(null) }
    }

    fun start(lifecycleOwner: LifecycleOwner, initialPosition: CameraPosition = CameraPosition.FRONT, initialAdjustments: CameraAdjustmentSettings = CameraAdjustmentSettings.STANDARD) {
        owner = lifecycleOwner
        adjustments = initialAdjustments
        _status.value = CameraRuntimeStatus.Configuring
        // A host without a CameraX implementation throws here rather than through the future.
        val future = runCatching { ProcessCameraProvider.getInstance(appContext) }.getOrElse { error ->
            _status.value = CameraRuntimeStatus.Failed("No se pudo iniciar Boomerang: ${error.message ?: "error de cámara"}")
            return
        }
        // The listener runs on mainExecutor, and any failure in fetching, probing or binding
        // becomes a Failed status instead of an exception.
        future.addListener({ runCatching {
            provider = future.get()
            refreshAvailability()
            if (owner != null) bind(initialPosition, allowFallback = true)
        }.onFailure { error ->
            _status.value = CameraRuntimeStatus.Failed("No se pudo iniciar Boomerang: ${error.message ?: "error de cámara"}")
        } }, mainExecutor)
    }

    fun stop() {
        // Invalidates pending timed stops; the current clip's finalize then fails its caller.
        generation++
        recording?.stop(); recording?.close(); recording = null
        owner = null
        boundCamera?.let { cameraPro.applyVideoIllumination(it, false) }; boundCamera = null
        runCatching { provider?.unbindAll() }
        // Idle status makes recordClip and switchCamera refuse until start binds again.
        preview = null; videoCapture = null; _status.value = CameraRuntimeStatus.Idle
    }

    fun switchCamera() {
        // Switching is ignored unless a camera is Ready and no clip is recording, so an active
        // clip is never cut short by a rebind.
        if (_status.value != CameraRuntimeStatus.Ready || recording != null) return
        val target = if (_position.value == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        // If the other camera is missing, nothing changes. Otherwise bind runs without fallback,
        // so a failed switch leaves the status Failed with no camera bound.
        if (target in _availablePositions.value) { _status.value = CameraRuntimeStatus.Configuring; bind(target, allowFallback = false) }
    }

    /**
     * Requires a Ready capture and no active recording. Example: with durationMillis 3000, a stop
     * is posted 3000 ms after the start, and the finalize event resumes the caller with
     * outputFile.
     */
    suspend fun recordClip(outputFile: File, durationMillis: Long): File = suspendCancellableCoroutine { continuation ->
        val capture = videoCapture
        if (capture == null || _status.value != CameraRuntimeStatus.Ready || recording != null) {
            continuation.resumeWithException(IllegalStateException("La cámara Boomerang todavía no está lista."))
            return@suspendCancellableCoroutine
        }
        // Any old file is deleted so the final existence and length check measures only this
        // recording.
        outputFile.parentFile?.mkdirs(); outputFile.delete()
        previewView?.display?.let { capture.targetRotation = it.rotation }
        // Captured so later callbacks can tell whether stop or a rebind has happened since the
        // clip started.
        val localGeneration = generation
        val options = FileOutputOptions.Builder(outputFile).build()
        // Declared before start so the event lambda can refer to them. They are assigned just
        // after start returns.
        var stopRunnable: Runnable? = null
        var started: Recording? = null
        val active = capture.output
            .prepareRecording(appContext, options)
            .start(mainExecutor) { event ->
                if (event is VideoRecordEvent.Finalize) {
                    stopRunnable?.let(handler::removeCallbacks)
                    // Only this clip's recording is cleared, so a late finalize cannot end a newer
                    // clip's recording.
                    if (recording === started) { recording?.close(); recording = null }
                    if (!continuation.isActive) return@start
                    when {
                        // A stop or rebind since the clip started ends it as a failure, so the
                        // caller is resumed and not left waiting.
                        localGeneration != generation -> {
                            outputFile.delete()
                            continuation.resumeWithException(IllegalStateException("La grabación Boomerang se detuvo."))
                        }
                        event.hasError() -> {
                            outputFile.delete()
                            continuation.resumeWithException(IllegalStateException("No se pudo grabar Boomerang (${event.error})."))
                        }
                        // A finalize without an error still fails if the file is missing or empty.
                        !outputFile.isFile || outputFile.length() == 0L -> {
                            continuation.resumeWithException(IllegalStateException("La cámara no produjo un video válido."))
                        }
                        else -> continuation.resume(outputFile)
                    }
                }
            }
        // Setting recording makes switchCamera and any further recordClip call refuse while this
        // clip runs.
        recording = active; started = active
        // Example: the clip starts at generation 0, then stop is called after 1 s of a 3 s clip
        // and generation becomes 1. At 3 s this runnable compares 0 with 1 and does nothing.
        val stop = Runnable { if (localGeneration == generation) active.stop() }
        stopRunnable = stop
        handler.postDelayed(stop, durationMillis)
        // The cancellation handler may run on any thread, so stopping, closing and clearing
        // recording are posted to the main executor.
        continuation.invokeOnCancellation {
            stopRunnable?.let(handler::removeCallbacks)
            mainExecutor.execute { runCatching { active.stop() }; runCatching { active.close() }; if (recording === active) recording = null }
        }
    }

    private fun refreshAvailability() {
        val current = provider ?: return
        // Rebuilt from scratch each time, so a camera that no longer reports is dropped from the
        // set.
        _availablePositions.value = buildSet {
            if (current.hasCameraSafe(CameraSelector.DEFAULT_FRONT_CAMERA)) add(CameraPosition.FRONT)
            if (current.hasCameraSafe(CameraSelector.DEFAULT_BACK_CAMERA)) add(CameraPosition.BACK)
        }
    }

    /**
     * Treats a camera that cannot be queried as absent instead of letting the exception end start.
     */
    private fun ProcessCameraProvider.hasCameraSafe(selector: CameraSelector): Boolean = try {
        hasCamera(selector)
    } catch (_: CameraInfoUnavailableException) {
        false
    } catch (_: IllegalArgumentException) {
        false
    }

    private fun bind(requested: CameraPosition, allowFallback: Boolean) {
        val current = provider ?: return
        val currentOwner = owner ?: return
        val available = _availablePositions.value
        // Example: requested FRONT with only {BACK} available gives BACK. With an empty set,
        // target is FRONT, which is not in the set, so the status becomes Unavailable.
        val target = if (requested in available) requested else if (requested == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
        if (target !in available) { _status.value = CameraRuntimeStatus.Unavailable; return }
        val selector = cameraPro.selectorFor(current, target, adjustments.lensPreference)
        val rotation = previewView?.display?.rotation ?: 0
        val nextPreview = Preview.Builder().setTargetRotation(rotation).build()
        previewView?.let { nextPreview.setSurfaceProvider(it.surfaceProvider) }
        val recorder = Recorder.Builder().setQualitySelector(cameraPro.qualitySelector(adjustments)).build()
        val nextCapture = VideoCapture.Builder(recorder)
            .setVideoStabilizationEnabled(target != CameraPosition.FRONT && cameraPro.videoStabilizationEnabled(target, adjustments))
            .apply { cameraPro.targetFrameRateRange(target, adjustments)?.let { setTargetFrameRate(it) } }
            .build()
        nextCapture.targetRotation = rotation
        // Both use cases share one 9:16 viewport at the display rotation, so the preview and the
        // recorded frame crop the same way.
        val useCaseGroup = UseCaseGroup.Builder().addUseCase(nextPreview).addUseCase(nextCapture).setViewPort(ViewPort.Builder(Rational(9, 16), rotation).build()).build()
        try {
            // Bumping before unbinding makes any in-flight timed stop for the old camera a no-op,
            // and its clip's finalize a failure.
            generation++
            boundCamera?.let { cameraPro.applyVideoIllumination(it, false) }; boundCamera = null
            current.unbindAll()
            val camera = current.bindToLifecycle(currentOwner, selector, useCaseGroup)
            // cameraPro may adjust the settings for this camera, and the adjusted settings are
            // kept for illumination and for later binds.
            adjustments = cameraPro.apply(camera, adjustments, target, CameraProCaptureKind.VIDEO).settings
            cameraPro.applyVideoIllumination(camera, adjustments.video.illuminationEnabled)
            boundCamera = camera
            preview = nextPreview; videoCapture = nextCapture; _position.value = target; _status.value = CameraRuntimeStatus.Ready
        } catch (error: Exception) {
            // Fallback tries the other camera once, since the retry passes allowFallback false.
            // Without an available alternate, all bound state is cleared and the status becomes
            // Failed.
            val alternate = if (target == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
            if (allowFallback && alternate in available) bind(alternate, allowFallback = false)
            else { boundCamera = null; preview = null; videoCapture = null; _status.value = CameraRuntimeStatus.Failed("No se pudo abrir la cámara para Boomerang: ${error.message ?: "error"}") }
        }
    }
}
