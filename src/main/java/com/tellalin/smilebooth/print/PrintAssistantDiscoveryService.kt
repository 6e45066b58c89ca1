/*
 * Discovers print assistants on the local network through Android NSD and keeps only those that
 * resolve to a valid version-2 identity. start() holds a Wi-Fi multicast lock and registers a
 * single discovery listener. Each found service of SERVICE_TYPE goes to resolve(), which checks
 * its TXT attributes, port and host, then stores the valid ones in byAssistantId keyed by
 * assistantId. publish() rebuilds the sorted services list from that map and moves state between
 * SEARCHING and READY. Callbacks, start() and stop() all write the state and diagnostic flows that
 * observers read, and stop() unregisters the listener and releases the lock.
 */
package com.tellalin.smilebooth.print

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.net.wifi.WifiManager
import java.nio.charset.StandardCharsets
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Bonjour/NSD para el Smile Print Assistant del punto operativo.
 *
 * Lee únicamente los contratos mDNS v2 y resuelve IP + puerto real.
 */
class PrintAssistantDiscoveryService(context: Context) {
    private val appContext = context.applicationContext
    private val nsdManager =
        appContext.getSystemService(Context.NSD_SERVICE) as NsdManager

    /**
     * The safe cast leaves this null where no WifiManager is available; discovery then runs
     * without a multicast lock.
     */
    private val wifiManager: WifiManager? =
        appContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager

    /**
     * Only publish() writes this, so the list is always in the sorted order built there.
     */
    private val _services = MutableStateFlow<List<DiscoveredPrintAssistant>>(emptyList())
    val services: StateFlow<List<DiscoveredPrintAssistant>> = _services.asStateFlow()

    private val _state = MutableStateFlow(PrintDiscoveryState.IDLE)

    val state: StateFlow<PrintDiscoveryState> = _state.asStateFlow()

    /**
     * Every callback overwrites this, so it holds only the latest event message.
     */
    private val _diagnostic = MutableStateFlow("Bonjour aún no iniciado.")
    val diagnostic: StateFlow<String> = _diagnostic.asStateFlow()

    private var multicastLock: WifiManager.MulticastLock? = null
    private var discoveryListener: NsdManager.DiscoveryListener? = null
    /**
     * Keyed by assistantId, so a re-resolved assistant replaces its earlier entry instead of
     * adding a duplicate; written from NSD callbacks and read by publish().
     */
    private val byAssistantId = ConcurrentHashMap<String, DiscoveredPrintAssistant>()

    @Synchronized
    fun start() {
        // A stored listener means discovery is already running, so repeated calls do nothing.
        if (discoveryListener != null) return
        acquireMulticastLock()
        _state.value = PrintDiscoveryState.SEARCHING
        _diagnostic.value = "Buscando _smileprint._tcp en la red local…"

        val listener = object : NsdManager.DiscoveryListener {
            override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
                _state.value = PrintDiscoveryState.UNAVAILABLE
                _diagnostic.value = "Bonjour no pudo iniciar (código $errorCode)."
                // Only local state is cleared here; stopServiceDiscovery is not called, since
                // discovery never began.
                stopInternal()
            }

            override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) {
                _state.value = PrintDiscoveryState.UNAVAILABLE
                _diagnostic.value = "Bonjour no pudo detenerse limpiamente (código $errorCode)."
                stopInternal()
            }

            override fun onDiscoveryStarted(serviceType: String) {
                _state.value = PrintDiscoveryState.SEARCHING
                _diagnostic.value = "Bonjour activo; esperando Smile Print Assistant."
            }

            override fun onDiscoveryStopped(serviceType: String) {
                _state.value = PrintDiscoveryState.IDLE
                _diagnostic.value = "Bonjour detenido."
            }

            override fun onServiceFound(serviceInfo: NsdServiceInfo) {
                // The trailing dot is stripped from both sides, so a reported "_smileprint._tcp"
                // still matches "_smileprint._tcp.".
                if (serviceInfo.serviceType.trimEnd('.') != SERVICE_TYPE.trimEnd('.')) return
                resolve(serviceInfo)
            }

