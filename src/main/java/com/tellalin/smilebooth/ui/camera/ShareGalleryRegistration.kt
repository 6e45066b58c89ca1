/*
 * Registers an event and its composed result with the share gallery repository, and returns the
 * share gallery session record it produces.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord

internal fun CameraViewModel.registerShareGallery(
    event: PhotoboothEvent,
    composedResult: SessionComposedResult
): ShareGallerySessionRecord {
    return shareGalleryRepository.register(
        event = event,
        result = composedResult
    )
}
