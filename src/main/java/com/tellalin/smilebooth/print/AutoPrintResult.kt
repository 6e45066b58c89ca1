/*
 * Possible outcomes of one auto-print attempt.
 */
package com.tellalin.smilebooth.print

sealed interface AutoPrintResult {
    data object Disabled : AutoPrintResult
    data object NothingToSend : AutoPrintResult
    data class Sent(val job: PrintJobRecord, val receiptId: String, val duplicate: Boolean) : AutoPrintResult
    /**
     * The job is nullable, so a Pending result may carry only a message.
     */
    data class Pending(val job: PrintJobRecord?, val message: String) : AutoPrintResult
}
