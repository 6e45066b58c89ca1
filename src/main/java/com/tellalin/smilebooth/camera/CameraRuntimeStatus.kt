/*
 * Lists the camera runtime states, each with a fixed Spanish title except Failed, which shows its
 * own message. Because the class is sealed, the when in title must cover every subtype, so adding
 * a state needs a new title branch.
 */
package com.tellalin.smilebooth.camera

sealed class CameraRuntimeStatus {
    data object Idle : CameraRuntimeStatus()
    data object RequestingPermission : CameraRuntimeStatus()
    data object Configuring : CameraRuntimeStatus()
    data object Ready : CameraRuntimeStatus()
    data object PermissionDenied : CameraRuntimeStatus()
    data object Unavailable : CameraRuntimeStatus()
    data class Failed(val message: String) : CameraRuntimeStatus()

    val title: String
        get() = when (this) {
            Idle -> "Cámara detenida"
            RequestingPermission -> "Solicitando permiso…"
            Configuring -> "Preparando cámara…"
            Ready -> "Cámara lista"
            PermissionDenied -> "Permiso de cámara denegado"
            Unavailable -> "Cámara no disponible"
            is Failed -> message
        }
}
