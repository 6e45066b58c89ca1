/*
 * Holds one event's Home options; the defaults enable photo and video message and choose the
 * corporate theme with a blue accent.
 */
package com.tellalin.smilebooth.events.model

/**
 * Per-event Home branding/options.
 */
data class SmileBoothHomeSettings(
    val photoEnabled: Boolean = true,
    val videoMessageEnabled: Boolean = true,
    val signatureCamEnabled: Boolean = false,
    val theme: SmileBoothHomeTheme = SmileBoothHomeTheme.CORPORATE,
    val customAccent: SmileBoothHomeAccent = SmileBoothHomeAccent.BLUE,
    val customBrandName: String = "",
    val customBackgroundFileName: String? = null,
    val customLogoFileName: String? = null
) {
    companion object {
        /**
         * Fallback used by resolvedHomeSettings when an event stores none.
         */
        val STANDARD = SmileBoothHomeSettings()
    }
}
