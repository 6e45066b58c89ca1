package com.tellalin.smilebooth.composer

import com.tellalin.smilebooth.events.model.PhotoFormat

/** Resultado final del render de una sesión. */
data class SessionComposedResult(
    val format: PhotoFormat,
    val preview: RenderedArtifact,
    val gallery: RenderedArtifact,
    val printSheet: RenderedArtifact? = null,
)
