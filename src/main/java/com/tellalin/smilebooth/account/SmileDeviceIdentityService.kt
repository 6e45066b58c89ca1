/*
 * Keeps this installation's identity and the signed-in account in SecureStore under fixed keys.
 * ensureIdentity creates and persists the installation ID and device credential the first time
 * either is missing, while the device ID stays null until saveActivatedDeviceId records it.
 * Clearing the activated identity removes the device ID and credential but keeps the installation
 * ID, so the next ensureIdentity issues a fresh credential for the same installation.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileAccount
import com.tellalin.smilebooth.account.model.SmileInstallationIdentity
import com.tellalin.smilebooth.storage.SecureStore
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID

class SmileDeviceIdentityService(private val secureStore: SecureStore) {
    fun ensureIdentity(): SmileInstallationIdentity {
        val installation = secureStore.string(KEY_INSTALLATION_ID) ?: generateInstallationId().also {
            secureStore.set(it, KEY_INSTALLATION_ID)
        }
        val credential = secureStore.string(KEY_DEVICE_CREDENTIAL) ?: generateCredential().also {
            secureStore.set(it, KEY_DEVICE_CREDENTIAL)
        }
        return SmileInstallationIdentity(installation, credential, secureStore.string(KEY_DEVICE_ID))
    }

    fun saveActivatedDeviceId(deviceId: String) {
        secureStore.set(deviceId, KEY_DEVICE_ID)
    }
    fun clearActivatedDeviceIdentity() {
        secureStore.delete(KEY_DEVICE_ID)
        secureStore.delete(KEY_DEVICE_CREDENTIAL)
    }

    fun saveSmileAccount(sessionToken: String, email: String, businessSlug: String?) {
        secureStore.set(sessionToken, KEY_ACCOUNT_SESSION)
        secureStore.set(email, KEY_ACCOUNT_EMAIL)
        // A null or empty slug deletes the stored one, so a business saved by an earlier sign-in
        // does not linger.
        if (businessSlug.isNullOrEmpty()) secureStore.delete(KEY_ACCOUNT_BUSINESS) else secureStore.set(businessSlug, KEY_ACCOUNT_BUSINESS)
    }
    fun currentSmileAccount(): SmileAccount = SmileAccount(
        secureStore.string(KEY_ACCOUNT_SESSION),
        secureStore.string(KEY_ACCOUNT_EMAIL),
        secureStore.string(KEY_ACCOUNT_BUSINESS)
    )
    fun clearSmileAccount() {
        secureStore.delete(KEY_ACCOUNT_SESSION)
        secureStore.delete(KEY_ACCOUNT_EMAIL)
        secureStore.delete(KEY_ACCOUNT_BUSINESS)
    }

    companion object {
        const val KEY_INSTALLATION_ID = "installation-id"
        const val KEY_DEVICE_CREDENTIAL = "device-credential"
        const val KEY_DEVICE_ID = "device-id"
        const val KEY_ACCOUNT_SESSION = "smile-account-session"
        const val KEY_ACCOUNT_EMAIL = "smile-account-email"
        const val KEY_ACCOUNT_BUSINESS = "smile-account-business"

        fun generateInstallationId(): String = UUID.randomUUID().toString()
        fun generateCredential(random: SecureRandom = SecureRandom()): String {
            // Eight random bytes become 16 lowercase hex digits after the sbt_ prefix.
            val id = ByteArray(8).also(random::nextBytes).joinToString("", prefix = "sbt_") { "%02x".format(it) }
            // The 32-byte secret encodes to 43 unpadded characters and is joined to the id with a
            // dot.
            val secret = ByteArray(32).also(random::nextBytes)
            // URL-safe Base64 of the secret part
            return "$id.${Base64.getEncoder().withoutPadding().encodeToString(secret).replace('+', '-').replace('/', '_')}"
        }
    }
}
