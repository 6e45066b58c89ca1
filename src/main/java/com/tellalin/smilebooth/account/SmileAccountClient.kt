/*
 * Talks to a remote account service through JSON POST requests to log in, get a web handoff URL,
 * delete the account and release a device. Each public method checks its inputs with require,
 * encodes a private payload class with the shared smileJson instance and sends it through request.
 * It then decodes the matching private envelope and rejects any reply whose flags do not confirm
 * success. Only login runs without a session token, and the other three calls need the token that
 * login returns. Bad input and unconfirmed replies both end in IllegalArgumentException carrying a
 * user-facing message.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileLoginResult
import com.tellalin.smilebooth.core.smileJson
import kotlinx.serialization.Serializable

class SmileAccountClient(private val baseUrl: String = DEFAULT_BASE_URL) : SmileAccountAuthClient {
    override suspend fun login(email: String, password: CharArray): SmileLoginResult {
        // The email is trimmed before the check, so an address of only spaces fails, and the
        // trimmed value is both sent and used as the fallback email.
        val cleanEmail = email.trim()
        require(cleanEmail.isNotBlank()) { "Escribe tu correo de Cuenta Smile." }
        require(password.isNotEmpty()) { "Escribe tu contraseña de Cuenta Smile." }
        // The password CharArray becomes a String here so it can be serialized.
        val body = smileJson.encodeToString(
            LoginPayload.serializer(),
            LoginPayload(email = cleanEmail, password = password.concatToString()),
        )
        // No token is sent because login is the call that creates the session.
        val response = request("api/smile-account/login", null, body)
        val result = smileJson.decodeFromString(LoginEnvelope.serializer(), response)
        // ok alone is not enough, and a blank token is rejected even when ok is true.
        require(result.ok && result.sessionToken.isNotBlank()) { "Smile Cloud respondió con una sesión inválida." }
        // If the reply leaves out user.email, the trimmed input email is used instead.
        return SmileLoginResult(
            sessionToken = result.sessionToken,
            email = result.user.email ?: cleanEmail,
            smileAccountLinked = result.smileAccount.linked,
            businessSlug = result.smileAccount.businessSlug,
        )
    }

    suspend fun createWebHandoff(sessionToken: String): String {
        require(sessionToken.isNotBlank()) { "Inicia sesión con tu Cuenta Smile para abrir Smile Cloud." }
        // The body is an empty JSON object, so the session token is the only thing that identifies
        // the caller.
        val response = request("api/smile-account/web-handoff", sessionToken, "{}")
        val result = smileJson.decodeFromString(WebHandoffEnvelope.serializer(), response)
        require(result.ok && result.redeemUrl.isNotBlank()) { "Smile Cloud respondió con un acceso web inválido." }
        return result.redeemUrl
    }

    suspend fun deleteAccount(sessionToken: String, password: CharArray) {
        require(sessionToken.isNotBlank()) { "La sesión de Cuenta Smile no está disponible." }
        require(password.isNotEmpty()) { "Escribe tu contraseña actual." }
        val response = request(
            "api/smile-account/delete",
            sessionToken,
            smileJson.encodeToString(
                DeleteAccountPayload.serializer(),
                DeleteAccountPayload(
                    confirmDeletion = true,
                    password = password.concatToString(),
                ),
            ),
        )
        val result = smileJson.decodeFromString(DeleteAccountEnvelope.serializer(), response)
        // Success means deleted is true or alreadyDeleted is true, so a repeated delete still
        // passes, while a null or false alreadyDeleted with deleted false fails.
        require(result.ok && (result.deleted || result.alreadyDeleted == true)) {
            "Smile Cloud no confirmó la eliminación de la Cuenta Smile."
        }
    }

    suspend fun releaseDevice(
        sessionToken: String,
        aiDeviceId: String,
        installationId: String,
    ) {
        require(sessionToken.isNotBlank()) { "La sesión de Cuenta Smile no está disponible." }
        require(aiDeviceId.isNotBlank()) { "El dispositivo Smile IA no está aprovisionado." }
        require(installationId.isNotBlank()) { "La instalación de SmileBooth no está disponible." }
        val response = request(
            "api/smile-account/device-release",
            sessionToken,
            smileJson.encodeToString(
                DeviceReleasePayload.serializer(),
                DeviceReleasePayload(
                    aiDeviceId = aiDeviceId,
                    installationId = installationId,
                ),
            ),
        )
        val result = smileJson.decodeFromString(DeviceReleaseEnvelope.serializer(), response)
        // reused is decoded but never checked, and only released decides success.
        require(result.ok && result.released) {
            "Smile Cloud no confirmó la liberación del dispositivo."
        }
    }

    /**
     * Every public call goes through here with the configured baseUrl.
     */
    private fun request(path: String, sessionToken: String?, body: String): String =
        SmileCloudHttp.post(baseUrl, path, sessionToken, body)

    @Serializable
    private data class LoginPayload(
        val email: String,
        val password: String,
    )

    /**
     * expiresIn may be missing, and createWebHandoff never reads it.
     */
    @Serializable
    private data class WebHandoffEnvelope(
        val ok: Boolean,
        val redeemUrl: String,
        val expiresIn: Int? = null,
    )

    @Serializable
    private data class DeleteAccountPayload(
        val confirmDeletion: Boolean,
        val password: String,
    )

    @Serializable
    private data class DeviceReleasePayload(
        val aiDeviceId: String,
        val installationId: String,
    )

    @Serializable
    private data class DeviceReleaseEnvelope(
        val ok: Boolean,
        val released: Boolean,
        val reused: Boolean? = null,
    )

    @Serializable
    private data class DeleteAccountEnvelope(
        val ok: Boolean,
        val deleted: Boolean,
        val alreadyDeleted: Boolean? = null,
    )

    @Serializable
    private data class LoginEnvelope(
        val ok: Boolean,
        val sessionToken: String,
        val user: User,
        val smileAccount: Account,
    ) {
        @Serializable data class User(val email: String? = null)
        // linked has no default, so a reply without it fails decoding, while businessSlug may be
        // absent and becomes null.
        @Serializable data class Account(val linked: Boolean, val businessSlug: String? = null)
    }

    companion object {
        const val DEFAULT_BASE_URL = "https://cloud.vendor.example"
    }
}
