package com.tellalin.smilebooth.account.model

/** A successful Smile Account login. */
data class SmileLoginResult(
    val sessionToken: String,
    val email: String,
    val smileAccountLinked: Boolean,
    val businessSlug: String?,
)
