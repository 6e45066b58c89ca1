/*
 * Serializable credit counts: available, reserved, and cost per generation.
 */
package com.tellalin.smilebooth.smileai

import kotlinx.serialization.Serializable

@Serializable
data class SmileAICredits(
    val available: Int = 0,
    val reserved: Int = 0,
    val costPerGeneration: Int = 1
)
