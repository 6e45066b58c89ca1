/*
 * Exposure modes, each pairing a raw string with a display title.
 */
package com.tellalin.smilebooth.events.model

enum class CameraExposureMode(val rawValue: String, val title: String) {
    AUTOMATIC("automatic", "AUTO"),
    LOCKED("locked", "Bloqueada"),
    MANUAL("manual", "Manual");

    companion object {
        /**
         * Exact, case-sensitive match; null or unknown input yields null.
         */
        fun fromRaw(raw: String?): CameraExposureMode? = entries.firstOrNull { it.rawValue == raw }
    }
}
