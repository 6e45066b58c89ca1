package com.tellalin.smilebooth.print

/** Resultado de incorporar una sesión a un trabajo de impresión. */
sealed interface PrintQueueMutation {
    data class Waiting(
        val job: PrintJobRecord,
        val received: Int,
        val required: Int,
    ) : PrintQueueMutation

    data class Ready(val job: PrintJobRecord) : PrintQueueMutation

    /**
     * Still carries the job when the mutation left it as it was.
     */
    data class Unchanged(val job: PrintJobRecord) : PrintQueueMutation
}
