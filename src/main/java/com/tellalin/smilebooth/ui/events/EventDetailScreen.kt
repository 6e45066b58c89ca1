/*
 * Shows the details of one photobooth event, taken from the events view model's UI state, and
 * turns its buttons into navigation callbacks or view-model calls. EventDetailScreen looks the
 * event up by id on each recomposition. It then lays out five titled InfoCard sections built from
 * InfoRow label/value pairs, followed by a block of action buttons. Whether the event is active
 * comes from comparing the state's active event with the given id, and that flag decides whether
 * the activate button is enabled and whether the clear button appears. Camera configuration is the
 * only screen started directly here, through an explicit intent; every other navigation step is
 * handed to the caller's lambdas.
 */
package com.tellalin.smilebooth.ui.events

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.ui.camera.CameraConfigurationActivity
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventDetailScreen(
    eventId: String,
    viewModel: EventsViewModel,
    onEdit: (String) -> Unit,
    onOpenCamera: () -> Unit,
    onOpenGallery: (String) -> Unit,
    onOpenShareGallery: (String) -> Unit,
    onOpenOfflineGallery: (String) -> Unit,
    onOpenBoomerang: (String) -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState subscribes to the view model's state, so any emitted change, such as a new
    // event list or a different active event, recomposes this screen and recomputes both lookups
    // below.
    val uiState by viewModel.uiState.collectAsState()
    // This is a linear search by id. When nothing matches, event is null and the screen shows only
    // the unavailable message and no detail sections.
    val event = uiState.events.firstOrNull { it.id == eventId }
    // This is true only when an active event exists and its id equals eventId. A null active event
    // gives null == eventId, which is false because eventId is non-null.
    val isActive = uiState.activeEvent?.id == eventId

    // The context is read here during composition because LocalContext is only readable inside a
    // composable, and the camera configuration button's click lambda needs it to start an
    // activity.
    val context = LocalContext.current

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = event?.name ?: "Evento") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                    }
                },
                actions = {
                    if (event != null) {
                        IconButton(onClick = { onEdit(event.id) }) {
                            Icon(imageVector = Icons.Default.Edit, contentDescription = "Editar")
                        }
                    }
                },
            )
        },
    ) { innerPadding ->
        if (event == null) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text("Evento no disponible", style = MaterialTheme.typography.titleMedium)
            }
        } else {
            // Modifier order matters here. innerPadding is applied outside the scroll so content
            // starts below the bar, while the 16 dp padding sits inside the scroll and moves with
            // the content.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState())
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // --- Sección Formato ---
                InfoCard(title = "Formato") {
                    InfoRow("Formato", event.photoConfigurationTitle)
                    InfoRow("Lienzo de resultado", event.resultCanvasDescription)
                    // The print canvas text comes from the selected format, while the result
                    // canvas row above reads a property of the event itself.
                    InfoRow("Impresión", event.selectedFormat.printCanvasDescription)
                    InfoRow("Impresión local", if (event.isLocalPrintingEnabled) "Activa" else "Desactivada")
                    // The number of shots is turned into text by string interpolation, so a value
                    // of 4 shows as "4".
                    InfoRow("Tomas por sesión", "${event.captureSettings.numberOfShots}")
                }

                // --- Sección Captura ---
                InfoCard(title = "Captura") {
                    // Both timing rows add " s" to the raw second counts, so a countdown of 3
                    // reads "3 s".
                    InfoRow("Cuenta regresiva", "${event.captureSettings.countdownSeconds} s")
                    InfoRow("Pausa entre tomas", "${event.captureSettings.pauseBetweenShotsSeconds} s")
                    InfoRow("Cámara", event.captureSettings.cameraPosition.title)
                    InfoRow("Modo", event.captureSettings.cameraAdjustments.controlMode.title)
                    InfoRow("Preset", event.captureSettings.cameraAdjustments.preset.title)
                    InfoRow("Lente", event.captureSettings.cameraAdjustments.lensPreference.title)
                    // Resolution title and frame rate are joined by a middle dot, so a preferred
                    // rate of 30 ends with "· 30 fps".
                    InfoRow("Video", "${event.captureSettings.cameraAdjustments.video.resolution.title} · ${event.captureSettings.cameraAdjustments.video.preferredFramesPerSecond} fps")
                    InfoRow("Photo HQ", if (event.captureSettings.photoHqEnabled) "Activo" else "Modo rápido")
                    Spacer(Modifier.height(8.dp))
                    // This button starts CameraConfigurationActivity from this screen rather than
                    // through a callback. It passes the event id as a string extra under the key
                    // "event_id".
                    OutlinedButton(
                        onClick = {
                            val intent = Intent(context, CameraConfigurationActivity::class.java)
                            intent.putExtra("event_id", event.id)
                            context.startActivity(intent)
                        },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                        Text("Configurar cámara en detalle")
                    }
                }

                // --- Sección Smile Cloud ---
                InfoCard(title = "Smile Cloud") {
                    InfoRow("AutoSync", if (event.isCloudAutoSyncEnabled) "Activo" else "Desactivado")
                    // This row uses the same autosync flag as the row above, not a separate
                    // setting. Enabled shows the queue-and-retry text, and disabled shows local
                    // only.
                    InfoRow("Comportamiento offline", if (event.isCloudAutoSyncEnabled) "Cola local + reintento" else "Solo local")
                }

                // --- Sección Galería ---
                InfoCard(title = "Galería") {
                    InfoRow("Estado", event.syncStatus.title)
                    InfoRow("Habilitada", if (event.offlineGallery.isEnabled) "Sí" else "No")
                    InfoRow("Descargas", if (event.offlineGallery.allowDownloads) "Permitidas" else "Bloqueadas")
                    InfoRow("Privacidad", event.offlineGallery.privacy.title)
                    // The PIN row appears only when a pin is set; a null pin leaves the row out
                    // entirely.
                    event.offlineGallery.pin?.let { pin ->
                        InfoRow("PIN", pin)
                    }
                }

                // --- Sección Identidad ---
                InfoCard(title = "Identidad") {
                    InfoRow("ID", event.id)
                    InfoRow("Slug", event.slug)
                    // The creation time is formatted by formatEventDate below, using the device's
                    // current time zone, so the same event can show different times on devices in
                    // different zones.
                    InfoRow("Creado", formatEventDate(event))
                }

                // --- Acciones ---
                Row(
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The button is disabled while this event is already active, so
                    // selectActiveEvent is not sent again for the same id. Its label changes to
                    // match the state.
                    Button(
                        onClick = { viewModel.selectActiveEvent(event.id) },
                        modifier = Modifier.weight(1f),
                        enabled = !isActive,
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Text(text = if (isActive) "Evento activo" else "Activar evento")
                    }
                    // Unlike the other navigation callbacks, this one receives no event id, so the
                    // caller decides which event the camera works with.
                    OutlinedButton(
                        onClick = onOpenCamera,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Icon(Icons.Default.CameraAlt, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                        Text("Cámara")
                    }
                }

                OutlinedButton(
                    onClick = { onOpenGallery(event.id) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Default.PhotoLibrary, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text("Ver galería")
                }

                // The share and offline package buttons both depend on offlineGallery.isEnabled.
                // They stay visible but disabled when the gallery is off, while the gallery and
                // Boomerang buttons have no such condition.
                OutlinedButton(
                    onClick = { onOpenShareGallery(event.id) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = event.offlineGallery.isEnabled,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text("Compartir galería")
                }

                OutlinedButton(
                    onClick = { onOpenOfflineGallery(event.id) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = event.offlineGallery.isEnabled,
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Default.Lock, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text("Paquete offline")
                }

                OutlinedButton(
                    onClick = { onOpenBoomerang(event.id) },
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Icon(Icons.Default.AutoAwesome, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                    Text("Modo Boomerang")
                }

                // The clear button exists only for the active event and pairs with the disabled
                // activate button. After clearActiveEvent updates the state, recomposition hides
                // this button again and re-enables activation.
                if (isActive) {
                    OutlinedButton(
                        onClick = { viewModel.clearActiveEvent() },
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                    ) {
                        Icon(Icons.Default.Edit, contentDescription = null, modifier = Modifier.padding(end = 8.dp))
                        Text("Quitar evento activo")
                    }
                }
                // This adds extra space at the bottom on top of the 16 dp arrangement gap, so the
                // last button does not sit flush against the scroll end.
                Spacer(modifier = Modifier.height(12.dp))
            }
        }
    }
}

/**
 * Wraps one section in a full-width rounded card in the surface-variant color, with a bold title
 * in the primary color and an 8 dp gap below it. It then runs content inside the same Column, so
 * the caller's InfoRows and buttons stack vertically under the title and share its 16 dp inner
 * padding.
 */
@Composable
private fun InfoCard(title: String, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceVariant,
        ),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
        ) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold,
            )
            Spacer(modifier = Modifier.height(8.dp))
            content()
        }
    }
}

/**
 * Lays out one label/value pair on a single full-width row. The label has weight 1 and takes all
 * spare width, which pushes the value to the right edge at its natural width. A long value
 * therefore squeezes the label, which may then wrap, and Alignment.Top keeps both texts lined up
 * on their first line.
 */
@Composable
private fun InfoRow(label: String, value: String) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
        )
        Text(
            text = value,
            style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/** Display text of the event's creation time in the device's zone, e.g. "16/12/2026 21:05". */
fun formatEventDate(event: PhotoboothEvent): String =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale.ROOT).withZone(ZoneId.systemDefault()).format(event.createdAt)
