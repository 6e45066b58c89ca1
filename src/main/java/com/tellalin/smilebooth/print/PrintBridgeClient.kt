/*
 * Talks to a print assistant on the local network over plain HTTP, wrapping every command in a
 * fresh encrypted session. pair, heartbeat and send each build a SecureCommand and hand it to
 * secureRequest. secureRequest posts an ephemeral public key and nonce to /api/v2/handshake,
 * checks the reply against the authorized identity and its signature over the handshake
 * transcript, derives a key from the two ephemeral keys, and posts the encrypted command to
 * /api/v2/secure. The decrypted reply is decoded into the caller's result type and checked for ok
 * and, for pair and heartbeat, a matching assistant id. No session state is kept between calls, so
 * each operation costs two HTTP round trips.
 */
package com.tellalin.smilebooth.print

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Maps each PrintJobKind to the string sent as the job payload's kind; the when is exhaustive, so
 * adding a kind requires a new wire string here.
 */
val PrintJobKind.wireValue: String
    get() = when (this) {
        PrintJobKind.POSTAL_4X6 -> "postal4x6"
        PrintJobKind.PAIRED_STRIPS_4X6 -> "pairedStrips4x6"
        PrintJobKind.DUPLICATED_STRIP_4X6 -> "duplicatedStrip4x6"
        PrintJobKind.MINI_POLAROID_SHEET_4X6 -> "miniPolaroidSheet4x6"
    }

