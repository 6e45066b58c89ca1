/*
 * Checks that events and the chosen active event survive a reload, and that deleting the active
 * event clears it. Storage is a JSON store under filesDir/SmileBooth plus the DataStore-backed
 * active-event store. Each repository() call builds new stores over the same files, so a reloaded
 * instance sees only what was persisted.
 */
package com.tellalin.smilebooth.events

import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EventRepositoryTest {
    private val context = ApplicationProvider.getApplicationContext<android.app.Application>()
    private val directory = File(context.filesDir, "SmileBooth")

    private fun repository() = EventRepository(EventJsonStore(directory), DataStoreActiveEventStore(context))

    private fun event(id: String, name: String, createdAt: String, format: PhotoFormat) = PhotoboothEvent(
        id = id,
        name = name,
        createdAt = Instant.parse(createdAt),
        selectedFormat = format,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD,
        localPrintingEnabled = true,
    )

    @Test
    fun eventsAndActiveEventSurviveReloadAndDeletingTheActiveEventClearsIt() = runBlocking {
        val boda = event("AB12CD34", "Boda de María", "2025-03-01T18:00:00Z", PhotoFormat.MINI_POLAROID)
        val feria = event("EF56GH78", "Feria Año Nuevo", "2025-04-01T10:00:00Z", PhotoFormat.STRIP)
        // Boda is added before Feria and then made active.
        repository().apply {
            add(boda)
            add(feria)
            selectActiveEvent(boda.id)
        }

        val reloaded = repository().apply { load() }
        // Boda was added first, yet after reload Feria, the one with the later createdAt, comes
        // first.
        assertEquals(listOf(feria, boda), reloaded.events.value)
        // load restores the active event from its stored id.
        assertEquals(boda, reloaded.activeEvent.first())

        reloaded.delete(boda.id)
        assertNull(reloaded.activeEvent.first())
        // Deleting the active event also clears the id kept in DataStore, not only the in-memory
        // value.
        assertNull(DataStoreActiveEventStore(context).activeEventId.first())
        // A fresh repository confirms that the deletion was written to the JSON store.
        assertEquals(listOf(feria), repository().apply { load() }.events.value)
    }
}
