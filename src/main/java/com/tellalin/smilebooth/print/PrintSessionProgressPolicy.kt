/*
 * Turns a job record into its visible progress, with the required session count fixed by the job's
 * kind.
 */
package com.tellalin.smilebooth.print

object PrintSessionProgressPolicy {
    fun requiredSessions(kind: PrintJobKind): Int = when (kind) {
        PrintJobKind.POSTAL_4X6,
        PrintJobKind.DUPLICATED_STRIP_4X6 -> 1
        PrintJobKind.PAIRED_STRIPS_4X6 -> 2
        PrintJobKind.MINI_POLAROID_SHEET_4X6 -> 4
    }

    fun from(job: PrintJobRecord): PrintSessionProgress {
        val required = requiredSessions(job.kind)
        // Extra paths are clamped, so 5 paths on a 4-session sheet give 4/4 and pass the range
        // check; ready comes from status alone, not the count.
        return PrintSessionProgress(
            received = job.sourceFilePaths.size.coerceIn(0, required),
            required = required,
            ready = job.status == PrintJobStatus.READY ||
                job.status == PrintJobStatus.SENDING ||
                job.status == PrintJobStatus.SENT,
        )
    }
}
