/*
 * Serializable status endpoint body holding an ok flag, the identity and the status.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

@Serializable
data class PrintAssistantPublicStatus(
    val ok: Boolean,
    val assistant: PrintAssistantIdentity,
    val status: PrintAssistantStatus,
)
