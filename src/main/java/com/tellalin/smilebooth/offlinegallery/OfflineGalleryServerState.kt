/*
 * Snapshot the server publishes on start and stop; errorMessage is set only by a failed start.
 */
package com.tellalin.smilebooth.offlinegallery

data class OfflineGalleryServerState(
    val running: Boolean = false,
    val port: Int = 8080,
    val errorMessage: String? = null,
)
