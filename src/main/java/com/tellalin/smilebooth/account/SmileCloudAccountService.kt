/*
 * Signs a device into a Smile account, gets a signed license from the subscription service, checks
 * it locally, and saves the session and license token; it also renews, releases and deletes. Each
 * flow reads the installation identity and session token from the repository, so login must come
 * before refresh, handoff, release and delete. Issued licenses go through acceptIssuedLicense
 * before they are stored, and a stored token is checked again against the installation id when it
 * is read.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileAccess
import com.tellalin.smilebooth.account.model.SmileAccessKind
import com.tellalin.smilebooth.account.model.SmileDeviceRegistrationRequest
import com.tellalin.smilebooth.account.model.SmileLicensePayload
import com.tellalin.smilebooth.account.model.SmileSubscriptionLicenseEnvelope

import java.time.Instant

class SmileCloudAccountService(
    private val repository: SmileAccountRepository,
    private val accountClient: SmileAccountClient,
    private val subscriptionClient: SmileSubscriptionClient,
    private val licenseStore: SmileLicenseStore,
    private val verifier: SmileLicenseVerifier
) {
    suspend fun loginAndActivate(
        email: String,
        password: CharArray,
        metadata: SmileDeviceMetadata
    ): SmileActivatedSession {
        // The name must be non-blank before any network call; deviceRequest trims it later, so a
        // name made only of spaces is rejected here.
        require(metadata.name.isNotBlank()) { "Escribe un nombre para este dispositivo." }
        val identity = repository.ensureIdentity()
        val login = accountClient.login(email, password)
        // The session is saved before activation, so if activation fails the user stays logged in
        // without a license.
        repository.saveSession(login.sessionToken, login.email, login.businessSlug)
        val response = subscriptionClient.activate(
            login.sessionToken,
            deviceRequest(identity.installationId, metadata)
        )
        val verified = acceptIssuedLicense(response, identity.installationId)
        // A token reaches the store only after its signature and payload checks pass; it is saved
        // with the device name the server returned.
        licenseStore.save(verified.token, response.device.name)
        return SmileActivatedSession(
            account = repository.currentAccount(),
            payload = verified.payload,
            access = verified.payload.toAccess()
        )
    }

    suspend fun refreshCurrent(metadata: SmileDeviceMetadata): SmileActivatedSession {
        val identity = repository.ensureIdentity()
        val account = repository.currentAccount()
        // Refresh uses the stored session token instead of credentials and throws when no session
        // is saved.
        val sessionToken = checkNotNull(account.sessionToken) {
            "Inicia sesión en Cuenta Smile para renovar la licencia."
        }
        val response = subscriptionClient.refresh(
            sessionToken,
            deviceRequest(identity.installationId, metadata)
        )
        val verified = acceptIssuedLicense(response, identity.installationId)
        licenseStore.save(verified.token, response.device.name)
        // The account is read before the refresh call, while login reads it after saving the new
        // session.
        return SmileActivatedSession(account, verified.payload, verified.payload.toAccess())
    }

    suspend fun createWebHandoff(): String {
        val sessionToken = repository.currentAccount().sessionToken
        checkNotNull(sessionToken) {
            "Inicia sesión con tu Cuenta Smile para abrir Smile Cloud."
        }
        return accountClient.createWebHandoff(sessionToken)
    }

    suspend fun deleteCurrentAccount(password: CharArray) {
        val sessionToken = repository.currentAccount().sessionToken
        checkNotNull(sessionToken) { "Inicia sesión con tu Cuenta Smile." }
        accountClient.deleteAccount(sessionToken, password)
        licenseStore.clear()
        repository.clearActivatedDeviceIdentity()
        repository.clearSession()
    }

    suspend fun releaseCurrentDevice(): SmileDeviceReleaseOutcome {
        val identity = repository.ensureIdentity()
        val sessionToken = repository.currentAccount().sessionToken
        checkNotNull(sessionToken) { "Inicia sesión con tu Cuenta Smile." }
        // If the device id is null or blank, the release call is skipped and the code goes
        // straight to deactivation.
        val deviceId = identity.deviceId?.takeIf(String::isNotBlank)
        try {
            if (deviceId != null) accountClient.releaseDevice(sessionToken, deviceId, identity.installationId)
        } catch (error: SmileCloudException) {
            // A device_not_found error deactivates the license and clears the session but keeps
            // the activated identity, then reports PREVIOUS_AI_OWNER_REQUIRED. Any other error is
            // thrown again and nothing is cleared.
            if (error.errorCode != "device_not_found") throw error
            deactivateLicenseIdempotently(sessionToken, identity.installationId)
            licenseStore.clear()
            repository.clearSession()
            return SmileDeviceReleaseOutcome.PREVIOUS_AI_OWNER_REQUIRED
        }
        deactivateLicenseIdempotently(sessionToken, identity.installationId)
        licenseStore.clear()
        repository.clearActivatedDeviceIdentity()
        repository.clearSession()
        return SmileDeviceReleaseOutcome.RELEASED
    }

    private suspend fun deactivateLicenseIdempotently(sessionToken: String, installationId: String) {
        try {
            subscriptionClient.deactivate(sessionToken, installationId)
        } catch (error: SmileCloudException) {
            // device_not_found counts as already deactivated, so a repeated release does not fail
            // at this step.
            if (error.errorCode != "device_not_found") throw error
        }
    }

    suspend fun currentVerifiedLicense(): SmileVerifiedLicense? {
        // A missing or blank token returns null before the identity is touched.
        val token = licenseStore.token()?.takeIf(String::isNotBlank) ?: return null
        val identity = repository.ensureIdentity()
        return runCatching { verifier.verify(token, identity.installationId) }
            .getOrElse {
                // Una licencia local que no verifica se elimina; la sesión se conserva.
                licenseStore.clear()
                null
            }
    }

    suspend fun clearAccountAndLicense() {
        licenseStore.clear()
        repository.clearSession()
    }

    private fun acceptIssuedLicense(
        response: SmileSubscriptionLicenseEnvelope,
        expectedDeviceId: String
    ): SmileVerifiedLicense {
        // The envelope is rejected unless ok is true and both the algorithm and the key id match
        // the single accepted values. This check runs before the signature is verified.
        require(response.ok && response.license.algorithm == "ES256" && response.license.keyId == "smile-r1-20260827") {
            "Smile Cloud respondió con una licencia no autorizada."
        }
        val verified = verifier.verify(response.license.token, expectedDeviceId)
        // A valid signature is not enough: the signed payload must equal the plain payload in the
        // response, so callers never use fields that were not signed.
        require(verified.payload == response.license.payload) {
            "El payload firmado no coincide con la respuesta de Smile Cloud."
        }
        return verified
    }

    /**
     * The installation id is sent as deviceId. It is the same id verify later checks licenses
     * against.
     */
    private fun deviceRequest(installationId: String, metadata: SmileDeviceMetadata): SmileDeviceRegistrationRequest =
        SmileDeviceRegistrationRequest(
            deviceId = installationId,
            name = metadata.name.trim(), platform = "android",
            model = metadata.model, osVersion = metadata.osVersion,
            appVersion = metadata.appVersion, clientCapabilities = listOf("demo-license-v2"),
        )

    private fun SmileLicensePayload.toAccess(): SmileAccess {
        val kind = when {
            // Only version 2 payloads can be DEMO. For example, version 1 with accessMode "demo"
            // gives ACTIVE.
            licenseVersion != 2 -> SmileAccessKind.ACTIVE
            accessMode == "demo" -> SmileAccessKind.DEMO
            else -> SmileAccessKind.ACTIVE
        }
        return SmileAccess(
            kind = kind,
            plan = plan, maxDevices = maxDevices,
            validUntil = runCatching { Instant.parse(offlineValidUntil) }.getOrNull(),
        )
    }
}
