/*
 * Carries a device id plus a flag telling whether that id was reused.
 */
package com.tellalin.smilebooth.smileai

data class SmileAIProvisionResult(
    val deviceId: String,
    val reused: Boolean
)
