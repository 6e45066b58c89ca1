/*
 * Drives the Smile IA settings screen for the active photobooth event. It loads the event and
 * remote account data, reconciles the event's saved Smile IA settings with the styles the service
 * returns, and publishes the result as one immutable state value. prepare runs at creation and
 * again on each resume after the first. The setters change only the event's Smile IA settings,
 * through mutateEvent, which saves the change before showing it. Every update replaces the whole
 * _uiState value with a copy.
 */
package com.tellalin.smilebooth.ui.smileai

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.SmileAIEventSettings
import com.tellalin.smilebooth.events.model.isSmileAIFormatEligible
import com.tellalin.smilebooth.events.model.resolvedSmileAISettings
import com.tellalin.smilebooth.smileai.SmileAIRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class SmileAIViewModel(
    private val aiRepository: SmileAIRepository,
    private val eventRepository: EventRepository
) : ViewModel() {

    private val _uiState = MutableStateFlow(SmileAIUiState())
    val uiState: StateFlow<SmileAIUiState> = _uiState

    /**
     * The first resume is skipped because init has already called prepare, so the screen's first
     * appearance does not load twice.
     */
    private var hasObservedFirstResume = false

    init {
        prepare()
    }

    fun prepare() {
        viewModelScope.launch {
            // Clears remote data and any old error before loading, so stale credits or styles are
            // not shown while working. activeEvent and the previous selections are kept.
            _uiState.value = _uiState.value.copy(
                isWorking = true,
                accountEmail = null,
                businessSlug = null,
                deviceId = null,
                creditsAvailable = null,
                creditsReserved = null,
                costPerGeneration = null,
                styles = emptyList(),
                errorMessage = null
            )
            // Any exception in this block goes to onFailure, including the error() calls, and its
            // message becomes errorMessage.
            runCatching {
                eventRepository.load()
                val activeEvent = eventRepository.activeEvent.first()
                    ?: error("Selecciona un evento activo para configurar Smile IA.")
                val remote = aiRepository.prepare()
                val remoteStyles = remote.styles
                val local = activeEvent.resolvedSmileAISettings
                // Prefer the event's saved style, then the default one, then the first available.
                val selectedStyle = remoteStyles.firstOrNull { it.slug == local.styleSlug }
                    ?: remoteStyles.firstOrNull { it.isDefault }
                    ?: remoteStyles.firstOrNull()

                // This runs after selection, so past this check selectedStyle is null only if the
                // list was empty, which has already thrown.
                if (remoteStyles.isEmpty()) {
                    error("Smile IA no devolvió estilos disponibles para este evento.")
                }

                // Forces isEnabled off for ineligible formats and replaces a missing or unknown
                // slug. For example, a saved slug "x" absent from the remote styles, with default
                // style "a", becomes "a".
                val normalizedSettings = local.copy(
                    isEnabled = local.isEnabled && activeEvent.isSmileAIFormatEligible,
                    styleSlug = selectedStyle?.slug.orEmpty()
                )
                // Data class equality means the repository is written only when normalization
                // changed something. A failing update makes the whole prepare fail.
                val normalizedEvent = if (normalizedSettings == local) {
                    activeEvent
                } else {
                    activeEvent.copy(smileAISettings = normalizedSettings).also {
                        eventRepository.update(it)
                    }
                }

                // Built fresh rather than copied, so errorMessage and any other field not passed
                // here take SmileAIUiState's defaults.
                SmileAIUiState(
                    isWorking = false,
                    activeEvent = normalizedEvent,
                    accountEmail = remote.accountEmail,
                    businessSlug = remote.businessSlug,
                    deviceId = remote.deviceId,
                    creditsAvailable = remote.snapshot.credits.available,
                    creditsReserved = remote.snapshot.credits.reserved,
                    costPerGeneration = remote.snapshot.credits.costPerGeneration,
                    styles = remoteStyles,
                    selectedStyleSlug = selectedStyle?.slug.orEmpty(),
                    enabledForEvent = normalizedSettings.isEnabled,
                    useEventOverlay = normalizedSettings.useEventOverlay
                )
            }.onSuccess {
                _uiState.value = it
            }.onFailure {
                // Keeps activeEvent and the previous selections but drops all remote data. A
                // generic message is used when the exception has none.
                _uiState.value = _uiState.value.copy(
                    isWorking = false,
                    accountEmail = null,
                    businessSlug = null,
                    deviceId = null,
                    creditsAvailable = null,
                    creditsReserved = null,
                    costPerGeneration = null,
                    styles = emptyList(),
                    errorMessage = it.message ?: "No se pudo preparar Smile IA."
                )
            }
        }
    }

    fun refresh() = prepare()

    fun onScreenResumed() {
        if (!hasObservedFirstResume) {
            hasObservedFirstResume = true
            return
        }
        refresh()
    }

    fun selectStyle(slug: String) {
        mutateEvent { it.copy(styleSlug = slug) }
    }

    fun setEnabled(enabled: Boolean) {
        // Does nothing until prepare has set an active event.
        val event = _uiState.value.activeEvent ?: return
        // Eligibility is checked only when enabling, so disabling is always allowed. The error is
        // shown without touching the saved event.
        if (enabled && !event.isSmileAIFormatEligible) {
            _uiState.value = _uiState.value.copy(
                errorMessage = "Smile IA está habilitada para Postal vertical y Mini-polaroid."
            )
            return
        }
        mutateEvent { it.copy(isEnabled = enabled) }
    }

    fun setUseEventOverlay(enabled: Boolean) {
        mutateEvent { it.copy(useEventOverlay = enabled) }
    }

    fun dismissError() {
        _uiState.value = _uiState.value.copy(errorMessage = null)
    }

    /**
     * Reads activeEvent when called, applies transform to its resolved settings and saves the
     * result. State changes only after update succeeds, so the screen shows what was saved.
     */
    private fun mutateEvent(transform: (SmileAIEventSettings) -> SmileAIEventSettings) {
        val event = _uiState.value.activeEvent ?: return
        viewModelScope.launch {
            val nextSettings = transform(event.resolvedSmileAISettings)
            val nextEvent = event.copy(smileAISettings = nextSettings)
            runCatching {
                eventRepository.update(nextEvent)
            }.onSuccess {
                _uiState.value = _uiState.value.copy(
                    activeEvent = nextEvent,
                    selectedStyleSlug = nextSettings.styleSlug,
                    enabledForEvent = nextSettings.isEnabled,
                    useEventOverlay = nextSettings.useEventOverlay,
                    errorMessage = null
                )
            }.onFailure {
                // On failure the state keeps its previous settings and only gains the error
                // message.
                _uiState.value = _uiState.value.copy(
                    errorMessage = it.message ?: "No se pudo guardar Smile IA en el evento."
                )
            }
        }
    }

    companion object {
        /**
         * Each create call returns a new SmileAIViewModel wired to the repositories held in
         * app.container.
         */
        fun factory(app: SmileBoothApplication): ViewModelProvider.Factory {
            return object : ViewModelProvider.Factory {
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return SmileAIViewModel(
                        aiRepository = app.container.smileAIRepository,
                        eventRepository = app.container.eventRepository
                    ) as T
                }
            }
        }
    }
}
