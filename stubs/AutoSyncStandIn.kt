/*
 * Stand-in for the Smile Cloud auto-sync upload server (plain stand-in, not the real service),
 * installed on the one CloudStandIn server. Bootstrap takes a device credential provisioned through
 * SmileAIStandIn.installProvisioning and answers an event slug and a fresh upload token for the
 * event (the older token goes stale); upload keeps each file in a folder per event and answers a
 * repeated idempotency key as a duplicate.
 */
package com.tellalin.smilebooth.stubs

import com.sun.net.httpserver.HttpExchange
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.bodyOf
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.respond
import com.tellalin.smilebooth.stubs.SmileAIStandIn.Companion.deviceOf
import com.tellalin.smilebooth.stubs.SmileAIStandIn.Companion.field
import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class AutoSyncStandIn(
    cloud: CloudStandIn,
    /** Device credential → device id (SmileAIStandIn.installProvisioning). */
    private val devices: Map<String, String>,
    /** Uploaded files land in root/<event slug>/<file name>. */
    val root: File,
) {
    /** Upload token → event slug; re-bootstrapping an event replaces its token. */
    private val tokens = ConcurrentHashMap<String, String>()
    /** "slug|idempotency key" → remote path. */
    private val uploads = ConcurrentHashMap<String, String>()

    init {
        cloud.route("/api/photobooth/autosync/bootstrap") { exchange ->
            val deviceId = deviceOf(cloud, devices, exchange)
            val body = bodyOf(exchange)
            val eventId = field(body, "localEventID")
            when {
                deviceId == null -> refuse(exchange, 401, "device_not_provisioned", "Dispositivo no activado en Smile Cloud.")
                field(body, "deviceID") != deviceId -> refuse(exchange, 403, "device_mismatch", "El Device ID no corresponde a la credencial.")
                eventId.isNullOrBlank() -> refuse(exchange, 400, "invalid_event", "Falta localEventID.")
                else -> {
                    val slug = "evento-" + eventId.filter { it.isLetterOrDigit() }.take(12)
                    val token = "upl_" + UUID.randomUUID().toString().replace("-", "")
                    tokens.entries.removeIf { it.value == slug }
                    tokens[token] = slug
                    respond(
                        exchange, 200,
                        """{"success":true,"autoSync":true,"eventSlug":"$slug","eventName":"${field(body, "eventName").orEmpty()}",""" +
                            """"uploadToken":"$token","galleryUrl":"${cloud.baseUrl}/galeria/$slug"}"""
                    )
                }
            }
        }
        cloud.route("/api/photobooth/upload") { exchange ->
            val headers = exchange.requestHeaders
            val slug = tokens[headers.getFirst("Authorization").orEmpty().removePrefix("Bearer ")]
            val key = headers.getFirst("X-Smile-Idempotency-Key").orEmpty()
            val name = File(headers.getFirst("X-Smile-File-Name").orEmpty()).name
            val bytes = exchange.requestBody.use { it.readBytes() }
            when {
                slug == null -> refuse(exchange, 401, "invalid_upload_token", "El upload token no es válido.")
                key.isBlank() || name.isBlank() -> refuse(exchange, 400, "invalid_upload", "Faltan el nombre o la idempotencia.")
                else -> {
                    val duplicate = uploads.containsKey("$slug|$key")
                    val path = uploads.getOrPut("$slug|$key") {
                        File(root, slug).apply { mkdirs() }.resolve(name).writeBytes(bytes)
                        "$slug/$name"
                    }
                    respond(exchange, 200, """{"success":true,"duplicate":$duplicate,"remotePath":"$path"}""")
                }
            }
        }
    }

    private fun refuse(exchange: HttpExchange, status: Int, code: String, message: String) =
        respond(exchange, status, """{"success":false,"code":"$code","error":"$message"}""")
}
