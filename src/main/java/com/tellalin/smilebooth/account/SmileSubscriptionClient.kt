/*
 * Talks to Smile Cloud through SmileCloudHttp.post, sending JSON encoded with smileJson together
 * with a session token. activate and refresh both go through issue, differ only in path, and
 * return the decoded license envelope. deactivate sends just a device id and returns normally only
 * when the reply confirms the release. A blank session token, or a blank device id for deactivate,
 * throws IllegalArgumentException before any request is made.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileDeviceRegistrationRequest
import com.tellalin.smilebooth.account.model.SmileSubscriptionLicenseEnvelope
import com.tellalin.smilebooth.core.smileJson
import kotlinx.serialization.Serializable

/** Client for activating, refreshing and deactivating Smile Cloud licenses. */
class SmileSubscriptionClient(
    private val baseUrl: String = "https://cloud.booth-vendor.example",
) {
    suspend fun activate(
        sessionToken: String,
        request: SmileDeviceRegistrationRequest,
    ): SmileSubscriptionLicenseEnvelope {
        return issue("api/smile-account/license/activate", sessionToken, request)
    }

    suspend fun refresh(
        sessionToken: String,
        request: SmileDeviceRegistrationRequest,
    ): SmileSubscriptionLicenseEnvelope {
        return issue("api/smile-account/license/refresh", sessionToken, request)
    }

    suspend fun deactivate(sessionToken: String, deviceId: String) {
        require(sessionToken.isNotBlank()) { "La sesión de Cuenta Smile no está disponible." }
        require(deviceId.isNotBlank()) { "El dispositivo SmileBooth no está disponible." }
        val body = smileJson.encodeToString(
            DeactivatePayload.serializer(),
            DeactivatePayload(deviceId = deviceId),
        )
        val response = SmileCloudHttp.post(
            baseUrl = baseUrl,
            path = "api/smile-account/license/deactivate",
            sessionToken = sessionToken,
            body = body,
        )
        val result = smileJson.decodeFromString(DeactivateEnvelope.serializer(), response)
        // Success needs ok true and a state that is absent, "deactivated" or "signed_out"; for
        // example, ok true with state "active" throws IllegalArgumentException, so the caller sees
        // a failed release.
        require(result.ok && (result.state == null || result.state == "deactivated" || result.state == "signed_out")) {
            "Smile Cloud no confirmó la liberación de la licencia."
        }
    }

    /**
     * Validates the session token, serializes the registration request, posts it to the given path
     * and decodes the reply; any decoding failure from smileJson propagates to the caller.
     */
    private fun issue(
        path: String,
        sessionToken: String,
        request: SmileDeviceRegistrationRequest,
    ): SmileSubscriptionLicenseEnvelope {
        require(sessionToken.isNotBlank()) { "La sesión de Cuenta Smile no está disponible." }
        val body = smileJson.encodeToString(SmileDeviceRegistrationRequest.serializer(), request)
        val response = SmileCloudHttp.post(
            baseUrl = baseUrl,
            path = path,
            sessionToken = sessionToken,
            body = body,
        )
        return smileJson.decodeFromString(SmileSubscriptionLicenseEnvelope.serializer(), response)
    }

    /**
     * Reply shape for deactivate; state defaults to null when the field is missing from the JSON.
     */
    @Serializable
    private data class DeactivateEnvelope(
        val ok: Boolean,
        val state: String? = null,
    )

    @Serializable
    private data class DeactivatePayload(
        val deviceId: String,
    )
}
