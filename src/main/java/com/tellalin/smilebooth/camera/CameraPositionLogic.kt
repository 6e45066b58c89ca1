/*
 * Stateless helpers for choosing between front and back cameras when the available set is known.
 */
package com.tellalin.smilebooth.camera

import com.tellalin.smilebooth.events.model.CameraPosition

object CameraPositionLogic {
    fun toggle(current: CameraPosition): CameraPosition {
        // Every value other than FRONT maps to FRONT.
        return if (current == CameraPosition.FRONT) CameraPosition.BACK else CameraPosition.FRONT
    }

    fun resolveInitial(
        requested: CameraPosition,
        available: Set<CameraPosition>
    ): CameraPosition? {
        if (available.isEmpty()) return null
        if (requested in available) return requested
        // Falls back to the first element in the set's iteration order, so a FRONT request with
        // only {BACK} available gives BACK.
        return available.firstOrNull()
    }

    fun canSwitchFrom(current: CameraPosition, available: Set<CameraPosition>): Boolean {
        // True only if the opposite position is available.
        return toggle(current) in available
    }
}
