/*
 * Puts the template background behind or in front of the photos; serialized names equal rawValue
 * and match TemplateArtworkLayer's encoded strings.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplateBackgroundLayer(val rawValue: String, val title: String) {
    @SerialName("behindPhotos") BEHIND_PHOTOS("behindPhotos", "Detrás de las fotos"),
    @SerialName("abovePhotos") ABOVE_PHOTOS("abovePhotos", "Delante de las fotos")
}
