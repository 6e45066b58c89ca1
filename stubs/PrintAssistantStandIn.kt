/*
 * Stand-in for Smile Print Assistant, the desktop program that drives the photo printer (plain
 * stand-in: no printer is driven). An HTTP server on a loopback port speaking PrintBridgeClient's v2
 * protocol with the same crypto rules (PrintBridgeCrypto): GET /api/v2/status, POST /api/v2/handshake
 * (ephemeral ECDH, transcript signed with a P-256 key made at start) and POST /api/v2/secure (AES-GCM
 * pair, heartbeat and job commands). It pairs a device that presents a licence token, keeps the paired
 * devices and the received jobs, and writes each received JPEG to [jobsDir].
 * LanServiceDiscoveryStandIn announces the running instances on the LAN.
 */
package com.tellalin.smilebooth.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.tellalin.smilebooth.print.PrintAssistantHeartbeat
import com.tellalin.smilebooth.print.PrintAssistantIdentity
import com.tellalin.smilebooth.print.PrintAssistantPairResult
import com.tellalin.smilebooth.print.PrintAssistantPublicKey
import com.tellalin.smilebooth.print.PrintAssistantPublicStatus
import com.tellalin.smilebooth.print.PrintAssistantStatus
import com.tellalin.smilebooth.print.PrintBridgeCrypto
import com.tellalin.smilebooth.print.PrintBridgeReceipt
import java.io.File
import java.math.BigInteger
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.MessageDigest
import java.security.Signature
import java.security.interfaces.ECPublicKey
import java.time.Duration
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import javax.crypto.SecretKey
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

