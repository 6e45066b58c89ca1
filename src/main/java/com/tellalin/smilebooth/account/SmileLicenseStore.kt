/*
 * Keeps a license token and a device name as two SecureStore entries under fixed keys; save writes
 * both, clear deletes both, and each getter reads one back.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.storage.SecureStore

/** Keeps the Smile license token and device name in the secure store. */
class SmileLicenseStore(
    private val secureStore: SecureStore,
) {
    fun token(): String? = secureStore.string(KEY_LICENSE_TOKEN)

    fun deviceName(): String? = secureStore.string(KEY_DEVICE_NAME)

    fun save(token: String, deviceName: String) {
        // A blank token throws IllegalArgumentException before any write; the device name may be
        // blank and is stored trimmed.
        require(token.isNotBlank()) { "La licencia Smile está vacía." }
        secureStore.set(token, KEY_LICENSE_TOKEN)
        secureStore.set(deviceName.trim(), KEY_DEVICE_NAME)
    }

    fun clear() {
        secureStore.delete(KEY_LICENSE_TOKEN)
        secureStore.delete(KEY_DEVICE_NAME)
    }

    companion object {
        private const val KEY_LICENSE_TOKEN = "license-token"
        private const val KEY_DEVICE_NAME = "device-name"
    }
}
