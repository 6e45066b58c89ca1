/*
 * Serializable upload states: pending, uploading, uploaded or failed.
 */
package com.tellalin.smilebooth.cloudsync

import kotlinx.serialization.Serializable

@Serializable
enum class CloudUploadState {
    PENDING,
    UPLOADING,
    UPLOADED,
    FAILED,
}
