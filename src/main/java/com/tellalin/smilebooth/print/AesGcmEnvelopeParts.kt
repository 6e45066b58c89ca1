/*
 * Bundles the nonce, ciphertext and authentication tag of an AES-GCM envelope.
 */
package com.tellalin.smilebooth.print

data class AesGcmEnvelopeParts(
    val nonce: ByteArray,
    val ciphertext: ByteArray,
    val tag: ByteArray,
)
