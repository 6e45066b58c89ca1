/*
 * Holds the four camera permission outcomes, each with a fixed Spanish label for display.
 */
package com.tellalin.smilebooth.camera

enum class CameraPermissionState {
    NOT_DETERMINED,
    AUTHORIZED,
    DENIED,
    PERMANENTLY_DENIED;

    val title: String
        get() = when (this) {
            NOT_DETERMINED -> "Sin solicitar"
            AUTHORIZED -> "Autorizada"
            DENIED -> "Denegada"
            PERMANENTLY_DENIED -> "Denegada permanentemente"
        }
}
