/*
 * Gallery access is either public or PIN-protected; fromRaw takes a non-null key and returns null
 * when no value matches.
 */
package com.tellalin.smilebooth.events.model

enum class GalleryPrivacy(
    val rawValue: String,
    val title: String,
) {
    PUBLIC_ACCESS("publicAccess", "Pública"),
    PIN_PROTECTED("pinProtected", "Con PIN");

    companion object {
        fun fromRaw(rawValue: String): GalleryPrivacy? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
