/*
 * Lists how a photo sits in its zone, serialized as "fill" or "fit", with Spanish display titles.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplateCropMode(
    val rawValue: String,
    val title: String,
) {
    @SerialName("fill")
    FILL(
        rawValue = "fill",
        title = "Rellenar",
    ),

    @SerialName("fit")
    FIT(
        rawValue = "fit",
        title = "Ajustar",
    ),
}
