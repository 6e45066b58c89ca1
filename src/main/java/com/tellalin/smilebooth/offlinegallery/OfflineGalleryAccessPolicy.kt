/*
 * Decides from an event's offline gallery settings whether the gallery opens, needs a PIN, and
 * allows downloads; the server asks it on every request.
 */
package com.tellalin.smilebooth.offlinegallery

import com.tellalin.smilebooth.events.model.GalleryPrivacy
import com.tellalin.smilebooth.events.model.PhotoboothEvent

object OfflineGalleryAccessPolicy {
    fun isPinRequired(event: PhotoboothEvent): Boolean {
        return event.offlineGallery.privacy == GalleryPrivacy.PIN_PROTECTED
    }

    fun isAuthorized(event: PhotoboothEvent, providedPin: String?): Boolean {
        if (!event.offlineGallery.isEnabled) return false
        if (!isPinRequired(event)) return true

        val expected = event.offlineGallery.pin?.trim().orEmpty()
        // Only a stored PIN that is four characters after trimming can match, and the given value
        // must equal it exactly, e.g. stored " 1234" accepts "1234" but not " 1234".
        return expected.length == 4 && providedPin == expected
    }

    fun canDownload(event: PhotoboothEvent): Boolean {
        return event.offlineGallery.isEnabled && event.offlineGallery.allowDownloads
    }
}
