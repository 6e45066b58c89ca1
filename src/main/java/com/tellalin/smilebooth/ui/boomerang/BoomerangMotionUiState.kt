/*
 * Motion-trigger lifecycle states exposed to the UI.
 */
package com.tellalin.smilebooth.ui.boomerang

enum class BoomerangMotionUiState {
    DISABLED,
    ARMING,
    ARMED,
    MOVEMENT_DETECTED,
    UNAVAILABLE
}
