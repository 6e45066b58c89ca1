package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

/**
 * Heartbeat del assistant de impresión: estado del device, identidad opcional del assistant y su estado.
 */
@Serializable
data class PrintAssistantHeartbeat(
    val ok: Boolean,
    val device: Device,
    val assistant: PrintAssistantIdentity? = null,
    val status: PrintAssistantStatus,
) {
    /**
     * All three fields are required when decoding; state accepts any text, unchecked against fixed
     * values.
     */
    @Serializable
    data class Device(
        val deviceId: String,
        val name: String,
        val state: String,
    )
}
