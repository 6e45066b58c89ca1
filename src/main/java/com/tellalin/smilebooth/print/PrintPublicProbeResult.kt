package com.tellalin.smilebooth.print

/** Resultado de comprobar un alta pública. */
data class PrintPublicProbeResult(
    val service: DiscoveredPrintAssistant,
    val identity: PrintAssistantIdentity,
    val status: PrintAssistantStatus,
)
