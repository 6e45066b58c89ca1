/*
 * Builds the app's dark Material 3 scheme from four brand colors, and every composable under
 * SmileBoothTheme reads it through MaterialTheme. Roles not set here, such as error and
 * surfaceVariant, keep darkColorScheme's defaults.
 */
package com.tellalin.smilebooth.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val SmileNavy = Color(0xFF07152B)
val SmileBlue = Color(0xFF0B4878)
val SmileWhite = Color(0xFFFFFFFF)
val SmileAction = Color(0xFF2FB5FF)

@Composable
fun SmileBoothTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = SmileAction,
            onPrimary = SmileNavy,
            secondary = SmileBlue,
            background = SmileNavy,
            surface = SmileNavy,
            onBackground = SmileWhite,
            onSurface = SmileWhite,
        ),
        content = content,
    )
}
