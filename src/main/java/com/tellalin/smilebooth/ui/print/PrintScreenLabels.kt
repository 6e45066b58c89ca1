/*
 * Holds fixed composable lambdas for the print screen's title, back icon and button labels, all
 * with Spanish text.
 */
package com.tellalin.smilebooth.ui.print

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * As a singleton object, each lambda is built once and the same instance is reused on every
 * recomposition.
 */
object PrintScreenLabels {

    // Cached composable lambdas used by PrintScreen
    val titleLabel: @Composable () -> Unit = { Text(text = "Impresión") }
    /**
     * The contentDescription gives screen readers a spoken label for the arrow icon.
     */
    val backIcon: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
    /**
     * The RowScope receiver matches the content slot of Material3 buttons.
     */
    val allowLocalNetworkButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Permitir red local")
    }
    val searchAgainButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Buscar de nuevo")
    }
    val forgetComputerButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Olvidar computadora")
    }
    val refreshQueueButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar cola")
    }
}
