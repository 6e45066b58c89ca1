/*
 * Holds a job kind, the sessions per sheet and a display title as one value.
 */
package com.tellalin.smilebooth.print

data class PrintProductionPolicy(
    val kind: PrintJobKind,
    val sessionsPerSheet: Int,
    val title: String
)
