package com.tellalin.smilebooth.ui.camera

import androidx.compose.runtime.MutableState
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveEvent(
    app: SmileBoothApplication,
    saved: PhotoboothEvent,
    onSaved: (PhotoboothEvent) -> Unit,
    saving: MutableState<Boolean>,
    errorMessage: MutableState<String>,
) {
    runCatching {
        // The repository write runs on IO; the callbacks below resume on the caller's dispatcher.
        withContext(Dispatchers.IO) {
            app.container.eventRepository.update(saved)
        }
    }.onSuccess {
        // saving stays true on success; only failure clears it and sets a message.
        onSaved(saved)
    }.onFailure { throwable ->
        saving.value = false
        errorMessage.value = throwable.message ?: "No se pudo guardar la c\u00e1mara."
    }
}
