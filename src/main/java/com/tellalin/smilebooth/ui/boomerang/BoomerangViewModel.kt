/*
 * Runs Boomerang capture for one photobooth event. It loads the event, starts and stops the camera
 * engine, and runs a capture coroutine that counts down, records a clip, renders it with the
 * event's overlay, music and outro, and saves the result. The event, the capture stage and the
 * camera status are exposed as StateFlows, and the capture state's busy flag blocks camera
 * switching, result reset and new captures. Music and outro assets are prewarmed in a background
 * job, and a capture waits for that job before its countdown. A capture fails at once unless the
 * engine reports Ready, so startEngine must have run first.
 */
package com.tellalin.smilebooth.ui.boomerang

import android.app.Application
import android.util.Log
import androidx.camera.view.PreviewView
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.boomerang.BoomerangAssetStorage
import com.tellalin.smilebooth.boomerang.BoomerangCameraEngine
import com.tellalin.smilebooth.boomerang.BoomerangCaptureState
import com.tellalin.smilebooth.boomerang.BoomerangOutroMode
import com.tellalin.smilebooth.boomerang.BoomerangRepository
import com.tellalin.smilebooth.boomerang.BoomerangSettings
import com.tellalin.smilebooth.boomerang.BoomerangVideoProcessor
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.overlay.OverlayStorageService
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The engine, the processor and both asset stores default to new instances built from the
 * application. Only the three repositories and the event id must be supplied, which the Factory
 * below does.
 */
