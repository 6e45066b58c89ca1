/*
 * Lists the guest Wi-Fi security modes, each with a stored string, a display title and the type
 * token written into the Wi-Fi QR payload.
 */
package com.tellalin.smilebooth.events.model

enum class GuestWiFiSecurity(val rawValue: String, val title: String) {
    WPA("wpa", "WPA / WPA2"),
    WEP("wep", "WEP"),
    NONE("none", "Abierta");

    val requiresPassword: Boolean
        get() = this != NONE

    /**
     * Goes after T: in GuestWiFiSettings.qrPayload, and open networks use nopass.
     */
    internal val qrType: String
        get() = when (this) {
            WPA -> "WPA"
            WEP -> "WEP"
            NONE -> "nopass"
        }

    companion object {
        fun fromRaw(rawValue: String): GuestWiFiSecurity? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
