/*
 * Keeps the photobooth events in memory as a StateFlow, loads them from the local store, writes
 * the whole list back after every change and tracks which event is active. Edits go through
 * mutate, which runs them on the IO dispatcher, records any failure in lastErrorMessage and
 * rethrows it, then saves and clears the message only on success. activeEvent joins the list with
 * the stored active id.
 */
package com.tellalin.smilebooth.events

import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.storage.ActiveEventStore
import com.tellalin.smilebooth.storage.EventLocalStore
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update

/**
 * Estado de eventos y selección del evento activo.
 */
class EventRepository(
    private val store: EventLocalStore,
    private val activeEventStore: ActiveEventStore,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Set by load, mutate and selectActiveEvent when they fail; cleared by a successful save or
     * selection, or by clearError.
     */
    var lastErrorMessage: String? = null
        private set

    private val _events = MutableStateFlow<List<PhotoboothEvent>>(emptyList())
    val events: StateFlow<List<PhotoboothEvent>> = _events.asStateFlow()

    /**
     * Emits null when no id is stored and also when the stored id matches no event in the list.
     */
    val activeEvent: Flow<PhotoboothEvent?> =
        combine(_events, activeEventStore.activeEventId) { list, id ->
            id?.let { list.firstOrNull { e -> e.id == it } }
        }

    /**
     * Sorts newest createdAt first, so an event created at 10:05 comes before one created at
     * 09:00.
     */
    suspend fun load() {
        withContext(ioDispatcher) {
            val loaded =
                try {
                    store.loadEvents()
                } catch (e: Throwable) {
                    // Unlike mutate, the failure is not rethrown: the list becomes empty and
                    // callers must read lastErrorMessage to tell it apart from a store with no
                    // events.
                    lastErrorMessage = e.message ?: "Error desconocido"
                    emptyList()
                }
            _events.value = loaded.sortedByDescending { it.createdAt }
        }
    }

    fun clearError() {
        lastErrorMessage = null
    }

    /**
     * Inserta el evento al inicio de la lista.
     */
    suspend fun add(event: PhotoboothEvent) {
        mutate {
            // Puts the event first without re-sorting, so the list stays newest-first only if this
            // event has the latest createdAt.
            _events.update { current -> (listOf(event) + current) }
        }
    }

    /**
     * Reemplaza por id y reordena.
     */
    suspend fun update(event: PhotoboothEvent) {
        mutate {
            // Checked before any change, so an unknown id throws inside mutate and nothing is
            // saved.
            if (_events.value.none { it.id == event.id }) {
                throw IllegalArgumentException("No se encontró el evento que deseas actualizar.")
            }
            _events.update { list ->
                list.map { if (it.id == event.id) event else it }.sortedByDescending { it.createdAt }
            }
        }
    }

    fun event(withId: String): PhotoboothEvent? = _events.value.find { it.id == withId }

    suspend fun delete(eventId: String) {
        mutate {
            _events.update { it.filterNot { e -> e.id == eventId } }
        }
        // Runs only after the save succeeds; if mutate throws, the stored active id is left as it
        // was.
        val active = withContext(ioDispatcher) { activeEventStore.activeEventId.first() }
        if (active == eventId) {
            clearActiveEvent()
        }
    }

    suspend fun selectActiveEvent(eventId: String) {
        // As in mutate, a failure is recorded in lastErrorMessage and rethrown, and only a
        // success clears it.
        try {
            if (_events.value.none { it.id == eventId }) {
                throw IllegalArgumentException("No se encontró el evento que deseas activar.")
            }
            withContext(ioDispatcher) { activeEventStore.setActiveEventId(eventId) }
            lastErrorMessage = null
        } catch (e: Exception) {
            lastErrorMessage = e.message ?: "Error desconocido"
            throw e
        }
    }

    suspend fun clearActiveEvent() {
        withContext(ioDispatcher) { activeEventStore.setActiveEventId(null) }
    }

    private suspend fun mutate(block: suspend () -> Unit) {
        withContext(ioDispatcher) {
            try {
                block()
            } catch (e: Exception) {
                lastErrorMessage = e.message ?: "Error desconocido"
                throw e
            }
            try {
                // Saves the full current list after the block, replacing what the store held
                // before.
                store.saveEvents(_events.value)
                lastErrorMessage = null
            } catch (e: Exception) {
                lastErrorMessage = e.message ?: "Error desconocido"
                throw e
            }
        }
    }
}
