/*
 * Wraps a remote image service reached over HTTP with a bearer credential. sync and styles send
 * GET requests through requestJson, which returns the parsed JSON object or throws
 * SmileAICloudException with the server's message. They then map its fields into snapshot and
 * style objects, filling in defaults. generatePhoto POSTs raw JPEG bytes and builds its result
 * from the response body plus required response headers. Each call opens its own blocking
 * connection and disconnects it in finally, so calls share nothing but baseUrl.
 */
package com.tellalin.smilebooth.smileai

import com.tellalin.smilebooth.core.smileJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.text.Charsets

class SmileAIClient(
    private val baseUrl: String = DEFAULT_BASE_URL
) {
    /**
     * Accepts the reply only when "ok" is literally true. Missing credit fields default to 0
     * available, 0 reserved and a cost of 1 per generation. The device name prefers "displayName"
     * and falls back to "name".
     */
    fun sync(credential: String): SmileAISyncSnapshot {
        val json = requestJson("api/smilebooth/v1/sync", credential)
        require(json.boolean("ok") == true) { "Smile IA Cloud respondió con un sync inválido." }
        val credits = json.objectOrNull("credits")
        val device = json.objectOrNull("device")
        return SmileAISyncSnapshot(
            serverTime = json.string("serverTime").orEmpty(),
            deviceId = device?.string("id"),
            deviceName = device?.string("displayName") ?: device?.string("name"),
            credits = SmileAICredits(
                available = credits?.int("available") ?: 0,
                reserved = credits?.int("reserved") ?: 0,
                costPerGeneration = credits?.int("costPerGeneration") ?: 1
            )
        )
    }

    /**
     * A missing "styles" array gives an empty list. Elements that are not objects, or that have a
     * blank slug, are skipped rather than failing the catalog. For example, {"slug":"retro"}
     * becomes name "retro", category "General", aspect ratio "2:3" and isDefault false.
     */
    fun styles(credential: String): List<SmileAIStyle> {
        val json = requestJson("api/smilebooth/v1/styles", credential)
        require(json.boolean("ok") == true) { "Smile IA Cloud respondió con un catálogo inválido." }
        val array = json["styles"]?.jsonArray ?: return emptyList()
        return buildList {
            array.forEach { element ->
                val style = runCatching { element.jsonObject }.getOrNull() ?: return@forEach
                val slug = style.string("slug")?.takeIf { it.isNotBlank() } ?: return@forEach
                add(
                    SmileAIStyle(
                        slug = slug,
                        name = style.string("name")?.takeIf { it.isNotBlank() } ?: slug,
                        description = style.string("description").orEmpty(),
                        category = style.string("category")?.takeIf { it.isNotBlank() } ?: "General",
                        aspectRatio = style.string("aspectRatio")?.takeIf { it.isNotBlank() } ?: "2:3",
                        coverUrl = style.string("coverUrl").orEmpty(),
                        printFormat = style.string("printFormat"),
                        isDefault = style.boolean("isDefault") ?: false
                    )
                )
            }
        }
    }

    fun generatePhoto(
        credential: String,
        styleSlug: String,
        operationId: String,
        jpegBytes: ByteArray
    ): SmileAIGenerationResult {
        // These checks run before any connection opens, so invalid input throws
        // IllegalArgumentException and never reaches the network.
        require(credential.isNotBlank()) { "La credencial Smile IA no está disponible." }
        require(styleSlug.isNotBlank()) { "Selecciona un estilo Smile IA." }
        require(operationId.isNotBlank()) { "Smile IA necesita una operación idempotente válida." }
        require(jpegBytes.isNotEmpty()) { "La captura original Smile IA está vacía." }
        val connection = (
            URL("${baseUrl.trimEnd('/')}/api/smilebooth/v1/generate")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "POST"
            connectTimeout = 20_000
            // The read timeout is 150 s, against 20 s for the JSON calls, because the reply
            // carries the finished image.
            readTimeout = 150_000
            useCaches = false
            doOutput = true
            // Declaring the exact body length lets the connection stream the JPEG with a known
            // Content-Length instead of buffering it.
            setFixedLengthStreamingMode(jpegBytes.size)
            setRequestProperty("Content-Type", "image/jpeg")
            setRequestProperty("Accept", "image/jpeg")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Authorization", "Bearer $credential")
            setRequestProperty("X-SmileBooth-Style", styleSlug)
            // Retrying with the same operationId sends the same Idempotency-Key header.
            setRequestProperty("Idempotency-Key", operationId)
        }
        try {
            connection.outputStream.use { it.write(jpegBytes) }
            // Reading responseCode sends the request. A failed call's body comes from errorStream,
            // which can be null, and then becomes an empty array.
            val status = connection.responseCode
            val response = if (status in 200..299) {
                connection.inputStream.use { it.readBytes() }
            } else {
                connection.errorStream?.use { it.readBytes() } ?: ByteArray(0)
            }
            if (status !in 200..299) {
                // An error body is parsed only to pull out "message" or "error". An HTML or empty
                // body falls back to the generic text, e.g. "(HTTP 402)".
                val parsed = runCatching {
                    smileJson.parseToJsonElement(response.toString(Charsets.UTF_8)).jsonObject
                }.getOrNull()
                throw SmileAICloudException(parsed?.string("message") ?: parsed?.string("error") ?: "Smile IA Cloud rechazó la generación (HTTP $status).")
            }
            // Every metadata header is required even after a 2xx. A missing or non-integer header,
            // or an empty image body, throws. reused is true only when the header is exactly "1".
            return SmileAIGenerationResult(
                generationId = connection.getHeaderField("X-SmileBooth-Generation-Id").orEmpty().ifBlank {
                    throw SmileAICloudException("Smile IA no devolvió Generation ID.")
                },
                styleSlug = connection.getHeaderField("X-SmileBooth-Style-Slug").orEmpty().ifBlank {
                    throw SmileAICloudException("Smile IA no devolvió el estilo generado.")
                },
                imageBytes = response,
                pixelWidth = connection.getHeaderField("X-SmileBooth-Width")?.toIntOrNull() ?: throw SmileAICloudException("Smile IA no devolvió un ancho válido."),
                pixelHeight = connection.getHeaderField("X-SmileBooth-Height")?.toIntOrNull() ?: throw SmileAICloudException("Smile IA no devolvió un alto válido."),
                creditsAvailable = connection.getHeaderField("X-SmileBooth-Credits-Available")?.toIntOrNull() ?: throw SmileAICloudException("Smile IA no devolvió el saldo actualizado."),
                reused = connection.getHeaderField("X-SmileBooth-Reused") == "1"
            ).also { result -> if (result.imageBytes.isEmpty()) throw SmileAICloudException("Smile IA devolvió una imagen vacía.") }
        } finally {
            // Runs after success and after every throw, including the header checks above.
            connection.disconnect()
        }
    }

    private fun requestJson(path: String, credential: String): JsonObject {
        require(credential.isNotBlank()) { "La credencial Smile IA no está disponible." }
        val connection = (
            URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
                .openConnection() as HttpURLConnection
            ).apply {
            requestMethod = "GET"
            connectTimeout = 20_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("Accept", "application/json")
            setRequestProperty("Cache-Control", "no-store")
            setRequestProperty("Authorization", "Bearer $credential")
        }
        try {
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // A null error stream gives an empty payload. It then fails to parse, so json is null.
            val payload = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            val json = runCatching { smileJson.parseToJsonElement(payload).jsonObject }.getOrNull()
            if (status !in 200..299) {
                throw SmileAICloudException(json?.string("message") ?: json?.string("error") ?: "Smile IA Cloud rechazó la solicitud (HTTP $status).")
            }
            // A 2xx reply whose body is not a JSON object still throws.
            return json ?: throw SmileAICloudException("Smile IA Cloud respondió con JSON inválido.")
        } finally {
            connection.disconnect()
        }
    }

    /**
     * These return null for a missing key or JSON null. jsonPrimitive throws when the value is an
     * object or array, whereas objectOrNull catches that case.
     */
    private fun JsonObject.string(key: String): String? = this[key]?.jsonPrimitive?.contentOrNull
    private fun JsonObject.int(key: String): Int? = this[key]?.jsonPrimitive?.intOrNull
    private fun JsonObject.boolean(key: String): Boolean? = this[key]?.jsonPrimitive?.booleanOrNull
    private fun JsonObject.objectOrNull(key: String): JsonObject? = runCatching { this[key]?.jsonObject }.getOrNull()

    companion object {
        const val DEFAULT_BASE_URL = "https://image-service.example"
    }
}
