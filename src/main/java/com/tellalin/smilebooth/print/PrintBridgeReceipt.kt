package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

/**
 * The assistant's answer to a job; duplicate is true when it already had this job id.
 */
@Serializable
data class PrintBridgeReceipt(
    val ok: Boolean,
    val receiptID: String,
    val duplicate: Boolean? = null,
)
