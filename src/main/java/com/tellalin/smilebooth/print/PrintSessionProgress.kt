package com.tellalin.smilebooth.print

/** Resumen visible del avance de sesiones de un trabajo. */
data class PrintSessionProgress(
    val received: Int,
    val required: Int,
    val ready: Boolean,
) {
    /**
     * Throws IllegalArgumentException unless required >= 1 and 0 <= received <= required.
     */
    init {
        require(required >= 1) { "required debe ser >= 1" }
        require(received in 0..required) { "received debe estar entre 0 y required" }
    }

    val fraction: String get() = "$received/$required"
}
