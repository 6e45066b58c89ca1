/*
 * Pro camera presets, each with a raw string and a display title.
 */
package com.tellalin.smilebooth.events.model

enum class CameraProPreset(val rawValue: String, val title: String) {
    AUTOMATIC("automatic", "AUTO"),
    INTERIOR("interior", "Interior"),
    EXTERIOR("exterior", "Exterior"),
    LOW_LIGHT("lowLight", "Poca luz"),
    CUSTOM("custom", "Custom");

    companion object {
        /**
         * Every entry except CUSTOM, in declaration order.
         */
        val INITIAL_PRESETS = listOf(AUTOMATIC, INTERIOR, EXTERIOR, LOW_LIGHT)

        /**
         * Exact rawValue match; null or unknown input returns null.
         */
        fun fromRaw(raw: String?): CameraProPreset? = entries.firstOrNull { it.rawValue == raw }
    }
}
