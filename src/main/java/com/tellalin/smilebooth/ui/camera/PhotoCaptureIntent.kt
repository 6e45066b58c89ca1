/*
 * Maps stored raw strings back to photo capture intents, falling back to the event default.
 */
package com.tellalin.smilebooth.ui.camera

enum class PhotoCaptureIntent(
    val rawValue: String,
) {
    EVENT_DEFAULT("eventDefault"),
    STANDARD("standard"),
    SMILE_AI("smileAI"),
    ;

    companion object {
        /**
         * The match is exact and case-sensitive, so null, unknown or differently cased input such
         * as "smileai" resolves to EVENT_DEFAULT.
         */
        fun fromRaw(rawValue: String?): PhotoCaptureIntent =
            entries.firstOrNull { it.rawValue == rawValue } ?: EVENT_DEFAULT
    }
}
