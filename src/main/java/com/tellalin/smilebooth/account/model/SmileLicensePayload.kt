/*
 * Holds a device license as a kotlinx.serialization data class, keeping timestamps as raw strings
 * and entitlements as untyped JSON for callers to interpret.
 */
package com.tellalin.smilebooth.account.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Properties without defaults must appear when decoding; absent defaulted ones yield an empty
 * entitlements map or null.
 */
@Serializable
data class SmileLicensePayload(
    val licenseVersion: Int,
    val licenseId: String,
    val userId: String,
    val businessId: String,
    val deviceId: String,
    val deviceRecordId: String,
    val deviceRevision: Int,
    val plan: String,
    val maxDevices: Int,
    val entitlements: Map<String, JsonElement> = emptyMap(),
    val issuedAt: String,
    val offlineValidUntil: String,
    val accessMode: String? = null,
    val demoExpiresAt: String? = null,
    val watermarkRequired: Boolean? = null,
    val allowsLocalPhotobooth: Boolean? = null,
    val allowsSmileCloud: Boolean? = null,
    val allowsAutoSync: Boolean? = null
)
