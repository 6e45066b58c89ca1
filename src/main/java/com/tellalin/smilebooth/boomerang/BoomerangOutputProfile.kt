/*
 * Bundles frame size, bitrate and a label for one encoding option.
 */
package com.tellalin.smilebooth.boomerang

data class BoomerangOutputProfile(
    val width: Int,
    val height: Int,
    val bitrate: Int,
    val label: String,
)
