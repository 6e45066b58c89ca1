/*
 * Front or back camera position, each with a raw string and a display title.
 */
package com.tellalin.smilebooth.events.model

enum class CameraPosition(val rawValue: String, val title: String) {
    FRONT("front", "Frontal"),
    BACK("back", "Trasera");

    companion object {
        /**
         * Takes a non-null string, unlike the sibling enums; no match returns null.
         */
        fun fromRaw(rawValue: String): CameraPosition? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
