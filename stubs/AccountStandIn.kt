/*
 * Stand-in for the Smile Cloud account server (a sign-in service: plain stand-in, not the real
 * service). Installed on CloudStandIn, it serves the routes SmileAccountClient calls with the reply
 * shapes it reads: login against the accounts it was started with, session tokens (X-Smile-Session)
 * kept in CloudStandIn.sessions, a one-time web-handoff redeem URL on itself, account deletion and
 * AI device release. Errors use the {ok, error, message} shape SmileCloudHttp reads.
 */
package com.tellalin.smilebooth.stubs

import com.sun.net.httpserver.HttpExchange
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.bodyOf
import com.tellalin.smilebooth.stubs.CloudStandIn.Companion.respond
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

object AccountStandIn {
    /** Serves the account routes for [accounts] (email → password). */
    fun install(cloud: CloudStandIn, accounts: Map<String, String>) {
        val passwords = ConcurrentHashMap(accounts)
        // One-time web-handoff code → account email.
        val handoffs = ConcurrentHashMap<String, String>()

        cloud.route("/api/smile-account/login") { exchange ->
            val body = requestJson(exchange)
            val email = body.text("email")
            if (email == null || passwords[email] != body.text("password")) {
                return@route refuse(exchange, 401, "invalid_credentials", "Correo o contraseña de Cuenta Smile incorrectos.")
            }
            val token = "sess_${UUID.randomUUID()}"
            cloud.sessions[token] = email
            reply(exchange, buildJsonObject {
                put("ok", true)
                put("sessionToken", token)
                putJsonObject("user") { put("email", email) }
                putJsonObject("smileAccount") { put("linked", true) }
            })
        }

        cloud.route("/api/smile-account/web-handoff") { exchange ->
            val email = sessionEmail(cloud, exchange) ?: return@route
            val code = UUID.randomUUID().toString()
            handoffs[code] = email
            reply(exchange, buildJsonObject {
                put("ok", true)
                put("redeemUrl", "${cloud.baseUrl}/smile-cloud/redeem?code=$code")
                put("expiresIn", 60)
            })
        }

        // The redeem URL that the browser opens; each code works once.
        cloud.route("/smile-cloud/redeem") { exchange ->
            val code = exchange.requestURI.query.orEmpty().substringAfter("code=")
            val email = handoffs.remove(code)
                ?: return@route respond(exchange, 410, "Enlace de Smile Cloud vencido.", "text/plain")
            respond(exchange, 200, "Smile Cloud: $email", "text/plain")
        }

        cloud.route("/api/smile-account/delete") { exchange ->
            val email = sessionEmail(cloud, exchange) ?: return@route
            val body = requestJson(exchange)
            if (passwords[email] != body.text("password")) {
                return@route refuse(exchange, 403, "invalid_password", "La contraseña actual no es correcta.")
            }
            passwords.remove(email)
            cloud.sessions.values.removeAll { it == email }
            cloud.devices.values.removeAll { it == email }
            reply(exchange, buildJsonObject { put("ok", true); put("deleted", true) })
        }

        cloud.route("/api/smile-account/device-release") { exchange ->
            val email = sessionEmail(cloud, exchange) ?: return@route
            val aiDeviceId = requestJson(exchange).text("aiDeviceId")
            // Only a device this account holds can be released.
            if (aiDeviceId == null || !cloud.devices.remove(aiDeviceId, email)) {
                return@route refuse(exchange, 404, "device_not_found", "Este dispositivo no pertenece a la Cuenta Smile.")
            }
            reply(exchange, buildJsonObject { put("ok", true); put("released", true) })
        }
    }

    /** The email of the request's session, or null after answering invalid_session. */
    fun sessionEmail(cloud: CloudStandIn, exchange: HttpExchange): String? {
        val email = exchange.requestHeaders.getFirst("X-Smile-Session")?.let { cloud.sessions[it] }
        if (email == null) refuse(exchange, 401, "invalid_session", "La sesión de Cuenta Smile no es válida.")
        return email
    }

    fun refuse(exchange: HttpExchange, status: Int, error: String, message: String) =
        reply(exchange, buildJsonObject { put("ok", false); put("error", error); put("message", message) }, status)

    private fun reply(exchange: HttpExchange, body: JsonObject, status: Int = 200) =
        respond(exchange, status, body.toString())

    private fun requestJson(exchange: HttpExchange): JsonObject = Json.parseToJsonElement(bodyOf(exchange)).jsonObject

    private fun JsonObject.text(key: String): String? = this[key]?.jsonPrimitive?.content
}
