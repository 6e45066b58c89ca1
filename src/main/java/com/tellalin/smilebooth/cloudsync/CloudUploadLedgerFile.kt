/*
 * Serializable wrapper for the upload ledger; items default to an empty list.
 */
package com.tellalin.smilebooth.cloudsync

import kotlinx.serialization.Serializable

@Serializable
data class CloudUploadLedgerFile(
    val items: List<CloudUploadItem> = emptyList(),
)
