/*
 * Shows the home screen for one event, where a guest picks a capture experience. It looks up the
 * event by id in the view model's state and marks it as the active event. It then takes a
 * background gradient and an accent colour from the event's home theme. From the enabled flags it
 * builds a list of card specs and lays the cards out two per row, with an optional gallery row
 * below them. Most taps go to caller callbacks, but the two video message modes start
 * `VideoMessageActivity` directly. Private helpers draw the cards and buttons, and two theme
 * extensions turn the enum values into colours.
 */
package com.tellalin.smilebooth.ui.events

import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.R
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.events.model.SmileBoothHomeAccent
import com.tellalin.smilebooth.events.model.SmileBoothHomeTheme
import com.tellalin.smilebooth.events.model.resolvedHomeSettings
import com.tellalin.smilebooth.events.model.resolvedSmileAISettings
import com.tellalin.smilebooth.ui.videomessage.VideoMessageActivity

@Composable
fun EventExperienceHomeScreen(
    eventId: String,
    viewModel: EventsViewModel,
    onBack: () -> Unit,
    onOpenConfiguration: (String) -> Unit,
    onOpenPrint: () -> Unit,
    onOpenPhoto: () -> Unit,
    onOpenSmileAIPhoto: () -> Unit,
    onOpenSmileAISettings: () -> Unit,
    onOpenBoomerang: (String) -> Unit,
    onOpenOfflineGallery: (String) -> Unit,
) {
    // The context is needed only because the video message cards start an activity themselves
    // instead of calling a callback.
    val context = LocalContext.current
    // `collectAsState` recomposes on every `uiState` emission, so the event is looked up again by
    // id each time; if two events share an id, the first one wins.
    val state by viewModel.uiState.collectAsState()
    val event = state.events.firstOrNull { it.id == eventId }

    // Keying on `event?.id` makes `selectActiveEvent` run once when the event first appears or its
    // id changes, not on every recomposition. A null event at first start waits until the event
    // shows up in the list.
    LaunchedEffect(event?.id) {
        event?.let { viewModel.selectActiveEvent(it.id) }
    }

    // While the id is not in `state.events`, only a placeholder is shown. The effect above is
    // still in composition, so selection happens once the event arrives.
    if (event == null) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Text("Evento no disponible")
        }
        return
    }

    val homeSettings = event.resolvedHomeSettings
    val theme = homeSettings.theme
    // `customAccent` only affects the result when the theme is CUSTOM; the other themes ignore it.
    val gradient = theme.gradient(homeSettings.customAccent)
    val accent = theme.accent(homeSettings.customAccent)

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.linearGradient(gradient)),
        contentAlignment = Alignment.TopStart,
    ) {
        // The padding comes after `verticalScroll`, so it belongs to the scrolling content and
        // scrolls with it instead of staying fixed around the viewport.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The back button uses a text glyph, while print and settings use drawable icons
                // through `GlassIconAction`.
                GlassAction("‹", onBack)
                Text(
                    text = event.name,
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    GlassIconAction(
                        iconRes = R.drawable.ic_smile_top_print,
                        contentDescription = "Impresión",
                        onClick = onOpenPrint,
                    )
                    GlassIconAction(
                        iconRes = R.drawable.ic_smile_top_settings,
                        contentDescription = "Configuración",
                        onClick = { onOpenConfiguration(event.id) },
                    )
                }
            }
            Spacer(Modifier.height(34.dp))
            Text(theme.symbol, color = accent, style = MaterialTheme.typography.displayMedium)
            // The brand line appears only for the CUSTOM theme with a non-blank name, and it is
            // shown in upper case.
            if (theme == SmileBoothHomeTheme.CUSTOM && homeSettings.customBrandName.isNotBlank()) {
                Text(
                    text = homeSettings.customBrandName.uppercase(),
                    color = Color.White.copy(alpha = 0.86f),
                    style = MaterialTheme.typography.titleSmall,
                    fontWeight = FontWeight.Bold,
                )
            }
            Text(
                text = event.name,
                color = Color.White,
                style = MaterialTheme.typography.displaySmall,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            Text(
                text = "ELIGE TU EXPERIENCIA",
                color = Color.White.copy(alpha = 0.70f),
                style = MaterialTheme.typography.labelLarge,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(26.dp))

            // Cards are added in a fixed order: photo, boomerang, video message, signature cam,
            // AI, and that order sets their grid position. For example, with photo, video message
            // and AI enabled, the rows are [FOTO, VIDEO MENSAJE] and [GENERAR CON IA].
            val modes = buildList {
                if (homeSettings.photoEnabled) {
                    add(EventCardSpec("FOTO", event.selectedFormat.title, "📷", Color(0xFF1699F2)) {
                        onOpenPhoto()
                    })
                }
                // Boomerang is gated by the event's own `resolvedBoomerangSettings`, unlike photo
                // and the video modes, which read flags from the home settings.
                if (event.resolvedBoomerangSettings.isEnabled) {
                    add(EventCardSpec("BOOMERANG", "Movimiento corto", "∞", Color(0xFF9747FF)) {
                        onOpenBoomerang(event.id)
                    })
                }
                if (homeSettings.videoMessageEnabled) {
                    add(EventCardSpec("VIDEO MENSAJE", "Deja un mensaje en video", "▰", Color(0xFFFF515A)) {
                        // The classic and signature cards open the same activity and differ only
                        // in the value of the "smilebooth.videoMessageMode" extra.
                        context.startActivity(Intent(context, VideoMessageActivity::class.java).putExtra(
                            "smilebooth.videoMessageMode",
                            "classic",
                        ))
                    })
                }
                if (homeSettings.signatureCamEnabled) {
                    add(EventCardSpec("SIGNATURE CAM", "Firma y mensaje sobre vidrio", "✎", Color(0xFF5FE4D2)) {
                        context.startActivity(Intent(context, VideoMessageActivity::class.java).putExtra(
                            "smilebooth.videoMessageMode",
                            "signature",
                        ))
                    })
                }
                if (event.resolvedSmileAISettings.isEnabled) {
                    // Without a chosen style the card leads to the AI settings instead of the capture.
                    add(EventCardSpec("GENERAR CON IA", if (event.resolvedSmileAISettings.styleSlug.isBlank()) "Configura el estilo IA" else "Estilo IA del evento", "✦", Color(0xFF35C9A5)) {
                        // The blank-slug check runs again inside the click lambda, against the
                        // same `event` this composition captured, so subtitle and target stay
                        // consistent.
                        if (event.resolvedSmileAISettings.styleSlug.isBlank()) onOpenSmileAISettings() else onOpenSmileAIPhoto()
                    })
                }
            }

            if (modes.isEmpty()) {
                EmptyExperiences(accent)
            } else {
                // `chunked(2)` splits the cards into pairs, and the last chunk holds one card when
                // the count is odd.
                modes.chunked(2).forEach { rowModes ->
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(14.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        rowModes.forEach { spec ->
                            ExperienceCard(spec, modifier = Modifier.weight(1f))
                        }
                        // The spacer takes the other half of the weight so a lone card stays half
                        // width. With three modes, the second row is one card at weight 1 plus a
                        // spacer at weight 1.
                        if (rowModes.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                    Spacer(Modifier.height(14.dp))
                }
            }

            // The gallery row does not depend on the experience cards, so it still appears below
            // the empty-state panel when no mode is enabled.
            if (event.offlineGallery.isEnabled) {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color.Black.copy(alpha = 0.30f), RoundedCornerShape(24.dp))
                        .border(1.dp, accent.copy(alpha = 0.35f), RoundedCornerShape(24.dp))
                        .clickable { onOpenOfflineGallery(event.id) }
                        .padding(18.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    Box(
                        modifier = Modifier
                            .size(58.dp)
                            .background(accent.copy(alpha = 0.16f), RoundedCornerShape(18.dp)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text("▦", color = accent, style = MaterialTheme.typography.headlineMedium)
                    }
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .padding(horizontal = 14.dp),
                        horizontalAlignment = Alignment.Start,
                        verticalArrangement = Arrangement.Top,
                    ) {
                        Text(
                            "WI-FI / GALERÍA QR",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "Conéctate y descarga las fotos del evento",
                            color = Color.White.copy(alpha = 0.70f),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    Text("›", color = Color.White.copy(alpha = 0.60f))
                }
            }

            Spacer(Modifier.height(36.dp))
        }
    }
}

/**
 * Draws one experience card at a fixed height of 178dp, and its width comes from the caller's
 * modifier; on the home screen, weight 1 gives equal columns. The card's symbol and border use its
 * own accent rather than the theme accent. Because `clickable` comes before the inner padding, the
 * whole rounded area runs `spec.onClick`.
 */
@Composable
private fun ExperienceCard(spec: EventCardSpec, modifier: Modifier = Modifier) {
    Column(
        modifier = modifier
            .height(178.dp)
            .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(26.dp))
            .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(26.dp))
            .clickable { spec.onClick() }
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Box(
            modifier = Modifier
                .size(70.dp)
                .background(spec.accent.copy(alpha = 0.18f), RoundedCornerShape(20.dp))
                .border(1.dp, spec.accent.copy(alpha = 0.42f), RoundedCornerShape(20.dp)),
            contentAlignment = Alignment.Center,
        ) {
            Text(spec.symbol, color = spec.accent, style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(12.dp))
        Text(spec.title, color = Color.White, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Text(spec.subtitle, color = Color.White.copy(alpha = 0.68f), textAlign = TextAlign.Center, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Draws a 48dp translucent square button with a 28dp icon. The tint forces the drawable to white
 * whatever colours it has. `contentDescription` is the label accessibility services read for the
 * icon.
 */
@Composable
private fun GlassIconAction(iconRes: Int, contentDescription: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(28.dp),
            tint = Color.White,
        )
    }
}

/**
 * Draws a square text button with the same size, background and click handling as
 * `GlassIconAction`; the home screen uses it for the back arrow.
 */
@Composable
private fun GlassAction(label: String, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(48.dp)
            .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(18.dp))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = Color.White, style = MaterialTheme.typography.titleLarge)
    }
}