            override fun onServiceLost(serviceInfo: NsdServiceInfo) {
                // A lost event gives only the instance name, so the map is scanned for a matching
                // instanceName and just the first match is removed.
                byAssistantId.entries.firstOrNull { it.value.instanceName == serviceInfo.serviceName }?.key
                    ?.let(byAssistantId::remove)
                publish()
            }
        }

        // The listener is stored before the call so that stop() can find it; the failure branch
        // clears it again through stopInternal().
        discoveryListener = listener
        runCatching {
            @Suppress("DEPRECATION")
            nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
        }.onFailure { error ->
            _state.value = PrintDiscoveryState.UNAVAILABLE
            _diagnostic.value = "Bonjour no disponible: ${error.message ?: error.javaClass.simpleName}"
            stopInternal()
        }
    }

    @Synchronized
    fun stop() {
        // With no listener, any lock still held is released anyway.
        val listener = discoveryListener ?: run {
            releaseMulticastLock()
            return
        }
        // A failure here is ignored, and local state is reset regardless.
        runCatching { nsdManager.stopServiceDiscovery(listener) }
        discoveryListener = null
        releaseMulticastLock()
        _state.value = PrintDiscoveryState.IDLE
    }

    private fun resolve(serviceInfo: NsdServiceInfo) {
        nsdManager.resolveService(
            serviceInfo,
            object : NsdManager.ResolveListener {
                override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                    _diagnostic.value = "Bonjour encontró ${serviceInfo.serviceName}, pero no pudo resolverlo ($errorCode)."
                }

                override fun onServiceResolved(resolved: NsdServiceInfo) {
                    val attrs = resolved.attributes
                    // Each failed check returns through invalid(), which only writes the
                    // diagnostic, so nothing is stored and an earlier entry for the same id stays.
                    val assistantId = attrs.text("assistantId") ?: return invalid(resolved, "assistantId")
                    if (!ASSISTANT_ID_REGEX.matches(assistantId)) return invalid(resolved, "assistantId")
                    val proto = attrs.text("proto")?.toIntOrNull()
                    if (proto != 2) return invalid(resolved, "proto")
                    val port = resolved.port
                    if (port !in 1..65_535) return invalid(resolved, "port")
                    // The numeric address is preferred, and the host name is used when the address
                    // is missing or blank.
                    val ip = resolved.host?.hostAddress?.takeIf(String::isNotBlank)
                        ?: resolved.host?.hostName?.takeIf(String::isNotBlank)
                        ?: return invalid(resolved, "host")
                    // The display name comes from the TXT "name" value and falls back to the
                    // service instance name.
                    val name = attrs.text("name") ?: resolved.serviceName
                    byAssistantId[assistantId] = DiscoveredPrintAssistant(
                        assistantId = assistantId,
                        name = name,
                        host = ip,
                        port = port,
                        protocolVersion = 2,
                        instanceName = resolved.serviceName,
                    )
                    _state.value = PrintDiscoveryState.READY
                    _diagnostic.value = "Bonjour: ${resolved.serviceName}$ip:$port · identidad v2 válida."
                    publish()
                }
            },
        )
    }

    private fun invalid(serviceInfo: NsdServiceInfo, field: String) {
        _diagnostic.value = "Bonjour descartó ${serviceInfo.serviceName}: $field inválido."
    }

    private fun publish() {
        // Sorting is by lowercased name, then by assistantId; for example, "Alpha"/"z" comes
        // before "beta"/"b", and equal names are ordered by id.
        _services.value = byAssistantId.values.sortedWith(compareBy<DiscoveredPrintAssistant> { it.name.lowercase() }.thenBy { it.assistantId })
        if (_services.value.isNotEmpty()) _state.value = PrintDiscoveryState.READY
        // With the last assistant lost, discovery goes on searching.
        else if (_state.value == PrintDiscoveryState.READY) _state.value = PrintDiscoveryState.SEARCHING
    }

    private fun acquireMulticastLock() {
        // The lock is not reference-counted, so a single release frees it however many times it
        // was acquired.
        if (multicastLock?.isHeld == true) return
        // Any failure to create or acquire the lock leaves this null, and discovery goes on
        // without it.
        multicastLock = runCatching {
            wifiManager?.createMulticastLock("SmileBooth-Print-mDNS")?.apply {
                setReferenceCounted(false)
                acquire()
            }
        }.getOrNull()
    }

    private fun releaseMulticastLock() {
        runCatching { if (multicastLock?.isHeld == true) multicastLock?.release() }
        multicastLock = null
    }

    private fun stopInternal() {
        discoveryListener = null
        releaseMulticastLock()
    }

    /**
     * The value is decoded as UTF-8 and trimmed, and the result is null when the key is missing or
     * the text is blank, so "  " counts as absent.
     */
    private fun Map<String, ByteArray>.text(key: String): String? =
        this[key]?.let { String(it, StandardCharsets.UTF_8).trim() }?.takeIf(String::isNotEmpty)

    companion object {
        const val SERVICE_TYPE = "_smileprint._tcp."
        // The id must be 1 to 128 letters, digits, dots, underscores or hyphens, and matches()
        // requires the whole string to fit.
        private val ASSISTANT_ID_REGEX = Regex("[A-Za-z0-9._-]{1,128}")
    }
}
