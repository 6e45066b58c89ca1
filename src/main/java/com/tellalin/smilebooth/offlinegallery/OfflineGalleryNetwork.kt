/*
 * Picks a LAN IPv4 address of the device and builds an event's gallery URL on it.
 */
package com.tellalin.smilebooth.offlinegallery

import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.net.Inet4Address
import java.net.NetworkInterface

object OfflineGalleryNetwork {

    /**
     * Any failure listing interfaces yields null rather than an exception; from up, non-loopback
     * interfaces it keeps IPv4 addresses that are neither loopback nor link-local, ranks
     * site-local ones first, then those on interfaces named like wlan, wifi or ap, and returns the
     * top one.
     */
    fun currentIpv4Address(): String? =
        runCatching { NetworkInterface.getNetworkInterfaces()?.toList().orEmpty() }
            .getOrDefault(emptyList())
            .filter { network -> runCatching { network.isUp && !network.isLoopback }.getOrDefault(false) }
            .flatMap { network ->
                network.inetAddresses.toList()
                    .filterIsInstance<Inet4Address>()
                    .mapNotNull { address ->
                        val hostAddress = address.hostAddress
                        if (address.isLoopbackAddress || address.isLinkLocalAddress || hostAddress == null) return@mapNotNull null
                        Triple(network.name.lowercase(), hostAddress, address.isSiteLocalAddress)
                    }
            }
            .sortedWith(compareByDescending<Triple<String, String, Boolean>> { it.third }
                .thenByDescending { it.first.startsWith("wlan") || it.first.contains("wifi") || it.first.startsWith("ap") })
            .firstOrNull()?.second

    fun eventUrl(
        event: PhotoboothEvent,
        address: String? = currentIpv4Address(),
        port: Int = event.offlineGallery.port.takeIf { it in 1..65535 } ?: 8080,
    ): String? {
        // Without an address there is no URL, so callers get null.
        val resolvedAddress = address ?: return null
        return "http://$resolvedAddress:$port/evento/${event.slug}"
    }
}
