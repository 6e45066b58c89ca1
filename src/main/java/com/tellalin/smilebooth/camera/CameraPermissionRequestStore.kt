/*
 * Keeps one boolean flag in private SharedPreferences recording that the camera permission was
 * requested, so it survives app restarts. Writes use apply, which saves in the background.
 */
package com.tellalin.smilebooth.camera

import android.content.Context

class CameraPermissionRequestStore(context: Context) {
    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    fun markRequested() {
        preferences.edit().putBoolean(KEY_REQUESTED_ONCE, true).apply()
    }

    /**
     * Returns false if the flag was never written or was removed by reset.
     */
    fun wasRequested(): Boolean = preferences.getBoolean(KEY_REQUESTED_ONCE, false)

    fun reset() {
        preferences.edit().remove(KEY_REQUESTED_ONCE).apply()
    }

    private companion object {
        const val PREFERENCES_NAME = "smilebooth_camera_permission"
        const val KEY_REQUESTED_ONCE = "requested_once"
    }
}
