/*
 * Describes one shared gallery item as a serializable record that stores its photo formats as raw
 * strings and computes the typed formats, video flag, preview path and title each time they are
 * read.
 */
package com.tellalin.smilebooth.sharegallery

import com.tellalin.smilebooth.core.InstantIso8601Serializer
import com.tellalin.smilebooth.events.model.PhotoFormat
import java.time.Instant
import kotlinx.serialization.Serializable

@Serializable
data class ShareGallerySessionRecord(
    val id: String,
    val eventId: String,
    val eventName: String,
    val sourceFormatRaw: String,
    val digitalFormatRaw: String,
    val digitalFilePath: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
    val mediaKind: String = "image",
    val mimeType: String = "image/jpeg",
    val thumbnailFilePath: String? = null,
    val durationMillis: Long? = null,
    val displayTitle: String? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val createdAt: Instant = Instant.now(),
) {

    /**
     * Computed on each access rather than stored, so only the raw string is serialized; a null
     * result lets title fall through.
     */
    val sourceFormat: PhotoFormat?
        get() = PhotoFormat.fromRaw(sourceFormatRaw)

    val digitalFormat: PhotoFormat?
        get() = PhotoFormat.fromRaw(digitalFormatRaw)

    val isVideo: Boolean
        get() = mediaKind == "video"

    /**
     * A thumbnail is preferred when present; otherwise the preview is the digital file itself.
     */
    val previewFilePath: String
        get() = thumbnailFilePath ?: digitalFilePath

    /**
     * The title is tried in order: explicit displayTitle, then the source format's title, then the
     * digital format's title, and finally the raw digital string, so it is never null.
     */
    val title: String
        get() = displayTitle
            ?: sourceFormat?.galleryResultTitle
            ?: digitalFormat?.galleryResultTitle
            ?: digitalFormatRaw
}
