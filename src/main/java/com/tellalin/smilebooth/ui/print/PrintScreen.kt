/*
 * Renders the print screen as a scrolling column of cards built from the view model's UI state,
 * which is collected with lifecycle awareness and read again on each recomposition. On Android 13
 * and later the nearby Wi-Fi devices permission must be held first; once it is, or right away on
 * older versions, discovery is started through the view model, and a disposable effect keyed on
 * the view model takes StopDiscoveryOnDispose as its dispose result. Taps on assistants, jobs and
 * the pairing button call back into the view model, whose new state then redraws the cards.
 * Private helpers draw assistant rows, label/value lines, the shared card frame and Spanish titles
 * for job kinds and statuses.
 */
package com.tellalin.smilebooth.ui.print

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellalin.smilebooth.print.DiscoveredPrintAssistant
import com.tellalin.smilebooth.print.PrintDiscoveryState
import com.tellalin.smilebooth.print.PrintJobKind
import com.tellalin.smilebooth.print.PrintJobStatus
import com.tellalin.smilebooth.print.PrintSessionProgressPolicy

/**
 * The opt-in is needed because TopAppBar is experimental in Material 3. showQueue defaults to
 * false, so the queue card stays hidden unless the caller asks for it, while the other cards
 * appear or not based on state alone.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrintScreen(viewModel: PrintViewModel, onBack: () -> Unit, showQueue: Boolean = false) {
    val context = LocalContext.current
    val state by viewModel.uiState.collectAsStateWithLifecycle()

    // Below API 33 (TIRAMISU) no runtime permission is requested, so neededPermission is null and
    // hasPermission is true without any check.
    val neededPermission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        Manifest.permission.NEARBY_WIFI_DEVICES
    } else null
    // Evaluated afresh on every recomposition rather than remembered, so it reflects the grant as
    // it stands at that moment.
    val hasPermission = neededPermission == null ||
        ContextCompat.checkSelfPermission(context, neededPermission) == PackageManager.PERMISSION_GRANTED
    // Discovery starts only on a grant. A denial leaves the "Permitir red local" button on screen so
    // the request can be repeated.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The lambda parameter is the grant result from RequestPermission.
        if (it) viewModel.startDiscovery()
    }

    // Keyed on hasPermission, so the effect runs on first composition and again each time the
    // value changes; a change from false to true starts discovery.
    LaunchedEffect(hasPermission) {
        if (hasPermission) viewModel.startDiscovery()
    }
    // The dispose result is built from the current view model, so its teardown runs when the
    // screen leaves composition or a different view model instance is passed in.
    DisposableEffect(viewModel) { StopDiscoveryOnDispose(viewModel) }

    Scaffold(topBar = {
        TopAppBar(title = PrintScreenLabels.titleLabel, navigationIcon = { IconButton(onClick = onBack, content = PrintScreenLabels.backIcon) })
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The counts are recomputed on each recomposition, one pass over the list per status.
            // For jobs with statuses READY, READY and SENT, ready is 2, sent is 1 and the other
            // three are 0. They are only displayed when showQueue is true.
            val queue = state.jobs
            val ready = queue.count { it.status == PrintJobStatus.READY }
            val awaiting = queue.count { it.status == PrintJobStatus.AWAITING_COMPLETION }
            val sending = queue.count { it.status == PrintJobStatus.SENDING }
            val sent = queue.count { it.status == PrintJobStatus.SENT }
            val errors = queue.count { it.status == PrintJobStatus.ERROR }
            PrintCard("Smile Print", state.statusMessage) {
                // The permission prompt appears only when a runtime permission exists for this API
                // level and is not granted; otherwise the card shows discovery status and
                // controls.
                if (!hasPermission && neededPermission != null) {
                    Text("SmileBooth necesita acceso a dispositivos cercanos para encontrar Smile Print en la red local.", style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(10.dp))
                    Button(onClick = { permissionLauncher.launch(neededPermission) }, content = PrintScreenLabels.allowLocalNetworkButtonLabel)
                } else {
                    // The when has no else branch, so it has to name every PrintDiscoveryState
                    // value; adding a value without a label here stops compilation.
                    val discoveryText = when (state.networkState) {
                        PrintDiscoveryState.IDLE -> "Detenido"
                        PrintDiscoveryState.SEARCHING -> "Buscando por Bonjour / mDNS"
                        PrintDiscoveryState.READY -> "Bonjour activo"
                        PrintDiscoveryState.UNAVAILABLE -> "Bonjour no disponible"
                    }
                    Text(discoveryText, style = MaterialTheme.typography.bodySmall)
                    Spacer(Modifier.height(8.dp))
                    // When no assistant name is selected, the null falls through to the
                    // automatic-reconnection message.
                    Text(
                        state.selectedAssistantName?.let { "Smile Print: $it" }
                            ?: "SmileBooth se reconecta automáticamente cuando Smile Print aparece en la red.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                    Spacer(Modifier.height(10.dp))
                    OutlinedButton(onClick = viewModel::startDiscovery) { Text("Refrescar") }
                    // remember(viewModel) keeps the same action object across recompositions while
                    // the view model stays the same, so the button receives a stable onClick.
                    OutlinedButton(onClick = remember(viewModel) { ReconnectNowAction(viewModel) }, content = PrintScreenLabels.searchAgainButtonLabel)
                }
            }

            // With no discovered services the whole card is left out.
            if (state.services.isNotEmpty()) {
                PrintCard("Computadoras encontradas", "${state.services.size} Smile Print Assistant") {
                    state.services.forEach { assistant ->
                        AssistantRow(assistant, assistant.assistantId == state.selectedAssistantId) {
                            viewModel.select(assistant)
                        }
                    }
                    // The forget button is offered only while an assistant is selected.
                    if (state.selectedAssistantId != null) {
                        Spacer(Modifier.height(8.dp))
                        OutlinedButton(onClick = remember(viewModel) { ForgetSelectionAction(viewModel) }, modifier = Modifier.fillMaxWidth(), content = PrintScreenLabels.forgetComputerButtonLabel)
                    }
                }
            }

            // A null publicStatus omits the assistant status card entirely.
            state.publicStatus?.let { status ->
                PrintCard("Estado del Assistant", if (status.printerAvailable) "Impresora disponible" else "Impresora no disponible") {
                    InfoLine("PC", status.assistantName)
                    InfoLine("Versión", status.version)
                    InfoLine("Impresora", status.printerName ?: "Sin impresora")
                    InfoLine("Trabajos pendientes", status.queuePending.toString())
                    InfoLine("Dispositivos", status.connectedDevices.toString())
                    // Keeps only profiles whose value is true, sorted by name, and skips the line
                    // when none remain. For {"b": true, "a": true, "c": false} this shows "a, b".
                    status.profiles.filterValues { it }.keys.sorted().takeIf { it.isNotEmpty() }?.let {
                        InfoLine("Perfiles", it.joinToString(", "))
                    }
                }
            }

            // The queue card is drawn only when the caller passes showQueue = true.
            if (showQueue) PrintCard("Cola de impresión", "${state.jobs.size} trabajo(s)") {
                InfoLine("Listos", ready.toString())
                InfoLine("Esperando completar", awaiting.toString())
                InfoLine("Enviando", sending.toString())
                InfoLine("Enviados", sent.toString())
                InfoLine("Errores", errors.toString())
                // Shows the last eight entries of the list in reverse order, so the final entry
                // comes first. With ten jobs j1 to j10 the order is j10, j9, down to j3.
                state.jobs.takeLast(8).reversed().forEach { job ->
                    Spacer(Modifier.height(10.dp))
                    // The progress fraction is inserted into the heading as text through the
                    // string template.
                    val progress = PrintSessionProgressPolicy.from(job)
                    Text("#${job.queueOrder} · ${job.kind.title()} · ${progress.fraction} · ${job.status.title()}", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall)
                    job.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelSmall) }
                    // READY and ERROR jobs get a send button and SENT jobs get a reprint button;
                    // AWAITING_COMPLETION and SENDING jobs get no button.
                    when (job.status) {
                        PrintJobStatus.READY, PrintJobStatus.ERROR -> {
                            Spacer(Modifier.height(6.dp))
                            // isSending is a single screen-wide flag, so one send in progress
                            // disables the buttons of every listed job, and nothing can be sent
                            // before pairing.
                            Button(onClick = { viewModel.sendJob(job.id) }, enabled = state.isPaired && !state.isSending) {
                                Text(if (state.isSending) "Enviando…" else if (job.status == PrintJobStatus.ERROR) "Reintentar este trabajo" else "Enviar este trabajo")
                            }
                        }
                        PrintJobStatus.SENT -> {
                            Spacer(Modifier.height(6.dp))
                            Button(onClick = { viewModel.reprintJob(job.id) }, enabled = state.isPaired && !state.isSending) {
                                Text(if (state.isSending) "Enviando…" else "Imprimir otra copia")
                            }
                        }
                        else -> Unit
                    }
                }
                Spacer(Modifier.height(10.dp))
                // The label's count matches the eight jobs listed above.
                OutlinedButton(onClick = viewModel::reopenPendingJobs) { Text("Reabrir últimos 8") }
                OutlinedButton(onClick = remember(viewModel) { RefreshQueueAction(viewModel) }, content = PrintScreenLabels.refreshQueueButtonLabel)
            }

            // The connection card is always shown, whatever the discovery or permission state.
            PrintCard("Conexión", if (state.isPaired) "Smile Print v2 vinculado" else "Pendiente de vinculación") {
                InfoLine("Estado", if (state.isPaired) "Conectado" else "Pendiente")
                Spacer(Modifier.height(8.dp))
                Text(state.pairingMessage, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                Spacer(Modifier.height(10.dp))
                // Pairing requires a selected assistant and a non-null identity, and is blocked
                // while a pairing or a send is running.
                Button(
                    onClick = remember(viewModel) { PairSecurelyAction(viewModel) },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = state.selectedAssistantId != null && state.identity != null && !state.isPairing && !state.isSending
                ) {
                    // The label is chosen in priority order: pairing in progress, then already
                    // paired, otherwise the first-time pairing text.
                    Text(if (state.isPairing) "Vinculando…" else if (state.isPaired) "Revalidar vinculación segura" else "Vincular con licencia Smile")
                }
            }
        }
    }
}

/**
 * The whole card is clickable, and the selected assistant is drawn on primaryContainer instead of
 * surface so it stands out from the rest of the list.
 */
