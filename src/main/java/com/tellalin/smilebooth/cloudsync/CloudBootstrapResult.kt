/*
 * Bootstrap output: event slug and name, upload token, optional gallery link.
 */
package com.tellalin.smilebooth.cloudsync

data class CloudBootstrapResult(
    val eventSlug: String,
    val eventName: String,
    val uploadToken: String,
    val galleryUrl: String?,
)
