package com.tellalin.smilebooth.account

/** Result of releasing a SmileBooth device. */
enum class SmileDeviceReleaseOutcome {
    RELEASED,
    PREVIOUS_AI_OWNER_REQUIRED,
}
