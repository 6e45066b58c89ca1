/*
 * Lists the two output qualities, each pairing a lookup key with a display title.
 */
package com.tellalin.smilebooth.boomerang

import kotlinx.serialization.Serializable

@Serializable
enum class BoomerangOutputQuality(
    val rawValue: String,
    val title: String,
) {
    STANDARD_720P("standard720p", "Estándar 720p"),
    PREMIUM_1080P("premium1080p", "Premium 1080p");

    companion object {
        /**
         * Returns null for null or unknown keys.
         */
        fun fromRaw(raw: String?): BoomerangOutputQuality? = entries.firstOrNull { it.rawValue == raw }
    }
}
