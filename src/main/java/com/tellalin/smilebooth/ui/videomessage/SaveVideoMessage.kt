package com.tellalin.smilebooth.ui.videomessage

import androidx.compose.runtime.MutableState

import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.videomessage.VideoMessageRecord

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveVideoMessage(app: SmileBoothApplication,
    event: PhotoboothEvent, record: VideoMessageRecord,
    phase: MutableState<VideoMessagePhase>,
    errorMessage: MutableState<String>) {
    // Any failure ends in ERROR, using a fixed fallback text when the exception has no message;
    // success ends in SAVED.
    runCatching {
        // Registration runs on the IO dispatcher; the state updates run after it returns.
        withContext(Dispatchers.IO) {
            app.container.shareGalleryRepository.registerVideoMessage(event, record)
        }
    }.onSuccess { phase.value = VideoMessagePhase.SAVED }
        .onFailure { cause ->
            errorMessage.value =
                cause.message ?: "No se pudo guardar el Video Mensaje en la galería."
            phase.value = VideoMessagePhase.ERROR
        }
}
