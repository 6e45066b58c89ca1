/*
 * Drives the photobooth camera screen: it checks camera permission, starts and stops the capture
 * engine with the active event's settings, runs multi-shot capture sessions, and tracks printing
 * and cloud sync state for that event. The repository's active event is the shared input that most
 * actions read through activeEvent.value. Engine flows are passed straight to the UI, while
 * session, composition, review, credit and print-queue state live in MutableStateFlows that this
 * class and the session helper write. A session moves from startSession through a validated
 * SessionCapturePlan into CameraViewModelStartSession, which receives captureForSession as its
 * per-shot capture step. Auto-print results all pass through handleAutoPrintResult, which sets the
 * print-queue state and keeps at most one retry pending.
 */
package com.tellalin.smilebooth.ui.camera

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.camera.CameraAvailability
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.camera.CameraPermissionEvaluator
import com.tellalin.smilebooth.camera.CameraPermissionRequestStore
import com.tellalin.smilebooth.camera.CameraPermissionState
import com.tellalin.smilebooth.camera.CameraPositionLogic
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import com.tellalin.smilebooth.camera.CameraXSmileCameraEngine
import com.tellalin.smilebooth.camera.SmileCameraEngine
import com.tellalin.smilebooth.camera.session.SessionCaptureCoordinator
import com.tellalin.smilebooth.camera.session.SessionCapturePlan
import com.tellalin.smilebooth.camera.session.SessionCaptureState
import com.tellalin.smilebooth.camera.session.isRunning
import com.tellalin.smilebooth.cloudsync.SmileCloudAutoSyncCoordinator
import com.tellalin.smilebooth.composer.AndroidSessionCompositionRenderer
import com.tellalin.smilebooth.composer.CompositionUiState
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraLensPreference
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.isSmileAIPhotoEnabled
import com.tellalin.smilebooth.gallery.GalleryRepository
import com.tellalin.smilebooth.print.AutoPrintCoordinator
import com.tellalin.smilebooth.print.AutoPrintResult
import com.tellalin.smilebooth.print.PrintJobRecord
import com.tellalin.smilebooth.print.PrintJobStatus
import com.tellalin.smilebooth.print.PrintProductionQueue
import com.tellalin.smilebooth.print.PrintQueueUiState
import com.tellalin.smilebooth.print.PrintSessionProgressPolicy
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import com.tellalin.smilebooth.smileai.SmileAIPhotoPipeline
import com.tellalin.smilebooth.striploop.StripLoopVideoRenderer
import com.tellalin.smilebooth.template.TemplateStorageService
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Every collaborator is passed in through the constructor, and Factory shows how the app builds
 * them. The internal members can be reached from other classes in the same module, such as
 * CameraViewModelStartSession, which receives this instance.
 */
