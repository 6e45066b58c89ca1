/*
 * Describes an event's cloud auto-sync state: a phase, upload counters, the last error and an
 * optional gallery link, with a Spanish display title per phase.
 */
package com.tellalin.smilebooth.cloudsync

data class CloudAutoSyncStatus(
    val eventId: String,
    val phase: CloudAutoSyncPhase,
    val pending: Int = 0,
    val uploaded: Int = 0,
    val failed: Int = 0,
    val lastError: String? = null,
    val galleryUrl: String? = null,
) {
    /**
     * Recomputed on each read and used as an expression, so it must stay exhaustive: a new phase
     * needs its own label.
     */
    val title: String get() = when (phase) {
        CloudAutoSyncPhase.DISABLED -> "Desactivado"
        CloudAutoSyncPhase.LOCAL -> "Local"
        CloudAutoSyncPhase.PENDING -> "Pendiente"
        CloudAutoSyncPhase.PREPARING -> "Preparando Smile Cloud…"
        CloudAutoSyncPhase.UPLOADING -> "Subiendo…"
        CloudAutoSyncPhase.SYNCHRONIZED -> "Sincronizado ✓"
        CloudAutoSyncPhase.OFFLINE -> "Offline · pendiente"
        CloudAutoSyncPhase.ERROR -> "Error · reintento pendiente"
    }

    companion object {
        /**
         * Counters start at zero; error and gallery link are null.
         */
        fun disabled(eventId: String) = CloudAutoSyncStatus(
            eventId = eventId,
            phase = CloudAutoSyncPhase.DISABLED,
        )
    }
}
