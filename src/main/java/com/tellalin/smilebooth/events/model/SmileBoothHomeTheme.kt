/*
 * Lists the Home theme presets, each with a stored raw string plus a title, a short style subtitle
 * and a symbol for display.
 */
package com.tellalin.smilebooth.events.model

/**
 * Visual theme presets for SmileBooth Home.
 */
enum class SmileBoothHomeTheme(
    val rawValue: String,
    val title: String,
    val subtitle: String,
    val symbol: String
) {
    WEDDING("wedding", "Boda", "Elegante · oscuro · dorado", "♥"),
    GRADUATION("graduation", "Graduación", "Celebración · azul · dorado", "🎓"),
    QUINCE("quince", "15 Años", "Glam · violeta · rosa", "♛"),
    CORPORATE("corporate", "Corporativo", "Moderno · limpio · azul", "▦"),
    CUSTOM("custom", "Personalizada", "Tu marca y color", "✦");

    companion object {
        /**
         * Null or unrecognized strings give null rather than a default theme; the match on
         * rawValue is exact.
         */
        fun fromRaw(rawValue: String?): SmileBoothHomeTheme? =
            entries.firstOrNull { it.rawValue == rawValue }
    }
}
