/*
 * Builds the offline gallery screen state by combining the event list, the local server's state
 * and the current IPv4 address into one StateFlow. Only events with offline gallery enabled are
 * summarised. Each summary gets its share-session count and a URL built from the address and the
 * server port. Creating the view model starts the server. Refresh rereads the address and calls
 * ensureStarted again, and either change feeds a new combined state. The companion factory takes
 * its dependencies from the application container.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope

import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryNetwork
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryServer
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn

class OfflineGalleryViewModel(
    private val app: SmileBoothApplication,
    private val server: OfflineGalleryServer,
    private val shareGalleryRepository: ShareGalleryRepository,
) : ViewModel() {
    /**
     * The address is read once at construction, and only refresh updates it afterwards.
     */
    private val address = MutableStateFlow(OfflineGalleryNetwork.currentIpv4Address())

    /**
     * The state is recomputed whenever any of the three sources emits. Upstream stays active for 5
     * seconds after the last collector leaves, so a collector returning within that window reuses
     * it. Until the first combine runs, the initial value carries no events.
     */
    val uiState: StateFlow<OfflineGalleryUiState> =
        combine(
            app.container.eventRepository.events,
            server.state,
            address,
        ) { events, serverState, currentAddress ->
            OfflineGalleryUiState(
                server = serverState,
                address = currentAddress,
                events =
                    events
                        .filter { it.offlineGallery.isEnabled }
                        .map { event ->
                            OfflineGalleryEventSummary(
                                event = event,
                                resultCount = shareGalleryRepository.sessions(event.id).size,
                                localUrl = OfflineGalleryNetwork.eventUrl(event, currentAddress, serverState.port),
                            )
                        },
            )
        }.stateIn(
            viewModelScope,
            SharingStarted.WhileSubscribed(5_000),
            OfflineGalleryUiState(server = server.state.value, address = address.value),
        )

    init {
        server.ensureStarted()
    }

    fun refresh() {
        // StateFlow ignores equal values, so an unchanged address does not re-emit uiState.
        address.value = OfflineGalleryNetwork.currentIpv4Address()
        server.ensureStarted()
    }

    companion object {
        fun factory(app: SmileBoothApplication): ViewModelProvider.Factory =
            object : ViewModelProvider.Factory {
                // The cast is unchecked because this view model is returned whatever class is
                // requested.
                @Suppress("UNCHECKED_CAST")
                override fun <T : ViewModel> create(modelClass: Class<T>): T {
                    return OfflineGalleryViewModel(
                        app = app,
                        server = app.container.offlineGalleryServer,
                        shareGalleryRepository = app.container.shareGalleryRepository,
                    ) as T
                }
            }
    }
}
