/*
 * Holds everything the offline gallery screen renders: the server state, the current IPv4 address
 * (null by default), and per-event summaries, which start empty.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import com.tellalin.smilebooth.offlinegallery.OfflineGalleryServerState

data class OfflineGalleryUiState(
    val server: OfflineGalleryServerState = OfflineGalleryServerState(),
    val address: String? = null,
    val events: List<OfflineGalleryEventSummary> = emptyList(),
)
