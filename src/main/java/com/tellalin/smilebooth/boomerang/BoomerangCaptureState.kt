package com.tellalin.smilebooth.boomerang

/**
 * Capture flow of BoomerangViewModel: Idle, then Countdown, Recording and Processing, ending in
 * Completed or Failed.
 */
sealed interface BoomerangCaptureState {
    data object Idle : BoomerangCaptureState
    data class Countdown(val seconds: Int) : BoomerangCaptureState
    data class Recording(val progress: Float, val remainingSeconds: Double) : BoomerangCaptureState
    data class Processing(val message: String) : BoomerangCaptureState
    data class Completed(val record: BoomerangRecord) : BoomerangCaptureState
    data class Failed(val message: String) : BoomerangCaptureState

    /** True while a capture runs: countdown, recording or processing. */
    val isBusy: Boolean
        get() = this is Countdown || this is Recording || this is Processing
}
