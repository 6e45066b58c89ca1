/*
 * Drives the gallery screen for one event by keeping a single GalleryUiState in a StateFlow that
 * every action replaces with a modified copy. openEvent loads the event name and its sessions,
 * select and closePreview toggle the preview, and remove drops a session and then reloads the list
 * through refresh. reprint checks the event, the closed print sheet and the format in turn, then
 * enqueues a reprint job on the IO dispatcher and asks the print coordinator to send it, turning
 * the outcome into a user message. The Factory builds the view model from the application's
 * container.
 */
package com.tellalin.smilebooth.ui.gallery

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.gallery.GalleryRepository
import com.tellalin.smilebooth.gallery.GallerySessionRecord
import com.tellalin.smilebooth.print.AutoPrintCoordinator
import com.tellalin.smilebooth.print.AutoPrintResult
import com.tellalin.smilebooth.print.PrintJobKind
import com.tellalin.smilebooth.print.PrintProductionQueue
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GalleryViewModel(
    private val gallery: GalleryRepository,
    private val events: EventRepository,
    private val queue: PrintProductionQueue,
    private val printCoordinator: AutoPrintCoordinator,
) : ViewModel() {
    private val _uiState = MutableStateFlow(GalleryUiState())
    val uiState: StateFlow<GalleryUiState> = _uiState.asStateFlow()

    fun openEvent(eventId: String?) {
        // A null argument reloads the event already on screen; if no event was ever opened, the
        // call does nothing.
        val target = eventId ?: _uiState.value.eventId ?: return
        val event = events.event(target)
        // A missing event still opens with the generic title, and any open preview or pending
        // message is cleared.
        _uiState.value = _uiState.value.copy(
            eventId = target,
            eventName = event?.name ?: "Galería de impresión",
            sessions = gallery.sessions(target),
            selected = null,
            message = null,
        )
    }

    fun select(record: GallerySessionRecord) {
        _uiState.value = _uiState.value.copy(selected = record, message = null)
    }

    fun closePreview() {
        _uiState.value = _uiState.value.copy(selected = null)
    }

    fun remove(record: GallerySessionRecord) {
        gallery.removeFromGallery(record.id)
        refresh(message = "Sesión quitada de la galería. Los archivos de impresión se conservan de forma segura.")
    }

    fun reprint(record: GallerySessionRecord) {
        // While a reprint is being prepared, further taps return at once and leave the current
        // message unchanged.
        if (_uiState.value.isReprinting) return
        val event = events.event(record.eventId)
        if (event == null) {
            _uiState.value = _uiState.value.copy(message = "El evento ya no existe.")
            return
        }
        // A path that is set but no longer points to a regular file counts the same as no path.
        val sheet = record.printProductionFilePath?.takeIf { File(it).isFile }
        if (sheet == null) {
            _uiState.value = _uiState.value.copy(
                message = "Esta sesión todavía no tiene una hoja física 4×6 cerrada para reimprimir.",
            )
            return
        }
        val kind = record.format.toPrintJobKind()
        if (kind == null) {
            _uiState.value = _uiState.value.copy(message = "Formato de galería no reconocido.")
            return
        }
        // The flag and progress message are set before launching, so the screen shows the busy
        // state before any IO starts.
        _uiState.value = _uiState.value.copy(isReprinting = true, message = "Preparando reimpresión…")
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // When the record has no stored print size, 1200 by 1800 pixels is used for
                    // the job.
                    val job = queue.enqueueReprint(
                        eventId = record.eventId,
                        kind = kind,
                        productionFilePath = sheet,
                        sourceFilePaths = listOf(record.galleryFilePath),
                        pixelWidth = record.printPixelWidth ?: 1200,
                        pixelHeight = record.printPixelHeight ?: 1800,
                    )
                    // The coordinator's result becomes the value of withContext and runCatching,
                    // so an exception from either the enqueue or the send ends up in onFailure.
                    printCoordinator.sendJobNow(event.id, job.id)
                }
            }.onSuccess { result ->
                val message = when (result) {
                    is AutoPrintResult.Sent -> if (result.duplicate) {
                        "Reimpresión reconocida sin duplicar el trabajo remoto."
                    } else {
                        "Reimpresión enviada a Smile Print."
                    }
                    is AutoPrintResult.Pending -> result.message
                    // Both outcomes mean nothing was sent remotely, so the user is told the job
                    // waits in the local queue.
                    AutoPrintResult.Disabled,
                    AutoPrintResult.NothingToSend,
                    -> "La reimpresión quedó pendiente en la cola local."
                }
                // Success and failure both clear isReprinting, which allows the next reprint.
                _uiState.value = _uiState.value.copy(isReprinting = false, message = message)
            }.onFailure { error ->
                _uiState.value = _uiState.value.copy(
                    isReprinting = false,
                    message = "No se pudo reimprimir: ${error.message ?: "error desconocido"}",
                )
            }
        }
    }

    fun dismissMessage() {
        _uiState.value = _uiState.value.copy(message = null)
    }

    private fun refresh(message: String? = null) {
        // With no event opened, refresh returns early, so the message passed by remove is not
        // shown.
        val eventId = _uiState.value.eventId ?: return
        _uiState.value = _uiState.value.copy(
            sessions = gallery.sessions(eventId),
            selected = null,
            message = message,
        )
    }

    // Maps a gallery photo format to the 4x6 print job it is reprinted as; null when the format is unknown.
    private fun PhotoFormat?.toPrintJobKind(): PrintJobKind? = when (this) {
        PhotoFormat.POSTAL -> PrintJobKind.POSTAL_4X6
        PhotoFormat.STRIP -> PrintJobKind.PAIRED_STRIPS_4X6
        PhotoFormat.DOUBLE_STRIP -> PrintJobKind.DUPLICATED_STRIP_4X6
        PhotoFormat.MINI_POLAROID -> PrintJobKind.MINI_POLAROID_SHEET_4X6
        null -> null
    }

    companion object {
        val Factory = viewModelFactory {
            initializer {
                // The cast throws if the running application is not a SmileBoothApplication.
                val app = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as SmileBoothApplication
                GalleryViewModel(
                    gallery = app.container.galleryRepository,
                    events = app.container.eventRepository,
                    queue = app.container.printProductionQueue,
                    printCoordinator = app.container.autoPrintCoordinator,
                )
            }
        }
    }
}
