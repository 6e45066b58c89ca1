/*
 * Holds one video file's event link, path, pixel dimensions, byte size, duration and creation time
 * as an immutable value.
 */
package com.tellalin.smilebooth.striploop

import java.time.Instant

/**
 * Generated equality and hashCode compare all ten properties.
 */
data class StripLoopVideoResult(
    val id: String,
    val eventId: String,
    val eventName: String,
    val filePath: String,
    val fileName: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    val durationMillis: Long,
    val createdAt: Instant
)