class BoomerangViewModel(
    application: Application,
    private val eventId: String?,
    private val eventRepository: EventRepository,
    private val shareGalleryRepository: ShareGalleryRepository,
    private val boomerangRepository: BoomerangRepository,
    private val engine: BoomerangCameraEngine = BoomerangCameraEngine(application),
    private val processor: BoomerangVideoProcessor = BoomerangVideoProcessor(),
    private val boomerangAssets: BoomerangAssetStorage = BoomerangAssetStorage(application),
    private val photoOverlays: OverlayStorageService = OverlayStorageService(application)
) : AndroidViewModel(application) {

    /**
     * Holds the last event a refresh found. It is never set back to null, so callers fall back to
     * it when a later refresh finds nothing.
     */
    private val _event = MutableStateFlow<PhotoboothEvent?>(null)
    val event: StateFlow<PhotoboothEvent?> = _event.asStateFlow()

    /**
     * Within startBoomerang this moves from Idle through Countdown, Recording and Processing, and
     * ends in Completed, Failed, or Idle on cancellation.
     */
    private val _captureState = MutableStateFlow<BoomerangCaptureState>(BoomerangCaptureState.Idle)
    val captureState: StateFlow<BoomerangCaptureState> = _captureState.asStateFlow()

    /**
     * These are passed through from the engine. startBoomerang reads the status before launching
     * and reads the position when it decides whether to mirror.
     */
    val cameraStatus: StateFlow<CameraRuntimeStatus> = engine.status
    val position = engine.position
    val availablePositions = engine.availablePositions

    /**
     * Non-null only while a capture coroutine runs. Each exit path clears it so a later
     * startBoomerang is not blocked.
     */
    private var captureJob: Job? = null
    /**
     * At most one prewarm is tracked: each schedule cancels the previous job before launching a
     * new one.
     */
    private var assetPrewarmJob: Job? = null

    /**
     * Loading the event at construction lets asset prewarming begin before the screen starts the
     * engine.
     */
    init {
        viewModelScope.launch {
            val refreshed = refreshEventFromRepository()
            scheduleAssetPrewarm(refreshed)
        }
    }

    /**
     * The camera opens with the event's saved position and adjustments. If no event or capture
     * settings exist, it uses the front camera with STANDARD adjustments.
     */
    fun startEngine(owner: LifecycleOwner) {
        viewModelScope.launch {
            val current = refreshEventFromRepository() ?: _event.value
            scheduleAssetPrewarm(current)
            val capture = current?.captureSettings
            engine.start(
                lifecycleOwner = owner,
                initialPosition = capture?.cameraPosition ?: CameraPosition.FRONT,
                initialAdjustments = capture?.cameraAdjustments ?: CameraAdjustmentSettings.STANDARD
            )
        }
    }

    /**
     * Cancelling first makes a running capture unwind through its cancellation branch, which
     * resets the state to Idle and deletes the source clip.
     */
    fun stopEngine() {
        captureJob?.cancel()
        captureJob = null
        engine.stop()
    }

    fun attachPreview(view: PreviewView) {
        engine.attachPreview(view)
    }

    fun detachPreview() {
        engine.detachPreview()
    }

    fun switchCamera() {
        // Ignored while a capture is busy, so the lens cannot change mid-recording or mid-render.
        if (!_captureState.value.isBusy) engine.switchCamera()
    }

    fun resetResult() {
        // A busy capture cannot be cleared; only finished, failed or idle states return to Idle.
        if (!_captureState.value.isBusy) _captureState.value = BoomerangCaptureState.Idle
    }

    fun startBoomerang() {
        // Blocks double taps: a live job or a busy state means a capture is already under way.
        if (captureJob?.isActive == true || _captureState.value.isBusy) return
        // Checked synchronously before launching, so the user sees a Failed message instead of a
        // coroutine that would record nothing.
        if (cameraStatus.value != CameraRuntimeStatus.Ready) {
            _captureState.value = BoomerangCaptureState.Failed("La cámara todavía no está lista.")
            return
        }

        captureJob = viewModelScope.launch {
            val currentEvent = refreshEventFromRepository() ?: _event.value
            if (currentEvent == null) {
                _captureState.value = BoomerangCaptureState.Failed("No hay evento disponible para Boomerang.")
                // These early returns happen before the try block, so its finally never runs and
                // the job reference has to be cleared here.
                captureJob = null
                return@launch
            }
            // Settings come from the freshly loaded event, so configuration changes apply from the
            // next capture on.
            val settings = currentEvent.resolvedBoomerangSettings
            if (!settings.isEnabled) {
                _captureState.value = BoomerangCaptureState.Failed("Boomerang está desactivado para este evento.")
                captureJob = null
                return@launch
            }
            scheduleAssetPrewarm(currentEvent)

            // The clip goes to the cache as source_<eventId>_<millis>.mp4, and the finally block
            // below deletes it on every outcome.
            val sourceFile = File(
                getApplication<Application>().cacheDir,
                "SmileBooth/BoomerangSource"
            ).apply { mkdirs() }.let { folder ->
                File(folder, "source_${currentEvent.id}_${System.currentTimeMillis()}.mp4")
            }
            try {
                // The Processing message appears only while a prewarm is still running, and join
                // then waits for it to finish.
                assetPrewarmJob?.takeIf { it.isActive }?.also {
                    _captureState.value = BoomerangCaptureState.Processing("Preparando recursos del evento…")
                }?.join()

                // The countdown is clamped to 0–10 ticks of one second each. For example, 3 shows
                // 3, 2, 1; 15 shows 10 down to 1; 0 or a negative value skips straight to
                // recording.
                repeat(settings.countdownSeconds.coerceIn(0, 10)) { index ->
                    val seconds = settings.countdownSeconds.coerceIn(0, 10) - index
                    _captureState.value = BoomerangCaptureState.Countdown(seconds)
                    delay(1_000L)
                }

                // Publishes recording progress every 100 ms until the clip is recorded.
                val progressJob = launch {
                    val started = System.currentTimeMillis()
                    while (true) {
                        val elapsed = System.currentTimeMillis() - started
                        // With effectiveRecordingMillis = 2000 and elapsed = 500, progress is 0.25
                        // and remaining is 1500 ms, shown as 1.5 seconds.
                        val progress = (elapsed.toFloat() / settings.effectiveRecordingMillis).coerceIn(0f, 1f)
                        val remaining = (settings.effectiveRecordingMillis - elapsed).coerceAtLeast(0L)
                        _captureState.value = BoomerangCaptureState.Recording(
                            progress = progress,
                            remainingSeconds = remaining / 1_000.0
                        )
                        delay(100L)
                    }
                }
                // The progress loop is a child of the capture coroutine. Cancelling it in finally
                // stops the Recording updates even when recordClip throws.
                val recordedFile = try {
                    engine.recordClip(
                        outputFile = sourceFile,
                        durationMillis = settings.effectiveRecordingMillis
                    )
                } finally {
                    progressJob.cancel()
                }

                // With music and outro enabled, the label reads "Smile360 V2 · <timeline> ·
                // 1080p/30 · música · outro…".
                _captureState.value = BoomerangCaptureState.Processing(
                    buildString {
                        append("Smile360 V2 · ")
                        append(settings.timelineSummary)
                        append(" · 1080p/30")
                        if (settings.musicEnabled) append(" · música")
                        if (settings.usesOutro) append(" · outro")
                        append("…")
                    }
                )
                // Mirroring follows the lens position read after recording, not at the start of
                // the countdown.
                val mirror = position.value == CameraPosition.FRONT
                val record = withContext(Dispatchers.IO) {
                    val overlay = boomerangAssets.loadOverlay(settings.overlayFileName)
                    // The event's own boomerang overlay takes precedence. The photo overlay is
                    // loaded only as a fallback, so at most one of the two bitmaps is non-null.
                    val photoOverlay = if (overlay == null) {
                        currentEvent.resolvedPhotoOverlayFileName?.let { photoOverlays.loadCommittedBitmap(it) }
                    } else {
                        null
                    }
                    try {
                        val musicFile = if (settings.musicEnabled) {
                            // If music is enabled but has no file name or the file is missing, the
                            // error's message becomes the Failed text through the generic catch
                            // below.
                            settings.musicFileName?.let { boomerangAssets.musicFile(it) }
                                ?: error("La música del evento no está disponible. Vuelve a seleccionarla en Configuración.")
                        } else {
                            null
                        }
                        // Throws for a missing outro configuration or file, so the capture fails
                        // instead of rendering without its closing.
                        val (closingVideo, closingIdentity) = resolveClosingAsset(settings)
                        processor.create(
                            sourceVideo = recordedFile,
                            destinationDirectory = File(getApplication<Application>().filesDir, "SmileBooth/results/boomerang/${currentEvent.id}"),
                            eventId = currentEvent.id,
                            eventName = currentEvent.name,
                            mirrorFrontCamera = mirror,
                            settings = settings,
                            specificOverlay = overlay,
                            fallbackOverlay = photoOverlay,
                            musicFile = musicFile,
                            closingFile = closingVideo,
                            closingIdentifier = closingIdentity
                        )
                    } finally {
                        // The bitmaps are recycled whether create succeeds or it, the music or the
                        // outro throws. Neither is used after this block.
                        overlay?.recycle()
                        photoOverlay?.recycle()
                    }
                }
                withContext(Dispatchers.IO) {
                    // The record is saved before it is offered to the offline gallery. Gallery
                    // registration happens only when the event enables that gallery.
                    boomerangRepository.save(record)
                    if (currentEvent.offlineGallery.isEnabled) {
                        shareGalleryRepository.registerBoomerang(record)
                    }
                }
                _captureState.value = BoomerangCaptureState.Completed(record)
            } catch (cancelled: CancellationException) {
                // Stopping the engine or closing the screen cancels the capture: it goes back to
                // idle rather than failed.
                _captureState.value = BoomerangCaptureState.Idle
                // Rethrowing keeps coroutine cancellation intact; the finally block still runs and
                // deletes the source clip.
                throw cancelled
            } catch (throwable: Throwable) {
                // Any other error, including those raised by error() above, shows its own message,
                // or the generic Spanish fallback when it has none.
                _captureState.value = BoomerangCaptureState.Failed(
                    throwable.message ?: "No se pudo crear el Boomerang."
                )
            } finally {
                sourceFile.delete()
                captureJob = null
            }
        }
    }

    /**
     * Reloads the repository, then looks up the requested event id. If there is no id, or the id
     * is not found, it takes the first emitted active event. The log line records the music and
     * outro settings that the next capture will use.
     */
    private suspend fun refreshEventFromRepository(): PhotoboothEvent? {
        eventRepository.load()
        val current = eventId?.let { eventRepository.event(it) }
            ?: eventRepository.activeEvent.first()
        if (current != null) {
            _event.value = current
            Log.i(
                TAG,
                "event-refresh id=${current.id} music=${current.resolvedBoomerangSettings.musicEnabled} musicFile=${current.resolvedBoomerangSettings.musicFileName ?: "none"} outro=${current.resolvedBoomerangSettings.outroMode.name}"
            )
        }
        return current
    }

    private fun scheduleAssetPrewarm(event: PhotoboothEvent?) {
        // The previous prewarm is cancelled even when the new event is null or needs no assets.
        assetPrewarmJob?.cancel()
        assetPrewarmJob = null
        val currentEvent = event ?: return
        val settings = currentEvent.resolvedBoomerangSettings
        // Skips launching a job when neither music nor an outro is in use.
        if (!settings.musicEnabled && !settings.usesOutro) return
        assetPrewarmJob = viewModelScope.launch(Dispatchers.IO) {
            prewarmBoomerangAssets(currentEvent)
        }
    }

    private fun prewarmBoomerangAssets(event: PhotoboothEvent) {
        val settings = event.resolvedBoomerangSettings
        if (!settings.musicEnabled && !settings.usesOutro) return
        // Each step is wrapped on its own, so a failed audio prewarm does not stop the outro
        // prewarm. Failures are only logged, because capture resolves the assets again when it
        // renders.
        runCatching {
            boomerangAssets.prewarmAudioBed(settings)
        }.onFailure { throwable ->
            Log.w(TAG, "audio prewarm unavailable; runtime fallback remains enabled.", throwable)
        }
        if (settings.usesOutro) {
            val closingVideo = runCatching { resolveClosingAsset(settings).first }.getOrNull()
            if (closingVideo != null) runCatching {
                processor.prewarmClosingFrames(closingVideo)
            }.onFailure { throwable ->
                Log.w(TAG, "outro frame prewarm unavailable; runtime fallback remains enabled.", throwable)
            }
        }
    }

    /**
     * Returns the outro file and its identifier, or a null pair when no outro is used or the mode
     * is neither BUSINESS nor CUSTOM. A missing configuration or file throws, and startBoomerang
     * turns that into a Failed state.
     */
    private fun resolveClosingAsset(settings: BoomerangSettings): Pair<File?, String?> {
        if (!settings.usesOutro) return null to null
        return when (settings.outroMode) {
            BoomerangOutroMode.BUSINESS -> {
                // Business mode reads the outro from the asset store's business info, not from the
                // event settings.
                val info = boomerangAssets.businessOutroInfo()
                    ?: error("No hay outro de negocio configurado. Selecciónalo en el evento antes de grabar.")
                boomerangAssets.outroFile(info.fileName)?.let { it to BoomerangSettings.BUSINESS_CLOSING_IDENTIFIER }
                    ?: error("El outro de negocio configurado no está disponible.")
            }
            BoomerangOutroMode.CUSTOM -> {
                val fileName = settings.customClosingVideoFileName
                    ?: error("No hay outro personalizado seleccionado.")
                boomerangAssets.outroFile(fileName)?.let { it to BoomerangSettings.CUSTOM_CLOSING_IDENTIFIER }
                    ?: error("El outro personalizado configurado no está disponible.")
            }
            else -> null to null
        }
    }

    companion object {
        private const val TAG = "SmileBoomerangVM"
    }

    /**
     * Repositories come from the application's container. The cast is unchecked because every call
     * builds a BoomerangViewModel, whatever modelClass is requested.
     */
    class Factory(
        private val application: SmileBoothApplication,
        private val eventId: String?
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            BoomerangViewModel(
                application = application,
                eventId = eventId,
                eventRepository = application.container.eventRepository,
                shareGalleryRepository = application.container.shareGalleryRepository,
                boomerangRepository = application.container.boomerangRepository
            ) as T
    }
}
