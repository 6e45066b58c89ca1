/*
 * Runs a multi-shot photo session as a suspend loop: for each shot it counts down, captures
 * through the injected captureShot and may pause, reporting each step to onState. The waitMillis
 * parameter defaults to delay and can be swapped to control timing. A failed shot or a thrown
 * exception stops the loop and returns a Failed state holding the successes so far. A full run
 * ends in Completed.
 */
package com.tellalin.smilebooth.camera.session

import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Dirige la secuencia operativa de fotos sin depender de Android.
 */
class SessionCaptureCoordinator(
    private val captureShot: suspend () -> CameraCaptureAttempt,
    private val waitMillis: suspend (Long) -> Unit = { delay(it) },
) {
    suspend fun run(
        plan: SessionCapturePlan,
        onState: (SessionCaptureState) -> Unit,
    ): SessionCaptureState {
        val captures = mutableListOf<CameraCaptureAttempt.Success>()
        try {
            for (shot in 1..plan.totalShots) {
                // With countdownSeconds 3 this emits 3, 2, 1, each followed by a one-second wait;
                // with 0 the range is empty and capture starts at once.
                for (seconds in plan.countdownSeconds downTo 1) {
                    onState(
                        SessionCaptureState.Countdown(
                            shotIndex = shot,
                            totalShots = plan.totalShots,
                            secondsRemaining = seconds,
                        ),
                    )
                    waitMillis(1_000)
                }

                onState(
                    SessionCaptureState.Capturing(
                        shotIndex = shot,
                        totalShots = plan.totalShots,
                    ),
                )
                when (val attempt = captureShot()) {
                    is CameraCaptureAttempt.Success -> {
                        captures += attempt
                        // Skips the pause after the last shot, and a zero pause emits no Pausing
                        // state; with 3 shots the pause happens only after shots 1 and 2.
                        if (shot < plan.totalShots && plan.pauseBetweenShotsMillis > 0) {
                            onState(
                                SessionCaptureState.Pausing(
                                    completedShots = shot,
                                    totalShots = plan.totalShots,
                                    pauseSeconds = plan.pauseBetweenShotsSeconds,
                                ),
                            )
                            waitMillis(plan.pauseBetweenShotsMillis)
                        }
                    }

                    is CameraCaptureAttempt.Failure -> {
                        // The first failed shot ends the whole session, and the successes gathered
                        // so far are copied into the state.
                        val failed = SessionCaptureState.Failed(
                            message = attempt.message,
                            completedCaptures = captures.toList(),
                        )
                        onState(failed)
                        return failed
                    }
                }
            }
        } catch (error: CancellationException) {
            // Rethrown before the generic catch so that cancelling the coroutine propagates
            // instead of being reported as a failed session.
            throw error
        } catch (error: Exception) {
            // Exceptions thrown by captureShot, waitMillis or onState end here, with a Spanish
            // fallback text used when the exception carries no message.
            val failed = SessionCaptureState.Failed(
                message = error.message ?: "La sesión de captura falló.",
                completedCaptures = captures.toList(),
            )
            onState(failed)
            return failed
        }

        // Reached only when every shot succeeded; the completed state goes to onState and is then
        // returned.
        return SessionCaptureState.Completed(captures.toList()).also(onState)
    }
}
