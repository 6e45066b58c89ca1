package com.tellalin.smilebooth.print

/** State of the LAN search for print assistants. */
enum class PrintDiscoveryState {
    IDLE,
    SEARCHING,
    READY,
    UNAVAILABLE,
}
