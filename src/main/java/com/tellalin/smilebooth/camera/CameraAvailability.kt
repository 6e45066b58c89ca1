package com.tellalin.smilebooth.camera

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat

/** Consultas de gating de cámara disponibles sin una sesión activa. */
public object CameraAvailability {
    /** Indica si el dispositivo tiene al menos una cámara. */
    public fun hasAnyCamera(context: Context): Boolean {
        // Counts any front, back or external camera.
        return context.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)
    }

    /** Devuelve el estado del permiso de cámara sin solicitarlo. */
    public fun cameraPermissionState(context: Context): CameraPermissionState {
        return if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            CameraPermissionState.AUTHORIZED
        } else {
            // A denied permission also reports NOT_DETERMINED, because checkSelfPermission only
            // tells granted from not granted.
            CameraPermissionState.NOT_DETERMINED
        }
    }
}
