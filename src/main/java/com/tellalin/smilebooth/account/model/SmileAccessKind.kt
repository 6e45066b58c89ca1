package com.tellalin.smilebooth.account.model

/**
 * The access state the app gates on.
 */
enum class SmileAccessKind(val rawValue: String) {
    /** Fetching the account. */
    LOADING("loading"),

    /** No paired account. */
    SIGNED_OUT("signedOut"),

    /** This device has active access. */
    ACTIVE("active"),

    /** Offline and within the validity window. */
    OFFLINE_VALID("offlineValid"),

    /** A grace period in validity. */
    GRACE("grace"),

    /** Demo mode. */
    DEMO("demo"),

    /** The plan's device limit is reached. */
    DEVICE_LIMIT("deviceLimit"),

    /** The entitlement was suspended. */
    SUSPENDED("suspended"),

    /** The account could not be fetched. */
    ERROR("error"),

    /**
     * The semicolon ends the entry list so the companion object can follow.
     */
    ;

    companion object {
        /**
         * Matching is exact and case-sensitive, so an unknown or differently cased value returns
         * null rather than a default kind.
         */
        fun fromRaw(rawValue: String): SmileAccessKind? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
