/*
 * Holds a read-only snapshot of the Smile AI screen: account, device, credit counts, styles and
 * per-event settings.
 */
package com.tellalin.smilebooth.ui.smileai

import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.smileai.SmileAIStyle

/**
 * By default it starts as working, with the nulls meaning not yet known rather than zero and no
 * style selected; as a data class, changed states come from copy.
 */
data class SmileAIUiState(
    val isWorking: Boolean = true,
    val activeEvent: PhotoboothEvent? = null,
    val accountEmail: String? = null,
    val businessSlug: String? = null,
    val deviceId: String? = null,
    val creditsAvailable: Int? = null,
    val creditsReserved: Int? = null,
    val costPerGeneration: Int? = null,
    val styles: List<SmileAIStyle> = emptyList(),
    val selectedStyleSlug: String = "",
    val enabledForEvent: Boolean = false,
    val useEventOverlay: Boolean = true,
    val errorMessage: String? = null
)
