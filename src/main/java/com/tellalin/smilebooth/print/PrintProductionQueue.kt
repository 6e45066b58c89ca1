/*
 * Keeps a per-event print queue as a list of job records stored in one JSON file in app storage.
 * Every public method is synchronized and follows the same cycle: load the whole list, change it,
 * persist the whole list. register turns a composed session into a job, and its path depends on
 * the event's photo format. Postal and double-strip results become READY at once, while strips
 * wait to be paired and mini polaroids wait to be grouped in fours before a 4×6 sheet is composed.
 * The send flow then moves a job through markSending, markSent, markError or markReadyForRetry,
 * each found by id.
 */
package com.tellalin.smilebooth.print

import android.content.Context
import com.tellalin.smilebooth.camera.PhotoHqPolicy
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.builtins.ListSerializer

class PrintProductionQueue(
    context: Context,
    private val sheetComposer: PrintSheetComposer = PrintSheetComposer(context),
) {
    /**
     * The folder is created when the queue is constructed; persist creates it again in case it was
     * removed later.
     */
    private val directory = File(context.filesDir, "SmileBooth/PrintQueue").apply { mkdirs() }
    private val jobsFile = File(directory, "print-jobs.json")
    private val serializer = ListSerializer(PrintJobRecord.serializer())

    /**
     * A null eventId returns jobs from all events. queueOrder is numbered per event, so in that
     * case jobs from different events share order values and createdAt breaks the ties.
     */
    @Synchronized
    fun jobs(eventId: String? = null): List<PrintJobRecord> = load()
        .filter { eventId == null || it.eventId == eventId }
        .sortedWith(compareBy(PrintJobRecord::queueOrder).thenBy(PrintJobRecord::createdAt))

    @Synchronized
    fun register(event: PhotoboothEvent, result: SessionComposedResult): PrintQueueMutation {
        val current = load().toMutableList()
        // A source file that is already queued returns its existing job unchanged.
        val duplicate = current.firstOrNull { result.gallery.filePath in it.sourceFilePaths }
        if (duplicate != null) return PrintQueueMutation.Unchanged(duplicate)
        // Only the POSTAL and DOUBLE_STRIP branches read the policy's kind; the strip and mini
        // branches set their own kinds.
        val policy = PrintProductionPolicies.forFormat(event.selectedFormat)
        // The order is computed up front, but it is used only when a new job is created. A frame
        // that joins an open strip or mini job keeps that job's existing order.
        val order = nextOrder(event.id, current)
        val now = Instant.now()
        // Print sheets are composed with the JPEG quality of the event's selected profile.
        val jpegQuality = PhotoHqPolicy.profile(event.captureSettings.photoHqEnabled).outputJpegQuality
        val mutation = when (event.selectedFormat) {
            // A postal photo needs no sheet, so the gallery file itself is the production file,
            // with its own pixel size.
            PhotoFormat.POSTAL -> PrintJobRecord(
                id = UUID.randomUUID().toString(), eventId = event.id, queueOrder = order,
                kind = policy.kind, status = PrintJobStatus.READY,
                sourceFilePaths = listOf(result.gallery.filePath),
                productionFilePath = result.gallery.filePath, pixelWidth = result.gallery.width,
                pixelHeight = result.gallery.height, createdAt = now, updatedAt = now,
            ).also(current::add).let(PrintQueueMutation::Ready)
            PhotoFormat.DOUBLE_STRIP -> {
                // error throws IllegalStateException, which propagates out of register before
                // anything is persisted.
                val sheet = result.printSheet ?: error("La Tira doble no produjo su hoja 4×6.")
                PrintJobRecord(
                    id = UUID.randomUUID().toString(), eventId = event.id, queueOrder = order,
                    kind = policy.kind, status = PrintJobStatus.READY,
                    sourceFilePaths = listOf(result.gallery.filePath),
                    productionFilePath = sheet.filePath, pixelWidth = sheet.width,
                    pixelHeight = sheet.height, createdAt = now, updatedAt = now,
                ).also(current::add).let(PrintQueueMutation::Ready)
            }
            PhotoFormat.STRIP -> registerStrip(event, result.gallery.filePath, current, order, now, jpegQuality)
            PhotoFormat.MINI_POLAROID -> registerMini(event, result.gallery.filePath, current, order, now, jpegQuality)
        }
        persist(current)
        return mutation
    }

    /**
     * Queues an existing physical sheet again as a new READY job without
     * recomposing it; receipt and error state start empty.
     */
    @Synchronized
    fun enqueueReprint(
        eventId: String,
        kind: PrintJobKind,
        productionFilePath: String,
        sourceFilePaths: List<String>,
        pixelWidth: Int = 1200,
        pixelHeight: Int = 1800,
    ): PrintJobRecord {
        // Fails with IllegalArgumentException when the path is missing or is a directory. The
        // default 1200×1800 size matches the size register gives composed sheets.
        require(File(productionFilePath).isFile) { "La hoja física para reimprimir ya no existe." }
        val current = load().toMutableList()
        val now = Instant.now()
        val job = PrintJobRecord(
            id = UUID.randomUUID().toString(),
            eventId = eventId,
            queueOrder = nextOrder(eventId, current),
            kind = kind,
            status = PrintJobStatus.READY,
            sourceFilePaths = sourceFilePaths,
            productionFilePath = productionFilePath,
            pixelWidth = pixelWidth,
            pixelHeight = pixelHeight,
            createdAt = now,
            updatedAt = now,
        )
        current += job
        persist(current)
        return job
    }

    @Synchronized
    fun markSending(jobId: String): PrintJobRecord {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.id == jobId }
        require(index >= 0) { "Trabajo de impresión no encontrado." }
        // SENDING is accepted again, so a repeated send attempt on the same job passes.
        // AWAITING_COMPLETION and SENT jobs are rejected.
        require(
            current[index].status == PrintJobStatus.READY ||
                current[index].status == PrintJobStatus.ERROR ||
                current[index].status == PrintJobStatus.SENDING,
        ) { "El trabajo no está listo para envío." }
        // Any error message left by an earlier failed attempt is cleared when sending starts
        // again.
        current[index] = current[index].copy(
            status = PrintJobStatus.SENDING,
            updatedAt = Instant.now(),
            errorMessage = null,
        )
        persist(current)
        return current[index]
    }

    /**
     * Returns a job to READY for a manual retry. A job already marked SENT is
     * returned untouched.
     */
    @Synchronized
    fun markReadyForRetry(jobId: String, message: String): PrintJobRecord {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.id == jobId }
        require(index >= 0) { "Trabajo de impresión no encontrado." }
        // Returning early keeps a delivered job from being put back in the queue and printed
        // twice.
        if (current[index].status == PrintJobStatus.SENT) return current[index]
        current[index] = current[index].copy(
            status = PrintJobStatus.READY,
            errorMessage = message,
            updatedAt = Instant.now(),
        )
        persist(current)
        return current[index]
    }

    @Synchronized
    fun markSent(jobId: String, receiptId: String): PrintJobRecord {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.id == jobId }
        require(index >= 0) { "Trabajo de impresión no encontrado." }
        // The current status is not checked, so any job found by id becomes SENT and records the
        // receipt.
        current[index] = current[index].copy(
            status = PrintJobStatus.SENT, remoteReceiptId = receiptId, updatedAt = Instant.now(),
            errorMessage = null,
        )
        persist(current)
        return current[index]
    }

    @Synchronized
    fun markError(jobId: String, message: String): PrintJobRecord {
        val current = load().toMutableList()
        val index = current.indexOfFirst { it.id == jobId }
        require(index >= 0) { "Trabajo de impresión no encontrado." }
        // The status is not checked here either, and the existing receipt id is kept.
        current[index] = current[index].copy(
            status = PrintJobStatus.ERROR, errorMessage = message, updatedAt = Instant.now(),
        )
        persist(current)
        return current[index]
    }

    private fun registerStrip(
        event: PhotoboothEvent, sourcePath: String, current: MutableList<PrintJobRecord>,
        order: Int, now: Instant, jpegQuality: Int,
    ): PrintQueueMutation {
        // Picks the lowest-ordered open strip job of this event that holds exactly one frame. If
        // several exist, the oldest one is completed first.
        val index = current.indices
            .filter {
                current[it].eventId == event.id &&
                    current[it].kind == PrintJobKind.PAIRED_STRIPS_4X6 &&
                    current[it].status == PrintJobStatus.AWAITING_COMPLETION &&
                    current[it].sourceFilePaths.size == 1
            }
            .minByOrNull { current[it].queueOrder }
        if (index == null) {
            val job = PrintJobRecord(
                id = UUID.randomUUID().toString(), eventId = event.id, queueOrder = order,
                kind = PrintJobKind.PAIRED_STRIPS_4X6, status = PrintJobStatus.AWAITING_COMPLETION,
                sourceFilePaths = listOf(sourcePath), createdAt = now, updatedAt = now,
            )
            current += job
            // The counts 1 and 2 mean one of two strips is present.
            return PrintQueueMutation.Waiting(job, 1, 2)
        }
        val job = current[index]
        val sources = job.sourceFilePaths + sourcePath
        // The frame that was already waiting is passed first and the new frame second. If
        // composition throws, register exits before persist and the job stays waiting on disk.
        val output = sheetComposer.composePairedStrips(
            event.id, job.id, sources[0], sources[1], jpegQuality,
        )
        // The composed sheet is always recorded as 1200×1800, whatever the composer produced.
        val ready = job.copy(
            status = PrintJobStatus.READY, sourceFilePaths = sources,
            productionFilePath = output.absolutePath, pixelWidth = 1200,
            pixelHeight = 1800, updatedAt = now, errorMessage = null,
        )
        current[index] = ready
        return PrintQueueMutation.Ready(ready)
    }

    private fun registerMini(
        event: PhotoboothEvent, sourcePath: String, current: MutableList<PrintJobRecord>,
        order: Int, now: Instant, jpegQuality: Int,
    ): PrintQueueMutation {
        // An open mini-polaroid sheet collects four frames before it is composed.
        val index = current.indices
            .filter {
                // An open sheet has fewer than four frames. A job reaches four frames only in the
                // same step where it becomes READY.
                current[it].eventId == event.id &&
                    current[it].kind == PrintJobKind.MINI_POLAROID_SHEET_4X6 &&
                    current[it].status == PrintJobStatus.AWAITING_COMPLETION &&
                    current[it].sourceFilePaths.size < 4
            }
            .minByOrNull { current[it].queueOrder }
        if (index == null) {
            val job = PrintJobRecord(
                id = UUID.randomUUID().toString(), eventId = event.id, queueOrder = order,
                kind = PrintJobKind.MINI_POLAROID_SHEET_4X6,
                status = PrintJobStatus.AWAITING_COMPLETION,
                sourceFilePaths = listOf(sourcePath), createdAt = now, updatedAt = now,
            )
            current += job
            return PrintQueueMutation.Waiting(job, 1, 4)
        }
        val job = current[index]
        val sources = job.sourceFilePaths + sourcePath
        // For example, a job holding 2 frames plus the new one gives 3, which returns Waiting with
        // 3 of 4. A job holding 3 frames plus the new one gives 4, which goes on to composition.
        if (sources.size < 4) {
            val waiting = job.copy(sourceFilePaths = sources, updatedAt = now)
            current[index] = waiting
            return PrintQueueMutation.Waiting(waiting, sources.size, 4)
        }
        val output = sheetComposer.composeMiniPolaroids(event.id, job.id, sources, jpegQuality)
        val ready = job.copy(
            status = PrintJobStatus.READY, sourceFilePaths = sources,
            productionFilePath = output.absolutePath, pixelWidth = 1200,
            pixelHeight = 1800, updatedAt = now, errorMessage = null,
        )
        current[index] = ready
        return PrintQueueMutation.Ready(ready)
    }

    /**
     * Takes the highest order among this event's jobs and adds 1. Orders 1 and 3 give 4, and an
     * event with no jobs starts at 1. Gaps are never refilled.
     */
    private fun nextOrder(eventId: String, jobs: List<PrintJobRecord>): Int =
        (jobs.filter { it.eventId == eventId }.maxOfOrNull(PrintJobRecord::queueOrder) ?: 0) + 1

    /**
     * A missing, unreadable or unparsable jobs file is treated as an empty queue, so callers never
     * see a read error here. An unreadable or unparsable one is set aside first, so the next
     * persist does not destroy the jobs it held.
     */
    private fun load(): List<PrintJobRecord> = runCatching {
        // A missing file means an empty queue and is not an error, so it is never set aside.
        if (!jobsFile.exists()) emptyList()
        else smileJson.decodeFromString(serializer, jobsFile.readText(Charsets.UTF_8))
    }.getOrElse { jobsFile.setAsideUnreadable(); emptyList() }

    /**
     * Writing to a temporary file and then renaming it avoids leaving a half-written jobs file
     * whenever the rename succeeds.
     */
    private fun persist(jobs: List<PrintJobRecord>) {
        directory.mkdirs()
        val tmp = File(directory, "print-jobs.json.tmp")
        tmp.writeText(smileJson.encodeToString(serializer, jobs), Charsets.UTF_8)
        if (!tmp.renameTo(jobsFile)) {
            // If the rename fails, the JSON is written straight over the jobs file and the
            // temporary copy is removed.
            jobsFile.writeText(smileJson.encodeToString(serializer, jobs), Charsets.UTF_8)
            tmp.delete()
        }
    }
}
