/*
 * Lets the operator lay out a photo template on a live preview. Tapping or dragging on the image
 * selects and moves photo zones and artwork, and the card below reorders, relayers, duplicates or
 * deletes the selection. Every edit swaps the template in one state variable for a changed copy,
 * and selectedId links the canvas to the card. Storage work is wrapped by attempt, so an exception
 * becomes the red message line instead of a crash. renderPreview draws the current template with
 * grey shots, and hitTest maps a normalized point to the id under it.
 */
package com.tellalin.smilebooth.ui.templates

import android.graphics.Bitmap
import android.graphics.Color
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.template.PhotoTemplate
import com.tellalin.smilebooth.template.TemplateArtworkElement
import com.tellalin.smilebooth.template.TemplateArtworkLayer
import com.tellalin.smilebooth.template.TemplateCanvasFormat
import com.tellalin.smilebooth.template.TemplateDefaults
import com.tellalin.smilebooth.template.TemplatePhotoLayer
import com.tellalin.smilebooth.template.TemplatePhotoZone
import com.tellalin.smilebooth.template.TemplateRenderService
import com.tellalin.smilebooth.template.TemplateStorageService
import com.tellalin.smilebooth.ui.templates.TemplateDesignerScreenLabels as Labels
import java.util.UUID
import kotlin.math.abs

