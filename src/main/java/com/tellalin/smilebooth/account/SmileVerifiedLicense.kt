/*
 * Bundles a license token with its payload, issue instant and offline validity end instant.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileLicensePayload
import java.time.Instant

data class SmileVerifiedLicense(
    val token: String,
    val payload: SmileLicensePayload,
    val issuedAt: Instant,
    val offlineValidUntil: Instant,
)
