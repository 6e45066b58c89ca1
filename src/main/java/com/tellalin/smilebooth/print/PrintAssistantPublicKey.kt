/*
 * Serializable public key fields; the probe accepts only kty EC with crv P-256.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

@Serializable
data class PrintAssistantPublicKey(
    val kty: String,
    val crv: String,
    val x: String,
    val y: String,
)
