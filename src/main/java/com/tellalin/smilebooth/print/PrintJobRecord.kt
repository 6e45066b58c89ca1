/*
 * Describes one print job as an immutable, serializable record tying source images to an event, a
 * queue position and a status, with optional output, receipt and error details; updates are made
 * by copying.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.core.InstantIso8601Serializer
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * If a defaulted field is missing from decoded input, its default is used, so absent timestamps
 * become the time of decoding and absent sizes become 1200 by 1800.
 */
@Serializable
data class PrintJobRecord(
    val id: String,
    val eventId: String,
    val queueOrder: Int,
    val kind: PrintJobKind,
    val status: PrintJobStatus,
    val sourceFilePaths: List<String>,
    val productionFilePath: String? = null,
    val pixelWidth: Int = 1200,
    val pixelHeight: Int = 1800,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
    @Serializable(with = InstantIso8601Serializer::class)
    val updatedAt: Instant = Instant.now(),
    val remoteReceiptId: String? = null,
    val errorMessage: String? = null,
)
