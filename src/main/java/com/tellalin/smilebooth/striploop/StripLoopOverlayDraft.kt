/*
 * Pairs a staged overlay's file name with the name shown to the user; storage sets both to the
 * same value.
 */
package com.tellalin.smilebooth.striploop

data class StripLoopOverlayDraft(
    val fileName: String,
    val displayName: String
)
