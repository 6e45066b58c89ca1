/*
 * Combines the repository's event list and active event with local loading and error flags into
 * one EventsUiState, which stays shared for five seconds after the last collector leaves. Each
 * action launches a coroutine in viewModelScope, calls the repository, then copies the
 * repository's error text into the local error flow, so the UI sees errors only through that copy.
 * Construction starts the first load, and the companion Factory builds the view model from the
 * application's container.
 */
package com.tellalin.smilebooth.events

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Exposes the event repository as a single UI state.
 *
 * Repository failures are caught and surfaced through the repository's last error message, which
 * is republished after each load, save, delete and selection.
 */
class EventsViewModel(
    private val repository: EventRepository
) : ViewModel() {
    /**
     * Starts true so the UI shows loading until the first load returns; it is never set back to
     * true, so later refreshes show no loading state.
     */
    private val _isLoading = MutableStateFlow(true)
    private val _errorMessage = MutableStateFlow<String?>(null)

    val uiState: StateFlow<EventsUiState> = combine(
        repository.events,
        repository.activeEvent,
        _isLoading,
        _errorMessage
    ) { events, activeEvent, isLoading, errorMessage ->
        EventsUiState(
            isLoading = isLoading,
            events = events,
            activeEvent = activeEvent,
            errorMessage = errorMessage
        )
    }.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5_000),
        initialValue = EventsUiState(isLoading = true)
    )

    init {
        refresh()
    }

    fun refresh() {
        viewModelScope.launch {
            // Clearing before loading stops an error from an earlier call being republished after
            // this load.
            repository.clearError()
            repository.load()
            _isLoading.value = false
            publishRepositoryError()
        }
    }

    fun createEvent(event: PhotoboothEvent) {
        saveEvent(event, isNew = true)
    }

    fun updateEvent(event: PhotoboothEvent) {
        saveEvent(event, isNew = false)
    }

    /**
     * Calls [onSuccess] only once the repository call has returned without throwing.
     */
    fun saveEvent(
        event: PhotoboothEvent,
        isNew: Boolean,
        onSuccess: () -> Unit = {}
    ) {
        viewModelScope.launch {
            // A thrown exception is held in result rather than propagating; the message shown
            // still comes from lastErrorMessage, not from the exception.
            val result = runCatching {
                if (isNew) {
                    repository.add(event)
                } else {
                    repository.update(event)
                }
            }
            // Published before onSuccess runs, so any error is already in the state when the
            // caller reacts.
            publishRepositoryError()

            if (result.isSuccess) {
                onSuccess()
            }
        }
    }

    fun deleteEvent(eventId: String) {
        viewModelScope.launch {
            runCatching { repository.delete(eventId) }
            publishRepositoryError()
        }
    }

    fun selectActiveEvent(eventId: String) {
        viewModelScope.launch {
            runCatching { repository.selectActiveEvent(eventId) }
            publishRepositoryError()
        }
    }

    fun clearActiveEvent() {
        viewModelScope.launch {
            repository.clearActiveEvent()
        }
    }

    /**
     * Both copies are cleared so a later publishRepositoryError does not bring the dismissed
     * message back.
     */
    fun dismissError() {
        repository.clearError()
        _errorMessage.value = null
    }

    private suspend fun publishRepositoryError() {
        _errorMessage.value = repository.lastErrorMessage
    }

    companion object {
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                // The cast throws ClassCastException unless the application class is
                // SmileBoothApplication.
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as SmileBoothApplication

                EventsViewModel(application.container.eventRepository)
            }
        }
    }
}
