package com.tellalin.smilebooth.cloudsync

/**
 * Names eight auto-sync phases; this code defines no transitions between them.
 */
enum class CloudAutoSyncPhase {
    DISABLED,
    LOCAL,
    PENDING,
    PREPARING,
    UPLOADING,
    SYNCHRONIZED,
    OFFLINE,
    ERROR,
}
