/*
 * Holds fixed Spanish-language composable slots for the camera configuration screen: a title, a
 * back icon and three button labels. Each one is a lambda that emits a single Text or Icon when it
 * is invoked inside a composition. The RowScope receivers let the button labels be passed directly
 * as the content slot of a Material3 button.
 */
package com.tellalin.smilebooth.ui.camera

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object CameraConfigurationActivityLabels {

    internal val screenTitle: @Composable () -> Unit = {
        Text(text = "Configuración de cámara")
    }

    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver"
        )
    }

    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Volver")
    }

    internal val authorizeCameraButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Autorizar cámara")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }
}
