/*
 * Holds one motion reading (acceleration, angular velocity, millisecond timestamp) for the trigger
 * state machine.
 */
package com.tellalin.smilebooth.boomerang

data class BoomerangMotionSample(
    val linearAcceleration: Float,
    val angularVelocity: Float,
    val timestampMillis: Long,
)
