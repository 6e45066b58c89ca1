package com.tellalin.smilebooth.events

import com.tellalin.smilebooth.events.model.PhotoboothEvent

/**
 * Defaults describe the screen before the first load: no events, none active, no error.
 */
data class EventsUiState(
    val isLoading: Boolean = true,
    val events: List<PhotoboothEvent> = emptyList(),
    val activeEvent: PhotoboothEvent? = null,
    val errorMessage: String? = null
)
