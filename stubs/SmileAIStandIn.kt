/*
 * Stand-in for the Smile AI image service (a renderer: plain stand-in, not the real service) and for
 * the Smile account's device provisioning, which Smile AI and auto-sync share. Installed on the one
 * CloudStandIn server. Provisioning needs a session issued by the account stand-in
 * (CloudStandIn.sessions). Each style is a real image transform: its colour mapping and a centre
 * crop to 2:3, applied to the JPEG it is sent.
 */
package com.tellalin.smilebooth.stubs

import com.sun.net.httpserver.HttpExchange
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.bodyOf
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.respond
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class SmileAIStandIn(
    private val cloud: CloudStandIn,
    /** Credits each newly provisioned device starts with. */
    private val startingCredits: Int = 3,
    private val costPerGeneration: Int = 1,
) {
    /** Device credential → device id, as provisioned. */
    val devices: Map<String, String> = installProvisioning(cloud)
    private val available = ConcurrentHashMap<String, Int>()
    private val reserved = ConcurrentHashMap<String, Int>()
    /** "deviceId|Idempotency-Key" → the generation answered for it. */
    private val generations = ConcurrentHashMap<String, Generation>()

    private class Generation(val id: String, val style: String, val jpeg: ByteArray, val width: Int, val height: Int)

    private class Style(val slug: String, val name: String, val description: String, val map: (Int, Int, Int) -> Int)

    private val styles = listOf(
        Style("blanco-y-negro", "Blanco y negro", "Retrato en escala de grises") { r, g, b ->
            val y = (r * 299 + g * 587 + b * 114) / 1000
            rgb(y, y, y)
        },
        Style("sepia", "Sepia", "Tono cálido de foto antigua") { r, g, b ->
            rgb((r * 393 + g * 769 + b * 189) / 1000, (r * 349 + g * 686 + b * 168) / 1000, (r * 272 + g * 534 + b * 131) / 1000)
        },
        Style("negativo", "Negativo", "Colores invertidos") { r, g, b -> rgb(255 - r, 255 - g, 255 - b) },
    )

    init {
        cloud.route("/api/smilebooth/v1/sync") { exchange ->
            val deviceId = device(exchange) ?: return@route
            respond(
                exchange, 200,
                """{"ok":true,"serverTime":"${Instant.now()}","device":{"id":"$deviceId","displayName":"SmileBooth"},""" +
                    """"credits":{"available":${credits(deviceId)},"reserved":${reserved[deviceId] ?: 0},"costPerGeneration":$costPerGeneration}}"""
            )
        }
        cloud.route("/api/smilebooth/v1/styles") { exchange ->
            device(exchange) ?: return@route
            val list = styles.mapIndexed { index, style ->
                """{"slug":"${style.slug}","name":"${style.name}","description":"${style.description}","category":"Clásicos","aspectRatio":"2:3","isDefault":${index == 0}}"""
            }
            respond(exchange, 200, """{"ok":true,"styles":[${list.joinToString(",")}]}""")
        }
        cloud.route("/api/smilebooth/v1/generate") { exchange -> generate(exchange) }
    }

    private fun generate(exchange: HttpExchange) {
        val deviceId = device(exchange) ?: return
        val key = exchange.requestHeaders.getFirst("Idempotency-Key").orEmpty()
        val style = styles.firstOrNull { it.slug == exchange.requestHeaders.getFirst("X-SmileBooth-Style") }
            ?: return refuse(exchange, 400, "unknown_style", "Estilo Smile IA desconocido.")
        val jpeg = exchange.requestBody.use { it.readBytes() }
        generations["$deviceId|$key"]?.let { return answer(exchange, deviceId, it, reused = true) }
        synchronized(this) {
            if (credits(deviceId) < costPerGeneration) {
                return refuse(exchange, 402, "insufficient_credits", "Smile IA no tiene créditos suficientes.")
            }
            available[deviceId] = credits(deviceId) - costPerGeneration
            reserved.merge(deviceId, costPerGeneration, Int::plus)
        }
        val generation = try {
            render(style, jpeg)
        } catch (failure: Exception) {
            available.merge(deviceId, costPerGeneration, Int::plus)
            return refuse(exchange, 400, "invalid_image", "Smile IA no pudo leer la imagen.")
        } finally {
            reserved.merge(deviceId, -costPerGeneration, Int::plus)
        }
        answer(exchange, deviceId, generations.getOrPut("$deviceId|$key") { generation }, reused = false)
    }

    private fun render(style: Style, jpeg: ByteArray): Generation {
        val source = ImageIO.read(ByteArrayInputStream(jpeg)) ?: error("not an image")
        // Centre crop to the styles' 2:3 portrait ratio.
        val width = minOf(source.width, source.height * 2 / 3).coerceAtLeast(1)
        val height = minOf(source.height, width * 3 / 2).coerceAtLeast(1)
        val left = (source.width - width) / 2
        val top = (source.height - height) / 2
        val target = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height) for (x in 0 until width) {
            val pixel = source.getRGB(left + x, top + y)
            target.setRGB(x, y, style.map(pixel shr 16 and 0xFF, pixel shr 8 and 0xFF, pixel and 0xFF))
        }
        val out = ByteArrayOutputStream()
        ImageIO.write(target, "jpg", out)
        return Generation("gen_" + UUID.randomUUID().toString().take(12), style.slug, out.toByteArray(), width, height)
    }

    private fun answer(exchange: HttpExchange, deviceId: String, generation: Generation, reused: Boolean) {
        exchange.responseHeaders.apply {
            set("Content-Type", "image/jpeg")
            set("X-SmileBooth-Generation-Id", generation.id)
            set("X-SmileBooth-Style-Slug", generation.style)
            set("X-SmileBooth-Width", generation.width.toString())
            set("X-SmileBooth-Height", generation.height.toString())
            set("X-SmileBooth-Credits-Available", credits(deviceId).toString())
            set("X-SmileBooth-Reused", if (reused) "1" else "0")
        }
        exchange.sendResponseHeaders(200, generation.jpeg.size.toLong())
        exchange.responseBody.use { it.write(generation.jpeg) }
    }

    private fun credits(deviceId: String): Int = available.getOrPut(deviceId) { startingCredits }

    /** The device of the request's Bearer credential, or null once a 401 has been answered. */
    private fun device(exchange: HttpExchange): String? =
        deviceOf(cloud, devices, exchange) ?: null.also { refuse(exchange, 401, "device_not_provisioned", "Este dispositivo no está activado en Smile IA.") }

    private fun refuse(exchange: HttpExchange, status: Int, code: String, message: String) =
        respond(exchange, status, """{"ok":false,"error":"$code","message":"$message"}""")

    companion object {
        private fun rgb(r: Int, g: Int, b: Int): Int = (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

        /**
         * POST /api/smile-account/device-provision: with the X-Smile-Session of a signed-in account,
         * registers the install's credential and answers its device id, the same one (reused) for the
         * same installation. Returns device credential → device id.
         */
        fun installProvisioning(cloud: CloudStandIn): Map<String, String> {
            // Kept in CloudStandIn.devices (device id → account email), which device-release empties.
            val byInstallation = ConcurrentHashMap<String, String>()
            val byCredential = ConcurrentHashMap<String, String>()
            cloud.route("/api/smile-account/device-provision") { exchange ->
                val email = exchange.requestHeaders.getFirst("X-Smile-Session")?.let { cloud.sessions[it] }
                if (email == null) {
                    respond(exchange, 401, """{"ok":false,"error":"session_required","message":"Inicia sesión en Cuenta Smile."}""")
                    return@route
                }
                val body = bodyOf(exchange)
                val installation = field(body, "installationId")
                val credential = field(body, "deviceCredential")
                if (installation.isNullOrBlank() || credential.isNullOrBlank()) {
                    respond(exchange, 400, """{"ok":false,"error":"invalid_request","message":"Faltan installationId o deviceCredential."}""")
                    return@route
                }
                // A device released through the account (gone from cloud.devices) gets a new id.
                val reused = byInstallation[installation]?.let(cloud.devices::containsKey) == true
                val deviceId = if (reused) byInstallation.getValue(installation) else "dev_" + UUID.randomUUID().toString().take(8)
                byInstallation[installation] = deviceId
                cloud.devices[deviceId] = email
                byCredential.entries.removeIf { it.value == deviceId }
                byCredential[credential] = deviceId
                respond(exchange, 200, """{"ok":true,"device":{"id":"$deviceId"},"reused":$reused}""")
            }
            return byCredential
        }

        /** The still-provisioned device of the request's Bearer device credential. */
        internal fun deviceOf(cloud: CloudStandIn, devices: Map<String, String>, exchange: HttpExchange): String? =
            devices[exchange.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]?.takeIf(cloud.devices::containsKey)

        /** A top-level string field of a JSON request, or null. */
        internal fun field(json: String, name: String): String? =
            runCatching { Json.parseToJsonElement(json).jsonObject[name]?.jsonPrimitive?.contentOrNull }.getOrNull()
    }
}
