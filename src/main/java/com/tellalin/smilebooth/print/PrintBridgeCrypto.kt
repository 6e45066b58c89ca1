/*
 * Stateless helpers over the JCA. A session pairs an ephemeral private key with the peer's X.509
 * key in sharedSecret and turns the result into an AES key with deriveLanKey. Only then does it
 * seal or open messages with the GCM pair. The assistant's signatures are checked separately
 * against its JWK key. The only shared state is one SecureRandom and the curve parameters, which
 * are built on the first JWK parse.
 */
package com.tellalin.smilebooth.print

import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.X509EncodedKeySpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * P-256 keys, ECDH, HKDF-SHA256 and AES-256-GCM for the LAN channel to Smile Print. Ephemeral
 * public keys travel X.509-encoded; the assistant's long-term key is a JWK; signatures are raw r‖s.
 */
object PrintBridgeCrypto {
    private const val TAG_BYTES = 16
    private const val NONCE_BYTES = 12
    private val random = SecureRandom()

    private val p256: ECParameterSpec by lazy {
        AlgorithmParameters.getInstance("EC").apply { init(ECGenParameterSpec("secp256r1")) }
            .getParameterSpec(ECParameterSpec::class.java)
    }

    fun generateEphemeralKeyPair(): KeyPair =
        KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()

    fun parseEphemeralPublicKey(encoded: ByteArray): PublicKey =
        KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(encoded))

    fun parseAssistantSigningKey(jwk: PrintAssistantPublicKey): PublicKey {
        val decoder = Base64.getUrlDecoder()
        // BigInteger(1, …) reads each coordinate as unsigned, so a first byte with its high bit
        // set does not make the value negative.
        val point = ECPoint(BigInteger(1, decoder.decode(jwk.x)), BigInteger(1, decoder.decode(jwk.y)))
        return KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, p256))
    }

    /** Checks a 64-byte r‖s signature over SHA-256 of [data]; any other length fails. */
    fun verifyRawP256Signature(key: PublicKey, data: ByteArray, signature: ByteArray): Boolean {
        // The length is checked first because rawToDer splits the signature at fixed 32-byte
        // offsets.
        if (signature.size != 64) return false
        // Any exception, such as a key of the wrong type or a DER the verifier rejects, becomes
        // false instead of propagating.
        return runCatching {
            Signature.getInstance("SHA256withECDSA").run {
                initVerify(key)
                update(data)
                verify(rawToDer(signature))
            }
        }.getOrDefault(false)
    }

    fun sharedSecret(privateKey: PrivateKey, publicKey: PublicKey): ByteArray =
        KeyAgreement.getInstance("ECDH").run {
            init(privateKey)
            doPhase(publicKey, true)
            generateSecret()
        }

    /** HKDF-SHA256 (empty salt, info "SMILE-LAN-1") of the ECDH secret into a 32-byte AES key. */
    fun deriveLanKey(sharedSecret: ByteArray): SecretKey {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(sharedSecret)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        // One HMAC block, T(1) = HMAC(PRK, info ‖ 0x01), already yields 32 bytes, exactly an
        // AES-256 key, so no further expansion rounds are needed.
        val okm = mac.doFinal("SMILE-LAN-1".toByteArray(Charsets.UTF_8) + byteArrayOf(1))
        return SecretKeySpec(okm, "AES")
    }

    fun encryptAesGcm(key: SecretKey, plaintext: ByteArray, aad: ByteArray): AesGcmEnvelopeParts {
        // Each call gets a fresh random 12-byte nonce, since GCM must never repeat a nonce under
        // one key.
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val sealed = Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, nonce))
            updateAAD(aad)
            doFinal(plaintext)
        }
        // doFinal returns the ciphertext followed by the 16-byte tag; for example, a 100-byte
        // plaintext yields 116 bytes, split into 100 and 16.
        return AesGcmEnvelopeParts(
            nonce = nonce,
            ciphertext = sealed.copyOfRange(0, sealed.size - TAG_BYTES),
            tag = sealed.copyOfRange(sealed.size - TAG_BYTES, sealed.size),
        )
    }

    fun decryptAesGcm(key: SecretKey, nonce: ByteArray, ciphertext: ByteArray, tag: ByteArray, aad: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BYTES * 8, nonce))
            updateAAD(aad)
            // The tag is rejoined to the ciphertext as the cipher expects; a wrong key, nonce, AAD
            // or tag makes doFinal throw AEADBadTagException.
            doFinal(ciphertext + tag)
        }

    /** r‖s (32 bytes each) to the DER SEQUENCE of two INTEGERs that Signature expects. */
    private fun rawToDer(raw: ByteArray): ByteArray {
        fun integer(half: ByteArray): ByteArray {
            // toByteArray drops leading zero bytes and adds a 0x00 byte when the high bit is set,
            // so each INTEGER holds 1 to 33 bytes. The body is then at most 70 bytes, well under
            // 128, so single-byte DER lengths suffice.
            val value = BigInteger(1, half).toByteArray()
            return byteArrayOf(0x02, value.size.toByte()) + value
        }
        val body = integer(raw.copyOfRange(0, 32)) + integer(raw.copyOfRange(32, 64))
        return byteArrayOf(0x30, body.size.toByte()) + body
    }
}
