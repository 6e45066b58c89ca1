/*
 * Defines the outro choices, each pairing a lookup key with a Spanish display title.
 */
package com.tellalin.smilebooth.boomerang

import kotlinx.serialization.Serializable

@Serializable
enum class BoomerangOutroMode(
        val rawValue: String,
        val title: String,
) {
    NONE("none", "Sin outro"),
    BUSINESS("business", "Outro de mi negocio"),
    CUSTOM("custom", "Outro personalizado");

    companion object {
        /**
         * Matching is exact and case-sensitive, so null or unmatched keys give null.
         */
        fun fromRaw(raw: String?): BoomerangOutroMode? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
