/*
 * Enumerates the print-queue panel's states, from idle and queuing through waiting for sessions
 * and automatic sending to failure or disabled; Idle, Queuing, Failed and Disabled carry no job.
 */
package com.tellalin.smilebooth.print

/** Estado del panel de la cola de impresión. */
sealed interface PrintQueueUiState {
    data object Idle : PrintQueueUiState
    data object Queuing : PrintQueueUiState
    data class Waiting(val job: PrintJobRecord, val received: Int, val required: Int) : PrintQueueUiState
    data class Ready(val job: PrintJobRecord) : PrintQueueUiState
    data class AutoSending(val job: PrintJobRecord) : PrintQueueUiState
    data class AutoSent(val job: PrintJobRecord, val receiptId: String) : PrintQueueUiState
    /**
     * The job is nullable, so this state can be shown without any job record.
     */
    data class AutoPending(val job: PrintJobRecord?, val message: String) : PrintQueueUiState
    data class Failed(val message: String) : PrintQueueUiState
    data object Disabled : PrintQueueUiState
}
