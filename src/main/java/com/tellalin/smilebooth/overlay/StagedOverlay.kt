/*
 * Result of staging: the draft file name and its pixel dimensions.
 */
package com.tellalin.smilebooth.overlay

data class StagedOverlay(
    val fileName: String,
    val pixelWidth: Int,
    val pixelHeight: Int
)
