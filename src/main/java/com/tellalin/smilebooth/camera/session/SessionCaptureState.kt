/*
 * Models a multi-shot capture session as a closed set of states, from idle through countdown,
 * capture and pause to completion, failure or cancellation, with shot counters for showing
 * progress.
 */
package com.tellalin.smilebooth.camera.session

import com.tellalin.smilebooth.camera.CameraCaptureAttempt

sealed interface SessionCaptureState {
    data object Idle : SessionCaptureState

    data class Countdown(val shotIndex: Int, val totalShots: Int, val secondsRemaining: Int) :
        SessionCaptureState

    data class Capturing(val shotIndex: Int, val totalShots: Int) : SessionCaptureState

    /**
     * Pausa entre selfies.
     */
    data class Pausing(val completedShots: Int, val totalShots: Int, val pauseSeconds: Double) :
        SessionCaptureState

    data class Completed(val captures: List<CameraCaptureAttempt.Success>) : SessionCaptureState

    /**
     * Failed defaults to no captures, so a failure before any shot needs only a message.
     */
    data class Failed(
        val message: String,
        val completedCaptures: List<CameraCaptureAttempt.Success> = emptyList(),
    ) : SessionCaptureState

    data object Cancelled : SessionCaptureState
}