/**
 * Edits the template [templateId], or a new one for [format] when it is null. Saving writes the
 * template with its preview as thumbnail and goes back.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TemplateDesignerScreen(format: TemplateCanvasFormat, templateId: String?, onBack: () -> Unit) {
    val context = LocalContext.current
    // Remembered without keys, so one storage service serves the screen while it stays in
    // composition.
    val storage = remember { TemplateStorageService(context) }
    // The stored template wins. When templateId is null, or no stored template matches it, a new
    // one gets a random lowercase UUID, an empty name and the format's default zones.
    var template by remember {
        mutableStateOf(
            storage.template(templateId) ?: PhotoTemplate(
                id = UUID.randomUUID().toString().lowercase(),
                name = "",
                format = format,
                zones = TemplateDefaults.zones(format),
            )
        )
    }
    // Holds the id of one zone or one artwork element. Both lists share this single selection, and
    // null means nothing is selected.
    var selectedId by remember { mutableStateOf<String?>(null) }
    var message by remember { mutableStateOf<String?>(null) }
    // The name does not change the picture, so typing it does not render again.
    val preview = remember(template.copy(name = "")) { renderPreview(storage, template) }
    // After a block that succeeds, message goes back to null. After one that throws, it takes the
    // exception's message, which may itself be null.
    val attempt = { block: () -> Unit -> message = runCatching(block).exceptionOrNull()?.message }
    // GetContent delivers a null uri when the picker is cancelled, which leaves the template
    // untouched; otherwise the imported file name replaces the old background.
    val backgroundPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { attempt { template = template.copy(backgroundFileName = storage.importBackground(template.id, it, template.format)) } }
    }
    val artworkPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let {
            // The imported element is appended, which puts it at the front of the drawing order,
            // and is selected so the card shows its controls at once.
            attempt {
                val element = storage.importArtwork(template.id, it)
                template = template.copy(artworkElements = template.artworkElements + element)
                selectedId = element.id
            }
        }
    }
    // Recomputed on each recomposition from selectedId; when the id is in neither list, both are
    // null and the card shows the hint.
    val zone = template.zones.find { it.id == selectedId }
    val element = template.artworkElements.find { it.id == selectedId }
    // Replaces the entry with the same id in place, so list order stays unchanged.
    val replaceZone = { changed: TemplatePhotoZone ->
        template = template.copy(zones = template.zones.map { if (it.id == changed.id) changed else it })
    }
    val replaceArtwork = { changed: TemplateArtworkElement ->
        template = template.copy(artworkElements = template.artworkElements.map { if (it.id == changed.id) changed else it })
    }

    // Save and onBack share one attempt block, so a save that throws keeps the screen open and
    // shows the error.
    Scaffold(topBar = {
        TopAppBar(
            title = { Text(if (templateId == null) "Nueva plantilla · ${format.title}" else "Editar plantilla") },
            navigationIcon = { IconButton(onClick = onBack, content = Labels.backIcon.slot()) },
            actions = {
                TextButton(onClick = { attempt { storage.save(template, preview); onBack() } }, content = Labels.saveButtonLabel.slot())
            },
        )
    }) { padding ->
        Column(
            modifier = Modifier.padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            OutlinedTextField(
                value = template.name,
                onValueChange = { template = template.copy(name = it) },
                label = Labels.templateNameFieldLabel.slot(),
                modifier = Modifier.fillMaxWidth(),
            )
            // The preview is 320 dp tall and its width follows from the format's ratio; a ratio of
            // 1.5 gives 480 dp.
            Image(
                preview.asImageBitmap(),
                contentDescription = "Vista previa de la plantilla",
                modifier = Modifier.height(320.dp).aspectRatio(template.format.aspectRatio, matchHeightConstraintsFirst = true)
                    .pointerInput(Unit) {
                        // Touch points are divided by the image's pixel size to get 0 to 1
                        // coordinates: on a 480×320 px image, a tap at (240, 160) tests (0.5,
                        // 0.5). A tap on empty canvas clears the selection.
                        detectTapGestures { selectedId = hitTest(template, it.x / size.width, it.y / size.height) }
                    }
                    .pointerInput(Unit) {
                        // Dragging moves the zone or artwork under the finger.
                        detectDragGestures(onDragStart = { selectedId = hitTest(template, it.x / size.width, it.y / size.height) }) { change, drag ->
                            change.consume()
                            // Drag deltas are normalized the same way: 48 px across a 480 px wide
                            // image adds 0.1 to centerX.
                            val dx = drag.x.toDouble() / size.width
                            val dy = drag.y.toDouble() / size.height
                            // The gesture blocks are keyed on Unit and never restart, but template
                            // and selectedId are state-backed, so each drag step reads their
                            // latest values. Each moved item passes through sanitized() before it
                            // replaces the old one.
                            template.zones.find { it.id == selectedId }?.let { replaceZone(it.copy(centerX = it.centerX + dx, centerY = it.centerY + dy).sanitized()) }
                            template.artworkElements.find { it.id == selectedId }?.let { replaceArtwork(it.copy(centerX = it.centerX + dx, centerY = it.centerY + dy).sanitized()) }
                        }
                    },
            )
            message?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // The current zone count goes to addZone; the new zone is appended and selected.
                OutlinedButton(onClick = {
                    val added = TemplateDefaults.addZone(template.format, template.zones.size)
                    template = template.copy(zones = template.zones + added)
                    selectedId = added.id
                }, content = Labels.addZoneButtonLabel.slot())
                OutlinedButton(onClick = { artworkPicker.launch("image/*") }, content = Labels.addArtworkButtonLabel.slot())
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(onClick = { backgroundPicker.launch("image/*") }) {
                    Text("Fondo ${template.format.canvasDescription}")
                }
                // The remove button appears only while a background file name is set, and it
                // clears just that field.
                if (template.backgroundFileName != null) {
                    TextButton(onClick = { template = template.copy(backgroundFileName = null) }, content = Labels.removeBackgroundButtonLabel.slot())
                }
            }
            Card(modifier = Modifier.fillMaxWidth()) {
                // A selected zone takes precedence over artwork.
                if (zone != null) {
                    Text("Zona · toma ${zone.shotNumber} · ${zone.resolvedLayerPosition.title}", modifier = Modifier.padding(12.dp))
                    Row {
                        TextButton(onClick = {
                            val copy = TemplateDefaults.duplicate(zone)
                            template = template.copy(zones = template.zones + copy)
                            selectedId = copy.id
                        }, content = Labels.duplicateZoneButtonLabel.slot())
                        // The button offers the opposite of the zone's resolved layer position, so
                        // each click toggles it.
                        if (zone.resolvedLayerPosition == TemplatePhotoLayer.ABOVE_ARTWORK) {
                            TextButton(onClick = { replaceZone(zone.copy(layerPosition = TemplatePhotoLayer.BEHIND_ARTWORK)) }, content = Labels.photoBehindButtonLabel.slot())
                        } else {
                            TextButton(onClick = { replaceZone(zone.copy(layerPosition = TemplatePhotoLayer.ABOVE_ARTWORK)) }, content = Labels.photoInFrontButtonLabel.slot())
                        }
                        // List minus drops the first entry equal to the zone, and the selection is
                        // cleared since its id is gone.
                        TextButton(onClick = { template = template.copy(zones = template.zones - zone); selectedId = null }, content = Labels.deleteZoneButtonLabel.slot())
                    }
                } else if (element != null) {
                    Text("Arte · ${element.layer.title}", modifier = Modifier.padding(12.dp))
                    // Artwork is drawn in list order, so the last one sits in front.
                    val others = template.artworkElements - element
                    Row(modifier = Modifier.padding(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // For [A, B, C] with C selected, others is [A, B]: send to back gives [C,
                        // A, B] and bring to front gives [A, B, C].
                        AssistChip(onClick = { template = template.copy(artworkElements = listOf(element) + others) }, label = Labels.sendToBackChipLabel.slot())
                        AssistChip(onClick = { template = template.copy(artworkElements = others + element) }, label = Labels.bringToFrontChipLabel.slot())
                    }
                    Row {
                        // This moves the element to the other layer around the photos and leaves
                        // its place in the artwork list unchanged.
                        if (element.layer == TemplateArtworkLayer.ABOVE_PHOTOS) {
                            TextButton(onClick = { replaceArtwork(element.copy(layer = TemplateArtworkLayer.BEHIND_PHOTOS)) }, content = Labels.sendBehindPhotosButtonLabel.slot())
                        } else {
                            TextButton(onClick = { replaceArtwork(element.copy(layer = TemplateArtworkLayer.ABOVE_PHOTOS)) }, content = Labels.bringInFrontOfPhotosButtonLabel.slot())
                        }
                    }
                    Row {
                        // Duplicating goes through storage and can throw, hence attempt; a copy
                        // that succeeds is appended and selected.
                        TextButton(onClick = {
                            attempt {
                                val copy = storage.duplicateArtwork(template.id, element)
                                template = template.copy(artworkElements = template.artworkElements + copy)
                                selectedId = copy.id
                            }
                        }, content = Labels.duplicateArtworkButtonLabel.slot())
                        // Deleting reuses others, dropping the element while keeping the remaining
                        // order.
                        TextButton(onClick = { template = template.copy(artworkElements = others); selectedId = null }, content = Labels.deleteArtworkButtonLabel.slot())
                    }
                } else {
                    // slot() restores the hint's ColumnScope type, and the hint is invoked with
                    // the Card's own ColumnScope as receiver.
                    Labels.emptySelectionHint.slot()(this)
                }
            }
        }
    }
}

// Zones are looked up before artwork, since a full-size frame would otherwise cover them all.
private fun hitTest(template: PhotoTemplate, x: Float, y: Float): String? {
    // Edges count as inside: a zone centered at 0.5 and 0.4 wide covers x from 0.3 to 0.7
    // inclusive.
    fun inside(centerX: Double, centerY: Double, width: Double, height: Double) =
        abs(x - centerX) <= width / 2 && abs(y - centerY) <= height / 2
    // lastOrNull returns the last match, so where items overlap, the one later in its list wins;
    // null means the point hits nothing.
    return template.zones.lastOrNull { inside(it.centerX, it.centerY, it.width, it.height) }?.id
        ?: template.artworkElements.lastOrNull { inside(it.centerX, it.centerY, it.width, it.height) }?.id
}

// Each zone shows a plain grey placeholder where the session puts its capture.
private fun renderPreview(storage: TemplateStorageService, template: PhotoTemplate): Bitmap {
    // A single 4×3 light grey bitmap is shared by all requiredShots entries of the list passed to
    // render.
    val placeholder = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.LTGRAY) }
    val background = storage.backgroundBitmap(template)
    val artwork = storage.artworkBitmaps(template)
    // The finally block recycles the grey bitmap, the background and each artwork bitmap whether
    // render returns or throws.
    return try {
        TemplateRenderService(storage).render(template, List(template.requiredShots) { placeholder }, background, artwork)
    } finally {
        placeholder.recycle()
        background?.recycle()
        artwork.values.forEach { it.recycle() }
    }
}
