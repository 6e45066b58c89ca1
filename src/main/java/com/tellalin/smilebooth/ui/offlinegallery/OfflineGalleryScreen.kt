/*
 * Shows the offline-gallery server status, this device's address and one card per event summary
 * from OfflineGalleryViewModel. The view model comes from the lifecycle viewModel() helper with a
 * factory built from the application object, and the app bar's refresh goes through
 * OfflineGalleryRefreshFunction. Each card can show the event's local URL as text, a QR code and a
 * button that opens it. It also shows a PIN when the access policy requires one, and a guest Wi-Fi
 * QR when the event has a payload for it.
 */
package com.tellalin.smilebooth.ui.offlinegallery

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryAccessPolicy
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryQrCode

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun OfflineGalleryScreen(eventId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // The cast throws if the running Application is not a SmileBoothApplication.
    val app = context.applicationContext as SmileBoothApplication
    val viewModel: OfflineGalleryViewModel = viewModel(factory = OfflineGalleryViewModel.factory(app))
    val ui by viewModel.uiState.collectAsState()
    // Remembered per view model, so the refresh button keeps one onClick instance across
    // recompositions.
    val refresh = remember(viewModel) { OfflineGalleryRefreshFunction(viewModel) }
    // The event the screen was opened from comes first.
    val events = ui.events.sortedByDescending { it.event.id == eventId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Galería offline") },
                navigationIcon = { IconButton(onClick = onBack, content = backIcon) },
                actions = { IconButton(onClick = refresh, content = refreshIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            item {
                // When the server is stopped, its errorMessage is added after a colon if present;
                // otherwise the text is just the stopped notice.
                val server = ui.server
                Text(
                    if (server.running) "Servidor activo en el puerto ${server.port}"
                    else "Servidor detenido${server.errorMessage?.let { ": $it" }.orEmpty()}",
                )
                Text("Dirección de este dispositivo: ${ui.address ?: "sin red"}")
            }
            // With no address, a no-Wi-Fi hint is shown above the cards.
            if (ui.address == null) item { Column(content = noWifiContent) }
            if (events.isEmpty()) item { Column(content = noLocalGalleriesContent) }
            // Cards are keyed by event id, which matches the key used for sorting above.
            items(events, key = { it.event.id }) { summary -> OfflineGalleryEventCard(summary, context) }
        }
    }
}

@Composable
private fun OfflineGalleryEventCard(summary: OfflineGalleryEventSummary, context: Context) {
    val event = summary.event
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(event.name, fontWeight = FontWeight.Bold)
            // A count of 1 gives the singular word, and any other count, 0 included, adds the
            // plural s.
            Text("${summary.resultCount} resultado${if (summary.resultCount == 1) "" else "s"}")
            // The URL text, its QR code and the open button appear only when the summary has a
            // localUrl.
            summary.localUrl?.let { url ->
                Text(url)
                QrCodeImage(url, "QR de la galería")
                // runCatching drops any exception from startActivity, for example when no app on
                // the device handles the URL.
                Button(
                    onClick = { runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) } },
                    content = openGalleryButtonLabel,
                )
            }
            // The PIN shows only when the policy requires one and a pin is actually set.
            if (OfflineGalleryAccessPolicy.isPinRequired(event)) {
                event.offlineGallery.pin?.let { Text("PIN: $it") }
            }
            val guestWiFi = event.offlineGallery.guestWiFi
            // The Wi-Fi block needs both guestWiFi and its qrPayload to be non-null, and it shows
            // the normalized SSID.
            guestWiFi?.qrPayload?.let { payload ->
                Text("Wi-Fi para invitados: ${guestWiFi.normalizedSSID}")
                QrCodeImage(payload, "QR del Wi-Fi")
            }
        }
    }
}

@Composable
private fun QrCodeImage(content: String, description: String) {
    // The QR bitmap is regenerated only when the content string changes.
    val bitmap = remember(content) { OfflineGalleryQrCode.bitmap(content).asImageBitmap() }
    Image(bitmap = bitmap, contentDescription = description, modifier = Modifier.size(200.dp))
}
