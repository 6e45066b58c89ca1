/*
 * Talks to the cloud service over HTTP in three steps that feed each other: provisionDevice turns
 * a session token into a device ID, bootstrap uses that ID to get an event slug and upload token,
 * and upload sends each file with that token. The JSON calls go through postJson, while upload
 * opens its own connection so it can stream file bytes. Every path reads the body with
 * responseBody and turns a non-2xx status into CloudAutoSyncException through parseError. The only
 * state the client keeps is baseUrl, and each call opens and disconnects its own connection.
 */
package com.tellalin.smilebooth.cloudsync

import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.model.SmileInstallationIdentity
import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.format.DateTimeFormatterBuilder
import java.util.Locale

/**
 * API Smile Cloud para evento + AutoSync.
 */
class SmileCloudAutoSyncClient(
    private val baseUrl: String = DEFAULT_BASE_URL,
) {
    /**
     * Non-2xx statuses have already thrown inside postJson, so this only judges the payload. A 2xx
     * reply with ok false or a blank ID is reported as status 502, with the server's message when
     * it sent one. A body that doesn't decode throws the serializer's exception, not
     * CloudAutoSyncException.
     */
    fun provisionDevice(
        sessionToken: String,
        identity: SmileInstallationIdentity,
        metadata: SmileDeviceMetadata,
    ): String {
        val response = postJson(
            path = "api/smile-account/device-provision",
            headers = mapOf("X-Smile-Session" to sessionToken),
            body = smileJson.encodeToString(
                DeviceProvisionRequest(
                    installationId = identity.installationId,
                    deviceCredential = identity.credential,
                    displayName = metadata.name,
                    model = metadata.model,
                    osVersion = metadata.osVersion,
                    appVersion = metadata.appVersion,
                    metadata = mapOf(
                        "source" to "native-android",
                        "module" to "smilebooth-android-r13-autosync",
                    ),
                ),
            ),
        )
        val envelope = smileJson.decodeFromString<DeviceProvisionEnvelope>(response)
        if (!envelope.ok || envelope.device.id.isBlank()) {
            throw CloudAutoSyncException(
                statusCode = 502,
                message = envelope.message ?: "Smile Cloud no devolvió un Device ID válido.",
            )
        }
        return envelope.device.id
    }

    /**
     * Authenticates with the installation credential as a bearer token, not the session token used
     * by provisionDevice. The event ID is lowercased with Locale.ROOT, so the same event sends the
     * same ID whatever the device locale.
     */
    @Throws(CloudAutoSyncException::class)
    fun bootstrap(
        event: PhotoboothEvent,
        identity: SmileInstallationIdentity,
        verifiedDeviceId: String,
        deviceName: String,
    ): CloudBootstrapResult {
        val response = postJson(
            path = "api/photobooth/autosync/bootstrap",
            headers = mapOf("Authorization" to "Bearer ${identity.credential}"),
            body = smileJson.encodeToString(
                BootstrapRequest(
                    localEventID = event.id.lowercase(Locale.ROOT),
                    eventName = event.name,
                    eventCreatedAt = ISO_WITH_MILLIS.format(event.createdAt),
                    deviceID = verifiedDeviceId,
                    deviceName = deviceName,
                ),
            ),
        )
        val envelope = smileJson.decodeFromString<BootstrapEnvelope>(response)
        // success must be exactly true, so a missing flag (null) counts as failure just like
        // false. A blank eventSlug or uploadToken also fails, and any server code is passed on in
        // the exception.
        if (
            envelope.success != true ||
            envelope.eventSlug.isNullOrBlank() ||
            envelope.uploadToken.isNullOrBlank()
        ) {
            throw CloudAutoSyncException(
                statusCode = 502,
                message = envelope.error ?: "Smile Cloud devolvió un bootstrap AutoSync incompleto.",
                code = envelope.code,
            )
        }
        // The check above lets eventSlug and uploadToken be used as non-null here. eventName falls
        // back to the local event name, and galleryUrl may stay null.
        return CloudBootstrapResult(
            eventSlug = envelope.eventSlug,
            eventName = envelope.eventName ?: event.name,
            uploadToken = envelope.uploadToken,
            galleryUrl = envelope.galleryUrl,
        )
    }

    /**
     * A missing file fails the require with IllegalArgumentException before any connection opens.
     * The read timeout is 180 s against 30 s for the JSON calls. duplicate is true only when the
     * server sends true, and remotePath becomes an empty string when absent.
     */
    @Throws(CloudAutoSyncException::class, IOException::class)
    fun upload(item: CloudUploadItem, uploadToken: String): CloudUploadResult {
        val file = File(item.filePath)
        require(file.isFile) { "El archivo digital ya no existe: ${item.fileName}" }
        val url = URL("${baseUrl.trimEnd('/')}/api/photobooth/upload")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 30_000
            connection.readTimeout = 180_000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Authorization", "Bearer $uploadToken")
            connection.setRequestProperty("X-Smile-Media-Kind", item.mediaKind)
            connection.setRequestProperty("X-Smile-Idempotency-Key", item.idempotencyKey)
            connection.setRequestProperty("X-Smile-File-Name", item.fileName)
            connection.setRequestProperty("Content-Type", contentType(item.fileName))
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // This must be set before outputStream is first requested. It sends a Content-Length
            // of the file size and streams the body instead of buffering it.
            connection.setFixedLengthStreamingMode(file.length())

            connection.outputStream.use { output ->
                file.inputStream().use { input -> input.copyTo(output) }
            }

            // Reading responseCode completes the request. A 2xx reply can still be rejected below
            // if its JSON does not say success true.
            val status = connection.responseCode
            val body = responseBody(connection, status)
            if (status !in 200..299) throw parseError(status, body)
            val envelope = smileJson.decodeFromString<UploadEnvelope>(body)
            if (envelope.success != true) {
                throw CloudAutoSyncException(
                    statusCode = status,
                    message = envelope.error ?: "Smile Cloud rechazó la subida.",
                )
            }
            return CloudUploadResult(
                duplicate = envelope.duplicate == true,
                remotePath = envelope.remotePath.orEmpty(),
            )
        } finally {
            // Runs on success and on every exception thrown above, so no connection is left open.
            connection.disconnect()
        }
    }

    private fun postJson(
        path: String,
        headers: Map<String, String>,
        body: String,
    ): String {
        // Trimming both sides joins the parts with exactly one slash: a base ending in "/" plus
        // path "/api/x" gives base + "/api/x".
        val url = URL("${baseUrl.trimEnd('/')}/${path.trimStart('/')}")
        val connection = url.openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.connectTimeout = 30_000
            connection.readTimeout = 30_000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-store")
            // Caller headers are applied after the defaults, so a caller header with the same name
            // replaces the default.
            headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            connection.outputStream.use { stream ->
                stream.write(body.toByteArray(Charsets.UTF_8))
            }
            val status = connection.responseCode
            val response = responseBody(connection, status)
            if (status !in 200..299) throw parseError(status, response)
            return response
        } finally {
            connection.disconnect()
        }
    }

    @Throws(IOException::class)
    private fun responseBody(connection: HttpURLConnection, status: Int): String {
        // HttpURLConnection throws from inputStream on error statuses, so error bodies come from
        // errorStream. errorStream can be null, which yields an empty string.
        val stream = if (status in 200..299) connection.inputStream else connection.errorStream
        return stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    }

    /**
     * Decode failures are swallowed, so a non-JSON error body still produces an exception. The
     * message comes from message, then error, then the raw body, then a generic text with the
     * status. For example, HTTP 401 with body {"error":"x"} gives message "x", while HTTP 500 with
     * an empty body gives the generic text naming 500.
     */
    private fun parseError(status: Int, response: String): CloudAutoSyncException {
        val envelope = runCatching {
            smileJson.decodeFromString<ErrorEnvelope>(response)
        }.getOrNull()
        val message = envelope?.message
            ?: envelope?.error
            ?: response.ifBlank { "Smile Cloud rechazó la operación (HTTP $status)." }
        return CloudAutoSyncException(statusCode = status, message = message, code = envelope?.code)
    }

    /**
     * Only the text after the last dot counts, compared in lower case: "IMG.JPEG" maps to
     * image/jpeg. A name with no dot yields "" and maps to application/octet-stream.
     */
    private fun contentType(fileName: String): String =
        when (fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "webp" -> "image/webp"
            else -> "application/octet-stream"
        }

    @Serializable
    private data class DeviceProvisionRequest(
        val installationId: String,
        val deviceCredential: String,
        val displayName: String,
        val model: String,
        val osVersion: String,
        val appVersion: String,
        val metadata: Map<String, String>,
    )

    /**
     * ok and device have no defaults, so a reply missing either one fails to decode. reused and
     * source are decoded but not read by this class.
     */
    @Serializable
    private data class DeviceProvisionEnvelope(
        @SerialName("ok") val ok: Boolean,
        val device: Device,
        val reused: Boolean = false,
        val source: String? = null,
        val message: String? = null,
    ) {
        @Serializable
        data class Device(@SerialName("id") val id: String)
    }

    @Serializable
    private data class BootstrapRequest(
        val localEventID: String,
        val eventName: String,
        val eventCreatedAt: String,
        val deviceID: String,
        val deviceName: String,
    )

    /**
     * Every field is optional so a partial reply still decodes, and bootstrap decides whether it
     * is complete. autoSync is not read here.
     */
    @Serializable
    private data class BootstrapEnvelope(
        val success: Boolean? = null,
        val autoSync: Boolean? = null,
        val eventSlug: String? = null,
        val eventName: String? = null,
        val uploadToken: String? = null,
        val galleryUrl: String? = null,
        val code: String? = null,
        val error: String? = null,
    )

    @Serializable
    private data class UploadEnvelope(
        val success: Boolean? = null,
        val duplicate: Boolean? = null,
        val remotePath: String? = null,
        val error: String? = null,
    )

    /**
     * Accepts both ok-style and success-style error bodies. parseError reads only code, error and
     * message.
     */
    @Serializable
    private data class ErrorEnvelope(
        @SerialName("ok") val ok: Boolean? = null,
        val success: Boolean? = null,
        val code: String? = null,
        val error: String? = null,
        val message: String? = null,
    )

    companion object {
        const val DEFAULT_BASE_URL = "https://api.booth-service.example"

        // Instantes ISO-8601 en UTC con exactamente tres decimales de segundo.
        private val ISO_WITH_MILLIS = DateTimeFormatterBuilder()
            .appendInstant(3)
            .toFormatter()
    }
}
