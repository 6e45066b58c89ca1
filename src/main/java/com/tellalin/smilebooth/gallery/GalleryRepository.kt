/*
 * Keeps an index of composed booth sessions as one JSON list in a single file under the app's
 * files directory, loading and rewriting the whole list on each call. register adds a record per
 * composed result, attachProductionJob later links a print job to the records whose gallery file
 * it used, removeFromGallery drops one by id, and sessions lists them newest first. Every public
 * method is synchronized on the instance, so one method's load-modify-persist cycle can't
 * interleave with another's on the same repository. persist writes a sibling temporary file and
 * renames it over the index.
 */
package com.tellalin.smilebooth.gallery

import android.content.Context
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.print.PrintJobRecord
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

class GalleryRepository(context: Context) {
    /**
     * Created at construction so the temporary index file written by persist finds its directory.
     */
    private val directory: File = File(context.filesDir, "SmileBooth/Gallery").apply { mkdirs() }
    private val indexFile: File = File(directory, "gallery-sessions.json")
    private val serializer = ListSerializer(GallerySessionRecord.serializer())

    @Synchronized
    fun sessions(eventId: String? = null): List<GallerySessionRecord> {
        // A null eventId keeps every record; records with equal createdAt keep their stored order
        // because the sort is stable.
        return load()
            .filter { eventId == null || it.eventId == eventId }
            .sortedByDescending { it.createdAt }
    }

    @Synchronized
    fun register(event: PhotoboothEvent, result: SessionComposedResult): GallerySessionRecord {
        val records = load().toMutableList()
        // Registering the same composed result again returns the stored record instead of adding a
        // duplicate; the match is on the gallery file path only.
        records.firstOrNull { it.galleryFilePath == result.gallery.filePath }?.let { return it }
        // The asset that later feeds printing depends on format: postal prints the gallery image
        // itself, double strip prints the separate print sheet, and strip and mini polaroid store
        // none, leaving the three print fields null until attachProductionJob sets them.
        val productionAsset = when (event.selectedFormat) {
            PhotoFormat.POSTAL -> result.gallery
            PhotoFormat.DOUBLE_STRIP -> result.printSheet
            PhotoFormat.STRIP, PhotoFormat.MINI_POLAROID -> null
        }
        val sessionRecord = GallerySessionRecord(
            id = UUID.randomUUID().toString(),
            eventId = event.id,
            eventName = event.name,
            formatRaw = event.selectedFormat.rawValue,
            galleryFilePath = result.gallery.filePath,
            previewFilePath = result.gallery.filePath,
            width = result.gallery.width,
            height = result.gallery.height,
            sizeBytes = result.gallery.sizeBytes,
            createdAt = Instant.now(),
            printProductionFilePath = productionAsset?.filePath,
            printPixelWidth = productionAsset?.width,
            printPixelHeight = productionAsset?.height,
        )
        records.add(sessionRecord)
        persist(records)
        return sessionRecord
    }

    @Synchronized
    fun attachProductionJob(job: PrintJobRecord) {
        // A job with no production file or no source paths changes nothing and writes nothing.
        val productionPath = job.productionFilePath ?: return
        val sourcePaths = job.sourceFilePaths.toSet()
        if (sourcePaths.isEmpty()) return
        val records = load().toMutableList()
        // Builds (index, updated copy) pairs so only matching records are replaced in place; every
        // record whose gallery path is among the job's sources gets the same job id, production
        // file and pixel size, e.g. a job with two matching source paths updates two records.
        val updated = records.mapIndexed { index, record ->
            if (record.galleryFilePath in sourcePaths) {
                index to record.copy(
                    printJobId = job.id,
                    printProductionFilePath = productionPath,
                    printPixelWidth = job.pixelWidth,
                    printPixelHeight = job.pixelHeight,
                )
            } else null
        }.filterNotNull()
        // Only writes when at least one record matched, so unrelated jobs leave the index file
        // untouched.
        if (updated.isNotEmpty()) {
            updated.forEach { (index, record) -> records[index] = record }
            persist(records)
        }
    }

    @Synchronized
    fun removeFromGallery(recordId: String) {
        val records = load()
        val filtered = records.filter { it.id != recordId }
        // An unknown id leaves the list the same size, so nothing is written.
        if (filtered.size != records.size) persist(filtered)
    }

    private fun load(): List<GallerySessionRecord> {
        // A missing, unreadable, blank or undecodable index reads as an empty list. An unreadable
        // or undecodable one is set aside first, so the next persist does not destroy its records.
        if (!indexFile.exists()) return emptyList()
        return runCatching { indexFile.readText(Charsets.UTF_8) }
            .mapCatching { raw ->
                if (raw.isBlank()) emptyList() else smileJson.decodeFromString(serializer, raw)
            }
            .getOrElse { indexFile.setAsideUnreadable(); emptyList() }
    }

    private fun persist(records: List<GallerySessionRecord>) {
        // The JSON is encoded before anything touches disk, and a failed write only damages the
        // .tmp file, leaving the current index as it was.
        val temporaryFile = File(directory, "${indexFile.name}.tmp")
        temporaryFile.writeText(
            smileJson.encodeToString(serializer, records),
            Charsets.UTF_8,
        )
        // File.renameTo does not promise to replace an existing target, so the old index is
        // deleted first; if that fails the temp file is removed and the call throws with the old
        // index still in place.
        if (indexFile.exists() && !indexFile.delete()) {
            temporaryFile.delete()
            throw IllegalStateException("No se pudo reemplazar el índice de galería.")
        }
        // A failed rename throws to the caller, so the change made by this call is not reported as
        // saved.
        if (!temporaryFile.renameTo(indexFile)) {
            throw IllegalStateException("No se pudo guardar el índice de galería.")
        }
    }
}
