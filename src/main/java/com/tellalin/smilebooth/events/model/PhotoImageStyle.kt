/*
 * Lists the colour treatments for photos, each with a stored string, a picker title and a metadata
 * title that marks black and white as applied.
 */
package com.tellalin.smilebooth.events.model

enum class PhotoImageStyle(val rawValue: String, val title: String) {
    COLOR("color", "Color"),
    BLACK_AND_WHITE("blackAndWhite", "Blanco y negro");

    val metadataTitle: String
        get() = when (this) {
            COLOR -> "Color"
            BLACK_AND_WHITE -> "Blanco y negro aplicado"
        }

    companion object {
        fun fromRaw(rawValue: String): PhotoImageStyle? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
