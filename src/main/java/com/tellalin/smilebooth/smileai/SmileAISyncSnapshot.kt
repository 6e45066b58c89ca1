/*
 * Bundles the server time, a nullable device id and name, and SmileAICredits.
 */
package com.tellalin.smilebooth.smileai

data class SmileAISyncSnapshot(
    val serverTime: String,
    val deviceId: String?,
    val deviceName: String?,
    val credits: SmileAICredits
)
