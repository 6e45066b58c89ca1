/*
 * Fixed button content for the video message screen, each a composable lambda typed as RowScope
 * content so it can be passed directly as the content slot of Button or OutlinedButton. Being
 * object properties, the lambdas are created once and shared by every caller.
 */
package com.tellalin.smilebooth.ui.videomessage

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

/**
 * Contenidos fijos de los botones de la pantalla de video mensaje.
 */
internal object VideoMessageButtonLabels {
    val backLabel: @Composable RowScope.() -> Unit = {
        Text("Atrás")
    }

    /**
     * Bold with titleLarge, read from the theme when composed, to stand out as the main action.
     */
    val recordLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "●  GRABAR",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text("CANCELAR")
    }

    val stopLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "■  DETENER",
            fontWeight = FontWeight.Bold
        )
    }

    val repeatLabel: @Composable RowScope.() -> Unit = {
        Text("REPETIR")
    }

    val saveVideoLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "GUARDAR VIDEO",
            fontWeight = FontWeight.Bold
        )
    }

    val recordAnotherLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "GRABAR OTRO",
            fontWeight = FontWeight.Bold
        )
    }

    val finishLabel: @Composable RowScope.() -> Unit = {
        Text("TERMINAR")
    }

    val returnLabel: @Composable RowScope.() -> Unit = {
        Text("VOLVER")
    }
}
