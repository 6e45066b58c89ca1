/*
 * Lists video resolutions with a stored key, a Spanish title and a rank that rises with
 * resolution, with AUTOMATIC at 0; fromRaw returns null for unknown keys.
 */
package com.tellalin.smilebooth.events.model

enum class CameraVideoResolution(
    val rawValue: String,
    val title: String,
    val qualityRank: Int,
) {
    AUTOMATIC("automatic", "Automática", 0),
    SD("sd", "SD 480p", 1),
    HD("hd", "HD 720p", 2),
    FHD("fhd", "Full HD 1080p", 3),
    UHD("uhd", "4K UHD", 4);

    companion object {
        fun fromRaw(raw: String?): CameraVideoResolution? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