class CameraViewModel(
    application: Application,
    private val engine: SmileCameraEngine,
    private val permissionRequestStore: CameraPermissionRequestStore,
    private val eventRepository: EventRepository,
    private val templateStorage: TemplateStorageService,
    internal val compositionRenderer: AndroidSessionCompositionRenderer,
    internal val galleryRepository: GalleryRepository,
    internal val shareGalleryRepository: ShareGalleryRepository,
    internal val cloudAutoSyncCoordinator: SmileCloudAutoSyncCoordinator,
    internal val printProductionQueue: PrintProductionQueue,
    private val autoPrintCoordinator: AutoPrintCoordinator
) : AndroidViewModel(application) {

    /**
     * The single pending auto-print retry, if any. scheduleAutoPrintRetry will not start a second
     * one while this job is active, and handleAutoPrintResult cancels it on any result that is not
     * a retryable Pending.
     */
    private var autoPrintRetryJob: Job? = null

    /**
     * The pending answer for the capture under review. approveReview completes it with true, and
     * repeatReview and cancelSession complete it with false. Each of them skips a deferred that
     * has already completed.
     */
    internal var reviewDecision: CompletableDeferred<Boolean>? = null

    /**
     * The coroutine of the running session. startSession refuses to start while it is active, and
     * cancelSession cancels it and clears it.
     */
    private var sessionJob: Job? = null

    internal val stripLoopVideoRenderer =
        StripLoopVideoRenderer(application)

    /**
     * The cast requires the Application to be SmileBoothApplication. With any other Application
     * class, constructing the view model throws ClassCastException.
     */
    internal val smileAIPhotoPipeline =
        SmileAIPhotoPipeline(
            application,
            (application as SmileBoothApplication)
                .container
                .smileAIRepository
        )

    /**
     * This and the five engine flows below are handed to the UI unchanged, so their values come
     * only from the engine.
     */
    val status = engine.status

    val position = engine.position

    val availablePositions = engine.availablePositions

    val isCapturing = engine.isCapturing

    val lastCapture = engine.lastCapture

    val lensError = engine.lensError

    /**
     * This flow starts eagerly with null, so activeEvent.value stays null until the repository
     * emits. Until then, startSession fails with a message and sendCurrentPrintNow does nothing.
     */
    val activeEvent =
        eventRepository.activeEvent
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = null
            )

    internal val _sessionState =
        MutableStateFlow<SessionCaptureState>(SessionCaptureState.Idle)

    val sessionState =
        _sessionState.asStateFlow()

    internal val _compositionState =
        MutableStateFlow<CompositionUiState>(CompositionUiState.Idle)

    val compositionState =
        _compositionState.asStateFlow()

    /**
     * Holds the successful shot that is awaiting approve or repeat. cancelSession and
     * resetSessionState clear it.
     */
    internal val _reviewCapture =
        MutableStateFlow<CameraCaptureAttempt.Success?>(null)

    val reviewCapture =
        _reviewCapture.asStateFlow()

    /**
     * Null means the credit count is unknown. resetSessionState clears it back to null.
     */
    internal val _smileAICreditsAvailable =
        MutableStateFlow<Int?>(null)

    val smileAICreditsAvailable =
        _smileAICreditsAvailable.asStateFlow()

    internal val _printQueueState =
        MutableStateFlow<PrintQueueUiState>(PrintQueueUiState.Idle)

    val printQueueState =
        _printQueueState.asStateFlow()

    /**
     * Gives the sync status of the active event only. The status map is tried first, then
     * coordinator.status(id) as a fallback, and the result is null while no event is selected.
     */
    val cloudSyncStatus =
        combine(
            activeEvent,
            cloudAutoSyncCoordinator.statuses
        ) { event, statuses ->

            event
                ?.let { selectedEvent ->

                    statuses[selectedEvent.id]
                        ?: cloudAutoSyncCoordinator.status(
                            selectedEvent.id
                        )
                }
        }
            .stateIn(
                scope = viewModelScope,
                started = SharingStarted.Eagerly,
                initialValue = null
            )

    private val _permissionState =
        MutableStateFlow(
            CameraPermissionState.NOT_DETERMINED
        )

    val permissionState:
            StateFlow<CameraPermissionState> =
        _permissionState.asStateFlow()

    /**
     * Starts as true and is replaced synchronously in init, so observers never see the placeholder
     * after construction.
     */
    private val _hasAnyCamera =
        MutableStateFlow(true)

    val hasAnyCamera =
        _hasAnyCamera.asStateFlow()

    init {

        _hasAnyCamera.value =
            CameraAvailability.hasAnyCamera(
                getApplication()
            )

        // At construction there is no activity result yet, so the rationale flag is passed as
        // false.
        refreshPermissionState(
            shouldShowRationale = false
        )

        viewModelScope.launch {

            eventRepository.load()
        }

        // collectLatest cancels the work still running for the previous event when a new active
        // event arrives, so a restore or recovery for an old event cannot overwrite state for the
        // new one. filterNotNull means that having no event leaves the print state unchanged.
        viewModelScope.launch {

            activeEvent
                .filterNotNull()
                .collectLatest { selectedEvent ->

                    restorePrintQueueState(
                        selectedEvent
                    )

                    recoverAutoPrint(
                        selectedEvent
                    )
                }
        }
    }

    /**
     * Rebuilds the print-queue UI after an event is selected. A job still awaiting completion
     * becomes a Waiting state with its progress, and otherwise the state is Idle.
     */
    internal suspend fun restorePrintQueueState(
        event: PhotoboothEvent
    ) {

        // Checking the event flag first means a disabled printer never reads the queue.
        if (!event.isLocalPrintingEnabled) {

            _printQueueState.value =
                PrintQueueUiState.Disabled

            return
        }

        // The queue is read on the IO dispatcher. When several jobs are AWAITING_COMPLETION,
        // lastOrNull picks the last one in the list.
        val awaitingJob =
            withContext(Dispatchers.IO) {
                printProductionQueue.jobs(event.id)
                    .lastOrNull { job ->

                        job.status ==
                                PrintJobStatus
                                    .AWAITING_COMPLETION
                    }
            }

        // The received and required counts come from PrintSessionProgressPolicy, so their meaning
        // is defined there and not here.
        _printQueueState.value =
            awaitingJob?.let { job ->
                val progress =
                    PrintSessionProgressPolicy.from(
                        job
                    )

                PrintQueueUiState.Waiting(
                job = job,
                received =
                    progress.received,
                    required =
                        progress.required
                )
            } ?: PrintQueueUiState.Idle
    }

    /**
     * Runs the coordinator's eligible-job pass once for a newly selected event. A Pending result
     * can then start the retry loop.
     */
    internal suspend fun recoverAutoPrint(
        event: PhotoboothEvent
    ) {

        val result =
            autoPrintCoordinator.processEligible(
                event
            )

        handleAutoPrintResult(
            event = event,
            result = result
        )
    }

    /**
     * Used when a job becomes ready to print. The event is looked up again by id, because the
     * caller's copy may not yet show auto-print enabled.
     */
    internal fun triggerAutoPrintForReadyJob(
        eventId: String,
        job: PrintJobRecord
    ) {

        viewModelScope.launch {

            // If the event never shows auto-print enabled within the sync timeout, the launch ends
            // silently and the print state is left unchanged.
            val event =
                waitForAutoPrintEvent(
                    eventId = eventId
                ) ?: return@launch

            // AutoSending is published before the send, so the UI shows progress while
            // processEligible runs.
            _printQueueState.value =
                PrintQueueUiState.AutoSending(
                    job = job
                )

            val result =
                autoPrintCoordinator.processEligible(
                    event
                )

            handleAutoPrintResult(
                event = event,
                result = result
            )
        }
    }

    // Polls the repository until the event has auto-print enabled or the deadline passes.
    private suspend fun waitForAutoPrintEvent(
        eventId: String
    ): PhotoboothEvent? {

        // With a 100 ms poll and a 3,000 ms deadline, the loop reads the event about 30 times plus
        // once more after the loop. Delays that run longer than their stated time reduce that
        // count.
        val deadline =
            System.currentTimeMillis() +
                    AUTO_PRINT_EVENT_SYNC_TIMEOUT_MILLIS

        // Being a do-while, the loop reads the repository at least once even if the deadline has
        // already passed.
        do {

            val event =
                eventRepository.event(
                    eventId
                )

            if (event?.isAutoPrintEnabled == true) {

                return event
            }

            delay(
                timeMillis =
                    AUTO_PRINT_EVENT_SYNC_POLL_MILLIS
            )

        } while (System.currentTimeMillis() < deadline)

        // The last read after the deadline catches an update that landed during the final delay.
        return eventRepository.event(
            eventId
        )?.takeIf { event ->

            event.isAutoPrintEnabled
        }
    }

    /**
     * This is the only place that maps an AutoPrintResult to the print-queue state and decides
     * whether a retry is needed.
     */
    private fun handleAutoPrintResult(
        event: PhotoboothEvent,
        result: AutoPrintResult
    ) {

        _printQueueState.value =
            when (result) {

                // Disabled and NothingToSend keep whatever state is already shown, such as Waiting
                // or AutoSending.
                AutoPrintResult.Disabled,
                AutoPrintResult.NothingToSend -> {

                    _printQueueState.value
                }


                is AutoPrintResult.Sent -> {

                    PrintQueueUiState.AutoSent(
                        job = result.job,
                        receiptId =
                            result.receiptId
                    )
                }

                is AutoPrintResult.Pending -> {

                    PrintQueueUiState.AutoPending(
                        job = result.job,
                        message =
                            result.message
                    )
                }
            }

        // Only a Pending result for an event that still has auto-print enabled schedules a retry.
        // Every other result ends the retry loop below.
        if (
            result is AutoPrintResult.Pending &&
            event.isAutoPrintEnabled
        ) {

            scheduleAutoPrintRetry(
                event
            )

            return
        }

        // When this runs inside the retry job itself, autoPrintRetryJob was already set to null,
        // so the running job is not cancelled here.
        autoPrintRetryJob?.cancel()

        autoPrintRetryJob = null
    }

    /**
     * The parameter is used only for its id. The retry takes the current activeEvent when it
     * fires, so settings changed in the meantime apply to the retry.
     */
    private fun scheduleAutoPrintRetry(
        fallbackEvent: PhotoboothEvent
    ) {

        // A retry that is already waiting absorbs later Pending results instead of stacking more
        // delayed attempts.
        if (
            autoPrintRetryJob?.isActive == true
        ) {

            return
        }

        // Sequence: wait 15 s, check that the same event is still active with auto-print enabled,
        // process, then handle the result. A new Pending result starts another 15 s cycle.
        autoPrintRetryJob =
            viewModelScope.launch {

                delay(
                    timeMillis =
                        AUTO_PRINT_RETRY_DELAY_MILLIS
                )

                // A retry is dropped when the user switched to another event or turned auto-print
                // off during the delay.
                val retryEvent =
                    activeEvent.value
                        ?.takeIf { event ->

                            event.id ==
                                    fallbackEvent.id &&
                                    event
                                        .isAutoPrintEnabled
                        } ?: run {

                        autoPrintRetryJob =
                            null
                        return@launch
                    }

                val result =
                    autoPrintCoordinator.processEligible(
                        retryEvent
                    )

                // The field is cleared before handleAutoPrintResult runs. While this coroutine
                // runs it is still active, so without the reset scheduleAutoPrintRetry would see a
                // live job and refuse to schedule the next retry.
                autoPrintRetryJob =
                    null

                handleAutoPrintResult(
                    event = retryEvent,
                    result = result
                )
            }
    }

    /**
     * The grant is always read from the system, and the store supplies whether a request has been
     * made before. CameraPermissionEvaluator combines the three inputs into the published state,
     * and startEngine only acts when that state is AUTHORIZED.
     */
    fun refreshPermissionState(
        shouldShowRationale: Boolean
    ) {

        val cameraPermissionGranted =
            ContextCompat
                .checkSelfPermission(
                    getApplication(),
                    Manifest.permission.CAMERA
                ) == PackageManager.PERMISSION_GRANTED

        _permissionState.value =
            CameraPermissionEvaluator
                .evaluate(
                    permissionGranted =
                        cameraPermissionGranted,
                    requestedOnce =
                        permissionRequestStore.wasRequested(),
                    shouldShowRationale =
                        shouldShowRationale
                )
    }

    /**
     * The store is marked before re-evaluating, so the evaluator sees requestedOnce as true for
     * this result and later ones. The grant itself is read again from the system by
     * refreshPermissionState.
     */
    fun onPermissionResult(
        granted: Boolean,
        shouldShowRationale: Boolean
    ) {

        permissionRequestStore
            .markRequested()

        refreshPermissionState(
            shouldShowRationale =
                shouldShowRationale
        )
    }

    fun startEngine(
        owner: LifecycleOwner
    ) {

        // Without AUTHORIZED, the call does nothing. The screen has to call it again after the
        // permission result.
        if (
            _permissionState.value ==
            CameraPermissionState.AUTHORIZED
        ) {

            val event =
                activeEvent.value

            // When there is no active event, photo HQ defaults to enabled and the adjustments
            // default to STANDARD.
            engine.configurePhotoHq(
                enabled =
                    event
                        ?.captureSettings
                        ?.photoHqEnabled ?: true
            )

            (engine as? CameraXSmileCameraEngine)
                ?.configureAdjustments(
                    settings =
                        event
                            ?.captureSettings
                            ?.cameraAdjustments
                            ?: CameraAdjustmentSettings
                                .STANDARD
                )

            // The event's saved camera position wins. Without an event, the engine keeps its
            // current position.
            engine.start(
                lifecycleOwner =
                    owner,
                desiredPosition =
                    event
                        ?.captureSettings
                        ?.cameraPosition
                        ?: engine.position.value
            )
        }
    }

    fun stopEngine() {

        engine.stop()
    }

    /**
     * The session is cancelled before the engine stops, so a session waiting on a capture is
     * cancelled first.
     */
    fun leaveCameraScreen() {

        cancelSession()

        engine.stop()
    }

    /**
     * Switching is refused while a session runs, so the lens stays fixed for every shot of a
     * session.
     */
    fun switchCamera() {

        if (_sessionState.value.isRunning()) {
            return
        }

        val event = activeEvent.value
        val currentPosition =
            engine.position.value

        val destinationPosition =
            CameraPositionLogic
                .toggle(currentPosition)

        // When the toggled position is not listed as available, the decision is left to the
        // engine's own switchCamera and the event is not touched.
        if (
            destinationPosition !in
            engine.availablePositions.value
        ) {

            engine.switchCamera()

            return
        }

        // With an active event, the new position is saved to the event together with an automatic
        // lens and a zoom of 1.0; the engine is not switched directly in this branch.
        if (event != null) {

            val updatedEvent =
                event.copy(
                    captureSettings =
                        event.captureSettings.copy(
                            cameraPosition =
                                destinationPosition,
                            cameraAdjustments =
                                event.captureSettings
                                    .cameraAdjustments
                                    .copy(
                                        lensPreference =
                                            CameraLensPreference
                                                .AUTOMATIC,
                                        zoomFactor =
                                            1.0
                                    )
                        )
                )

            // A failed update is discarded by runCatching, leaving the saved event and the camera
            // unchanged with no error shown.
            viewModelScope.launch {

                runCatching {
                    eventRepository.update(
                        updatedEvent
                    )
                }
            }

        } else {

            engine.switchCamera()
        }
    }

    /**
     * Manual shots are ignored while a session runs, because the session drives the engine itself
     * through captureForSession.
     */
    fun capture() {

        if (_sessionState.value.isRunning()) {
            return
        }

        engine.capture()
    }
    fun attachPreview(
        view: PreviewView
    ) {

        engine.attachPreview(
            view
        )
    }

    fun detachPreview() {

        engine.detachPreview()
    }

    fun clearLensError() {

        engine.clearLensError()
    }

    /**
     * The checks run in a fixed order, and the first failure publishes a Failed message and
     * returns without launching anything: an existing session, a missing event, Smile IA
     * readiness, camera readiness, a capture in progress, then plan validity.
     */
    fun startSession(
        captureIntent: PhotoCaptureIntent =
            PhotoCaptureIntent.EVENT_DEFAULT
    ) {

        // Both the job and the published state are checked, so a session whose job has ended but
        // whose state still shows running also blocks a restart.
        val alreadyRunning =
            sessionJob?.isActive == true

        if (
            alreadyRunning ||
            _sessionState.value.isRunning()
        ) {
            return
        }

        val event = activeEvent.value
            ?: run {

                _sessionState.value =
                    SessionCaptureState.Failed(
                        "Selecciona un evento activo antes de iniciar la sesi\u00f3n."
                    )

                return
            }

        // The intent picks Smile IA. SMILE_AI needs the event to have it enabled or the start
        // fails, EVENT_DEFAULT follows the event flag, and STANDARD always turns it off.
        val smileAIEnabled =
            when (captureIntent) {
                PhotoCaptureIntent.SMILE_AI ->
                    if (event.isSmileAIPhotoEnabled) {
                        true
                    } else {
                        _sessionState.value =
                            SessionCaptureState.Failed(
                                "Configura y activa Smile IA para este evento antes de generar."
                            )
                        return
                    }
                PhotoCaptureIntent.EVENT_DEFAULT ->
                    event.isSmileAIPhotoEnabled
                PhotoCaptureIntent.STANDARD -> false
            }

        if (
            engine.status.value !=
            CameraRuntimeStatus.Ready
        ) {

            _sessionState.value =
                SessionCaptureState.Failed(
                    "La c\u00e1mara todav\u00eda no est\u00e1 lista."
                )

            return
        }

        if (engine.isCapturing.value) {

            _sessionState.value =
                SessionCaptureState.Failed(
                    "Espera a que termine la captura actual."
                )

            return
        }

        // Any exception while building the plan, including the require below and errors from
        // templateStorage, becomes a Failed state carrying the exception message. If that message
        // is null, the generic text is used.
        val plan = runCatching {
            val requiredShots =
                templateStorage.requiredShots(event)
            // Smile IA allows only single-shot templates. For example, a four-shot template with
            // Smile IA enabled makes require throw, and the session fails with this message.
            require(
                !smileAIEnabled ||
                    requiredShots == 1
            ) {
                "Smile IA necesita una plantilla de una sola toma para este evento."
            }
            // The pause is converted from seconds to milliseconds by truncation. For example, 1.5
            // s becomes 1500 ms and 0.0004 s becomes 0.
            SessionCapturePlan(
                eventId =
                    event.id,
                eventName =
                    event.name,
                formatTitle =
                    event.photoConfigurationTitle,
                totalShots = requiredShots,
                countdownSeconds =
                    event.captureSettings
                        .countdownSeconds,
                pauseBetweenShotsMillis =
                    (event.captureSettings
                        .pauseBetweenShotsSeconds *
                            1_000.0)
                        .toLong()
            )
        }.getOrElse { error ->

            _sessionState.value =
                SessionCaptureState.Failed(
                    error.message
                        ?: "La configuraci\u00f3n de captura no es v\u00e1lida."
                )

            return
        }

        // Results from the previous session are cleared before the new one launches, so stale
        // composition or print state is never shown during the new capture.
        _compositionState.value =
            CompositionUiState.Idle

        _printQueueState.value =
            if (event.isLocalPrintingEnabled) {
                PrintQueueUiState.Idle
            } else {
                PrintQueueUiState.Disabled
            }

        // Lowercasing with Locale.ROOT keeps the id independent of the device locale.
        val sessionId =
            UUID.randomUUID()
                .toString()
                .lowercase(Locale.ROOT)

        // The coordinator gets captureForSession as its capture step, so every shot goes through
        // the readiness and timeout checks there.
        val coordinator =
            SessionCaptureCoordinator(
                ::captureForSession
            )

        sessionJob =
            viewModelScope.launch {

                runSession(
                    coordinator = coordinator,
                    plan = plan,
                    smileAIPhotoEnabled =
                        smileAIEnabled,
                    activeEvent = event,
                    sessionId = sessionId
                )
            }
    }

    /**
     * All session work is delegated to CameraViewModelStartSession, which receives this view model
     * along with the plan, the event snapshot taken at start and the session id.
     */
    private suspend fun runSession(
        coordinator: SessionCaptureCoordinator,
        plan: SessionCapturePlan,
        smileAIPhotoEnabled: Boolean,
        activeEvent: PhotoboothEvent,
        sessionId: String
    ) {

        CameraViewModelStartSession(
            this,
            activeEvent,
            coordinator,
            plan,
            smileAIPhotoEnabled,
            sessionId
        ).execute()
    }

    fun approveReview() {

        reviewDecision
            ?.takeIf { decision ->
                !decision.isCompleted
            }
            ?.complete(true)
    }

    fun repeatReview() {

        reviewDecision
            ?.takeIf { decision ->
                !decision.isCompleted
            }
            ?.complete(false)
    }

    /**
     * Completing the review with false releases any coroutine that is awaiting the user's choice
     * before the job is cancelled.
     */
    fun cancelSession() {

        // This is computed before reviewDecision is cleared below, because clearing it would erase
        // one of the two signals that a session was in progress.
        val shouldPublish =
            _sessionState.value.isRunning() ||
                    reviewDecision != null

        reviewDecision
            ?.takeIf { decision ->
                !decision.isCompleted
            }
            ?.complete(false)

        reviewDecision = null

        _reviewCapture.value = null

        sessionJob?.cancel()

        sessionJob =
            null

        // Cancelled is published only if something was running or under review, so cancelling an
        // idle screen, for example through leaveCameraScreen, keeps its current state.
        if (shouldPublish) {

            _sessionState.value =
                SessionCaptureState.Cancelled

            _compositionState.value =
                CompositionUiState.Idle
        }
    }

    /**
     * Manual send is allowed only from Ready or AutoPending. In any other state, or with no active
     * event, the call does nothing.
     */
    fun sendCurrentPrintNow() {

        val event =
            activeEvent.value
                ?: return

        val job =
            when (
                val state =
                    _printQueueState.value
            ) {

                is PrintQueueUiState.Ready ->
                    state.job


                is PrintQueueUiState.AutoPending ->
                    state.job

                else -> null
            } ?: return

        // AutoSending is set before the request starts, so a second tap finds neither Ready nor
        // AutoPending and returns early.
        _printQueueState.value =
            PrintQueueUiState.AutoSending(
                job = job
            )

        viewModelScope.launch {

            // An exception from sendJobNow becomes a Pending result with the error text.
            // handleAutoPrintResult then treats it like any Pending result and schedules the 15 s
            // retry if auto-print is on.
            val result =
                runCatching {

                    autoPrintCoordinator
                        .sendJobNow(
                            eventId =
                                event.id,
                            jobId =
                                job.id
                        )
                }.getOrElse { error ->

                    AutoPrintResult.Pending(
                        job = job,
                        message =
                            "Impresión pendiente: ${
                                error.message
                                    ?: "Smile Print no está disponible."
                            }"
                    )
                }

            handleAutoPrintResult(
                event = event,
                result = result
            )
        }
    }

    /**
     * A running session is never reset, so this call is ignored mid-session.
     */
    fun resetSessionState() {

        if (!_sessionState.value.isRunning()) {

            _sessionState.value =
                SessionCaptureState.Idle

            _compositionState.value =
                CompositionUiState.Idle

            _reviewCapture.value = null

            _smileAICreditsAvailable.value = null

            // The state is Disabled only when an event explicitly has local printing off. With no
            // active event, the state becomes Idle.
            _printQueueState.value =
                if (activeEvent.value
                        ?.isLocalPrintingEnabled == false
                ) {
                    PrintQueueUiState.Disabled
                } else {
                    PrintQueueUiState.Idle
                }
        }
    }

    /**
     * Performs one session shot and turns every problem into a Failure with a timestamp instead of
     * throwing, so the coordinator always gets a result.
     */
    internal suspend fun captureForSession():
            CameraCaptureAttempt {

        if (
            engine.status.value !=
            CameraRuntimeStatus.Ready
        ) {

            return CameraCaptureAttempt.Failure(
                message =
                    "La cámara dejó de estar lista durante la sesión.",
                atMillis =
                    System.currentTimeMillis()
            )
        }

        if (engine.isCapturing.value) {

            return CameraCaptureAttempt.Failure(
                message =
                    "Ya existe una captura en curso.",
                atMillis =
                    System.currentTimeMillis()
            )
        }

        // After this call, isCapturing must already be true. If it is still false, the engine is
        // taken not to have started the shot.
        engine.capture()

        if (!engine.isCapturing.value) {

            return CameraCaptureAttempt.Failure(
                message =
                    "La cámara no pudo iniciar la captura.",
                atMillis =
                    System.currentTimeMillis()
            )
        }

        // This waits up to 30 s for isCapturing to become false. withTimeoutOrNull gives null on
        // timeout, which is mapped to false.
        val finishedWithinTimeout =
            withTimeoutOrNull(
                CAPTURE_TIMEOUT_MILLIS
            ) {

                engine.isCapturing
                    .filter { capturing ->
                        !capturing
                    }
                    .first()

                true
            } ?: false

        if (!finishedWithinTimeout) {

            return CameraCaptureAttempt.Failure(
                message =
                    "La captura excedió el tiempo máximo permitido.",
                atMillis =
                    System.currentTimeMillis()
            )
        }

        // The result is whatever the engine last published as lastCapture, and null becomes a
        // Failure.
        return engine.lastCapture.value
            ?: CameraCaptureAttempt.Failure(
                message =
                    "La cámara terminó sin devolver un resultado de captura.",
                atMillis =
                    System.currentTimeMillis()
            )
    }

    /**
     * The session is cancelled first, so its review deferred is completed, then the retry loop
     * stops, and last the engine stops.
     */
    override fun onCleared() {

        cancelSession()

        autoPrintRetryJob?.cancel()

        engine.stop()
    }

    companion object {

        private const val CAPTURE_TIMEOUT_MILLIS =
            30_000L

        private const val STRIP_LOOP_TAG =
            "SmileStripLoop"

        private const val AUTO_PRINT_RETRY_DELAY_MILLIS =
            15_000L

        private const val AUTO_PRINT_EVENT_SYNC_POLL_MILLIS =
            100L

        private const val AUTO_PRINT_EVENT_SYNC_TIMEOUT_MILLIS =
            3_000L

        /**
         * Builds the view model from the Application found under APPLICATION_KEY. It must be
         * SmileBoothApplication, because the shared repositories and coordinators come from its
         * container.
         */
        val Factory: ViewModelProvider.Factory =

            viewModelFactory {

                initializer {

                    val application =
                        this[
                            ViewModelProvider
                                .AndroidViewModelFactory
                                .APPLICATION_KEY
                        ] as SmileBoothApplication

                    // One TemplateStorageService is shared by the view model and the composition
                    // renderer, so both read templates through the same instance.
                    val templateStorage =
                        TemplateStorageService(
                            context =
                                application
                        )

                    CameraViewModel(
                        application =
                            application,

                        // The system property smilebooth.cameraEngine may name another engine class
                        // with a (Context) constructor, created here in place of CameraX.
                        engine =
                            System.getProperty("smilebooth.cameraEngine")
                                ?.let { name ->
                                    Class.forName(name)
                                        .getConstructor(Context::class.java)
                                        .newInstance(application) as SmileCameraEngine
                                }
                                ?: CameraXSmileCameraEngine(
                                    context =
                                        application
                                ),

                        permissionRequestStore =
                            CameraPermissionRequestStore(
                                context =
                                    application
                            ),

                        eventRepository =
                            application
                                .container
                                .eventRepository,

                        templateStorage =
                            templateStorage,

                        compositionRenderer =
                            AndroidSessionCompositionRenderer(
                                context =
                                    application,
                                templateStorage =
                                    templateStorage
                            ),
                        galleryRepository =
                            application
                                .container
                                .galleryRepository,

                        shareGalleryRepository =
                            application
                                .container
                                .shareGalleryRepository,

                        cloudAutoSyncCoordinator =
                            application
                                .container
                                .cloudAutoSyncCoordinator,

                        printProductionQueue =
                            application
                                .container
                                .printProductionQueue,

                        autoPrintCoordinator =
                            application
                                .container
                                .autoPrintCoordinator
                    )
                }
            }
    }

}
