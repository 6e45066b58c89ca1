/*
 * Describes a print assistant found on the network and where to reach it.
 */
package com.tellalin.smilebooth.print

data class DiscoveredPrintAssistant(
    val assistantId: String,
    val name: String,
    val host: String,
    val port: Int,
    val protocolVersion: Int,
    val instanceName: String,
) {
    val endpointDescription: String get() = "$host:$port"
}
