package com.tellalin.smilebooth.account.model

/**
 * Device-local account state. Pure model, no Android dependencies.
 */
data class SmileAccount(
    val sessionToken: String?,
    val email: String?,
    val businessSlug: String?,
) {
    /**
     * An empty token counts as disconnected, the same as null.
     */
    val isConnected: Boolean get() = !sessionToken.isNullOrEmpty()

    companion object {
        val DISCONNECTED = SmileAccount(sessionToken = null, email = null, businessSlug = null)
    }
}