class PrintAssistantStandIn(
    val jobsDir: File,
    val name: String = "Smile Print de prueba",
    val printerName: String = "Impresora de prueba",
) : AutoCloseable {
    val assistantId: String = UUID.randomUUID().toString()
    private val longTermKey: KeyPair = PrintBridgeCrypto.generateEphemeralKeyPair()
    val identity = PrintAssistantIdentity(assistantId, name, VERSION, 2, jwk(longTermKey.public as ECPublicKey))

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val port: Int get() = server.address.port

    private class Session(val key: SecretKey, val expiresAt: Long)
    private class Device(val deviceId: String, val name: String, val pairToken: String)

    private val sessions = ConcurrentHashMap<String, Session>()
    /** Paired devices by device id. */
    private val devices = ConcurrentHashMap<String, Device>()
    /** Received jobs: job id → receipt id. */
    val receivedJobs = ConcurrentHashMap<String, String>()

    private val json = Json { ignoreUnknownKeys = true }

    fun start(): PrintAssistantStandIn = apply {
        route("/api/v2/status") { status(it) }
        route("/api/v2/handshake") { handshake(it) }
        route("/api/v2/secure") { secure(it) }
        jobsDir.mkdirs()
        server.start()
        running += this
    }

    override fun close() {
        running -= this
        server.stop(0)
    }

    fun receivedFile(jobId: String): File = File(jobsDir, "$jobId.jpg")

    private fun status() = PrintAssistantStatus(
        assistantId = assistantId, assistantName = name, version = VERSION, printerName = printerName,
        printerAvailable = true, connectedDevices = devices.size,
    )

    private fun status(exchange: HttpExchange) {
        val body = json.encodeToString(PrintAssistantPublicStatus.serializer(), PrintAssistantPublicStatus(true, identity, status()))
        CloudStandIn.respond(exchange, 200, body)
    }

    private fun handshake(exchange: HttpExchange) {
        val request = json.parseToJsonElement(CloudStandIn.bodyOf(exchange)).jsonObject
        val clientKey = request.text("clientEphemeralPublicKey")
        val clientNonce = request.text("clientNonce")
        val ephemeral = PrintBridgeCrypto.generateEphemeralKeyPair()
        val serverKey = Base64.getEncoder().encodeToString(ephemeral.public.encoded)
        val sessionId = UUID.randomUUID().toString()
        val expiresAt = Instant.now().plus(SESSION_TTL).epochSecond
        val transcript = listOf("SMILE-LAN-1", assistantId, clientNonce, clientKey, serverKey, sessionId, expiresAt.toString())
            .joinToString("\n").toByteArray(Charsets.UTF_8)
        val secret = PrintBridgeCrypto.sharedSecret(ephemeral.private, PrintBridgeCrypto.parseEphemeralPublicKey(Base64.getDecoder().decode(clientKey)))
        sessions[sessionId] = Session(PrintBridgeCrypto.deriveLanKey(secret), expiresAt)
        val response = buildJsonObject {
            put("sessionId", sessionId)
            put("serverEphemeralPublicKey", serverKey)
            put("expiresAt", expiresAt)
            put("assistantId", assistantId)
            put("publicKey", json.encodeToJsonElement(PrintAssistantPublicKey.serializer(), identity.publicKey))
            put("signature", Base64.getUrlEncoder().withoutPadding().encodeToString(signRaw(transcript)))
        }
        CloudStandIn.respond(exchange, 200, response.toString())
    }

    private fun secure(exchange: HttpExchange) {
        val envelope = json.parseToJsonElement(CloudStandIn.bodyOf(exchange)).jsonObject
        val sessionId = envelope.text("sessionId")
        // One command per handshake: the session is used once.
        val session = sessions.remove(sessionId)
        if (session == null || session.expiresAt < Instant.now().epochSecond) return refuse(exchange, 401, "Sesión segura desconocida o vencida.")
        val aad = sessionId.toByteArray(Charsets.UTF_8)
        val decoder = Base64.getDecoder()
        val plaintext = PrintBridgeCrypto.decryptAesGcm(
            session.key, decoder.decode(envelope.text("nonce")), decoder.decode(envelope.text("ciphertext")),
            decoder.decode(envelope.text("tag")), aad,
        ).toString(Charsets.UTF_8)
        val command = json.parseToJsonElement(plaintext).jsonObject
        val deviceId = command.text("deviceId")
        val answer = when (command.text("operation")) {
            "pair" -> {
                val licence = command.text("authorization")
                if (licence.isBlank()) return refuse(exchange, 403, "Falta la licencia Smile.")
                val device = Device(deviceId, command.text("deviceName"), UUID.randomUUID().toString())
                devices[deviceId] = device
                val result = PrintAssistantPairResult(
                    ok = true, pairToken = device.pairToken, authorizedUntil = Instant.now().plus(Duration.ofDays(30)).toString(),
                    businessId = BUSINESS_ID, assistant = identity, status = status(),
                )
                json.encodeToString(PrintAssistantPairResult.serializer(), result)
            }
            "heartbeat" -> {
                val device = paired(command) ?: return refuse(exchange, 401, "Dispositivo no vinculado.")
                val heartbeat = PrintAssistantHeartbeat(true, PrintAssistantHeartbeat.Device(device.deviceId, device.name, "paired"), identity, status())
                json.encodeToString(PrintAssistantHeartbeat.serializer(), heartbeat)
            }
            "job" -> {
                paired(command) ?: return refuse(exchange, 401, "Dispositivo no vinculado.")
                val job = command["job"]?.jsonObject ?: return refuse(exchange, 400, "Falta el trabajo.")
                val jobId = job.text("jobID")
                val bytes = decoder.decode(job.text("imageBase64"))
                val digest = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
                if (digest != job.text("sha256")) return refuse(exchange, 400, "El SHA-256 del trabajo no coincide.")
                val known = receivedJobs[jobId]
                val receipt = if (known != null) {
                    PrintBridgeReceipt(ok = true, receiptID = known, duplicate = true)
                } else {
                    receivedFile(jobId).writeBytes(bytes)
                    PrintBridgeReceipt(ok = true, receiptID = UUID.randomUUID().toString(), duplicate = false)
                        .also { receivedJobs[jobId] = it.receiptID }
                }
                json.encodeToString(PrintBridgeReceipt.serializer(), receipt)
            }
            else -> return refuse(exchange, 400, "Operación desconocida.")
        }
        val sealed = PrintBridgeCrypto.encryptAesGcm(session.key, answer.toByteArray(Charsets.UTF_8), aad)
        val encoder = Base64.getEncoder()
        val response = buildJsonObject {
            put("sessionId", sessionId)
            put("nonce", encoder.encodeToString(sealed.nonce))
            put("ciphertext", encoder.encodeToString(sealed.ciphertext))
            put("tag", encoder.encodeToString(sealed.tag))
        }
        CloudStandIn.respond(exchange, 200, response.toString())
    }

    private fun paired(command: JsonObject): Device? =
        devices[command.text("deviceId")]?.takeIf { it.pairToken == command.text("pairToken") }

    private fun refuse(exchange: HttpExchange, status: Int, message: String) =
        CloudStandIn.respond(exchange, status, buildJsonObject { put("ok", false); put("message", message) }.toString())

    private fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (error: Exception) {
                refuse(exchange, 500, error.message ?: error.javaClass.simpleName)
            } finally {
                exchange.close()
            }
        }
    }

    /** SHA256withECDSA with the long-term key, DER turned into raw r‖s (32 bytes each). */
    private fun signRaw(data: ByteArray): ByteArray {
        val der = Signature.getInstance("SHA256withECDSA").run {
            initSign(longTermKey.private)
            update(data)
            sign()
        }
        val rLength = der[3].toInt()
        val r = BigInteger(der.copyOfRange(4, 4 + rLength))
        val s = BigInteger(der.copyOfRange(6 + rLength, der.size))
        return fixed32(r) + fixed32(s)
    }

    private fun JsonObject.text(key: String): String = this[key]?.jsonPrimitive?.content.orEmpty()

    companion object {
        const val VERSION = "2.0.0-standin"
        const val BUSINESS_ID = "negocio-de-prueba"
        private val SESSION_TTL: Duration = Duration.ofMinutes(2)

        /** The instances started and not yet closed, for LanServiceDiscoveryStandIn to announce. */
        val running = CopyOnWriteArrayList<PrintAssistantStandIn>()

        private fun fixed32(value: BigInteger): ByteArray =
            value.toByteArray().let { if (it.size > 32) it.copyOfRange(it.size - 32, it.size) else ByteArray(32 - it.size) + it }

        private fun jwk(key: ECPublicKey): PrintAssistantPublicKey {
            val encoder = Base64.getUrlEncoder().withoutPadding()
            return PrintAssistantPublicKey("EC", "P-256", encoder.encodeToString(fixed32(key.w.affineX)), encoder.encodeToString(fixed32(key.w.affineY)))
        }
    }
}
