package com.tellalin.smilebooth.ui.videomessage

import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.videomessage.VideoMessageRecord

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveVideoMessage(application: SmileBoothApplication,
    event: PhotoboothEvent, record: VideoMessageRecord,
    setPhase: (VideoMessagePhase) -> Unit,
    setError: (String?) -> Unit) {
    // Any failure ends in ERROR, using a fixed fallback text when the exception has no message;
    // success ends in SAVED. Cancellation is passed on to the caller.
    runCatching {
        // Registration runs on the IO dispatcher; the state updates run after it returns.
        withContext(Dispatchers.IO) {
            application.container.shareGalleryRepository.registerVideoMessage(event, record)
        }
    }.onSuccess { setPhase(VideoMessagePhase.SAVED) }
        .onFailure { cause ->
            if (cause is CancellationException) throw cause
            setError(cause.message ?: "No se pudo guardar el Video Mensaje en la galería.")
            setPhase(VideoMessagePhase.ERROR)
        }
}