/**
 * Draws the panel shown when every experience flag is off, with the theme accent used only for the
 * symbol. The text points the user to the settings gear.
 */
@Composable
private fun EmptyExperiences(accent: Color) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.28f), RoundedCornerShape(26.dp))
            .padding(26.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("≡", color = accent, style = MaterialTheme.typography.displaySmall)
        Text("No hay experiencias activas", color = Color.White, fontWeight = FontWeight.Bold)
        Text(
            "Usa el engranaje para activar Foto, Boomerang, Video Mensaje o IA.",
            color = Color.White.copy(alpha = 0.70f),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Chooses the accent for each theme with an exhaustive `when`, so a new theme or accent value will
 * not compile until it is mapped. WEDDING and GRADUATION use the same value as GOLD, and CORPORATE
 * uses the same value as BLUE. Only CUSTOM reads `customAccent`.
 */
private fun SmileBoothHomeTheme.accent(customAccent: SmileBoothHomeAccent): Color = when (this) {
    SmileBoothHomeTheme.WEDDING -> Color(0xFFFFC857)
    SmileBoothHomeTheme.GRADUATION -> Color(0xFFFFC857)
    SmileBoothHomeTheme.QUINCE -> Color(0xFFFF4BD8)
    SmileBoothHomeTheme.CORPORATE -> Color(0xFF2FB5FF)
    SmileBoothHomeTheme.CUSTOM -> when (customAccent) {
        SmileBoothHomeAccent.BLUE -> Color(0xFF2FB5FF)
        SmileBoothHomeAccent.GOLD -> Color(0xFFFFC857)
        SmileBoothHomeAccent.PURPLE -> Color(0xFFA65CFF)
        SmileBoothHomeAccent.PINK -> Color(0xFFFF4BA8)
        SmileBoothHomeAccent.GREEN -> Color(0xFF35C98B)
        SmileBoothHomeAccent.RED -> Color(0xFFFF5A62)
    }
}

/**
 * Returns the two colour stops given to `Brush.linearGradient`. The fixed themes use set pairs,
 * while CUSTOM pairs a fixed dark start with its chosen accent at 0.58 alpha. For example, CUSTOM
 * with GREEN ends on 0xFF35C98B at 58% opacity.
 */
private fun SmileBoothHomeTheme.gradient(customAccent: SmileBoothHomeAccent): List<Color> = when (this) {
    SmileBoothHomeTheme.WEDDING -> listOf(Color(0xFF160F08), Color(0xFF39260D))
    SmileBoothHomeTheme.GRADUATION -> listOf(Color(0xFF07172D), Color(0xFF123C70))
    SmileBoothHomeTheme.QUINCE -> listOf(Color(0xFF17031F), Color(0xFF4A0752))
    SmileBoothHomeTheme.CORPORATE -> listOf(Color(0xFF07152B), Color(0xFF0B4878))
    SmileBoothHomeTheme.CUSTOM -> listOf(Color(0xFF090B16), accent(customAccent).copy(alpha = 0.58f))
}

/**
 * Holds everything `ExperienceCard` needs to draw and act on one mode. `onClick` is a closure
 * built in the home screen, so it carries the callbacks and event id captured at that composition.
 */
private data class EventCardSpec(
    val title: String,
    val subtitle: String,
    val symbol: String,
    val accent: Color,
    val onClick: () -> Unit,
)
