/*
 * Defines the fixed set of Boomerang speed presets, each pairing a stored rawValue with the title
 * and subtitle shown to the user, and fromRaw turns a stored rawValue back into its preset.
 */
package com.tellalin.smilebooth.boomerang

import kotlinx.serialization.Serializable

/** Presets predefinidos de velocidad para un reverso. */
@Serializable
@Suppress("UNUSED")
public enum class BoomerangSpeedPreset(
    public val rawValue: String,
    public val title: String,
    public val subtitle: String,
) {
    /**
     * Only this preset has no fixed rate of its own and relies on a separately configured global
     * speed.
     */
    SINGLE(
        rawValue = "single",
        title = "Una velocidad",
        subtitle = "Usa una velocidad global configurable.",
    ),
    SLOW(
        rawValue = "slow",
        title = "Lenta",
        subtitle = "Reproduce todo el clip a 0,5×.",
    ),
    NORMAL(
        rawValue = "normal",
        title = "Normal",
        subtitle = "Reproduce todo el clip a 1×.",
    ),
    FAST(
        rawValue = "fast",
        title = "Rápida",
        subtitle = "Reproduce todo el clip a 2×.",
    ),
    CLASSIC(
        rawValue = "classic",
        title = "Clásico",
        subtitle = "Normal → lenta → normal.",
    ),
    IMPACT(
        rawValue = "impact",
        title = "Impacto",
        subtitle = "Rápida → lenta → rápida.",
    ),
    SMILE_EVENT(
        rawValue = "smileEvent",
        title = "Smile Evento",
        subtitle = "Avance continuo: rápida → lenta → normal, con un solo reverso al final.",
    );

    public companion object {
        /** Resuelve un preset por su [rawValue], o `null` si no existe. */
        public fun fromRaw(raw: String?): BoomerangSpeedPreset? {
            // The match is exact and case-sensitive: "smileEvent" gives SMILE_EVENT, while
            // "SmileEvent" or a null raw gives null, because every rawValue is a non-null string.
            return entries.firstOrNull { preset -> preset.rawValue == raw }
        }
    }
}
