/*
 * Counts of pending, uploaded and failed uploads, plus the last error.
 */
package com.tellalin.smilebooth.cloudsync

data class CloudUploadCounts(
    val pending: Int,
    val uploaded: Int,
    val failed: Int,
    val lastError: String?,
)
