package com.tellalin.smilebooth.ui.sharegallery

import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord

/**
 * Defaults describe the screen before any event opens; the title matches openEvent's fallback.
 */
data class ShareGalleryUiState(
    val eventId: String? = null,
    val eventName: String = "Galería para compartir",
    val sessions: List<ShareGallerySessionRecord> = emptyList(),
    val selected: ShareGallerySessionRecord? = null,
    val message: String? = null
)
