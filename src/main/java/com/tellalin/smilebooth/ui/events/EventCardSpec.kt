package com.tellalin.smilebooth.ui.events

import androidx.compose.ui.graphics.Color

/**
 * Data class equality includes onClick, so two specs are equal only when they share the same
 * lambda instance.
 */
private data class EventCardSpec(
    val title: String,
    val subtitle: String,
    val symbol: String,
    val accent: Color,
    val onClick: () -> Unit,
)
