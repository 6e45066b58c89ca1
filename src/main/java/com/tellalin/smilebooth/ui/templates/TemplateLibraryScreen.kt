/*
 * Shows the saved templates for the canvas that the event's photo format and postcard orientation
 * select, and turns each button into an event change or a designer request. The list is read from
 * storage once per canvas format into remembered state. It is read again after each duplicate or
 * delete, because those calls go straight to the storage service. Picking a template or the
 * standard layout builds a copied event and passes it to onEventChange, so the screen never stores
 * the event itself.
 */
package com.tellalin.smilebooth.ui.templates

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.template.TemplateCanvasFormat
import com.tellalin.smilebooth.template.TemplateStorageService
import com.tellalin.smilebooth.ui.templates.TemplateLibraryScreenLabels as Labels

/**
 * Lists the templates of the event's canvas and picks one for it. [onEventChange] receives the
 * event with its template set or cleared; [onOpenDesigner] gets a null id to create a template.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateLibraryScreen(
    event: PhotoboothEvent,
    onEventChange: (PhotoboothEvent) -> Unit,
    onOpenDesigner: (TemplateCanvasFormat, String?) -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered without a key, so one storage service lives across recompositions for as long as
    // the screen stays in composition.
    val storage = remember { TemplateStorageService(context) }
    val format = TemplateCanvasFormat.fromPhotoFormat(event.selectedFormat, event.resolvedPostalOrientation)
    // Keyed on format, so a different canvas reloads the list; changes saved elsewhere for the
    // same format appear only when the screen leaves and re-enters composition.
    var templates by remember(format) { mutableStateOf(storage.templates(format)) }
    // A landscape postcard keeps its template apart, as PhotoboothEvent.resolvedPhotoTemplateId reads it.
    val use = { id: String? ->
        onEventChange(
            if (format == TemplateCanvasFormat.POSTAL_LANDSCAPE) event.copy(postalLandscapeTemplateId = id)
            else event.copy(templateId = id)
        )
    }

    Scaffold(topBar = {
        TopAppBar(
            title = { Text("Plantillas · ${format.title}") },
            navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon.slot()) },
        )
    }) { padding ->
        LazyColumn(
            modifier = Modifier.padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A null id asks the designer to start a new template in this canvas format.
                    Button(onClick = { onOpenDesigner(format, null) }, content = Labels.createTemplateButtonLabel.slot())
                    // Clears only the slot that use writes for this format; for a landscape
                    // postcard templateId is left as it was, and the other way round.
                    OutlinedButton(onClick = { use(null) }, content = Labels.useStandardLayoutButtonLabel.slot())
                }
            }
            // Keyed by id, so each row's remembered thumbnail stays with its own template when a
            // delete or duplicate reorders the list.
            items(templates, key = { it.id }) { template ->
                val thumbnail = remember(template.id, template.modifiedAtMillis) {
                    // Decoded again only when the id or modifiedAtMillis changes, so an edited
                    // template gets a fresh image while an unchanged one is not reloaded on every
                    // recomposition.
                    storage.thumbnailBitmap(template)?.asImageBitmap()
                }
                Card(modifier = Modifier.fillMaxWidth()) {
                    Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                        if (thumbnail != null) {
                            Image(thumbnail, contentDescription = "Miniatura de ${template.name}", modifier = Modifier.size(96.dp))
                        } else {
                            // The 96 dp placeholder matches the thumbnail size, so rows without an
                            // image keep the same layout.
                            Box(Modifier.size(96.dp).background(MaterialTheme.colorScheme.surfaceVariant))
                        }
                        Column(modifier = Modifier.padding(start = 12.dp)) {
                            Text(template.name, fontWeight = FontWeight.Bold)
                            Text(template.zoneSummary, style = MaterialTheme.typography.bodySmall)
                            // The mark follows the event passed in, so it moves only after the
                            // caller feeds back the event it got from onEventChange.
                            if (template.id == event.resolvedPhotoTemplateId) {
                                Text("En uso", color = MaterialTheme.colorScheme.primary)
                            }
                        }
                    }
                    Row(modifier = Modifier.padding(horizontal = 4.dp)) {
                        TextButton(onClick = { use(template.id) }, content = Labels.useButtonLabel.slot())
                        TextButton(onClick = { onOpenDesigner(format, template.id) }, content = Labels.editButtonLabel.slot())
                        // The reload is needed because the storage call does not touch templates;
                        // without the reassignment the copy would not appear.
                        TextButton(onClick = {
                            storage.duplicate(template)
                            templates = storage.templates(format)
                        }, content = Labels.duplicateButtonLabel.slot())
                        // The list is re-read after the delete, so the row disappears on the next
                        // recomposition.
                        TextButton(onClick = {
                            storage.delete(template)
                            templates = storage.templates(format)
                        }, content = Labels.deleteButtonLabel.slot())
                    }
                }
            }
        }
    }
}
