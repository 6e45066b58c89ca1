package com.tellalin.smilebooth.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.tellalin.smilebooth.R

/**
 * Stateless composable blocks shared as single instances, so passing them as slot content never
 * allocates a new lambda per recomposition.
 */
internal object ComposableSingletonsCameraScreen {

    internal val `lambda$_416646689`: @Composable RowScope.() -> Unit = {
        Text(
            text = "Volver",
        )
    }

    /**
     * Tinted white here and below, while the configuration screen's back icon keeps the default
     * content color.
     */
    internal val `lambda$1897847029`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White,
        )
    }

    internal val `lambda$1064872753`: @Composable RowScope.() -> Unit = {
        Text("REINTENTAR")
    }

    internal val `lambda$912122538`: @Composable RowScope.() -> Unit = {
        Text("CAMBIAR")
    }

    /**
     * The leading symbols are plain text characters drawn by the current font, not vector icons.
     */
    internal val `lambda$1333188253`: @Composable RowScope.() -> Unit = {
        Text("↻  Repetir")
    }

    /**
     * This is the only label in this object set in bold.
     */
    internal val `lambda$_2045164901`: @Composable RowScope.() -> Unit = {
        Text("✓  Crear resultado", fontWeight = FontWeight.Bold)
    }

    internal val `lambda$2059157274`: @Composable () -> Unit = {
        Text(
            text = "Generación con Smile IA",
        )
    }

    internal val `lambda$_911216730`: @Composable RowScope.() -> Unit = {
        Text(text = "Política de Privacidad")
    }

    internal val `lambda$_983849025`: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val `lambda$1924506542`: @Composable RowScope.() -> Unit = {
        Text(text = "Aceptar y generar")
    }

    internal val `lambda$_1752372905`: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White,
        )
    }

    internal val `lambda$2005675469`: @Composable RowScope.() -> Unit = {
        Text(text = "↻  Repetir sesión")
    }

    internal val `lambda$_40945096`: @Composable RowScope.() -> Unit = {
        Text(text = "↥  Compartir foto")
    }

    internal val `lambda$_1889554627`: @Composable RowScope.() -> Unit = {
        Text(text = "▣  Imprimir")
    }

    internal val `lambda$_1982808110`: @Composable RowScope.() -> Unit = {
        Text(text = "Finalizar")
    }

    internal val `lambda$1965232104`: @Composable RowScope.() -> Unit = {
        val primaryLabel = "Solicitar permiso"
        Text(text = primaryLabel)
    }

    /**
     * These labels read from string resources, so they follow the device locale. Every other label
     * here is a fixed Spanish string.
     */
    internal val `lambda$_999986569`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.camera_permission_request_again))
    }

    internal val `lambda$2121398638`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_permission_open_settings),
        )
    }

    /**
     * This shows the same resource text as the block above but is a separate instance, so each can
     * change independently.
     */
    internal val `lambda$_1527002448`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.camera_permission_open_settings))
    }

    internal val `lambda$332270150`: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    internal val `lambda$761848101`: @Composable RowScope.() -> Unit = {
        Text("Limpiar")
    }

    internal val `lambda$_1916468829`: @Composable RowScope.() -> Unit = {
        Text(text = "Nueva sesión")
    }

    internal val `lambda$_1011418785`: @Composable RowScope.() -> Unit = {
        Text(text = "Iniciar sesión")
    }
}
