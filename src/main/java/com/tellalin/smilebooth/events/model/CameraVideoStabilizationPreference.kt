/*
 * Lists video stabilization choices with a stored key and a Spanish title; fromRaw returns null
 * when the key is null or unrecognized.
 */
package com.tellalin.smilebooth.events.model

enum class CameraVideoStabilizationPreference(
    val rawValue: String,
    val title: String,
) {
    AUTOMATIC("automatic", "Automática"),
    OFF("off", "Desactivada"),
    STANDARD("standard", "Estándar"),
    CINEMATIC("cinematic", "Cinemática");

    companion object {
        fun fromRaw(raw: String?): CameraVideoStabilizationPreference? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
