/*
 * Maps a gallery's sync state to a stored string and a Spanish display title, and fromRaw turns
 * the stored string back into the state.
 */
package com.tellalin.smilebooth.events.model

enum class GallerySyncStatus(val rawValue: String) {
    LOCAL("local"),
    PENDING("pending"),
    SYNCHRONIZED("synchronized");

    val title: String
        get() = when (this) {
            LOCAL -> "Local"
            PENDING -> "Pendiente"
            SYNCHRONIZED -> "Sincronizado"
        }

    companion object {
        /**
         * Needs an exact, case-sensitive match, so any unknown string gives null.
         */
        fun fromRaw(rawValue: String): GallerySyncStatus? = entries.firstOrNull { it.rawValue == rawValue }
    }
}
