/*
 * Fixed visuals for the offline gallery screen as composable lambdas: back and refresh icons, a
 * button label, and two message blocks, one for the no-local-galleries state and one for the
 * no-Wi-Fi state. Lambdas with a ColumnScope or RowScope receiver can only run inside that layout,
 * so they slot into matching content parameters.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * The content description is what accessibility services read, since the icon has no visible text.
 */
internal val backIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Actualizar red")
}

/**
 * An inner Column adds 24 dp padding and centers its children horizontally, which the caller's
 * ColumnScope does not do by itself.
 */
internal val noLocalGalleriesContent: @Composable ColumnScope.() -> Unit = {
    Column(modifier = Modifier.padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(text = "No hay galer\u00edas locales activas", fontWeight = FontWeight.Bold)
        // A 6 dp gap separates the bold title from the muted hint.
        Spacer(modifier = Modifier.height(6.dp))
        Text(text = "Activa Galer\u00eda offline en un evento para compartir por Wi-Fi.", color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center)
    }
}

internal val openGalleryButtonLabel: @Composable RowScope.() -> Unit = {
    Text(text = "Abrir galería en este dispositivo")
}

/**
 * A single padded, centered Text needs no inner Column, unlike the empty-gallery block.
 */
internal val noWifiContent: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "Conecta el dispositivo a una red Wi-Fi para publicar la galería local.",
        modifier = Modifier.padding(22.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
