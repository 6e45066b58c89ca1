/*
 * Supplies composable content slots for the camera screen: button labels, a white-tinted back icon
 * and a consent dialog title. Each property is a lambda created once in the object and invoked
 * when a caller places it in a composition. Most labels hardcode Spanish text, while the two
 * permission labels read string resources, so they resolve against the current locale only when
 * composed. RowScope receivers match the content parameter of Material3 buttons, whereas the title
 * and icon slots take no receiver.
 */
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

internal object CameraScreenLabels {

    internal val backButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "Volver",
        )
    }

    /**
     * Tinted white, while the configuration screen's back icon keeps the default
     * content color.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
            tint = Color.White,
        )
    }

    internal val retryButtonLabel: @Composable RowScope.() -> Unit = {
        Text("REINTENTAR")
    }

    internal val switchCameraButtonLabel: @Composable RowScope.() -> Unit = {
        Text("CAMBIAR")
    }

    internal val repeatButtonLabel: @Composable RowScope.() -> Unit = {
        Text("↻  Repetir")
    }

    /**
     * This is the only label in this object set in bold, and the check mark and spaces are part of
     * the literal string rather than a separate icon.
     */
    internal val createResultButtonLabel: @Composable RowScope.() -> Unit = {
        Text("✓  Crear resultado", fontWeight = FontWeight.Bold)
    }

    /**
     * It has no RowScope receiver, so it fits a plain composable slot such as a dialog title
     * rather than a button's row content.
     */
    internal val smileAIConsentTitle: @Composable () -> Unit = {
        Text(
            text = "Generación con Smile IA",
        )
    }

    internal val privacyPolicyButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Política de Privacidad")
    }

    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Cancelar")
    }

    internal val acceptAndGenerateButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Aceptar y generar")
    }

    internal val repeatSessionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↻  Repetir sesión")
    }

    internal val sharePhotoButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "↥  Compartir foto")
    }

    internal val printButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "▣  Imprimir")
    }

    internal val finishButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Finalizar")
    }

    internal val requestPermissionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Solicitar permiso")
    }

    /**
     * Unlike most labels here, the text comes from a string resource read through stringResource
     * at composition time, so it picks up the app's localized value. It needs
     * R.string.camera_permission_request_again to exist in the resources.
     */
    internal val requestPermissionAgainButtonLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.camera_permission_request_again))
    }

    internal val openSettingsButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.camera_permission_open_settings),
        )
    }

    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "OK")
    }

    internal val clearButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Limpiar")
    }

    internal val newSessionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Nueva sesión")
    }

    internal val startSessionButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = "Iniciar sesión")
    }
}
