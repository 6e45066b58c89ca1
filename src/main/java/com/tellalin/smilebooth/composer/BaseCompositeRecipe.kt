/*
 * Base composite canvas: pixel size, drawing style, and where each capture goes.
 */
package com.tellalin.smilebooth.composer

data class BaseCompositeRecipe(
    val width: Int,
    val height: Int,
    val style: BaseCompositeStyle,
    val placements: List<CapturePlacement>
)
