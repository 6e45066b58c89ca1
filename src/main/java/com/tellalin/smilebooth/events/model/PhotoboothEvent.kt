/*
 * Models an event's stored configuration and turns its optional or format-dependent fields into
 * effective values. Orientation, image style and the landscape overlay and template apply only
 * when selectedFormat is POSTAL. Other formats fall back to vertical, colour and the base overlay
 * and template. Nullable toggles default to off, and missing boomerang settings fall back to
 * STANDARD.
 */
package com.tellalin.smilebooth.events.model

import com.tellalin.smilebooth.boomerang.BoomerangSettings
import com.tellalin.smilebooth.core.slugify
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer

@Serializable(with = PhotoboothEventSerializer::class)
data class PhotoboothEvent(
    val id: String,
    val name: String,
    val createdAt: Instant,
    val selectedFormat: PhotoFormat,
    val overlayFileName: String? = null,
    val templateId: String? = null,
    val postalOrientation: PostalOrientation = PostalOrientation.VERTICAL,
    val photoImageStyle: PhotoImageStyle = PhotoImageStyle.COLOR,
    val postalLandscapeOverlayFileName: String? = null,
    val postalLandscapeTemplateId: String? = null,
    val captureSettings: CaptureSettings,
    val offlineGallery: OfflineGallerySettings,
    val syncStatus: GallerySyncStatus = GallerySyncStatus.LOCAL,
    val stripLoopVideoEnabled: Boolean? = null,
    val stripLoopOverlayFileName: String? = null,
    val localPrintingEnabled: Boolean? = null,
    val autoPrintEnabled: Boolean? = null,
    val autoPrintEnabledAt: Instant? = null,
    val cloudAutoSyncEnabled: Boolean? = null,
    val boomerangSettings: BoomerangSettings? = null,
    val smileAISettings: SmileAIEventSettings? = null,
    val homeSettings: SmileBoothHomeSettings? = null,
    val gallerySlug: String? = null,
) {
    val resolvedPostalOrientation: PostalOrientation
        get() = if (selectedFormat == PhotoFormat.POSTAL) postalOrientation else PostalOrientation.VERTICAL

    val resolvedPhotoImageStyle: PhotoImageStyle
        get() = if (selectedFormat == PhotoFormat.POSTAL) photoImageStyle else PhotoImageStyle.COLOR

    val resolvedPhotoOverlayFileName: String?
        get() = when {
            // The landscape overlay is used only for horizontal postal events. When it is null,
            // the result is null and overlayFileName is not used in its place.
            selectedFormat == PhotoFormat.POSTAL && resolvedPostalOrientation == PostalOrientation.HORIZONTAL -> {
                postalLandscapeOverlayFileName
            }
            else -> overlayFileName
        }

    val resolvedPhotoTemplateId: String?
        get() = when {
            selectedFormat == PhotoFormat.POSTAL && resolvedPostalOrientation == PostalOrientation.HORIZONTAL -> {
                postalLandscapeTemplateId
            }
            else -> templateId
        }

    val isStripLoopVideoEnabled: Boolean
        get() = selectedFormat.isStripSession && stripLoopVideoEnabled == true

    val isLocalPrintingEnabled: Boolean
        get() = localPrintingEnabled ?: false

    val isAutoPrintEnabled: Boolean
        get() = isLocalPrintingEnabled && autoPrintEnabled == true && autoPrintEnabledAt != null

    val isCloudAutoSyncEnabled: Boolean
        get() = cloudAutoSyncEnabled ?: false

    val resolvedBoomerangSettings: BoomerangSettings
        get() = boomerangSettings ?: BoomerangSettings.STANDARD

    val resultCanvasWidth: Int
        get() = selectedFormat.galleryResultFormat.canvasWidth(resolvedPostalOrientation)

    val resultCanvasHeight: Int
        get() = selectedFormat.galleryResultFormat.canvasHeight(resolvedPostalOrientation)

    val resultCanvasDescription: String
        get() = "$resultCanvasWidth × $resultCanvasHeight px"

    val photoConfigurationTitle: String
        get() = if (selectedFormat == PhotoFormat.POSTAL) {
            "Postal 4×6 · ${resolvedPostalOrientation.title} · ${resolvedPhotoImageStyle.title}"
        } else selectedFormat.title

    val slug: String
        get() = gallerySlug ?: makeSlug(name, id)

    companion object {
        fun makeSlug(name: String, id: String): String {
            // Example: a name that slugifies to nothing, with id ABCDEF123, gives evento-abcdef.
            val slug = name.slugify().ifEmpty { "evento" }
            // An id shorter than six characters is used whole.
            val shortId = id.take(6).lowercase(Locale.ROOT)
            return "$slug-$shortId"
        }
    }
}

val photoboothEventListSerializer: KSerializer<List<PhotoboothEvent>> =
    ListSerializer(PhotoboothEvent.serializer())