class PrintBridgeClient {
    /**
     * Unknown response fields are ignored, null properties are left out of requests, and default
     * values are still written.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        explicitNulls = false
        encodeDefaults = true
    }

    fun pair(
        service: DiscoveredPrintAssistant,
        authorizedAssistant: PrintAssistantIdentity,
        licenseToken: String,
        deviceId: String,
        deviceName: String,
        appVersion: String
    ): PrintAssistantPairResult {
        // A blank license token is rejected before any network traffic; otherwise it is sent as
        // the authorization field of the pair command.
        if (licenseToken.isBlank()) throw IllegalArgumentException("La licencia Smile no está disponible.")
        val plaintext = secureRequest(
            service = service,
            authorizedAssistant = authorizedAssistant,
            command = SecureCommand(
                operation = "pair",
                authorization = licenseToken,
                deviceId = deviceId,
                deviceName = deviceName,
                appVersion = appVersion
            )
        )
        val result = json.decodeFromString<PrintAssistantPairResult>(plaintext)
        // Fails unless the assistant reports ok and pairs under the same id that discovery found,
        // so a reply naming another assistant is not accepted.
        if (!result.ok || result.assistant.assistantId != service.assistantId) {
            throw IllegalArgumentException("Smile Print devolvió un pairing inválido.")
        }
        return result
    }

    fun heartbeat(
        service: DiscoveredPrintAssistant,
        authorizedAssistant: PrintAssistantIdentity,
        pairToken: String,
        deviceId: String
    ): PrintAssistantHeartbeat {
        // Requires a non-blank pair token; the decoded status must carry the discovered
        // assistant's id.
        if (pairToken.isBlank()) throw IllegalArgumentException("Smile Print todavía no está vinculado.")
        val plaintext = secureRequest(
            service = service,
            authorizedAssistant = authorizedAssistant,
            command = SecureCommand(
                operation = "heartbeat",
                deviceId = deviceId,
                pairToken = pairToken
            )
        )
        val heartbeat = json.decodeFromString<PrintAssistantHeartbeat>(plaintext)
        if (!heartbeat.ok || heartbeat.status.assistantId != service.assistantId) {
            throw IllegalArgumentException("Heartbeat de Smile Print inválido.")
        }
        return heartbeat
    }

    fun send(
        service: DiscoveredPrintAssistant,
        authorizedAssistant: PrintAssistantIdentity,
        pairToken: String,
        deviceId: String,
        job: PrintJobRecord
    ): PrintBridgeReceipt {
        // Only READY, ERROR and SENDING jobs may be sent; any other status is rejected before the
        // file is touched.
        if (job.status != PrintJobStatus.READY && job.status != PrintJobStatus.ERROR && job.status != PrintJobStatus.SENDING) {
            throw IllegalArgumentException("El trabajo todavía no está listo para impresión.")
        }
        val path = job.productionFilePath ?: throw IllegalStateException("El trabajo no tiene archivo 4×6 listo.")
        val file = File(path)
        // A missing or zero-length production file is rejected; otherwise the whole file is read
        // into memory and sent as one payload.
        if (!file.exists() || file.length() <= 0L) throw IllegalArgumentException("El archivo de impresión no está disponible.")

        val bytes = file.readBytes()
        // Job and event ids are lowercased, and sha256 and imageBase64 are both computed from the
        // same byte array.
        val payload = PrintBridgeJobPayload(
            jobID = job.id.lowercase(),
            eventID = job.eventId.lowercase(),
            queueOrder = job.queueOrder,
            kind = job.kind.wireValue,
            fileName = file.name,
            pixelWidth = job.pixelWidth,
            pixelHeight = job.pixelHeight,
            sha256 = sha256Hex(bytes),
            imageBase64 = Base64.getEncoder().encodeToString(bytes)
        )
        val plaintext = secureRequest(
            service = service,
            authorizedAssistant = authorizedAssistant,
            command = SecureCommand(operation = "job", deviceId = deviceId, pairToken = pairToken, job = payload)
        )
        val receipt = json.decodeFromString<PrintBridgeReceipt>(plaintext)
        if (!receipt.ok) throw IllegalArgumentException("Smile Print rechazó el trabajo.")
        return receipt
    }

    private fun secureRequest(
        service: DiscoveredPrintAssistant,
        authorizedAssistant: PrintAssistantIdentity,
        command: SecureCommand
    ): String {
        // The stored identity must belong to the discovered service before any request is made.
        if (authorizedAssistant.assistantId != service.assistantId) {
            throw IllegalArgumentException("La identidad autorizada no coincide con Smile Print descubierto.")
        }
        // A new key pair and a random UUID nonce are created on every call, so each command runs
        // through its own handshake and session.
        val localEphemeral = PrintBridgeCrypto.generateEphemeralKeyPair()
        val localPublicKey = Base64.getEncoder().encodeToString(localEphemeral.public.encoded)
        val clientNonce = UUID.randomUUID().toString().lowercase()
        val handshake = postJson(
            service = service,
            path = "/api/v2/handshake",
            body = json.encodeToString(HandshakeRequest(localPublicKey, clientNonce))
        )
        val response = json.decodeFromString<HandshakeResponse>(handshake)
        // The handshake reply must name the same assistant and present the same long-term public
        // key as the authorized identity; a mismatch stops the request before anything is
        // encrypted.
        if (response.assistantId != authorizedAssistant.assistantId) {
            throw IllegalArgumentException("La identidad de Smile Print cambió.")
        }
        if (response.publicKey != authorizedAssistant.publicKey) {
            throw IllegalArgumentException("La clave pública de Smile Print cambió.")
        }
        val serverEphemeralBytes = Base64.getDecoder().decode(response.serverEphemeralPublicKey)
        val serverEphemeral = PrintBridgeCrypto.parseEphemeralPublicKey(serverEphemeralBytes)
        val assistantPublicKey = PrintBridgeCrypto.parseAssistantSigningKey(authorizedAssistant.publicKey)
        // The assistant signs this handshake transcript with its long-term key.
        val transcript = listOf(
            "SMILE-LAN-1",
            response.assistantId,
            clientNonce,
            localPublicKey,
            response.serverEphemeralPublicKey,
            response.sessionId,
            response.expiresAt.toString()
        ).joinToString("\n").toByteArray(Charsets.UTF_8)
        // The signature arrives in URL-safe Base64 and is checked against the transcript of the
        // fixed label, assistant id, client nonce and key, server key, session id and expiry,
        // joined by newlines in that order; changing any element or its order makes verification
        // fail.
        val signature = base64UrlDecode(response.signature)
        if (!PrintBridgeCrypto.verifyRawP256Signature(assistantPublicKey, transcript, signature)) {
            throw IllegalArgumentException("La firma del handshake Smile Print no es válida.")
        }

        // The secret comes from the local private key and the server's ephemeral key, and the
        // derived key is used both to encrypt the command and to decrypt the reply.
        val sharedSecret = PrintBridgeCrypto.sharedSecret(localEphemeral.private, serverEphemeral)
        val secureKey = PrintBridgeCrypto.deriveLanKey(sharedSecret)
        // The session id is passed as additional data to both encryption and decryption.
        val aad = response.sessionId.toByteArray(Charsets.UTF_8)
        val plaintext = json.encodeToString(command).toByteArray(Charsets.UTF_8)
        val encrypted = PrintBridgeCrypto.encryptAesGcm(secureKey, plaintext, aad)
        val envelope = Envelope(
            sessionId = response.sessionId,
            nonce = Base64.getEncoder().encodeToString(encrypted.nonce),
            ciphertext = Base64.getEncoder().encodeToString(encrypted.ciphertext),
            tag = Base64.getEncoder().encodeToString(encrypted.tag)
        )
        val secureResponse = postJson(service, "/api/v2/secure", json.encodeToString(envelope))
        val responseEnvelope = json.decodeFromString<Envelope>(secureResponse)
        // A reply envelope carrying another session id is rejected before decryption is attempted.
        if (responseEnvelope.sessionId != response.sessionId) {
            throw IllegalArgumentException("Smile Print respondió con otra sesión segura.")
        }
        val decrypted = PrintBridgeCrypto.decryptAesGcm(
            key = secureKey,
            nonce = Base64.getDecoder().decode(responseEnvelope.nonce),
            ciphertext = Base64.getDecoder().decode(responseEnvelope.ciphertext),
            tag = Base64.getDecoder().decode(responseEnvelope.tag),
            aad = aad
        )
        return decrypted.toString(Charsets.UTF_8)
    }

    private fun postJson(service: DiscoveredPrintAssistant, path: String, body: String): String {
        // IPv6 literals need brackets inside a URL.
        val host = if (service.host.contains(':') && !service.host.startsWith("[")) {
            "[${service.host}]"
        } else {
            service.host
        }
        // The request uses plain HTTP; connectTimeout is 3.5 s and readTimeout 6 s, both in
        // milliseconds.
        val connection = (URL("http://$host:${service.port}$path").openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"
            connectTimeout = 3_500
            readTimeout = 6_000
            doOutput = true
            useCaches = false
            setRequestProperty("Content-Type", "application/json")
        }
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        return try {
            val status = connection.responseCode
            // Non-2xx responses are read from errorStream, which can be null, so text falls back
            // to an empty string; the status and any non-blank body go into the thrown message.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (status !in 200..299) {
                throw IllegalArgumentException("Smile Print rechazó la operación (HTTP $status)${if (text.isBlank()) "" else ": $text"}.")
            }
            text
        } finally {
            connection.disconnect()
        }
    }

    private fun sha256Hex(bytes: ByteArray): String {
        // Each byte is formatted as two lowercase hex digits, giving 64 characters for the 32-byte
        // digest.
        return MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }

    private fun base64UrlDecode(value: String): ByteArray {
        // Converts URL-safe characters back and restores padding: a 22-character value gets "==",
        // a 23-character one "=", and a length divisible by four gets none.
        val standard = value.replace('-', '+').replace('_', '/')
        return Base64.getDecoder().decode(standard + "=".repeat((4 - standard.length % 4) % 4))
    }

    @Serializable
    private data class HandshakeRequest(val clientEphemeralPublicKey: String, val clientNonce: String)

    @Serializable
    private data class HandshakeResponse(
        val sessionId: String,
        val serverEphemeralPublicKey: String,
        val expiresAt: Long,
        val assistantId: String,
        val publicKey: PrintAssistantPublicKey,
        val signature: String
    )

    @Serializable
    private data class Envelope(val sessionId: String, val nonce: String, val ciphertext: String, val tag: String)

    /**
     * Unused fields stay null and, with explicitNulls off, are left out of the encrypted JSON; a
     * heartbeat, for example, carries only operation, deviceId and pairToken.
     */
    @Serializable
    private data class SecureCommand(
        val operation: String,
        val authorization: String? = null,
        val deviceId: String? = null,
        val deviceName: String? = null,
        val appVersion: String? = null,
        val pairToken: String? = null,
        val job: PrintBridgeJobPayload? = null
    )

    @Serializable
    private data class PrintBridgeJobPayload(
        val jobID: String,
        val eventID: String,
        val queueOrder: Int,
        val kind: String,
        val fileName: String,
        val pixelWidth: Int,
        val pixelHeight: Int,
        val sha256: String,
        val imageBase64: String
    )
}
