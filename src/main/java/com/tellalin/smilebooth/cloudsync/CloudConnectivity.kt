/*
 * Recomputes on every read of isOnline, so nothing is cached. The result is true only when the
 * active network reports both INTERNET and VALIDATED; a missing ConnectivityManager, no active
 * network or no capabilities each give false.
 */
package com.tellalin.smilebooth.cloudsync

import android.app.Application
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Whether the device has a validated internet connection right now; safe from any thread. */
class CloudConnectivity(application: Application) {
    private val connectivityManager = application.getSystemService(ConnectivityManager::class.java)

    val isOnline: Boolean
        get() {
            val network = connectivityManager?.activeNetwork ?: return false
            val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return false
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
}
