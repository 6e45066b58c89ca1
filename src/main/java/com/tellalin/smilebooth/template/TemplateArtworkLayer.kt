/*
 * Puts artwork behind or above the photos; each serial name equals its rawValue, and title holds
 * Spanish text.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplateArtworkLayer(val rawValue: String, val title: String) {
    @SerialName("behindPhotos") BEHIND_PHOTOS("behindPhotos", "Fondo"),
    @SerialName("abovePhotos") ABOVE_PHOTOS("abovePhotos", "Overlay")
}
