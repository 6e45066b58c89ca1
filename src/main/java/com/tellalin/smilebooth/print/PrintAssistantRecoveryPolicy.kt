/*
 * Probe again when the assistant ID or endpoint differs from the last probe, or when no public
 * status is held yet.
 */
package com.tellalin.smilebooth.print

object PrintAssistantRecoveryPolicy {
    fun shouldProbe(
        service: DiscoveredPrintAssistant,
        lastProbedAssistantId: String?,
        lastProbedEndpoint: String?,
        hasPublicStatus: Boolean,
    ): Boolean =
        lastProbedAssistantId != service.assistantId ||
            lastProbedEndpoint != service.endpointDescription ||
            !hasPublicStatus
}
