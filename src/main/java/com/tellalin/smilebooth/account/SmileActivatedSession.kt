/*
 * Groups an account, a license payload and an access value so they move together as one immutable
 * result.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileAccess
import com.tellalin.smilebooth.account.model.SmileAccount
import com.tellalin.smilebooth.account.model.SmileLicensePayload

data class SmileActivatedSession(
    val account: SmileAccount,
    val payload: SmileLicensePayload,
    val access: SmileAccess
)
