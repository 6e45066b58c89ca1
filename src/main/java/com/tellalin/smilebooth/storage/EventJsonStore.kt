/*
 * Persists the whole event list as one JSON snapshot in the given directory, using the shared
 * smileJson instance. Saving writes a temp file first and renames it over the snapshot. Loading
 * reads and decodes that file, and returns an empty list when no snapshot exists.
 */
package com.tellalin.smilebooth.storage

import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.photoboothEventListSerializer
import java.io.File
import java.io.IOException

class EventJsonStore(private val directory: File) : EventLocalStore {
    private companion object {
        /** Un único snapshot: la lista completa de eventos. */
        const val EVENTS_FILE_NAME = "events.json"
    }

    private fun getEventsFile() = File(directory, EVENTS_FILE_NAME)

    override fun saveEvents(events: List<PhotoboothEvent>) {
        // Creates the directory before the temp file is written inside it; the result of mkdirs is
        // ignored.
        directory.mkdirs()
        val payload = smileJson.encodeToString(photoboothEventListSerializer, events)
        val tempFile = File(directory, "$EVENTS_FILE_NAME.tmp")
        tempFile.writeText(payload, Charsets.UTF_8)
        // Intento de rename atómico; si la plataforma no lo consiente, reemplazo in-place.
        if (!tempFile.renameTo(getEventsFile())) {
            getEventsFile().writeText(payload, Charsets.UTF_8)
            tempFile.delete()
        }
    }

    @Throws(IOException::class)
    override fun loadEvents(): List<PhotoboothEvent> {
        if (!getEventsFile().exists()) return emptyList()
        val text = getEventsFile().readText(Charsets.UTF_8)
        // Malformed JSON makes decodeFromString throw rather than return an empty list.
        return smileJson.decodeFromString(photoboothEventListSerializer, text)
    }
}
