/*
 * Pairs each Home accent color with its stored raw string and Spanish display title.
 */
package com.tellalin.smilebooth.events.model

/** Brand accent colors for the custom Home theme. */
enum class SmileBoothHomeAccent(val rawValue: String, val title: String) {
    BLUE("blue", "Azul"),
    GOLD("gold", "Dorado"),
    PURPLE("purple", "Violeta"),
    PINK("pink", "Rosa"),
    GREEN("green", "Verde"),
    RED("red", "Rojo");

    companion object {
        /**
         * Returns null for a null or unmatched string, so callers choose their own fallback.
         */
        fun fromRaw(rawValue: String?): SmileBoothHomeAccent? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
