/*
 * Renders the home screen as a scrollable column on a navy-to-blue gradient, with a brand header,
 * three full-width action buttons, two tappable status pills and, when an event is active, a
 * caption naming it. HomeScreen reads EventsViewModel.uiState as Compose state, so a new emission
 * redraws the cloud pill label and the caption. All navigation goes through the caller's lambdas,
 * and the screen keeps no state of its own beyond the scroll position. The account button and the
 * cloud pill both receive onOpenAccount. HomeHeader and StatusPill are private pieces used only by
 * HomeScreen.
 */
package com.tellalin.smilebooth.ui.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.tellalin.smilebooth.R
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.ui.theme.SmileAction
import com.tellalin.smilebooth.ui.theme.SmileBlue
import com.tellalin.smilebooth.ui.theme.SmileNavy
import com.tellalin.smilebooth.ui.theme.SmileWhite

/**
 * Pantalla de inicio de SmileBooth.
 *
 * Hero centrado sobre un gradiente navy→azul: icono de marca, nombre, tres acciones
 * (Crear evento / Mis eventos / Cuenta) y los dos indicadores de estado tocables
 * (Smile Cloud, Impresión).
 */
@Composable
fun HomeScreen(
    eventsViewModel: EventsViewModel,
    onCreateEvent: () -> Unit,
    onOpenEvents: () -> Unit,
    onOpenPrint: () -> Unit,
    onOpenAccount: () -> Unit,
) {
    // collectAsState subscribes this composable to the flow, and each new uiState value triggers
    // recomposition, so the pill text and the caption below follow the latest emission.
    val uiState by eventsViewModel.uiState.collectAsState()

    // The Box fills the screen so the gradient covers the whole background even when the content
    // is shorter than the screen, and the inner Column scrolls on top of it.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(listOf(SmileNavy, SmileBlue))),
        contentAlignment = Alignment.TopStart,
    ) {
        // verticalScroll comes before padding, so the padding belongs to the scrolled content and
        // scrolls away with it instead of staying fixed at the edges.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 32.dp, vertical = 36.dp)
                .widthIn(max = 980.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            HomeHeader()

            Spacer(Modifier.height(26.dp))

            // Each button stretches to the full width of this column, and the buttons sit 14.dp
            // apart. The filled white button marks the primary action, while the two outlined
            // buttons share one style.
            Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Button(
                    onClick = onCreateEvent,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(36.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = SmileWhite,
                        contentColor = SmileAction,
                    ),
                    contentPadding = PaddingValues(vertical = 18.dp),
                ) { Text("Crear evento", fontWeight = FontWeight.Bold) }

                OutlinedButton(
                    onClick = onOpenEvents,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(30.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = SmileWhite),
                    contentPadding = PaddingValues(vertical = 15.dp),
                ) { Text("Mis eventos") }

                // This button opens the same destination as the cloud pill below, because both
                // receive onOpenAccount.
                OutlinedButton(
                    onClick = onOpenAccount,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(30.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = SmileWhite),
                    contentPadding = PaddingValues(vertical = 15.dp),
                ) { Text("Cuenta / Smile Cloud") }
            }

            Spacer(Modifier.height(14.dp))

            // Indicadores de estado tocables: nube → Cuenta, impresión → Impresión.
            val activeEvent = uiState.activeEvent
            // The label changes only when an active event exists and its isCloudAutoSyncEnabled is
            // true. With no active event, the safe call yields null, null == true is false, and
            // the generic "Smile Cloud" label shows. A tap opens the account screen whichever
            // label is shown.
            StatusPill(
                text = if (activeEvent?.isCloudAutoSyncEnabled == true) "☁  Cloud AutoSync activo" else "☁  Smile Cloud",
                tint = Color(0xFF25D366),
                onClick = onOpenAccount,
            )
            Spacer(Modifier.height(10.dp))
            // The print pill always has a fixed label and a white tint, and it does not read any
            // uiState value.
            StatusPill(
                text = "↻  Impresión",
                tint = SmileWhite,
                onClick = onOpenPrint,
            )

            // The 18.dp spacer sits inside the condition, so no empty gap is left when there is no
            // active event.
            if (activeEvent != null) {
                Spacer(Modifier.height(18.dp))
                Text(
                    text = "Evento activo · ${activeEvent.name}",
                    style = MaterialTheme.typography.bodySmall,
                    color = SmileWhite.copy(alpha = 0.72f),
                )
            }
        }
    }
}

/** Cabecera de marca: icono + nombre centrados. */
@Composable
private fun HomeHeader() {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // contentDescription gives screen readers the brand name for an image that has no visible
        // text of its own.
        Image(
            painter = painterResource(R.drawable.smilebooth_brand_icon),
            contentDescription = "SmileBooth",
            modifier = Modifier.size(92.dp),
        )
        Spacer(Modifier.height(14.dp))
        Text(
            text = "SmileBooth",
            style = MaterialTheme.typography.displaySmall,
            color = SmileWhite,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Píldora de estado tocable con el tinte indicado. */
@Composable
private fun StatusPill(text: String, tint: Color, onClick: () -> Unit) {
    // The border and the background share RoundedCornerShape(50), which rounds the pill's ends
    // fully. The border uses the tint at 0.55 alpha. clickable comes before padding, so the whole
    // padded pill responds to taps, not just the text.
    Box(
        modifier = Modifier
            .border(1.dp, tint.copy(alpha = 0.55f), RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.08f), RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .padding(horizontal = 15.dp, vertical = 9.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text uses the full tint, the same colour as the border at a stronger alpha.
        Text(
            text = text,
            style = MaterialTheme.typography.labelLarge,
            color = tint,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
