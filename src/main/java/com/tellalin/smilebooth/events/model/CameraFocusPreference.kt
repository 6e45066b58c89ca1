/*
 * Focus preferences, each pairing a raw string with a display title.
 */
package com.tellalin.smilebooth.events.model

enum class CameraFocusPreference(val rawValue: String, val title: String) {
    AUTOMATIC("automatic", "AUTO continuo"),
    LOCKED("locked", "Bloqueado"),
    MANUAL("manual", "Manual");

    companion object {
        /**
         * Case-sensitive lookup by rawValue; null or unmatched input returns null, so callers
         * choose their own fallback.
         */
        fun fromRaw(raw: String?): CameraFocusPreference? = entries.firstOrNull { it.rawValue == raw }
    }
}
