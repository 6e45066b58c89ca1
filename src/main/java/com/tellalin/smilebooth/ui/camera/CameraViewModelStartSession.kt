/*
 * Runs one photobooth session from start to finish: capture, user review, optional Smile AI
 * generation, composition, and then the gallery, share, video, cloud and print hand-offs. execute
 * drives SessionCaptureCoordinator and writes each stage into the CameraViewModel state flows
 * (_sessionState, _reviewCapture, _compositionState, _printQueueState). The review step suspends
 * on a CompletableDeferred stored in viewModel.reviewDecision, so something else must complete it
 * before the run continues. When Smile AI, composition or print-queue registration fails, the run
 * publishes a Failed state and stops early, while errors from gallery, share or production-file
 * work are ignored. On cancellation, any state that is still in progress is reset and the
 * cancellation is rethrown.
 */
package com.tellalin.smilebooth.ui.camera

import android.util.Log
import androidx.lifecycle.viewModelScope
import com.tellalin.smilebooth.camera.session.SessionCaptureCoordinator
import com.tellalin.smilebooth.camera.session.SessionCapturePlan
import com.tellalin.smilebooth.camera.session.SessionCaptureState
import com.tellalin.smilebooth.camera.session.isRunning
import com.tellalin.smilebooth.composer.CompositionUiState
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.forSmileAIComposition
import com.tellalin.smilebooth.events.model.resolvedSmileAISettings
import com.tellalin.smilebooth.print.PrintJobStatus
import com.tellalin.smilebooth.print.PrintProductionPolicies
import com.tellalin.smilebooth.print.PrintQueueMutation
import com.tellalin.smilebooth.print.PrintQueueUiState
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.CancellationException

/**
 * Holds the inputs for a single run, and smileAIOperationId is passed unchanged to the Smile AI
 * pipeline.
 */
