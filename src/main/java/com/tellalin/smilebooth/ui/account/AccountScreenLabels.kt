package com.tellalin.smilebooth.ui.account

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Each lambda is built once when this object loads, so every recomposition that passes one gets
 * the same instance rather than a new lambda.
 */
object AccountScreenLabels {

    // --- Íconos ---
    val volverIcon: @Composable () -> Unit = @Composable {
        // The second argument is the content description that screen readers announce.
        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Volver")
    }
    val sincronizarIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Refresh, "Sincronizar")
    }

    // --- Textos ---
    val nombreAndroidLabel: @Composable () -> Unit = @Composable {
        Text("Nombre de este Android")
    }
    val correoCuentaLabel: @Composable () -> Unit = @Composable {
        Text("Correo de Cuenta Smile")
    }
    val contrasenaLabel: @Composable () -> Unit = @Composable {
        Text("Contraseña")
    }
    val contrasenaActualLabel: @Composable () -> Unit = @Composable {
        Text("Contraseña actual")
    }
    val cuentaLabel: @Composable () -> Unit = @Composable {
        Text("Cuenta")
    }

    // --- Contenido de botones ---
    val smileCloudButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("☁  Smile Cloud")
    }
    val sincronizarButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("↻  Sincronizar")
    }
    val eliminarOutlinedText: @Composable RowScope.() -> Unit = @Composable {
        // The error colour is read from MaterialTheme when composed, so it follows the current
        // theme.
        Text("Eliminar Cuenta Smile", color = MaterialTheme.colorScheme.error)
    }
    val liberarDescription: @Composable RowScope.() -> Unit = @Composable {
        Text("Liberar este Android y cerrar sesión", color = MaterialTheme.colorScheme.error)
    }
    val crearCuentaButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Crear cuenta")
    }
    val cerrarButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cerrar")
    }
    val cancelarButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }
    val eliminarButtonText: @Composable RowScope.() -> Unit = @Composable {
        Text("Eliminar", color = MaterialTheme.colorScheme.error)
    }

    // --- Textos ---
    val eliminarCuentaTitle: @Composable () -> Unit = @Composable {
        Text("Eliminar Cuenta Smile")
    }
}
