package com.tellalin.smilebooth.account.model

/** This installation's identity; deviceId is null until the device has been activated. */
data class SmileInstallationIdentity(
    val installationId: String,
    val credential: String,
    val deviceId: String?,
)
