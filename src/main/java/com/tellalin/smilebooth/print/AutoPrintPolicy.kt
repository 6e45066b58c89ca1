/*
 * Decides whether a print job may be sent automatically for a given event.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.events.model.PhotoboothEvent

object AutoPrintPolicy {
    fun isEligible(event: PhotoboothEvent, job: PrintJobRecord): Boolean {
        val enabledAt = event.autoPrintEnabledAt ?: return false
        // The job must belong to this event and not predate enabling auto-print, so older jobs are
        // never picked up.
        if (!event.isAutoPrintEnabled || job.eventId != event.id || job.createdAt.isBefore(enabledAt)) return false
        // Only READY, ERROR and SENDING jobs qualify; any other status is rejected.
        return job.status == PrintJobStatus.READY || job.status == PrintJobStatus.ERROR || job.status == PrintJobStatus.SENDING
    }
}
