/*
 * Holds single shared instances of the fixed icon and button labels used by the template library
 * screen. Each value is created once, on first access to the object, and reused by every caller.
 * The back icon uses composableLambdaInstance with its own key. The RowScope labels use
 * erasedCast, so they fit button content slots.
 */
package com.tellalin.smilebooth.ui.templates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/** Shared composable lambdas without captured state used by the template library screen. */
@Suppress("UNCHECKED_CAST")
internal object TemplateLibraryScreenLabels {
    /**
     * The key differs from the designer screen's backIcon key, so the two otherwise identical
     * icons stay separate lambda instances. The tracked flag is false, and the body reads no
     * state.
     */
    internal val backIcon: Function2<Composer, Int, Unit> = composableLambdaInstance(
        -345534933,
        false,
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Volver",
            )
        },
    ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter is ignored. It exists only so the lambda has the shape of a button's
     * row content slot.
     */
    internal val createTemplateButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Crear plantilla")
            },
        )

    internal val useStandardLayoutButtonLabel: Function3<RowScope, Composer, Int, Unit> = erasedCast(
        @Composable { _: RowScope ->
            Text("Usar layout estándar")
        },
    )

    internal val useButtonLabel: Function3<RowScope, Composer, Int, Unit> = erasedCast(
        @Composable { _: RowScope ->
            Text("Usar")
        },
    )

    internal val editButtonLabel: Function3<RowScope, Composer, Int, Unit> = erasedCast(
        @Composable { _: RowScope ->
            Text("Editar")
        },
    )

    internal val duplicateButtonLabel: Function3<RowScope, Composer, Int, Unit> = erasedCast(
        @Composable { _: RowScope ->
            Text("Duplicar")
        },
    )

    /**
     * The error colour comes from the current MaterialTheme at composition time, which matches the
     * delete labels in the designer screen.
     */
    internal val deleteButtonLabel: Function3<RowScope, Composer, Int, Unit> = erasedCast(
        @Composable { _: RowScope ->
            Text("Eliminar", color = MaterialTheme.colorScheme.error)
        },
    )
}
