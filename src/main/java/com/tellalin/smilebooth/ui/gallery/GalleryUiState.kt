/*
 * Immutable snapshot of the gallery screen: the event, its sessions, the selected session, an
 * optional message and the reprint flag.
 */
package com.tellalin.smilebooth.ui.gallery

import com.tellalin.smilebooth.gallery.GallerySessionRecord

data class GalleryUiState(
    val eventId: String? = null,
    val eventName: String = "Galería de impresión",
    val sessions: List<GallerySessionRecord> = emptyList(),
    val selected: GallerySessionRecord? = null,
    val message: String? = null,
    val isReprinting: Boolean = false
)
