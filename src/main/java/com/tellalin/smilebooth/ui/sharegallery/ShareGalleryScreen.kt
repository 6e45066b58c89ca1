/*
 * Lists an event's digital results as cards and lets the operator preview, share or remove each
 * one. ShareGalleryScreen draws everything from the view model's uiState. It asks the view model
 * to open the event when eventId changes and to refresh on each resume, and it opens a preview
 * dialog while the state holds a selected record. shareDigitalResult returns a Result, so a failed
 * share becomes a message through the view model rather than a crash. ShareGalleryCard only lays
 * out one record and forwards its three clicks.
 */
package com.tellalin.smilebooth.ui.sharegallery

import android.content.Context
import android.content.Intent
import android.widget.VideoView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord
import com.tellalin.smilebooth.ui.gallery.PreviewImage
import java.io.File

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ShareGalleryScreen(eventId: String?, viewModel: ShareGalleryViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val ui by viewModel.uiState.collectAsState()
    // Runs on first composition and again only when eventId changes; a null id is passed on as is.
    LaunchedEffect(eventId) { viewModel.openEvent(eventId) }
    // Results made while the screen was away (a boomerang, a video message) show on return.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Adding the observer while the screen is already resumed replays ON_RESUME, so refresh also
    // runs right after the screen first appears. Changing either key removes the old observer
    // before a new one is added.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.refresh()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(ui.eventName) },
                navigationIcon = { IconButton(onClick = onBack, content = ShareGalleryScreenLabels.backIcon) },
            )
        },
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(padding),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            ui.message?.let { message -> item { Text(message) } }
            // The session items and the trailing spacer are still added after the empty-state
            // text.
            if (ui.sessions.isEmpty()) item { Text("Aún no hay resultados para compartir.") }
            shareGalleryItemContent(ui.sessions, viewModel, context)
            item(content = ShareGalleryScreenLabels.spacerItem)
        }
    }
    // The dialog exists only while a record is selected; both dismissing it and the close button
    // leave closing to the view model.
    ui.selected?.let { selected ->
        AlertDialog(
            onDismissRequest = viewModel::closePreview,
            confirmButton = {
                TextButton(
                    onClick = {
                        shareDigitalResult(context, selected).onFailure {
                            // A failure with no message falls back to a fixed text, so
                            // reportShareError always gets a string.
                            viewModel.reportShareError(it.message ?: "No se pudo abrir el menú para compartir.")
                        }
                    },
                    content = ShareGalleryScreenLabels.shareButtonLabel,
                )
            },
            dismissButton = { TextButton(onClick = viewModel::closePreview, content = ShareGalleryScreenLabels.closeButtonLabel) },
            title = { Text(selected.title) },
            text = {
                if (selected.isVideo) {
                    AndroidView(
                        factory = { viewContext ->
                            VideoView(viewContext).apply {
                                setVideoPath(selected.digitalFilePath)
                                // start() may run before preparation ends; VideoView begins
                                // playback once prepared, and looping is set on the prepared
                                // player.
                                setOnPreparedListener { it.isLooping = true }
                                start()
                            }
                        },
                        modifier = Modifier.fillMaxWidth().height(360.dp),
                    )
                } else {
                    PreviewImage(selected.digitalFilePath, Modifier.fillMaxWidth())
                }
            },
        )
    }
}

@Composable
fun ShareGalleryCard(
    record: ShareGallerySessionRecord,
    onSelect: () -> Unit,
    onShare: () -> Unit,
    onRemove: () -> Unit,
) {
    // Tapping the card body selects the record; the buttons take their own clicks.
    Card(onClick = onSelect, modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            PreviewImage(record.previewFilePath, Modifier.fillMaxWidth().heightIn(max = 220.dp))
            Text(record.title)
            // A null duration adds nothing, so such a video reads just "Video"; stills show
            // width×height instead.
            val seconds = record.durationMillis?.let { " · ${it / 1000} s" }.orEmpty()
            Text(if (record.isVideo) "Video$seconds" else "${record.width}×${record.height}")
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onShare, content = ShareGalleryScreenLabels.shareButtonLabel)
                OutlinedButton(onClick = onRemove, content = ShareGalleryScreenLabels.removeButtonLabel)
            }
        }
    }
}

/**
 * Opens the Android share sheet with the record's file, handed out through the manifest's
 * FileProvider (files/SmileBooth/) with the record's MIME type.
 */
internal fun shareDigitalResult(context: Context, record: ShareGallerySessionRecord): Result<Unit> = runCatching {
    // getUriForFile throws for a path outside the provider's configured folders, and startActivity
    // throws when no app handles the chooser; runCatching turns either into a failed Result.
    val uri = FileProvider.getUriForFile(context, "com.tellalin.smilebooth.fileprovider", File(record.digitalFilePath))
    val send = Intent(Intent.ACTION_SEND)
        .setType(record.mimeType)
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // The read grant on the send intent lets the app the user picks open the content URI.
    context.startActivity(Intent.createChooser(send, record.title))
}
