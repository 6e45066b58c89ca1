/*
 * Defines the four capture layouts and derives from each one its canvas size, shots per session,
 * gallery result format and Spanish display texts. The overloads that take a PostalOrientation let
 * POSTAL sizes follow the orientation, while the properties without a parameter give fixed sizes.
 * Both strip layouts produce the same gallery result, the single strip.
 */
package com.tellalin.smilebooth.events.model

enum class PhotoFormat(val rawValue: String, val title: String) {
    POSTAL("postal", "Postal 4×6"),
    STRIP("strip", "Tira 2×6"),
    DOUBLE_STRIP("doubleStrip", "Tira doble 4×6"),
    MINI_POLAROID("miniPolaroid", "Mini-polaroid 2×3");

    val canvasWidth: Int
        get() = when (this) {
            POSTAL -> 1200
            STRIP, DOUBLE_STRIP, MINI_POLAROID -> 600
        }

    val canvasHeight: Int
        get() = when (this) {
            POSTAL, STRIP, DOUBLE_STRIP -> 1800
            MINI_POLAROID -> 900
        }

    /**
     * Has the same value for every entry, whatever that entry's own canvas size.
     */
    val printCanvasWidth: Int = 1200

    val printCanvasHeight: Int = 1800

    val requiredShots: Int
        get() = when (this) {
            POSTAL, MINI_POLAROID -> 1
            STRIP, DOUBLE_STRIP -> 3
        }

    val isStripSession: Boolean
        get() = this == STRIP || this == DOUBLE_STRIP

    val isMiniPolaroidSession: Boolean
        get() = this == MINI_POLAROID

    /**
     * DOUBLE_STRIP maps to STRIP, so its gallery results use the single-strip canvas of 600 ×
     * 1800.
     */
    val galleryResultFormat: PhotoFormat
        get() = if (isStripSession) STRIP else this

    val galleryResultTitle: String
        get() = when (this) {
            POSTAL -> "Postal 4×6"
            STRIP, DOUBLE_STRIP -> "Tira individual 2×6"
            MINI_POLAROID -> "Mini-polaroid individual 2×3"
        }

    val canvasDescription: String
        get() = "$canvasWidth × $canvasHeight px"

    val printCanvasDescription: String
        get() = "$printCanvasWidth × $printCanvasHeight px"

    val cardDescription: String
        get() = when (this) {
            // Shows the fixed 1200 × 1800 px size and ignores orientation.
            POSTAL -> canvasDescription
            STRIP -> "1 tira por sesión · empareja 2 sesiones"
            DOUBLE_STRIP -> "2 copias iguales · 1 sesión"
            MINI_POLAROID -> "1 mini por sesión · agrupa 4 en hoja 4×6"
        }

    val overlayRequirementText: String
        get() = when (this) {
            POSTAL -> "PNG transparente de $canvasDescription"
            STRIP, DOUBLE_STRIP -> "PNG transparente de $canvasDescription para la tira individual"
            MINI_POLAROID -> "PNG transparente de $canvasDescription para el mini-polaroid individual"
        }

    fun canvasWidth(postalOrientation: PostalOrientation): Int {
        // Only POSTAL uses the orientation. Other formats ignore the argument and return their
        // fixed size.
        if (this == POSTAL) return postalOrientation.canvasWidth
        return canvasWidth
    }

    fun canvasHeight(postalOrientation: PostalOrientation): Int {
        if (this == POSTAL) return postalOrientation.canvasHeight
        return canvasHeight
    }

    fun canvasDescription(postalOrientation: PostalOrientation): String =
        "${canvasWidth(postalOrientation)} × ${canvasHeight(postalOrientation)} px"

    fun overlayRequirementText(postalOrientation: PostalOrientation): String {
        // For POSTAL, the orientation title is lowercased and added after "para Postal". Other
        // formats reuse the fixed overlayRequirementText.
        if (this == POSTAL) {
            val description = canvasDescription(postalOrientation)
            val orientationTitle = postalOrientation.title.lowercase()
            return "PNG transparente de $description para Postal $orientationTitle"
        }

        return overlayRequirementText
    }

    companion object {
        /**
         * Matching is exact and case-sensitive, so doubleStrip matches but doublestrip gives null.
         */
        fun fromRaw(rawValue: String): PhotoFormat? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
