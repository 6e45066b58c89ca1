/*
 * Builds the form that creates a photobooth event or edits an existing one, reading the event list
 * from EventsViewModel's state and writing the result back through saveEvent. The form fields live
 * in remembered state keyed on the loaded event's id. An overlay picked through the system content
 * picker is staged by OverlayStorageService against the current format and orientation. It is
 * committed under the event id only when the user saves. Changing format or orientation, picking
 * another overlay, or leaving through the back arrow discards the staged file, so the screen holds
 * at most one staged overlay.
 */
package com.tellalin.smilebooth.ui.events

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoImageStyle
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.PostalOrientation
import com.tellalin.smilebooth.overlay.OverlayStorageService
import com.tellalin.smilebooth.overlay.StagedOverlay
import java.time.Instant
import java.util.UUID

/**
 * Creates an event (eventId null) or edits the listed one. The picked overlay is staged at once,
 * committed on save and discarded on cancel.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun EventEditorScreen(
    eventId: String?,
    defaultFormat: String?,
    viewModel: EventsViewModel,
    onOpenTemplates: (String) -> Unit,
    onDone: () -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one OverlayStorageService for the composition instead of building a new one
    // on every recomposition.
    val overlayStorage = remember { OverlayStorageService(context) }
    val uiState by viewModel.uiState.collectAsState()
    // When editing, existing stays null until the event with that id appears in uiState.events,
    // and the save button stays disabled until then.
    val existing = eventId?.let { id -> uiState.events.firstOrNull { it.id == id } }

    // Keyed on the loaded event, so the fields fill in once an edited event reaches the list.
    var name by remember(existing?.id) { mutableStateOf(existing?.name.orEmpty()) }
    // Format precedence is the saved event's format, then defaultFormat parsed by
    // PhotoFormat.fromRaw, then POSTAL, so a new event with no defaultFormat starts as POSTAL.
    var format by remember(existing?.id) {
        mutableStateOf(existing?.selectedFormat ?: defaultFormat?.let(PhotoFormat::fromRaw) ?: PhotoFormat.POSTAL)
    }
    var orientation by remember(existing?.id) { mutableStateOf(existing?.postalOrientation ?: PostalOrientation.VERTICAL) }
    var style by remember(existing?.id) { mutableStateOf(existing?.photoImageStyle ?: PhotoImageStyle.COLOR) }
    // Holds the overlay that is staged but not yet committed; its fileName is what both discard
    // and commit act on.
    var staged by remember { mutableStateOf<StagedOverlay?>(null) }
    var overlayError by remember { mutableStateOf<String?>(null) }

    // A staged overlay was checked against one canvas size; changing the format or orientation
    // drops it.
    fun discardStaged() {
        overlayStorage.discardStagedOverlay(staged?.fileName)
        staged = null
    }

    // GetContent gives null when the user backs out, which leaves the staged overlay and error as
    // they were. Staging uses the format and orientation current at pick time. On success the
    // previous staged file is discarded before the new one replaces it; on failure the old one
    // stays and the exception message is shown.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            runCatching { overlayStorage.stageOverlay(uri, format, orientation) }
                .onSuccess { discardStaged(); staged = it; overlayError = null }
                .onFailure { overlayError = it.message }
        }
    }

    fun save() {
        // A new event gets its random UUID here, so the overlay is committed under the same id the
        // event is saved with.
        val id = existing?.id ?: UUID.randomUUID().toString()
        // If the commit throws, save returns before building the event, and staged is kept, so
        // pressing save again retries the commit.
        val committed = try {
            staged?.let { overlayStorage.commitStagedOverlay(it.fileName, id) }
        } catch (e: Exception) {
            overlayError = e.message
            return
        }
        staged = null
        // An edit starts from the existing event, so fields the form doesn't show, such as
        // createdAt and capture settings, carry over. A new event gets the STANDARD settings and
        // the current time.
        val base = existing ?: PhotoboothEvent(
            id = id,
            name = name,
            createdAt = Instant.now(),
            selectedFormat = format,
            captureSettings = CaptureSettings.STANDARD,
            offlineGallery = OfflineGallerySettings.STANDARD,
        )
        // Horizontal POSTAL reads its own overlay field (resolvedPhotoOverlayFileName).
        val landscape = format == PhotoFormat.POSTAL && orientation == PostalOrientation.HORIZONTAL
        // Only the overlay field that matches landscape takes the new file, and the other keeps
        // its saved value. For example, POSTAL with HORIZONTAL and a fresh commit sets
        // postalLandscapeOverlayFileName and leaves overlayFileName alone; with nothing committed,
        // both stay unchanged.
        val event = base.copy(
            name = name.trim(),
            selectedFormat = format,
            postalOrientation = orientation,
            photoImageStyle = style,
            overlayFileName = if (committed != null && !landscape) committed else base.overlayFileName,
            postalLandscapeOverlayFileName = if (committed != null && landscape) committed else base.postalLandscapeOverlayFileName,
        )
        // onDone runs only through onSuccess, so a failed save leaves the screen open. isNew
        // follows whether existing was found, not whether eventId was given.
        viewModel.saveEvent(event, isNew = existing == null, onSuccess = onDone)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (eventId == null) "Nuevo evento" else "Editar evento") },
                navigationIcon = {
                    IconButton(onClick = { discardStaged(); onDone() }) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Cancelar")
                    }
                },
            )
        },
    ) { innerPadding ->
        FormColumn(innerPadding, 12.dp) {
            OutlinedTextField(
                value = name,
                onValueChange = { name = it },
                label = { Text("Nombre del evento") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
            // Switching format drops the staged overlay, because it was checked against the old
            // format's canvas.
            ChoiceChips("Formato", PhotoFormat.entries, format, { it.title }) { discardStaged(); format = it }
            Text(format.cardDescription, style = MaterialTheme.typography.bodySmall)
            // Orientation and style only show for POSTAL, but their state keeps its last value and
            // is still written into the saved event for other formats.
            if (format == PhotoFormat.POSTAL) {
                ChoiceChips("Orientación", PostalOrientation.entries, orientation, { it.title }) { discardStaged(); orientation = it }
                // Style leaves the staged overlay in place, unlike the format and orientation
                // choices.
                ChoiceChips("Estilo", PhotoImageStyle.entries, style, { it.title }) { style = it }
            }

            Text("Overlay", style = MaterialTheme.typography.titleSmall)
            Text(format.overlayRequirementText(orientation), style = MaterialTheme.typography.bodySmall)
            // The picker is asked only for the PNG MIME type.
            OutlinedButton(onClick = { picker.launch("image/png") }) {
                Text(if (staged != null) "Overlay listo · ${staged?.pixelWidth} × ${staged?.pixelHeight} px" else "Seleccionar overlay")
            }
            // The template library works on the saved event and its saved format.
            existing?.let { OutlinedButton(onClick = { onOpenTemplates(it.id) }) { Text("Plantillas") } }
            overlayError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            uiState.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            // Save needs a name with some non-whitespace text and, when editing, an event that has
            // loaded. For example, an eventId not yet in the list keeps the button off.
            Button(
                onClick = { save() },
                enabled = name.isNotBlank() && (eventId == null || existing != null),
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("Guardar")
            }
        }
    }
}
