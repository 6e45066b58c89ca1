package com.tellalin.smilebooth.account.model

import kotlinx.serialization.Serializable

/** Request to register the current device with a paired account. */
@Serializable
data class SmileDeviceRegistrationRequest(
    val deviceId: String,
    val name: String,
    val platform: String,
    val model: String,
    val osVersion: String,
    val appVersion: String,
    val clientCapabilities: List<String> = emptyList(),
)
