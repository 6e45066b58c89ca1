package com.tellalin.smilebooth.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Holds composable content blocks that capture no state. Each is created once and reused on every
 * recomposition.
 */
internal object ComposableSingletonsCameraConfigurationActivity {

    internal val `lambda$_1514358903`: @Composable () -> Unit = {
        Text(text = "Configuración de cámara")
    }

    internal val `lambda$849177321`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver"
        )
    }

    /**
     * The RowScope receiver lets this be passed as Row-based slot content, such as a button body.
     */
    internal val `lambda$490936696`: @Composable RowScope.() -> Unit = {
        Text(text = "Volver")
    }

    internal val `lambda$1045341192`: @Composable RowScope.() -> Unit = {
        Text(text = "Autorizar cámara")
    }

    internal val `lambda$_1734288424`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
}
