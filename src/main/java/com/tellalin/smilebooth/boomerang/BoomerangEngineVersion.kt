package com.tellalin.smilebooth.boomerang

import kotlinx.serialization.Serializable

@Serializable
enum class BoomerangEngineVersion(
    val rawValue: String,
) {
    SMILE360_V2("smile360V2");

    companion object {
        /**
         * The match on rawValue is exact, and null or unknown input returns null, so callers pick
         * the default.
         */
        fun fromRaw(raw: String?): BoomerangEngineVersion? = entries.firstOrNull { it.rawValue == raw }
    }
}
