package com.tellalin.smilebooth.events.model

/** Never returns null; falls back to the standard Home settings. */
val PhotoboothEvent.resolvedHomeSettings: SmileBoothHomeSettings
    get() = homeSettings ?: SmileBoothHomeSettings.STANDARD
