/*
 * Serializable record describing a print assistant: id, name, version, protocol number and public
 * key.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

@Serializable
data class PrintAssistantIdentity(
    val assistantId: String,
    val name: String,
    val version: String,
    val protocolVersion: Int,
    val publicKey: PrintAssistantPublicKey
)
