package com.tellalin.smilebooth.composer

import com.tellalin.smilebooth.events.model.PhotoFormat

/** Plan final producido por el compositor interno para una sesión concreta. */
data class SessionCompositionPlan(
    val format: PhotoFormat,
    val baseRecipe: BaseCompositeRecipe,
    val sheetRecipe: SheetRecipe? = null,
    val previewUsesSheet: Boolean = false,
)
