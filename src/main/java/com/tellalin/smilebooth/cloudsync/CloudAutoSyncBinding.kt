/*
 * Serializable record linking one event to a business and a device; when galleryUrl is absent,
 * decoding leaves it null.
 */
package com.tellalin.smilebooth.cloudsync

import kotlinx.serialization.Serializable

@Serializable
data class CloudAutoSyncBinding(
    val eventId: String,
    val businessId: String,
    val deviceId: String,
    val eventSlug: String,
    val eventName: String,
    val galleryUrl: String? = null,
    val linkedAt: String
)
