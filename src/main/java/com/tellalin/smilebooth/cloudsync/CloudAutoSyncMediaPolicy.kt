/*
 * Maps a photo format, given directly or taken from a composed session result, to a media kind
 * string. Both strip formats map to "strip".
 */
package com.tellalin.smilebooth.cloudsync

import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoFormat

object CloudAutoSyncMediaPolicy {
    fun mediaKind(result: SessionComposedResult): String = mediaKind(result.format)

    fun mediaKind(format: PhotoFormat): String = when (format) {
        PhotoFormat.STRIP, PhotoFormat.DOUBLE_STRIP -> "strip"
        PhotoFormat.POSTAL -> "postal"
        PhotoFormat.MINI_POLAROID -> "polaroid"
    }
}
