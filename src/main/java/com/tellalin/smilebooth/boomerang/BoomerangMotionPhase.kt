/*
 * Four motion phases; their ordinal values follow this declaration order.
 */
package com.tellalin.smilebooth.boomerang

enum class BoomerangMotionPhase {
    ARMING,
    ARMED,
    CONFIRMING_MOVEMENT,
    TRIGGERED,
}
