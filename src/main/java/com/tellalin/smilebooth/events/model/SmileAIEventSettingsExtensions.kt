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
val PhotoboothEvent.isSmileAIFormatEligible: Boolean get() {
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
val PhotoboothEvent.isSmileAIPhotoEnabled: Boolean get() {
    // Being enabled is not enough. A blank or whitespace-only slug also keeps SmileAI off.
    return isSmileAIFormatEligible &&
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
        // Both photo overlay fields are cleared together, so no overlay stays in the copy whatever
        // the orientation.
        copy(overlayFileName = null, postalLandscapeOverlayFileName = null)
    } else {
        this
    }
}
