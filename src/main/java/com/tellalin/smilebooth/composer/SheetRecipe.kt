package com.tellalin.smilebooth.composer

/** Cómo se distribuyen varias piezas base dentro de una hoja. */
data class SheetRecipe(
    val width: Int,
    val height: Int,
    val placements: List<IntRect>,
)
