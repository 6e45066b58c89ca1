package com.tellalin.smilebooth.events.model

/**
 * Orientation template for the POSTAL format.
 */
enum class PostalOrientation(
    val rawValue: String,
    val title: String
) {
    VERTICAL("vertical", "Vertical"),
    HORIZONTAL("horizontal", "Horizontal");

    /** Label, e.g. "Postal · Horizontal". */
    val fullTitle: String
        get() = "Postal · $title"

    /** Canvas pixel dimensions of the rendered postal card. */
    val canvasWidth: Int
        get() = when (this) {
            // Each orientation swaps the other's width and height, giving a 1200 × 1800 canvas
            // either way. Keep both pairs in step when changing sizes.
            VERTICAL -> 1_200
            HORIZONTAL -> 1_800
        }

    val canvasHeight: Int
        get() = when (this) {
            VERTICAL -> 1_800
            HORIZONTAL -> 1_200
        }

    /** Dimensions label, e.g. "1800 × 1200 px". */
    val canvasDescription: String
        get() = "$canvasWidth × $canvasHeight px"

    companion object {
        /**
         * Needs an exact, case-sensitive match on rawValue. Unknown or differently cased strings
         * return null.
         */
        fun fromRaw(rawValue: String): PostalOrientation? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
