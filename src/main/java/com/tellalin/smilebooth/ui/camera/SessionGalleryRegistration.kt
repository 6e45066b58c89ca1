/*
 * Registers an event and its composed result with the gallery repository, and returns the gallery
 * session record that the repository produces.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.gallery.GallerySessionRecord

internal fun CameraViewModel.registerSessionGallery(
    event: PhotoboothEvent,
    composedResult: SessionComposedResult
): GallerySessionRecord {
    return galleryRepository.register(
        event = event,
        result = composedResult
    )
}
