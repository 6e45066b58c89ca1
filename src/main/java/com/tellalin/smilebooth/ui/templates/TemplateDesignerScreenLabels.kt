/*
 * Holds single shared instances of the fixed text and icon content that the template designer
 * screen passes to Material 3 component slots. Each value is built once, when the object is first
 * used, and the same instance goes to every caller, so no lambda is allocated per recomposition
 * and none captures screen state. Content with no scope is wrapped with composableLambdaInstance
 * and cast to a two-argument function taking a Composer and an Int. RowScope and ColumnScope
 * content goes through erasedCast and is typed as a three-argument function with the scope first.
 */
package com.tellalin.smilebooth.ui.templates

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Shared composable lambdas without captured state used by the template designer screen. */
@Suppress("UNCHECKED_CAST")
internal object TemplateDesignerScreenLabels {
    /**
     * The integer key given to composableLambdaInstance differs from every other key in this file.
     * The tracked flag is false, and the body reads no state.
     */
    internal val backIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1660001278,
            false,
            @Composable {
                // The content description is what accessibility services announce for the icon,
                // since the icon shows no visible text.
                androidx.compose.material3.Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = "Volver",
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * The RowScope parameter is unused, but it gives the lambda the receiver shape of a button's
     * content slot, so it can be passed there directly.
     */
    internal val saveButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Guardar", fontWeight = FontWeight.Bold)
            },
        )

    /**
     * Built the same way as backIcon but with its own key. It has no scope parameter, so it fits a
     * slot that takes plain composable content.
     */
    internal val templateNameFieldLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            340136831,
            false,
            @Composable {
                Text("Nombre de la plantilla")
            },
        ) as Function2<Composer, Int, Unit>

    internal val addZoneButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Añadir zona")
            },
        )

    internal val duplicateZoneButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Duplicar zona")
            },
        )

    /**
     * This uses ColumnScope rather than RowScope, so it matches a column content slot. The 16 dp
     * padding applies to all four sides of the text.
     */
    internal val emptySelectionHint: Function3<ColumnScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: ColumnScope ->
                Text(
                    "Selecciona una zona o un elemento gráfico en el lienzo.",
                    modifier = Modifier.padding(16.dp),
                )
            },
        )

    internal val removeBackgroundButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Quitar")
            },
        )

    /**
     * The two chip labels use the unscoped two-argument form, like backIcon, unlike the RowScope
     * button labels around them. Each has its own key and passes false for tracked.
     */
    internal val sendToBackChipLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            1744844483,
            false,
            @Composable {
                Text("Enviar detrás")
            },
        ) as Function2<Composer, Int, Unit>

    internal val bringToFrontChipLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            211608826,
            false,
            @Composable {
                Text("Traer al frente")
            },
        ) as Function2<Composer, Int, Unit>

    internal val addArtworkButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Añadir arte PNG/JPG")
            },
        )

    internal val photoBehindButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Foto detrás")
            },
        )

    /**
     * This pairs with photoBehindButtonLabel: both are plain RowScope labels whose text differs
     * only in the last word.
     */
    internal val photoInFrontButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Foto delante")
            },
        )

    /**
     * The error colour is read from MaterialTheme during composition, so it follows the colour
     * scheme active where the label is placed, not one fixed when the object was built.
     */
    internal val deleteZoneButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Eliminar zona", color = MaterialTheme.colorScheme.error)
            },
        )

    internal val sendBehindPhotosButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Enviar detrás de las fotos")
            },
        )

    internal val bringInFrontOfPhotosButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Traer delante de las fotos")
            },
        )

    internal val duplicateArtworkButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Duplicar")
            },
        )

    /**
     * This uses the same theme-driven error colouring as deleteZoneButtonLabel, so both
     * destructive actions in the designer share one look.
     */
    internal val deleteArtworkButtonLabel: Function3<RowScope, Composer, Int, Unit> =
        erasedCast(
            @Composable { _: RowScope ->
                Text("Eliminar", color = MaterialTheme.colorScheme.error)
            },
        )
}
