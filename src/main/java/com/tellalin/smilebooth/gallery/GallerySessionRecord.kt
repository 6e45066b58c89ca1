/*
 * Holds one gallery session as a serializable record, with createdAt defaulting to construction
 * time and written through an ISO-8601 serializer; the getter-only properties below have no
 * backing field, so they are not serialized.
 */
package com.tellalin.smilebooth.gallery

import com.tellalin.smilebooth.core.InstantIso8601Serializer
import com.tellalin.smilebooth.events.model.PhotoFormat
import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * DTO de la sesión de galería. Se serializa con kotlinx.serialization.
 */
@Serializable
data class GallerySessionRecord(
    val id: String,
    val eventId: String,
    val eventName: String,
    val formatRaw: String,
    val galleryFilePath: String,
    val previewFilePath: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
    val printJobId: String? = null,
    val printProductionFilePath: String? = null,
    val printPixelWidth: Int? = null,
    val printPixelHeight: Int? = null
) {
    /**
     * Re-parsed from formatRaw on every access, and null whenever fromRaw returns null.
     */
    val format: PhotoFormat? get() = PhotoFormat.fromRaw(formatRaw)
    
    /**
     * Falls back to the raw string when format is null.
     */
    val formatTitle: String get() = format?.galleryResultTitle ?: formatRaw
    
    /**
     * A null, empty or whitespace-only production path all yield false.
     */
    val canReprint: Boolean get() = !printProductionFilePath.isNullOrBlank()
}
