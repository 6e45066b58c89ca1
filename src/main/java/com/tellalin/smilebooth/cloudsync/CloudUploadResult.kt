/*
 * Upload outcome: whether it was a duplicate, and its remote path.
 */
package com.tellalin.smilebooth.cloudsync

data class CloudUploadResult(
    val duplicate: Boolean,
    val remotePath: String,
)
