/*
 * Holds a serializable license response: a success flag and state, the business id, the device
 * record, and a license token with its payload, algorithm and key id.
 */
package com.tellalin.smilebooth.account.model

import kotlinx.serialization.Serializable

@Serializable
data class SmileSubscriptionLicenseEnvelope(
    val ok: Boolean,
    val state: String,
    val businessId: String,
    val device: Device,
    val license: License,
) {
    /**
     * Because slotNumber defaults to null, input without that field still decodes.
     */
    @Serializable
    data class Device(
        val id: String,
        val name: String,
        val status: String,
        val slotNumber: Int? = null,
    )

    @Serializable
    data class License(
        val token: String,
        val payload: SmileLicensePayload,
        val algorithm: String,
        val keyId: String,
    )
}
