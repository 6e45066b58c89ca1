/*
 * Turns a stream of motion samples into a single trigger decision. Each sample goes through
 * update, which moves phase from ARMING to ARMED once armDelayMillis has passed since the first
 * sample. It then moves to CONFIRMING_MOVEMENT on a sample at or over either threshold, and to
 * TRIGGERED once movement has lasted sustainedMovementMillis. A still sample during confirmation
 * drops back to ARMED. After TRIGGERED, every update returns None until reset clears the phase and
 * both timestamps.
 */
package com.tellalin.smilebooth.boomerang

class BoomerangMotionTriggerStateMachine(
    private val armDelayMillis: Long = 1_000L,
    private val sustainedMovementMillis: Long = 200L,
    private val movementAccelerationThreshold: Float = 1.18f,
    private val movementGyroThreshold: Float = 0.55f,
) {
    var phase: BoomerangMotionPhase = BoomerangMotionPhase.ARMING
        private set

    private var monitoringStartedAtMillis: Long? = null
    private var movementStartedAtMillis: Long? = null

    fun reset() {
        phase = BoomerangMotionPhase.ARMING
        monitoringStartedAtMillis = null
        movementStartedAtMillis = null
    }

    fun update(sample: BoomerangMotionSample): BoomerangMotionDecision {
        if (phase == BoomerangMotionPhase.TRIGGERED) return BoomerangMotionDecision.None
        // The first sample after construction or reset starts the arming clock. For example, a
        // first sample at 5000 ms arms on the first sample at or after 6000 ms with the default
        // delay.
        val monitoringStart = monitoringStartedAtMillis ?: sample.timestampMillis.also { monitoringStartedAtMillis = it }

        if (phase == BoomerangMotionPhase.ARMING) {
            if (sample.timestampMillis - monitoringStart < armDelayMillis) {
                return BoomerangMotionDecision.None
            }
            phase = BoomerangMotionPhase.ARMED
            // The sample that arms is not itself checked for movement.
            return BoomerangMotionDecision.Armed
        }

        // Either sensor alone counts as movement, and both comparisons include the threshold
        // value.
        val isMovement = sample.linearAcceleration >= movementAccelerationThreshold ||
            sample.angularVelocity >= movementGyroThreshold

        return when (phase) {
            BoomerangMotionPhase.ARMED -> {
                if (!isMovement) {
                    BoomerangMotionDecision.None
                } else {
                    movementStartedAtMillis = sample.timestampMillis
                    phase = BoomerangMotionPhase.CONFIRMING_MOVEMENT
                    BoomerangMotionDecision.MovementDetected
                }
            }

            BoomerangMotionPhase.CONFIRMING_MOVEMENT -> {
                if (!isMovement) {
                    movementStartedAtMillis = null
                    phase = BoomerangMotionPhase.ARMED
                    BoomerangMotionDecision.None
                } else {
                    val movementStart = movementStartedAtMillis ?: sample.timestampMillis.also {
                        movementStartedAtMillis = it
                    }
                    // The first moving sample marks the start. For example, movement first seen at
                    // 1000 ms triggers on a moving sample at 1200 ms or later with the default 200
                    // ms.
                    if (sample.timestampMillis - movementStart >= sustainedMovementMillis) {
                        phase = BoomerangMotionPhase.TRIGGERED
                        movementStartedAtMillis = null
                        BoomerangMotionDecision.Trigger
                    } else {
                        BoomerangMotionDecision.None
                    }
                }
            }

            BoomerangMotionPhase.ARMING -> BoomerangMotionDecision.None
            BoomerangMotionPhase.TRIGGERED -> BoomerangMotionDecision.None
        }
    }
}
