/*
 * Passes each account and device-identity call straight to SmileDeviceIdentityService and adds no
 * logic, so callers see one narrow account interface.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileAccount
import com.tellalin.smilebooth.account.model.SmileInstallationIdentity

class SmileAccountRepository(private val identityService: SmileDeviceIdentityService) {
    suspend fun ensureIdentity(): SmileInstallationIdentity = identityService.ensureIdentity()
    suspend fun currentAccount(): SmileAccount = identityService.currentSmileAccount()
    /**
     * Saves the session token and email together with a business slug that may be null.
     */
    suspend fun saveSession(sessionToken: String, email: String, businessSlug: String?) =
        identityService.saveSmileAccount(sessionToken, email, businessSlug)
    suspend fun saveActivatedDeviceId(deviceId: String) =
        identityService.saveActivatedDeviceId(deviceId)
    /**
     * Clears only the activated device identity and leaves the saved session to clearSession.
     */
    suspend fun clearActivatedDeviceIdentity() =
        identityService.clearActivatedDeviceIdentity()
    suspend fun clearSession() = identityService.clearSmileAccount()
}
