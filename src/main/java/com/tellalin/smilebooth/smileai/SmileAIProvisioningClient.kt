/*
 * Registers this installation's device with Smile Cloud using the account session token, and
 * returns the device id the server assigns plus whether an existing device was reused. The one
 * method runs in a fixed order: it checks the token, logs a redacted form of the credential,
 * serializes the payload with the shared smileJson, POSTs it, then parses the JSON reply. Failures
 * are thrown as SmileAICloudException with the HTTP code and any server error fields. The
 * connection is disconnected in every case, and the only state kept between calls is baseUrl.
 */
package com.tellalin.smilebooth.smileai

import com.tellalin.smilebooth.account.model.SmileInstallationIdentity
import com.tellalin.smilebooth.core.smileJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.BufferedReader
import java.net.HttpURLConnection
import java.net.URL

/**
 * Trailing slashes are trimmed when the URL is built, so a baseUrl ending in "/" gives the same
 * endpoint.
 */
class SmileAIProvisioningClient(
    private val baseUrl: String = "https://cloud.provisioning.example"
) {
    /**
     * These property names become the JSON keys of the request body.
     */
    @Serializable
    private data class ProvisionPayload(
        val installationId: String,
        val deviceCredential: String,
        val displayName: String,
        val model: String,
        val osVersion: String,
        val appVersion: String,
        val metadata: Map<String, String>
    )

    fun provision(
        sessionToken: String,
        identity: SmileInstallationIdentity,
        displayName: String,
        model: String,
        osVersion: String,
        appVersion: String
    ): SmileAIProvisionResult {
        /**
         * A blank token fails before any logging or network work.
         */
        if (sessionToken.isBlank()) {
            throw IllegalArgumentException("Inicia sesión en Cuenta Smile para usar Smile IA.")
        }
        // Only the credential's selector part is logged, never the full credential.
        val selector = identity.credential.removePrefix("sbt_").substringBefore('.')
            .takeIf { it.matches(Regex("^[0-9a-f]{16}$")) }
            ?: "invalid"
        /**
         * For a credential "sbt_0123456789abcdef.xyz" the logged selector is "0123456789abcdef".
         * Anything that is not exactly 16 lowercase hex characters is logged as "invalid". The
         * device id is logged only as present or absent.
         */
        android.util.Log.i(
            "SmileAIProvision",
            "selector=$selector deviceIdPresent=${!identity.deviceId.isNullOrBlank()}"
        )
        /**
         * Metadata is fixed on every call, whatever the caller passes.
         */
        val payload = ProvisionPayload(
            installationId = identity.installationId,
            deviceCredential = identity.credential,
            displayName = displayName,
            model = model,
            osVersion = osVersion,
            appVersion = appVersion,
            metadata = mapOf("source" to "native-android", "module" to "smilebooth-android-r17")
        )
        val body = smileJson.encodeToString(payload)
        val connection = URL("${baseUrl.trimEnd('/')}/api/smile-account/device-provision").openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.connectTimeout = 30_000
        connection.readTimeout = 30_000
        /**
         * doOutput must be set before the body can be written. Disabling caches and sending
         * no-store keep the reply from being cached.
         */
        connection.doOutput = true
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("Cache-Control", "no-store")
        connection.setRequestProperty("X-Smile-Session", sessionToken)
        return try {
            connection.outputStream.use { it.write(body.toByteArray()) }
            // Reading responseCode sends the request and waits, bounded by the 30 s timeouts.
            val code = connection.responseCode
            // errorStream can be null, and then raw becomes an empty string.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            // A body that is not a JSON object yields a null root instead of throwing, so the
            // error path still reports the HTTP code.
            val root = runCatching { smileJson.parseToJsonElement(raw).jsonObject }.getOrNull()
            if (code !in 200..299) {
                val errorCode = root
                    ?.get("error")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf(String::isNotBlank)
                val requestId = root
                    ?.get("requestId")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf(String::isNotBlank)
                val message = root
                    ?.get("message")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf(String::isNotBlank)
                // For example, a 409 reply with error and requestId fields gives "…HTTP 409 |
                // error=X | requestId=R".
                val detail = buildString {
                    append("Smile IA device-provision falló: HTTP ").append(code)
                    if (errorCode != null) append(" | error=").append(errorCode)
                    if (requestId != null) append(" | requestId=").append(requestId)
                    if (message != null) append(" | ").append(message)
                }
                android.util.Log.e("SmileAIProvision", detail)
                throw SmileAICloudException(detail)
            }
            // A JSON boolean true and the string "true" both have content "true". A missing or
            // null field fails the check.
            val ok = root?.get("ok")?.jsonPrimitive?.contentOrNull
            if (ok != "true") {
                val requestId = root
                    ?.get("requestId")
                    ?.jsonPrimitive
                    ?.contentOrNull
                    ?.takeIf(String::isNotBlank)
                val detail = buildString {
                    append("Smile IA device-provision devolvió HTTP ").append(code)
                    append(" con ok!=true")
                    if (requestId != null) append(" | requestId=").append(requestId)
                }
                android.util.Log.e("SmileAIProvision", detail)
                throw SmileAICloudException(detail)
            }
            val device = root?.get("device")?.jsonObject
                ?: throw SmileAICloudException("Smile Cloud no devolvió el dispositivo IA.")
            val deviceId = device["id"]?.jsonPrimitive?.contentOrNull
                ?.takeIf(String::isNotBlank)
                ?: throw SmileAICloudException("Smile Cloud devolvió un identificador IA inválido.")
            // reused is false unless the server explicitly sends true.
            SmileAIProvisionResult(deviceId, reused = root["reused"]?.jsonPrimitive?.contentOrNull == "true")
        } finally {
            // Runs after success and after any thrown exception.
            connection.disconnect()
        }
    }
}
