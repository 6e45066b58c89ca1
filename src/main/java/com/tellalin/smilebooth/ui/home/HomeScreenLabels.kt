/*
 * Home screen button contents, kept as composable lambdas with a RowScope receiver so each fits a
 * button's row content slot. Each one draws a single Spanish Text that starts with a symbol glyph.
 */
package com.tellalin.smilebooth.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * The primary action uses the larger titleMedium style in bold. The other two labels keep the
 * default text style and are only SemiBold.
 */
internal val createEventButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u2295  Crear evento", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

internal val openEventsButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u25a3  Abrir eventos", fontWeight = FontWeight.SemiBold)
}

internal val accountButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "\u25a4  Cuenta", fontWeight = FontWeight.SemiBold)
}
