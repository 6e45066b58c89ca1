/*
 * Sends JSON POST requests to a base URL and returns the response body as text, or throws
 * SmileCloudException for any non-2xx status. Each call opens its own connection, adds the session
 * header only when a token is given, and disconnects whether it succeeds or fails. Error bodies
 * are parsed into ServerError only to pick a message and an error code for the exception.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.core.smileJson
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

internal object SmileCloudHttp {
    fun post(baseUrl: String, path: String, sessionToken: String?, body: String): String {
        // Trimming both sides joins base and path with exactly one slash, even when the base ends
        // with a slash and the path starts with one.
        val connection = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}").openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            if (!sessionToken.isNullOrBlank()) connection.setRequestProperty("X-Smile-Session", sessionToken)
            connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            val code = connection.responseCode
            // Non-2xx responses are read from errorStream, which can be null, so the body then
            // falls back to an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val response = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (code !in 200..299) {
                val error = runCatching { smileJson.decodeFromString(ServerError.serializer(), response) }.getOrNull()
                // The message comes from the server's message first, then its error code, then the
                // raw non-blank body, and last a fixed text that includes the status code.
                val message = error?.message ?: error?.error ?: response.takeIf { it.isNotBlank() }
                    ?: "Smile Cloud rechazó la solicitud (HTTP $code)."
                throw SmileCloudException(message, code, error?.error)
            }
            return response
        } finally {
            connection.disconnect()
        }
    }

    @Serializable
    private data class ServerError(
        @SerialName("ok") val ok: Boolean? = null,
        @SerialName("error") val error: String? = null,
        @SerialName("state") val state: String? = null,
        val message: String? = null
    )
}
