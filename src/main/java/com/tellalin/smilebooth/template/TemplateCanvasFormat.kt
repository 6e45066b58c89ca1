/*
 * Lists the canvas sizes a template can target, each with a serialized key, a display title and
 * pixel dimensions. fromPhotoFormat maps an event's photo format and postal orientation to one
 * canvas, and matches compares against that same mapping, so both follow one rule.
 */
package com.tellalin.smilebooth.template

import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class TemplateCanvasFormat(
    val rawValue: String,
    val title: String,
    val canvasWidth: Int,
    val canvasHeight: Int,
) {
    @SerialName("postal")
    POSTAL(
        rawValue = "postal",
        title = "Postal 4×6 vertical",
        canvasWidth = 1_200,
        canvasHeight = 1_800,
    ),

    @SerialName("postalLandscape")
    POSTAL_LANDSCAPE(
        rawValue = "postalLandscape",
        title = "Postal 4×6 horizontal",
        canvasWidth = 1_800,
        canvasHeight = 1_200,
    ),

    @SerialName("strip")
    STRIP(
        rawValue = "strip",
        title = "Tira 2×6",
        canvasWidth = 600,
        canvasHeight = 1_800,
    ),

    @SerialName("miniPolaroid")
    MINI_POLAROID(
        rawValue = "miniPolaroid",
        title = "Mini-polaroid 2×3",
        canvasWidth = 600,
        canvasHeight = 900,
    );

    val canvasDescription: String
        get() = "$canvasWidth × $canvasHeight px"

    /**
     * Width over height, e.g. 1200 / 1800 ≈ 0.667 for POSTAL; the toFloat calls matter because
     * integer division would give 0 for each portrait canvas.
     */
    val aspectRatio: Float
        get() = canvasWidth.toFloat() / canvasHeight.toFloat()

    fun matches(
        photoFormat: PhotoFormat,
        postalOrientation: PostalOrientation = PostalOrientation.VERTICAL,
    ): Boolean = this == fromPhotoFormat(photoFormat, postalOrientation)

    companion object {
        fun fromPhotoFormat(
            photoFormat: PhotoFormat,
            postalOrientation: PostalOrientation = PostalOrientation.VERTICAL,
        ): TemplateCanvasFormat = when (photoFormat) {
            // Orientation only affects POSTAL; any value other than HORIZONTAL, including the
            // default VERTICAL, gives the portrait canvas.
            PhotoFormat.POSTAL -> if (postalOrientation == PostalOrientation.HORIZONTAL) {
                POSTAL_LANDSCAPE
            } else {
                POSTAL
            }

            // Single and double strips share the one 600 × 1800 canvas.
            PhotoFormat.STRIP, PhotoFormat.DOUBLE_STRIP -> STRIP
            PhotoFormat.MINI_POLAROID -> MINI_POLAROID
        }
    }
}
