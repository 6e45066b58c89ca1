/*
 * Describes the offline gallery that guests reach on the local network. It has a STANDARD preset
 * and a helper that makes four-digit PINs.
 */
package com.tellalin.smilebooth.events.model

import kotlin.random.Random

data class OfflineGallerySettings(
    val isEnabled: Boolean,
    val allowDownloads: Boolean,
    val privacy: GalleryPrivacy,
    val pin: String?,
    val localHost: String,
    val port: Int,
    val guestWiFi: GuestWiFiSettings? = null
) {
    /**
     * Joins host, port and the slug under the evento path. The slug is inserted here without any
     * encoding.
     */
    fun localUrl(eventSlug: String): String = "http://$localHost:$port/evento/$eventSlug"

    companion object {
        val STANDARD: OfflineGallerySettings = OfflineGallerySettings(
            isEnabled = true,
            allowDownloads = true,
            privacy = GalleryPrivacy.PUBLIC_ACCESS,
            pin = null,
            localHost = "fotocabina-smile.local",
            port = 8080,
            guestWiFi = null
        )

        /**
         * Draws from 0 to 9999 inclusive and pads with leading zeros, so 7 becomes 0007 and every
         * PIN has four digits.
         */
        fun generatePin(): String = (0..9999).random(Random.Default).toString().padStart(4, '0')
    }
}
