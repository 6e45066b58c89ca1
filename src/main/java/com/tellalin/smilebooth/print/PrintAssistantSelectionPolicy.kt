package com.tellalin.smilebooth.print

object PrintAssistantSelectionPolicy {
    fun choose(
        services: List<DiscoveredPrintAssistant>,
        preferredAssistantId: String?,
    ): DiscoveredPrintAssistant? {
        // A saved preference is binding: if that assistant is missing, return null rather than
        // falling back.
        preferredAssistantId?.let { preferred ->
            return services.firstOrNull { it.assistantId == preferred }
        }
        // Without a preference, only pick automatically when exactly one assistant was found.
        return services.singleOrNull()
    }
}
