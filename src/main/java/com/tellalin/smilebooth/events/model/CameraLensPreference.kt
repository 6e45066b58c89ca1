/*
 * Lens preferences, each pairing a camelCase raw string such as ultraWide with a display title.
 */
package com.tellalin.smilebooth.events.model

enum class CameraLensPreference(val rawValue: String, val title: String) {
    AUTOMATIC("automatic", "Automático"),
    ULTRA_WIDE("ultraWide", "Ultra gran angular"),
    WIDE("wide", "Gran angular"),
    TELEPHOTO("telephoto", "Telefoto"),
    TRUE_DEPTH("trueDepth", "Profundidad / frontal");

    companion object {
        /**
         * Matching is exact, so "UltraWide" or "ultra_wide" yields null, as does null.
         */
        fun fromRaw(raw: String?): CameraLensPreference? = entries.firstOrNull { it.rawValue == raw }
    }
}
