/*
 * Whether a zone's photo is drawn in front of or behind the template artwork, serialized as
 * "aboveArtwork" or "behindArtwork".
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplatePhotoLayer(
    val rawValue: String,
    val title: String,
) {
    @SerialName("aboveArtwork")
    ABOVE_ARTWORK(
        rawValue = "aboveArtwork",
        title = "Delante",
    ),

    @SerialName("behindArtwork")
    BEHIND_ARTWORK(
        rawValue = "behindArtwork",
        title = "Detrás",
    ),
}
