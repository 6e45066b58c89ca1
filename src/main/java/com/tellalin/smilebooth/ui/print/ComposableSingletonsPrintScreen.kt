package com.tellalin.smilebooth.ui.print

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is created once as a property, so every recomposition reuses the same instance
 * instead of building a new one.
 */
object ComposableSingletonsPrintScreen {

    // Cached composable lambdas used by PrintScreen
    val `lambda-1`: @Composable () -> Unit = { Text(text = "Impresión") }
    val `lambda-2`: @Composable () -> Unit = {
        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
    }
    /**
     * The RowScope receiver lets these labels fill a Row-based content slot.
     */
    val `lambda-3`: @Composable RowScope.() -> Unit = {
        Text(text = "Permitir red local")
    }
    val `lambda-4`: @Composable RowScope.() -> Unit = {
        Text(text = "Buscar de nuevo")
    }
    val `lambda-5`: @Composable RowScope.() -> Unit = {
        Text(text = "Olvidar computadora")
    }
    val `lambda-6`: @Composable RowScope.() -> Unit = {
        Text(text = "Actualizar cola")
    }
}
