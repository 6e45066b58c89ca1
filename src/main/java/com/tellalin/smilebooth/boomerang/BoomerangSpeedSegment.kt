package com.tellalin.smilebooth.boomerang

import kotlin.ranges.coerceIn

/** Segmento de velocidad de un preset. */
@Suppress("RedundantVisibilityModifier", "UNUSED")
public data class BoomerangSpeedSegment(
    public val label: String,
    public val playbackRate: Double,
) {
    /** Velocidad de reproducción del segmento, acotada a `[0.5, 2.0]`. */
    public val normalizedPlaybackRate: Double
        get() = playbackRate.coerceIn(0.5, 2.0)
}