@Composable
private fun AssistantRow(assistant: DiscoveredPrintAssistant, selected: Boolean, onClick: () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = if (selected) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surface)
    ) {
        Column(Modifier.padding(12.dp)) {
            Text(assistant.name, fontWeight = FontWeight.Bold)
            Text(assistant.endpointDescription, style = MaterialTheme.typography.bodySmall)
            // The assistantId is set in a monospace font so that identifiers line up and can be
            // read character by character.
            Text(assistant.assistantId, color = MaterialTheme.colorScheme.onSurfaceVariant, fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.labelSmall)
        }
    }
}

@Composable
private fun InfoLine(label: String, value: String) {
    // SpaceBetween pushes the label to the left edge and the bold value to the right edge of the
    // full-width row.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
        Text(label, style = MaterialTheme.typography.bodySmall)
        Text(value, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Every card uses the same frame: a bold title, a subtitle, then the caller's content inside a 16
 * dp padded column.
 */
@Composable
private fun PrintCard(title: String, subtitle: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant)) {
        Column(Modifier.padding(16.dp)) {
            Text(title, color = MaterialTheme.colorScheme.primary, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelLarge)
            Spacer(Modifier.height(4.dp))
            Text(subtitle, style = MaterialTheme.typography.bodyLarge)
            Spacer(Modifier.height(12.dp))
            content()
        }
    }
}

/**
 * The when has no else branch, so each new PrintJobKind value needs its own Spanish title here
 * before the code compiles.
 */
private fun PrintJobKind.title(): String = when (this) {
    PrintJobKind.POSTAL_4X6 -> "Postal 4×6"
    PrintJobKind.PAIRED_STRIPS_4X6 -> "Tiras 4×6"
    PrintJobKind.DUPLICATED_STRIP_4X6 -> "Tira doble 4×6"
    PrintJobKind.MINI_POLAROID_SHEET_4X6 -> "Mini-polaroid 4×6"
}

/**
 * Maps each status to the label shown in the job heading; AWAITING_COMPLETION displays as
 * "Pendiente", while the queue summary counts those jobs as "Esperando completar".
 */
private fun PrintJobStatus.title(): String = when (this) {
    PrintJobStatus.AWAITING_COMPLETION -> "Pendiente"
    PrintJobStatus.READY -> "Listo"
    PrintJobStatus.SENDING -> "Enviando"
    PrintJobStatus.SENT -> "Enviado"
    PrintJobStatus.ERROR -> "Error"
}
