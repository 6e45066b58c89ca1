/*
 * Bundles account email, device id and reuse flag, sync snapshot and styles into one value; only
 * businessSlug may be null.
 */
package com.tellalin.smilebooth.smileai

data class SmileAIPreparedState(
    val accountEmail: String,
    val businessSlug: String?,
    val deviceId: String,
    val deviceReused: Boolean,
    val snapshot: SmileAISyncSnapshot,
    val styles: List<SmileAIStyle>
)
