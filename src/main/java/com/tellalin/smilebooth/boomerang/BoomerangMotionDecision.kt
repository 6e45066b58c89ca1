/*
 * A closed set of four singleton results, so a when over them needs no else branch.
 */
package com.tellalin.smilebooth.boomerang

/**
 * What one sample changed in BoomerangMotionTriggerStateMachine.
 */
sealed interface BoomerangMotionDecision {
    data object None : BoomerangMotionDecision
    data object Armed : BoomerangMotionDecision
    data object MovementDetected : BoomerangMotionDecision
    data object Trigger : BoomerangMotionDecision
}
