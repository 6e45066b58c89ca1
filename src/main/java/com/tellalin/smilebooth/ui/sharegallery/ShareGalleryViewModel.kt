package com.tellalin.smilebooth.ui.sharegallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ShareGalleryViewModel(
    private val gallery: ShareGalleryRepository,
    private val events: EventRepository
) : ViewModel() {
    private val _uiState = MutableStateFlow(ShareGalleryUiState())
    val uiState: StateFlow<ShareGalleryUiState> = _uiState.asStateFlow()

    fun openEvent(eventId: String?) {
        // A null argument reopens the current event; with no current event, nothing changes.
        val id = eventId ?: _uiState.value.eventId ?: return
        val event = events.event(id)
        // Opening always reloads sessions and clears any selection and message.
        _uiState.value = _uiState.value.copy(
            eventId = id,
            eventName = event?.name ?: "Galería para compartir",
            sessions = gallery.sessions(id),
            selected = null,
            message = null
        )
    }

    fun refresh() {
        val id = _uiState.value.eventId ?: return
        // Only sessions are reloaded; selection and message stay as they are.
        _uiState.value = _uiState.value.copy(sessions = gallery.sessions(id))
    }

    fun select(record: ShareGallerySessionRecord) {
        _uiState.value = _uiState.value.copy(selected = record, message = null)
    }

    fun closePreview() {
        _uiState.value = _uiState.value.copy(selected = null)
    }

    fun remove(record: ShareGallerySessionRecord) {
        // Removal happens before reloading so the new list no longer contains the record.
        gallery.remove(record.id)
        val id = _uiState.value.eventId
        // With no event open, the list becomes empty.
        _uiState.value = _uiState.value.copy(
            sessions = id?.let(gallery::sessions).orEmpty(),
            selected = null,
            message = "Sesión quitada de la galería para compartir."
        )
    }

    fun reportShareError(message: String) {
        _uiState.value = _uiState.value.copy(message = message)
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // Requires the application to be SmileBoothApplication, or the cast throws.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as SmileBoothApplication
                ShareGalleryViewModel(app.container.shareGalleryRepository, app.container.eventRepository)
            }
        }
    }
}
