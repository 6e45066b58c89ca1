@file:JvmName("SmileAIEventSettingsKt")

package com.tellalin.smilebooth.events.model

/**
 * Convenience accessor - never returns null.
 * Falls back to the disabled sentinel so callers don't need elvis operators.
 */
val PhotoboothEvent.resolvedSmileAISettings: SmileAIEventSettings
    get() = smileAISettings ?: SmileAIEventSettings.DISABLED

/**
 * Returns true only when the event's selected format is one of the
 * SmileAI-eligible photo outputs:
 * - Mini Polaroid
 * - Postal Vertical
 */
fun PhotoboothEvent.isSmileAIFormatEligible(): Boolean {
    if (selectedFormat == PhotoFormat.MINI_POLAROID) return true
    if (selectedFormat == PhotoFormat.POSTAL) {
        // Only the vertical postal orientation qualifies. Horizontal postal returns false.
        return resolvedPostalOrientation == PostalOrientation.VERTICAL
    }
    return false
}

/**
 * Returns true when the event is fully configured to run SmileAI on
 * a PHOTO-based format: feature-enabled + non-blank slug + eligible format.
 */
fun PhotoboothEvent.isSmileAIPhotoEnabled(): Boolean {
    // Being enabled is not enough. A blank or whitespace-only slug also keeps SmileAI off.
    return isSmileAIFormatEligible() &&
        resolvedSmileAISettings.isEnabled &&
        resolvedSmileAISettings.styleSlug.isNotBlank()
}

/**
 * Returns a copy without the event overlay when the SmileAI settings
 * disable it; otherwise returns this unchanged.
 */
fun PhotoboothEvent.forSmileAIComposition(): PhotoboothEvent {
    val settings = resolvedSmileAISettings
    return if (!settings.useEventOverlay) {
        // Both overlay fields are cleared together, so neither the overlay nor its frame stays in
        // the copy.
        copy(overlayFileName = null, overlayFrameFileName = null)
    } else {
        this
    }
}
