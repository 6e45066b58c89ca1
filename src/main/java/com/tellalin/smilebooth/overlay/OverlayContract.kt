/*
 * Maps a photo format and postal orientation to the overlay canvas size it requires, using the
 * vertical orientation when none is given.
 */
package com.tellalin.smilebooth.overlay

import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation

object OverlayContract {
    fun requirement(
        format: PhotoFormat,
        postalOrientation: PostalOrientation = PostalOrientation.VERTICAL
    ): OverlayCanvasRequirement = OverlayCanvasRequirement(
        width = format.canvasWidth(postalOrientation),
        height = format.canvasHeight(postalOrientation)
    )
}
