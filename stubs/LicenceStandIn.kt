/*
 * Stand-in for the Smile Cloud licence server (refuses always: not the real service). Installed on
 * CloudStandIn, it answers licence activation and refresh with a refusal in SmileCloudHttp's error
 * shape, so no licence is ever issued here. Deactivation signs the session out and answers
 * device_not_found, as this server never activated a device.
 */
package com.tellalin.smilebooth.stubs

object LicenceStandIn {
    fun install(cloud: CloudStandIn) {
        for (path in listOf("activate", "refresh")) {
            cloud.route("/api/smile-account/license/$path") { exchange ->
                AccountStandIn.sessionEmail(cloud, exchange) ?: return@route
                AccountStandIn.refuse(exchange, 403, "license_refused", REFUSAL)
            }
        }
        cloud.route("/api/smile-account/license/deactivate") { exchange ->
            AccountStandIn.sessionEmail(cloud, exchange) ?: return@route
            cloud.sessions.remove(exchange.requestHeaders.getFirst("X-Smile-Session"))
            AccountStandIn.refuse(exchange, 404, "device_not_found", "Este dispositivo no tiene una licencia activa.")
        }
    }

    const val REFUSAL = "Smile Cloud no emite licencias para este dispositivo."
}
