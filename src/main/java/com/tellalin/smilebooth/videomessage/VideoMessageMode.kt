package com.tellalin.smilebooth.videomessage

/** digitalFormatRaw is the format stored in the share gallery; galleryTitle its title there. */
enum class VideoMessageMode(
    val digitalFormatRaw: String,
    val galleryTitle: String,
) {
    CLASSIC("videoMessage", "Video Mensaje"),
    SIGNATURE_CAM("signatureCam", "Signature Cam");
}
