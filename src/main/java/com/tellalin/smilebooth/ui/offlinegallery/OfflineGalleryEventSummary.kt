/*
 * Pairs an event with its share-session count and an optional local gallery URL.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import com.tellalin.smilebooth.events.model.PhotoboothEvent

data class OfflineGalleryEventSummary(
    val event: PhotoboothEvent,
    val resultCount: Int,
    val localUrl: String?,
)
