/*
 * Holds the account screen's immutable state, which starts loading and disconnected with no
 * identity, license, messages or handoff URL until callers copy in new values.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileAccess
import com.tellalin.smilebooth.account.model.SmileAccount
import com.tellalin.smilebooth.account.model.SmileInstallationIdentity

data class AccountUiState(
    val isLoading: Boolean = true,
    val isWorking: Boolean = false,
    val identity: SmileInstallationIdentity? = null,
    val account: SmileAccount = SmileAccount.DISCONNECTED,
    val access: SmileAccess = SmileAccess.LOADING,
    val licenseAvailable: Boolean = false,
    val licensePlan: String? = null,
    val deviceName: String = "Android",
    val message: String? = null,
    val errorMessage: String? = null,
    val cloudHandoffUrl: String? = null
) {
    /**
     * Computed from account on every read, so it cannot disagree with the stored account.
     */
    val isSessionConnected: Boolean get() = account.isConnected
}
