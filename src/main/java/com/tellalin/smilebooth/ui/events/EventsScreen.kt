/*
 * Shows the events from EventsViewModel's state as a list of cards, each of which opens its event
 * through onOpenEvent or deletes it through the view model. A single when picks one body: a
 * spinner while loading, an empty-list message, or the list. The card whose id matches the view
 * model's active event carries an extra label. An errorMessage in the state appears as a dialog
 * over the screen, and both of its dismiss paths call dismissError.
 */
package com.tellalin.smilebooth.ui.events

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.events.EventsViewModel

/**
 * Event list, newest first as the repository keeps it, with the active event marked.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventsScreen(
    viewModel: EventsViewModel,
    onOpenEvent: (String) -> Unit,
    onBack: () -> Unit,
) {
    // collectAsState recomposes the screen on each new state the view model emits.
    val uiState by viewModel.uiState.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mis eventos") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Atrás")
                    }
                },
            )
        },
    ) { innerPadding ->
        Box(Modifier.fillMaxSize().padding(innerPadding), contentAlignment = Alignment.Center) {
            // isLoading is checked first, so events already in the state are hidden behind the
            // spinner while a load runs.
            when {
                uiState.isLoading -> CircularProgressIndicator()
                uiState.events.isEmpty() -> Text("Aún no hay eventos")
                else -> LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // Keying by id keeps each item tied to its event when others are deleted or
                    // the order changes.
                    items(uiState.events, key = { it.id }) { event ->
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp)
                                .clickable { onOpenEvent(event.id) },
                        ) {
                            Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                                // weight(1f) gives the text column the width left after the delete
                                // button, so a long name wraps instead of crowding out the button.
                                Column(Modifier.weight(1f)) {
                                    Text(event.name, fontWeight = FontWeight.Bold)
                                    // The subtitle joins the event's photo configuration title and
                                    // its date from formatEventDate with a middle dot.
                                    Text(
                                        "${event.photoConfigurationTitle} · ${formatEventDate(event)}",
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                    if (uiState.activeEvent?.id == event.id) {
                                        Text("Evento activo", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
                                    }
                                }
                                // Delete is called at once with no confirmation step. The icon's
                                // description includes the event name, so screen readers can tell
                                // the buttons apart.
                                IconButton(onClick = { viewModel.deleteEvent(event.id) }) {
                                    Icon(Icons.Default.Delete, contentDescription = "Eliminar ${event.name}")
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // The dialog sits outside the Scaffold, so it covers whichever body the when chose. It shows
    // while errorMessage is non-null, and both the button and an outside tap call dismissError.
    uiState.errorMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissError,
            confirmButton = { TextButton(onClick = viewModel::dismissError) { Text("Aceptar") } },
            title = { Text("Error") },
            text = { Text(message) },
        )
    }
}
