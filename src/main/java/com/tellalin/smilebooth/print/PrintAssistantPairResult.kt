/*
 * Serializable pairing outcome: ok flag, pair token, authorizedUntil as plain string, business id,
 * nested assistant identity and status.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

@Serializable
data class PrintAssistantPairResult(
    val ok: Boolean,
    val pairToken: String,
    val authorizedUntil: String,
    val businessId: String,
    val assistant: PrintAssistantIdentity,
    val status: PrintAssistantStatus
)
