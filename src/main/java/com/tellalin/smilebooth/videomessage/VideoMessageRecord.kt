/*
 * Holds the metadata of one recorded video message: its event, stored file, frame size, byte size,
 * duration and recording options.
 */
package com.tellalin.smilebooth.videomessage

import java.time.Instant
import java.util.UUID

/**
 * Each new record gets a fresh random id and timestamp by default, while copy() keeps the existing
 * ones.
 */
data class VideoMessageRecord(
    val id: String = UUID.randomUUID().toString(),
    val eventId: String,
    val eventName: String,
    val filePath: String,
    val fileName: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    val durationMillis: Long,
    val createdAt: Instant = Instant.now(),
    val mode: VideoMessageMode = VideoMessageMode.CLASSIC,
    val audioEnabled: Boolean = true,
    val mirrorCorrectionEnabled: Boolean = false
)
