/*
 * Stand-in for the Smile cloud (plain stand-in, not the real service): one HTTP server on a loopback
 * port that the app reaches through the `smilebooth.cloudBaseUrl` setting. Each area's routes are
 * installed on it by their own stand-in file (account, licence, Smile AI, auto-sync); the signed-in
 * sessions that the account routes issue are shared here so the other routes can check them.
 */
package com.tellalin.smilebooth.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class CloudStandIn(port: Int = 0) : AutoCloseable {
    val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)

    /** Session token (X-Smile-Session) → account email. */
    val sessions = ConcurrentHashMap<String, String>()

    /** Smile AI device id (given by provisioning) → owner account email; device-release frees it. */
    val devices = ConcurrentHashMap<String, String>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun route(path: String, handler: (HttpExchange) -> Unit) {
        server.createContext(path) { exchange ->
            try {
                handler(exchange)
            } catch (error: Exception) {
                respond(exchange, 500, """{"ok":false,"error":"internal","message":"${error.message}"}""")
            } finally {
                exchange.close()
            }
        }
    }

    fun start(): CloudStandIn = apply { server.start() }

    override fun close() = server.stop(0)

    companion object {
        fun respond(exchange: HttpExchange, status: Int, body: String, contentType: String = "application/json") {
            val bytes = body.toByteArray(Charsets.UTF_8)
            exchange.responseHeaders.set("Content-Type", contentType)
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        }

        fun bodyOf(exchange: HttpExchange): String = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
    }
}
