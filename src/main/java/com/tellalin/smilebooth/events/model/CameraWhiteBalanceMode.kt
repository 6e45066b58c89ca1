/*
 * Lists white balance modes by stored key and display title; fromRaw yields null for a null or
 * unknown key.
 */
package com.tellalin.smilebooth.events.model

enum class CameraWhiteBalanceMode(
    val rawValue: String,
    val title: String,
) {
    AUTOMATIC("automatic", "AUTO"),
    LOCKED("locked", "Bloqueado"),
    MANUAL("manual", "Manual");

    companion object {
        fun fromRaw(raw: String?): CameraWhiteBalanceMode? =
            entries.firstOrNull { it.rawValue == raw }
    }
}
