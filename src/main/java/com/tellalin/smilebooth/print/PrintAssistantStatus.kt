/*
 * Holds an assistant's reported state decoded from JSON; fields with defaults may be absent, but
 * id, name, version and printerAvailable are required.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

@Serializable
data class PrintAssistantStatus(
    val assistantId: String,
    val assistantName: String,
    val version: String,
    val businessId: String? = null,
    val printerName: String? = null,
    val printerAvailable: Boolean,
    val profiles: Map<String, Boolean> = emptyMap(),
    val connectedDevices: Int = 0,
    val queuePending: Int = 0,
    val cloudStatus: String = "unknown",
)
