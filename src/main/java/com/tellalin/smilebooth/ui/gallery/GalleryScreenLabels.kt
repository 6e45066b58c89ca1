/*
 * Holds reusable composable lambdas for the gallery screen: a back-arrow icon, Spanish button
 * labels and a list spacer. Each is a stored lambda value rather than a function, so callers can
 * pass it directly into slot parameters whose receiver matches: RowScope for button content and
 * LazyItemScope for lazy list items.
 */
package com.tellalin.smilebooth.ui.gallery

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

internal object GalleryScreenLabels {
    /**
     * The content description is the text that accessibility services announce for this icon.
     */
    internal val backIcon: @Composable () -> Unit =
        {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
            )
        }
    internal val closeButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Cerrar")
        }
    /**
     * Adds only 16 dp of vertical space and can be used as an item in a lazy list.
     */
    internal val listSpacerItem: @Composable LazyItemScope.() -> Unit =
        {
            Spacer(modifier = Modifier.height(16.dp))
        }
    internal val removeButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Quitar")
        }
    internal val reprintButtonLabel: @Composable RowScope.() -> Unit =
        {
            Text("Reimprimir")
        }
}
