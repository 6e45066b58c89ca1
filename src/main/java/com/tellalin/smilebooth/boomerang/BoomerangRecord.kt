/*
 * Holds one saved boomerang clip as a serializable value: its event, file paths, frame size and
 * timing, speed and playback settings, optional overlay, music and closing video, file size and
 * creation time.
 */
package com.tellalin.smilebooth.boomerang

import com.tellalin.smilebooth.core.InstantIso8601Serializer
import java.time.Instant
import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be missing when decoding, so a missing id or createdAt gets a fresh
 * random UUID or the current instant, and createdAt is read and written through
 * InstantIso8601Serializer.
 */
@Serializable
data class BoomerangRecord(
    val id: String = UUID.randomUUID().toString(),
    val eventId: String,
    val eventName: String,
    val filePath: String,
    val thumbnailFilePath: String,
    val originalVideoFilePath: String? = null,
    val width: Int,
    val height: Int,
    val framesPerSecond: Int,
    val durationMillis: Long,
    val recordingMillis: Long = 0L,
    val speedPreset: BoomerangSpeedPreset = BoomerangSpeedPreset.SMILE_EVENT,
    val speedSegmentRates: List<Double> = emptyList(),
    val speedSegmentWeights: List<Double> = emptyList(),
    val repeatCount: Int = 1,
    val includeReverse: Boolean = true,
    val overlayFileName: String? = null,
    val musicFileName: String? = null,
    val closingVideoIdentifier: String? = null,
    val closingVideoDurationMillis: Long? = null,
    val sizeBytes: Long,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
)
