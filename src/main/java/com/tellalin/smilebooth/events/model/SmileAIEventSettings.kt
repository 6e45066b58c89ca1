package com.tellalin.smilebooth.events.model

/**
 * Per-event configuration for SmileAI style transformations.
 *
 * [styleSlug] selects the SmileAI style; [useEventOverlay] decides whether
 * the event overlay is kept in SmileAI compositions.
 */
data class SmileAIEventSettings(
    val isEnabled: Boolean = false,
    val styleSlug: String = "",
    val useEventOverlay: Boolean = true
) {
    companion object {
        /**
         * All defaults: disabled, blank slug, overlay kept. Serves as the fallback for events
         * without settings.
         */
        val DISABLED = SmileAIEventSettings()
    }
}
