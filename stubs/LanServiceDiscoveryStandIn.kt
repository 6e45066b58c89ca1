/*
 * Stand-in for service discovery on the LAN (mDNS/DNS-SD through NsdManager), which finds nothing
 * under Robolectric: a Robolectric shadow of NsdManager that announces each running
 * PrintAssistantStandIn as a `_smileprint._tcp.` service and resolves it to 127.0.0.1, its port and
 * its TXT record (assistantId, proto, name). Installed with
 * `@Config(shadows = [LanServiceDiscoveryStandIn::class])` or `shadows=` in robolectric.properties.
 */
package com.tellalin.smilebooth.stubs

import android.net.Network
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNsdManager

@Implements(NsdManager::class)
class LanServiceDiscoveryStandIn : ShadowNsdManager() {
    @Implementation(minSdk = 33)
    override fun discoverServices(
        serviceType: String,
        protocolType: Int,
        network: Network?,
        executor: Executor,
        listener: NsdManager.DiscoveryListener,
    ) {
        super.discoverServices(serviceType, protocolType, network, executor, listener)
        if (serviceType.trimEnd('.') != SERVICE_TYPE.trimEnd('.')) return
        PrintAssistantStandIn.running.forEach { assistant ->
            val found = NsdServiceInfo().apply {
                serviceName = assistant.name
                this.serviceType = SERVICE_TYPE
            }
            executor.execute { listener.onServiceFound(found) }
        }
    }

    @Implementation
    override fun resolveService(serviceInfo: NsdServiceInfo, listener: NsdManager.ResolveListener) {
        val assistant = PrintAssistantStandIn.running.firstOrNull { it.name == serviceInfo.serviceName }
            ?: return listener.onResolveFailed(serviceInfo, NsdManager.FAILURE_INTERNAL_ERROR)
        listener.onServiceResolved(
            NsdServiceInfo().apply {
                serviceName = assistant.name
                serviceType = SERVICE_TYPE
                host = InetAddress.getByName("127.0.0.1")
                port = assistant.port
                setAttribute("assistantId", assistant.assistantId)
                setAttribute("proto", "2")
                setAttribute("name", assistant.name)
            },
        )
    }

    private companion object {
        const val SERVICE_TYPE = "_smileprint._tcp."
    }
}
