/*
 * Names the video message stages; saveVideoMessage sets SAVED on success, ERROR on failure.
 */
package com.tellalin.smilebooth.ui.videomessage

internal enum class VideoMessagePhase {
    LOADING, READY, COUNTDOWN, RECORDING, REVIEW, SAVED, ERROR,
}
