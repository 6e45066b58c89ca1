/*
 * Holds shared composable lambdas for the share gallery screen: a back-arrow icon, a 16 dp list
 * spacer and Spanish button labels. Because they are object properties, one instance of each is
 * created and reused by every caller.
 */
package com.tellalin.smilebooth.ui.sharegallery

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ShareGalleryScreenLabels {
    val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
        )
    }
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy-list item.
     */
    val spacerItem: @Composable LazyItemScope.() -> Unit = { Spacer(Modifier.height(16.dp)) }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons, so these labels can be
     * passed as a button's content.
     */
    val shareButtonLabel: @Composable RowScope.() -> Unit = { Text("Compartir") }
    val removeButtonLabel: @Composable RowScope.() -> Unit = { Text("Quitar") }
    val closeButtonLabel: @Composable RowScope.() -> Unit = { Text("Cerrar") }
}
