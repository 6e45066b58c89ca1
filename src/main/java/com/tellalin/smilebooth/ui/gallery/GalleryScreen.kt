/*
 * Shows the gallery sessions of one event, plus a preview dialog, all driven by GalleryViewModel's
 * state. Opening the screen, or changing eventId, asks the view model to open that event. The lazy
 * list then shows an optional dismissible message card, an empty note or one item per session, and
 * a bottom spacer. Items are drawn by GalleryItemContent, with keys and content types from
 * ItemKeyAt and ItemContentTypeAt. PreviewImage decodes a downsampled bitmap once per path and is
 * used both by the session card and by the dialog.
 */
package com.tellalin.smilebooth.ui.gallery

import android.graphics.BitmapFactory
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import com.tellalin.smilebooth.gallery.GallerySessionRecord

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GalleryScreen(eventId: String?, viewModel: GalleryViewModel, onBack: () -> Unit) {
    // LaunchedEffect runs openEvent on first composition and again whenever eventId changes, not
    // on every recomposition.
    LaunchedEffect(eventId) { viewModel.openEvent(eventId) }
    // The State object itself is kept because it is passed on to GalleryItemContent, not only its
    // current value.
    val state = viewModel.uiState.collectAsState()
    val ui = state.value
    // Remembered per view model, so the message card's close button gets the same onClick instance
    // across recompositions.
    val dismissMessage = remember(viewModel) { DismissMessageAction(viewModel) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ui.eventName) },
                navigationIcon = { IconButton(onClick = onBack, content = GalleryScreenLabels.backIcon) },
            )
        },
    ) { padding ->
        val sessions = ui.sessions
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ui.message?.let { message ->
                item {
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Text(message, modifier = Modifier.padding(16.dp))
                        TextButton(onClick = dismissMessage, content = GalleryScreenLabels.closeButtonLabel)
                    }
                }
            }
            if (sessions.isEmpty()) item { Text("Aún no hay sesiones en esta galería.") }
            // Sessions are added by count and index, and the key and content type for each index
            // are looked up from the same sessions list.
            items(
                count = sessions.size,
                key = ItemKeyAt({ it.id }, sessions),
                contentType = ItemContentTypeAt(NullContentType, sessions),
            ) { index ->
                with(GalleryItemContent(sessions, viewModel, state)) { Content(index) }
            }
            item(content = GalleryScreenLabels.listSpacerItem)
        }
    }
    // The preview dialog shows whenever the state holds a selected session; both the button and an
    // outside dismiss call closePreview.
    ui.selected?.let { selected ->
        AlertDialog(
            onDismissRequest = viewModel::closePreview,
            confirmButton = {
                TextButton(onClick = viewModel::closePreview, content = GalleryScreenLabels.closeButtonLabel)
            },
            title = { Text(selected.formatTitle) },
            text = { PreviewImage(selected.previewFilePath, Modifier.fillMaxWidth()) },
        )
    }
}

/**
 * A tap anywhere on the card calls onSelect. The reprint button is disabled while isReprinting is
 * true, and remove is called with no confirmation here.
 */
@Composable
fun GallerySessionCard(
    session: GallerySessionRecord,
    isReprinting: Boolean,
    onSelect: () -> Unit,
    onReprint: () -> Unit,
    onRemove: () -> Unit,
) {
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PreviewImage(session.previewFilePath, Modifier.fillMaxWidth().heightIn(max = 220.dp))
            Text(session.formatTitle)
            // createdAt is shown through its own string form, with no formatting.
            Text("${session.width}×${session.height} · ${session.createdAt}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onReprint, enabled = !isReprinting, content = GalleryScreenLabels.reprintButtonLabel)
                OutlinedButton(onClick = onRemove, content = GalleryScreenLabels.removeButtonLabel)
            }
        }
    }
}

/**
 * The file's image, decoded at most about maxSide pixels on its long side; nothing when the file
 * is not an image (a video, or a file that is gone).
 */
@Composable
internal fun PreviewImage(path: String, modifier: Modifier = Modifier, maxSide: Int = 1024) {
    val bitmap: ImageBitmap? = remember(path) {
        // The first pass sets inJustDecodeBounds, so it fills in only the size in bounds and
        // returns no bitmap.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(path, bounds)
        var sample = 1
        // sample doubles while one more halving would still leave the long side at or above
        // maxSide. For a 4000 px side with maxSide 1024, 4000/2 = 2000 passes and 4000/4 = 1000
        // fails, so sample is 2. When the file can't be read, BitmapFactory reports -1 sizes and
        // the loop ends at once with sample 1.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxSide) sample *= 2
        // The second pass decodes at that sample size, and a failed decode gives a null bitmap.
        BitmapFactory.decodeFile(path, BitmapFactory.Options().apply { inSampleSize = sample })?.asImageBitmap()
    }
    if (bitmap != null) {
        Image(bitmap = bitmap, contentDescription = "Vista previa", modifier = modifier, contentScale = ContentScale.Fit)
    }
}
