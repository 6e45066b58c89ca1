/*
 * Probes a discovered print assistant over plain HTTP by fetching its status endpoint, decoding
 * the JSON and checking it against the discovery record. The assistant ID must match discovery,
 * the protocol must be 2, the key must be EC P-256, and the status must belong to the same
 * identity. Any failed check throws IllegalArgumentException. On success it returns the service
 * together with the checked identity and status.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.core.smileJson
import java.net.HttpURLConnection
import java.net.URL

class PrintAssistantPublicClient {
    fun probe(service: DiscoveredPrintAssistant): PrintPublicProbeResult {
        // IPv6 literals must be bracketed inside a URL
        val host = if (service.host.contains(':') && !service.host.startsWith("[")) "[${service.host}]" else service.host
        val url = URL("http://$host:${service.port}/api/v2/status")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 2500
            readTimeout = 3500
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
        }
        try {
            val status = connection.responseCode
            // Error bodies come from errorStream, which can be null, so the body falls back to
            // empty text.
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (status !in 200..299) throw IllegalArgumentException("Smile Print respondió HTTP $status${body.takeIf(String::isNotBlank)?.let { ": $it" }.orEmpty()}.")
            val public = smileJson.decodeFromString(PrintAssistantPublicStatus.serializer(), body)
            require(public.ok) { "Smile Print respondió estado no válido." }
            require(public.assistant.assistantId == service.assistantId) { "La identidad pública no coincide con el Assistant descubierto." }
            require(public.assistant.protocolVersion == 2) { "Smile Print usa un protocolo incompatible." }
            require(public.assistant.publicKey.kty == "EC" && public.assistant.publicKey.crv == "P-256") { "La clave pública de Smile Print no es P-256." }
            require(public.status.assistantId == public.assistant.assistantId) { "El estado público pertenece a otra identidad." }
            return PrintPublicProbeResult(service, public.assistant, public.status)
        } finally {
            // This runs whether the probe succeeds or throws, so the connection is always
            // released.
            connection.disconnect()
        }
    }
}
