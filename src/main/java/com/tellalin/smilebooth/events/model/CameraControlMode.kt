/*
 * Control modes, each with a raw string and a display title; fromRaw returns null for null or
 * unmatched input.
 */
package com.tellalin.smilebooth.events.model

enum class CameraControlMode(val rawValue: String, val title: String) {
    AUTOMATIC("automatic", "AUTO"),
    PRO("pro", "PRO");

    companion object {
        fun fromRaw(raw: String?): CameraControlMode? = entries.firstOrNull { it.rawValue == raw }
    }
}
