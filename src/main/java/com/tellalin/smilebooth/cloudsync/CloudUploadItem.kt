/*
 * Describes one queued media upload as a serializable record, carrying fixed file and identity
 * fields plus retry and outcome fields.
 */
package com.tellalin.smilebooth.cloudsync

import kotlinx.serialization.Serializable

/**
 * Defaulted fields may be absent from serialized input, so a new item reads as pending with zero
 * attempts.
 */
@Serializable
data class CloudUploadItem(
    val id: String,
    val eventId: String,
    val mediaKind: String,
    val filePath: String,
    val fileName: String,
    val idempotencyKey: String,
    val createdAt: String,
    val sizeBytes: Long,
    val state: CloudUploadState = CloudUploadState.PENDING,
    val attempts: Int = 0,
    val lastAttemptAt: String? = null,
    val nextAttemptAtEpochMillis: Long? = null,
    val uploadedAt: String? = null,
    val remotePath: String? = null,
    val lastError: String? = null,
)