internal class CameraViewModelStartSession(
    private val viewModel: CameraViewModel,
    private val event: PhotoboothEvent,
    private val coordinator: SessionCaptureCoordinator,
    private val plan: SessionCapturePlan,
    private val useSmileAI: Boolean,
    private val smileAIOperationId: String,
) {
    /**
     * The outer catch handles only CancellationException, so other exceptions from the coordinator
     * or from cloud sync reach the caller.
     */
    suspend fun execute() {
            try {
                // Intermediate states are mirrored as they arrive, except Completed, which is
                // published only after run returns.
                val finalState = coordinator.run(plan) { state ->
                    if (state !is SessionCaptureState.Completed) {
                        viewModel._sessionState.value = state
                    }
                }

                // The final state is published whatever the outcome, and any result other than
                // Completed ends the session before review.
                viewModel._sessionState.value = finalState
                if (finalState !is SessionCaptureState.Completed) return
                // Each session gets a fresh deferred, which the review UI completes with true to
                // keep the photo or false to discard it, and the run stays suspended until then.
                val decision = CompletableDeferred<Boolean>()
                viewModel.reviewDecision = decision
                // Only the last capture is shown for review, so a four-shot session previews its
                // fourth frame, and an empty list shows null.
                viewModel._reviewCapture.value = finalState.captures.lastOrNull()
                val userAccepted = decision.await()
                // Both fields are cleared right after the decision, so the review UI no longer
                // holds this session's photo or deferred.
                viewModel._reviewCapture.value = null
                viewModel.reviewDecision = null

                // A rejection resets session and composition to Idle without composing, saving or
                // printing anything.
                if (!userAccepted) {
                    viewModel._sessionState.value = SessionCaptureState.Idle
                    viewModel._compositionState.value = CompositionUiState.Idle
                    return
                }

                viewModel._compositionState.value = CompositionUiState.Rendering
                // Both branches produce an event and capture-list pair, and with Smile AI the
                // event becomes its composition variant and the original is replaced by the
                // generated image.
                val compositionInput = if (!useSmileAI) {
                    event to finalState.captures
                } else {
                    try {
                        // A plan that yields two captures fails here and ends up in the catch
                        // below as a Failed composition state carrying this message.
                        require(finalState.captures.size == 1) {
                            "Smile IA necesita exactamente una toma original. Revisa la plantilla del evento."
                        }
                        val generation = viewModel.smileAIPhotoPipeline.generate(
                            event = event,
                            original = finalState.captures.single(),
                            operationId = smileAIOperationId,
                        )
                        // Credits reported by the pipeline are published right away, before
                        // composition starts.
                        viewModel._smileAICreditsAvailable.value = generation.generation.creditsAvailable
                        val editedEvent = event.forSmileAIComposition()
                        Log.i(
                            "SmileAI",
                            "compositor=READY event=${event.id} overlay=${event.resolvedSmileAISettings.useEventOverlay} credits=${generation.generation.creditsAvailable}",
                        )
                        editedEvent to listOf(generation.generatedCapture)
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Throwable) {
                        Log.e("SmileAI", "pipeline=FAIL event=${event.id}: ${cause.message}", cause)
                        viewModel._compositionState.value = CompositionUiState.Failed(
                            cause.message ?: "No se pudo completar Smile IA.",
                        )
                        return
                    }
                }
                val result = try {
                    // Composition runs on the IO dispatcher so that the work stays off the
                    // caller's thread.
                    withContext(Dispatchers.IO) {
                        viewModel.composeSession(compositionInput)
                    }
                } catch (cause: CancellationException) {
                    throw cause
                } catch (cause: Throwable) {
                    viewModel._compositionState.value = CompositionUiState.Failed(
                        cause.message ?: "No se pudo componer el resultado final.",
                    )
                    return
                }

                // Ready is published before saving and printing, so the result stays visible even
                // if later steps fail.
                viewModel._compositionState.value = CompositionUiState.Ready(result = result)

                // Guarda la sesión compuesta en la galería local antes de la impresión.
                try {
                    withContext(Dispatchers.IO) {
                        viewModel.registerSessionGallery(
                            event = event,
                            composedResult = result,
                        )
                    }
                } catch (cause: Throwable) {
                    // Un fallo de galería local nunca frena la cola de impresión.
                }

                // Copia a Offline Share solo si la galería offline está activa.
                if (event.offlineGallery.isEnabled) {
                    try {
                        withContext(Dispatchers.IO) {
                            viewModel.registerShareGallery(
                                event = event,
                                composedResult = result,
                            )
                        }
                    } catch (cause: Throwable) {
                        // Un fallo aquí nunca frena la impresión local.
                    }
                }

                // The loop video also requires the offline gallery, and it is launched in
                // viewModelScope without being awaited, so it runs outside this coroutine and
                // cancelling the session does not stop it.
                if (event.isStripLoopVideoEnabled && event.offlineGallery.isEnabled) {
                    // El video en bucle de la tira se genera aparte, fuera del hilo principal.
                    viewModel.viewModelScope.launch(Dispatchers.IO) {
                        viewModel.renderStripLoopVideo(event = event, state = finalState)
                    }
                }

                // This call is not wrapped in a local try, and local printing starts only after it
                // returns.
                viewModel.cloudAutoSyncCoordinator.registerAndSync(event, result)

                if (event.isLocalPrintingEnabled) {
                    // Queuing marks that registration is in progress, and the cancellation handler
                    // resets the queue to Idle only while it is still in this state.
                    viewModel._printQueueState.value = PrintQueueUiState.Queuing
                    val mutation = try {
                        withContext(Dispatchers.IO) {
                            viewModel.registerPrintQueueMutation(event = event, composedResult = result)
                        }
                    } catch (cause: CancellationException) {
                        throw cause
                    } catch (cause: Throwable) {
                        viewModel._printQueueState.value = PrintQueueUiState.Failed(
                            cause.message ?: "No se pudo preparar el trabajo de impresión.",
                        )
                        return
                    }

                    // Prepara el archivo del trabajo antes de publicar el estado de la cola;
                    // un fallo aquí no lo impide.
                    val jobToPrepare = when (mutation) {
                        is PrintQueueMutation.Ready -> mutation.job
                        is PrintQueueMutation.Unchanged -> mutation.job.takeIf { it.productionFilePath != null }
                        is PrintQueueMutation.Waiting -> null
                    }
                    // A Ready job always gets its production job attached, an Unchanged job only
                    // when it already has a productionFilePath, and a Waiting mutation never does.
                    if (jobToPrepare != null) {
                        try {
                            withContext(Dispatchers.IO) { viewModel.attachProductionJob(productionJob = jobToPrepare) }
                        } catch (cause: Throwable) {
                            // El estado de la cola se publica igualmente.
                        }
                    }

                    // Unchanged jobs that are not READY are counted by source files, so a format
                    // with four sessions per sheet whose job holds two files shows Waiting with
                    // received 2 and required 4.
                    viewModel._printQueueState.value = when (mutation) {
                        is PrintQueueMutation.Ready -> PrintQueueUiState.Ready(mutation.job)
                        is PrintQueueMutation.Waiting -> PrintQueueUiState.Waiting(
                            job = mutation.job,
                            received = mutation.received,
                            required = mutation.required,
                        )
                        is PrintQueueMutation.Unchanged -> if (mutation.job.status == PrintJobStatus.READY) {
                            PrintQueueUiState.Ready(mutation.job)
                        } else {
                            PrintQueueUiState.Waiting(
                                job = mutation.job,
                                received = mutation.job.sourceFilePaths.size,
                                required = PrintProductionPolicies.forFormat(event.selectedFormat).sessionsPerSheet,
                            )
                        }
                    }
                    // Auto-print fires only for a Ready mutation, so an Unchanged job in READY
                    // status does not trigger it.
                    if (mutation is PrintQueueMutation.Ready) {
                        viewModel.triggerAutoPrintForReadyJob(eventId = event.id, job = mutation.job)
                    }
                }
            } catch (cause: CancellationException) {
                // Only in-progress states are overwritten, so a Failed or Ready state published
                // earlier stays visible after cancellation.
                if (viewModel._sessionState.value.isRunning()) {
                    viewModel._sessionState.value = SessionCaptureState.Cancelled
                }
                if (viewModel._compositionState.value == CompositionUiState.Rendering) {
                    viewModel._compositionState.value = CompositionUiState.Idle
                }
                if (viewModel._printQueueState.value == PrintQueueUiState.Queuing) {
                    viewModel._printQueueState.value = PrintQueueUiState.Idle
                }
                // The cancellation is rethrown so the caller's coroutine still ends as cancelled.
                throw cause
            }
    }
}
