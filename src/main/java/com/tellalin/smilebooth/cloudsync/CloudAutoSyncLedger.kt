/*
 * Keeps a JSON ledger of local files queued for cloud upload, one item per event and file path.
 * Each item moves between PENDING, UPLOADING, UPLOADED and FAILED through the mark methods, which
 * all go through update(). Every public method takes one lock and reloads the whole file, and
 * every change rewrites it through a temporary file. recoverInterruptedUploads is meant to run
 * before processing starts, so items stuck in UPLOADING become eligible again. Callers pick work
 * with nextEligible, call markUploading, and then call markUploaded or markFailed with a retry
 * time.
 */
package com.tellalin.smilebooth.cloudsync

import android.content.Context
import com.tellalin.smilebooth.composer.RenderedArtifact
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import java.io.File
import java.time.Instant
import java.util.UUID

class CloudAutoSyncLedger(context: Context) {
    private val lock = Any()
    private val directory = File(context.filesDir, "SmileBooth/SmileCloudAutoSync")
    private val file = File(directory, "upload-ledger.json")

    /**
     * Resets every UPLOADING item to PENDING with no retry delay and keeps its id and idempotency
     * key. The file is only rewritten if at least one item changed.
     */
    fun recoverInterruptedUploads() = synchronized(lock) {
        val ledger = load()
        val recovered = ledger.items.map { item ->
            if (item.state == CloudUploadState.UPLOADING) {
                item.copy(
                    state = CloudUploadState.PENDING,
                    nextAttemptAtEpochMillis = null,
                    lastError = "La app se cerró durante la subida; se reintentará con la misma idempotencia.",
                )
            } else item
        }
        if (recovered != ledger.items) persist(CloudUploadLedgerFile(recovered))
    }

    /**
     * Enqueues a rendered artifact using its path, name and size, stamped with the current time.
     */
    fun enqueue(eventId: String, mediaKind: String, artifact: RenderedArtifact): CloudUploadItem =
        enqueueLocalArtifact(
            eventId = eventId,
            mediaKind = mediaKind,
            filePath = artifact.filePath,
            fileName = artifact.fileName,
            sizeBytes = artifact.sizeBytes,
            createdAt = Instant.now(),
        )

    fun enqueueLocalArtifact(
        eventId: String,
        mediaKind: String,
        filePath: String,
        fileName: String,
        sizeBytes: Long,
        createdAt: Instant,
    ): CloudUploadItem = synchronized(lock) {
        val ledger = load()
        // Enqueuing the same event and file path twice returns the existing item unchanged,
        // whatever its state, and writes nothing.
        ledger.items.firstOrNull { it.eventId == eventId && it.filePath == filePath }?.let { return@synchronized it }
        val id = UUID.randomUUID().toString()
        val item = CloudUploadItem(
            id = id,
            eventId = eventId,
            mediaKind = mediaKind,
            filePath = filePath,
            fileName = fileName,
            idempotencyKey = "photo:$id",
            createdAt = createdAt.toString(),
            sizeBytes = sizeBytes,
        )
        persist(CloudUploadLedgerFile(ledger.items + item))
        item
    }

    /**
     * Returns the eligible item with the smallest createdAt text, or null. A null
     * nextAttemptAtEpochMillis counts as 0 and is always due. For example, an item with
     * nextAttempt 5000 is skipped at now 4000 and returned at now 5000.
     */
    fun nextEligible(eventId: String, nowMillis: Long = System.currentTimeMillis()): CloudUploadItem? = synchronized(lock) {
        load().items
            .asSequence()
            .filter { it.eventId == eventId }
            .filter { it.state == CloudUploadState.PENDING || it.state == CloudUploadState.FAILED }
            .filter { (it.nextAttemptAtEpochMillis ?: 0L) <= nowMillis }
            .minByOrNull { it.createdAt }
    }

    /**
     * Uses the same due test as nextEligible across all events. The linked set drops duplicate
     * event ids and keeps the order in which they first appear.
     */
    fun pendingEventIds(nowMillis: Long = System.currentTimeMillis()): Set<String> = synchronized(lock) {
        load().items
            .filter { (it.state == CloudUploadState.PENDING || it.state == CloudUploadState.FAILED) && (it.nextAttemptAtEpochMillis ?: 0L) <= nowMillis }
            .mapTo(linkedSetOf()) { it.eventId }
    }

    /**
     * Counts one more attempt and clears both the retry time and the last error, so an interrupted
     * upload later shows only the recovery message.
     */
    fun markUploading(id: String): CloudUploadItem? = update(id) { item ->
        item.copy(
            state = CloudUploadState.UPLOADING,
            attempts = item.attempts + 1,
            lastAttemptAt = Instant.now().toString(),
            nextAttemptAtEpochMillis = null,
            lastError = null,
        )
    }

    fun markUploaded(id: String, remotePath: String): CloudUploadItem? = update(id) { item ->
        item.copy(
            state = CloudUploadState.UPLOADED,
            nextAttemptAtEpochMillis = null,
            uploadedAt = Instant.now().toString(),
            remotePath = remotePath,
            lastError = null,
        )
    }

    /**
     * Keeps the attempt count and stores the caller's retry time. nextEligible skips the item
     * until that time.
     */
    fun markFailed(id: String, message: String, nextAttemptAtMillis: Long): CloudUploadItem? = update(id) { item ->
        item.copy(
            state = CloudUploadState.FAILED,
            nextAttemptAtEpochMillis = nextAttemptAtMillis,
            lastError = message,
        )
    }

    /**
     * UPLOADING items count as pending. lastError comes from the latest item in ledger order that
     * has a non-blank error, even if that item has since been uploaded.
     */
    fun counts(eventId: String): CloudUploadCounts = synchronized(lock) {
        val items = load().items.filter { it.eventId == eventId }
        CloudUploadCounts(
            pending = items.count { it.state == CloudUploadState.PENDING || it.state == CloudUploadState.UPLOADING },
            uploaded = items.count { it.state == CloudUploadState.UPLOADED },
            failed = items.count { it.state == CloudUploadState.FAILED },
            lastError = items.asReversed().firstOrNull { !it.lastError.isNullOrBlank() }?.lastError,
        )
    }

    private fun update(id: String, mutation: (CloudUploadItem) -> CloudUploadItem): CloudUploadItem? = synchronized(lock) {
        var updated: CloudUploadItem? = null
        val items = load().items.map { item ->
            if (item.id == id) mutation(item).also { updated = it } else item
        }
        // An unknown id leaves the file untouched and returns null.
        if (updated != null) persist(CloudUploadLedgerFile(items))
        updated
    }

    /**
     * A missing or corrupt ledger reads as empty; a corrupt one is set aside first, so the next
     * persist does not destroy its entries.
     */
    private fun load(): CloudUploadLedgerFile {
        if (!file.isFile) return CloudUploadLedgerFile()
        return runCatching {
            smileJson.decodeFromString<CloudUploadLedgerFile>(file.readText(Charsets.UTF_8))
        }.getOrElse { file.setAsideUnreadable(); CloudUploadLedgerFile() }
    }

    private fun persist(state: CloudUploadLedgerFile) {
        directory.mkdirs()
        val text = smileJson.encodeToString(CloudUploadLedgerFile.serializer(), state)
        val temporary = File(directory, "upload-ledger.json.tmp")
        temporary.writeText(text, Charsets.UTF_8)
        // Same temporary-file rename as the binding store, with a direct write as fallback when
        // the rename fails.
        if (!temporary.renameTo(file)) {
            file.writeText(text, Charsets.UTF_8)
            temporary.delete()
        }
    }
}
