/*
 * Keeps a JSON index of shareable gallery items: composed photo sessions, strip-loop videos, video
 * messages and boomerangs. Each public method is synchronized on this instance and reads the whole
 * index from disk, works on a copy and writes the full list back through persist, so no records
 * are cached between calls. The register methods deduplicate by digital file path and return the
 * existing record instead of adding a second one. load turns a missing or damaged index into an
 * empty list, so callers never see a parse failure.
 */
package com.tellalin.smilebooth.sharegallery

import android.content.Context
import com.tellalin.smilebooth.boomerang.BoomerangRecord
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.striploop.StripLoopVideoResult
import com.tellalin.smilebooth.videomessage.VideoMessageRecord
import kotlinx.serialization.builtins.ListSerializer
import java.io.File
import java.time.Instant
import java.util.UUID

class ShareGalleryRepository(context: Context) {
    private val directory = File(context.filesDir, "SmileBooth/ShareGallery").apply { mkdirs() }
    private val indexFile = File(directory, "share-gallery-sessions.json")
    /**
     * The whole index is one JSON array of records, read and written in full each time.
     */
    private val serializer = ListSerializer(ShareGallerySessionRecord.serializer())

    /**
     * A null eventId returns records from every event, and the result is ordered newest first by
     * createdAt.
     */
    @Synchronized
    fun sessions(eventId: String? = null): List<ShareGallerySessionRecord> =
        load()
            .filter { eventId == null || it.eventId == eventId }
            .sortedByDescending { it.createdAt }

    /**
     * Unlike the other register methods, this one gives the record a new random UUID and stamps it
     * with the current time, and it takes the digital format from the event's selected format
     * rather than from the result.
     */
    @Synchronized
    fun register(
        event: PhotoboothEvent,
        result: SessionComposedResult
    ): ShareGallerySessionRecord {
        val records = load().toMutableList()
        // If the same file path is already indexed, that record is returned unchanged and nothing
        // is written, so registering one result twice yields one entry with one id.
        records.firstOrNull { it.digitalFilePath == result.gallery.filePath }?.let { return it }
        val record = ShareGallerySessionRecord(
            id = UUID.randomUUID().toString(),
            eventId = event.id,
            eventName = event.name,
            sourceFormatRaw = event.selectedFormat.rawValue,
            digitalFormatRaw = event.selectedFormat.galleryResultFormat.rawValue,
            digitalFilePath = result.gallery.filePath,
            width = result.gallery.width,
            height = result.gallery.height,
            sizeBytes = result.gallery.sizeBytes,
            createdAt = Instant.now()
        )
        records.add(record)
        persist(records)
        return record
    }

    /**
     * Reuses the video result's id and createdAt, so the gallery entry and the video share an
     * identifier.
     */
    @Synchronized
    fun registerStripLoopVideo(
        event: PhotoboothEvent,
        result: StripLoopVideoResult
    ): ShareGallerySessionRecord {
        val records = load().toMutableList()
        records.firstOrNull { it.digitalFilePath == result.filePath }?.let { return it }
        val record = ShareGallerySessionRecord(
            id = result.id,
            eventId = event.id,
            eventName = event.name,
            sourceFormatRaw = event.selectedFormat.rawValue,
            digitalFormatRaw = "stripLoopVideo",
            digitalFilePath = result.filePath,
            width = result.width,
            height = result.height,
            sizeBytes = result.sizeBytes,
            mediaKind = "video",
            mimeType = "video/mp4",
            durationMillis = result.durationMillis,
            createdAt = result.createdAt,
            displayTitle = "GIF social"
        )
        records.add(record)
        persist(records)
        return record
    }

    /**
     * Both format fields come from the message's mode rather than from the event's selected
     * format, and the title shown comes from the mode as well.
     */
    @Synchronized
    fun registerVideoMessage(
        event: PhotoboothEvent,
        result: VideoMessageRecord
    ): ShareGallerySessionRecord {
        val records = load().toMutableList()
        records.firstOrNull { it.digitalFilePath == result.filePath }?.let { return it }
        val record = ShareGallerySessionRecord(
            id = result.id,
            eventId = event.id,
            eventName = event.name,
            sourceFormatRaw = result.mode.digitalFormatRaw,
            digitalFormatRaw = result.mode.digitalFormatRaw,
            digitalFilePath = result.filePath,
            width = result.width,
            height = result.height,
            sizeBytes = result.sizeBytes,
            mediaKind = "video",
            mimeType = "video/mp4",
            durationMillis = result.durationMillis,
            createdAt = result.createdAt,
            displayTitle = result.mode.galleryTitle
        )
        records.add(record)
        persist(records)
        return record
    }

    /**
     * Takes the event id and name from the boomerang record itself, and this is the only register
     * method that fills in a thumbnail path.
     */
    @Synchronized
    fun registerBoomerang(record: BoomerangRecord): ShareGallerySessionRecord {
        val records = load().toMutableList()
        records.firstOrNull { it.digitalFilePath == record.filePath }?.let { return it }
        val shareRecord = ShareGallerySessionRecord(
            id = record.id,
            eventId = record.eventId,
            eventName = record.eventName,
            sourceFormatRaw = "boomerang",
            digitalFormatRaw = "boomerang",
            digitalFilePath = record.filePath,
            width = record.width,
            height = record.height,
            sizeBytes = record.sizeBytes,
            mediaKind = "video",
            mimeType = "video/mp4",
            thumbnailFilePath = record.thumbnailFilePath,
            durationMillis = record.durationMillis,
            displayTitle = "Boomerang",
            createdAt = record.createdAt
        )
        records.add(shareRecord)
        persist(records)
        return shareRecord
    }

    /**
     * An unknown id leaves the file untouched, because persist runs only when the size changes,
     * and filterNot drops every record that has the id.
     */
    @Synchronized
    fun remove(recordId: String) {
        val current = load()
        val updated = current.filterNot { it.id == recordId }
        if (updated.size != current.size) persist(updated)
    }

    private fun load(): List<ShareGallerySessionRecord> {
        // A missing, unreadable, blank or unparseable index all load as an empty list. An
        // unreadable or unparseable one is set aside first, so the next register starts a new
        // file without destroying the earlier records.
        if (!indexFile.exists()) return emptyList()
        val raw = runCatching { indexFile.readText(Charsets.UTF_8) }.getOrElse { indexFile.setAsideUnreadable(); null }
        if (raw.isNullOrBlank()) return emptyList()
        return runCatching { smileJson.decodeFromString(serializer, raw) }
            .getOrElse { indexFile.setAsideUnreadable(); emptyList() }
    }

    /**
     * The full list is written to a temporary file first, so a failure while encoding or writing
     * leaves the current index as it was.
     */
    private fun persist(records: List<ShareGallerySessionRecord>) {
        val temporary = File(directory, "${indexFile.name}.tmp")
        temporary.writeText(smileJson.encodeToString(serializer, records), Charsets.UTF_8)
        // The old index is deleted before the rename so the rename has no existing target to
        // replace, and if the delete fails the temporary file is removed and the old index stays
        // in place.
        if (indexFile.exists() && !indexFile.delete()) {
            temporary.delete()
            throw IllegalStateException("No se pudo reemplazar el índice de galería para compartir.")
        }
        check(temporary.renameTo(indexFile)) {
            "No se pudo guardar el índice de galería para compartir."
        }
    }
}
