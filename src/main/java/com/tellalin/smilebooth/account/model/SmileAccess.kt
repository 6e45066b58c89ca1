package com.tellalin.smilebooth.account.model

import java.time.Instant

/**
 * The app's current access state.
 */
data class SmileAccess(
    val kind: SmileAccessKind,
    val plan: String? = null,
    val maxDevices: Int? = null,
    val validUntil: Instant? = null,
    /** Optional message describing the current state. */
    val message: String? = null,
) {
    /** Whether this access state authorises the full app experience. */
    val authorizesFullApp: Boolean
        get() = kind in AUTHORISED_KINDS

    companion object {
        val LOADING = SmileAccess(kind = SmileAccessKind.LOADING)
        val SIGNED_OUT = SmileAccess(kind = SmileAccessKind.SIGNED_OUT)

        /**
         * Only these kinds unlock the full app. DEMO, LOADING, SIGNED_OUT and the limit,
         * suspension and error kinds all keep it gated.
         */
        private val AUTHORISED_KINDS = setOf(
            SmileAccessKind.ACTIVE,
            SmileAccessKind.OFFLINE_VALID,
            SmileAccessKind.GRACE,
        )
    }
}
