/*
 * Holds guest Wi-Fi credentials and builds a WIFI: QR string from them. isValid decides whether
 * qrPayload returns a string or null, and the SSID and password are backslash-escaped before they
 * go into that string.
 */
package com.tellalin.smilebooth.events.model

data class GuestWiFiSettings(
    val ssid: String,
    val password: String,
    val security: GuestWiFiSecurity
) {
    val normalizedSSID: String
        get() = ssid.trim()

    val isValid: Boolean
        get() {
            if (normalizedSSID.isEmpty()) return false
            // An open network is valid with any password, and qrPayload then leaves the password
            // out. The password is not trimmed, so a password made only of spaces still counts as
            // present.
            return if (security.requiresPassword) password.isNotEmpty() else true
        }

    val qrPayload: String?
        get() {
            if (!isValid) return null

            val escapedSSID = normalizedSSID.escapeForWiFiQR()
            return if (security.requiresPassword) {
                val escapedPassword = password.escapeForWiFiQR()
                "WIFI:T:${security.qrType};S:$escapedSSID;P:$escapedPassword;;"
            } else {
                "WIFI:T:${security.qrType};S:$escapedSSID;;"
            }
        }

    // Backslash goes first so the escapes added afterwards are not doubled.
    private fun String.escapeForWiFiQR(): String {
        val characters = listOf("\\", ";", ",", ":", "\"")
        var result = this
        for (character in characters) {
            // Example: a;b becomes a\;b, and a\b becomes a\\b.
            result = result.replace(character, "\\$character")
        }
        return result
    }
}
