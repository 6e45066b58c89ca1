/*
 * Persists the chosen print assistant's id, name, host and port in private shared preferences. The
 * property setters are private, so writes only go through applyDiscovered, which stores all four
 * values in one edit, and clearSelection, which removes all four together.
 */
package com.tellalin.smilebooth.print

import android.content.Context
import android.content.SharedPreferences

class PrintAssistantSettingsStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("smile_print_settings", Context.MODE_PRIVATE)

    var preferredAssistantId: String?
        get() = prefs.getString(KEY_ASSISTANT_ID, null)
        private set(value) = prefs.edit().putString(KEY_ASSISTANT_ID, value).apply()

    var assistantName: String?
        get() = prefs.getString(KEY_ASSISTANT_NAME, null)
        private set(value) = prefs.edit().putString(KEY_ASSISTANT_NAME, value).apply()

    var host: String?
        get() = prefs.getString(KEY_HOST, null)
        private set(value) = prefs.edit().putString(KEY_HOST, value).apply()

    /**
     * Falls back to DEFAULT_PORT (8788) whenever no port is stored, including right after
     * clearSelection, so this property is never null.
     */
    var port: Int
        get() = prefs.getInt(KEY_PORT, DEFAULT_PORT)
        private set(value) = prefs.edit().putInt(KEY_PORT, value).apply()

    fun applyDiscovered(service: DiscoveredPrintAssistant) {
        // One editor and one apply() commit the four keys together; apply() writes to disk
        // asynchronously.
        prefs.edit()
            .putString(KEY_ASSISTANT_ID, service.assistantId)
            .putString(KEY_ASSISTANT_NAME, service.name)
            .putString(KEY_HOST, service.host)
            .putInt(KEY_PORT, service.port)
            .apply()
    }

    fun clearSelection() {
        prefs.edit()
            .remove(KEY_ASSISTANT_ID)
            .remove(KEY_ASSISTANT_NAME)
            .remove(KEY_HOST)
            .remove(KEY_PORT)
            .apply()
    }

    companion object {
        const val DEFAULT_PORT = 8788
        private const val KEY_ASSISTANT_ID = "assistant_id"
        private const val KEY_ASSISTANT_NAME = "assistant_name"
        private const val KEY_HOST = "host"
        private const val KEY_PORT = "port"
    }
}
