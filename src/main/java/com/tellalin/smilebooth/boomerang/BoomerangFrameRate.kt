package com.tellalin.smilebooth.boomerang

import kotlinx.serialization.Serializable

@Serializable
enum class BoomerangFrameRate(
    val rawValue: Int,
) {
    FPS_30(30);

    companion object {
        /**
         * The match on rawValue is exact, and null or unknown input returns null, so callers pick
         * the default.
         */
        fun fromRaw(raw: Int?): BoomerangFrameRate? = entries.firstOrNull { it.rawValue == raw }
    }
}
