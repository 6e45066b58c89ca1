/*
 * Describes one session's shots, countdown and pause, and throws IllegalArgumentException for
 * values outside the ranges checked in init.
 */
package com.tellalin.smilebooth.camera.session

data class SessionCapturePlan(
    val eventId: String,
    val eventName: String,
    val formatTitle: String,
    val totalShots: Int,
    val countdownSeconds: Int,
    val pauseBetweenShotsMillis: Long,
) {
    init {
        require(totalShots in 1..8) { "La sesión requiere entre 1 y 8 tomas." }
        require(countdownSeconds in 0..10) { "La cuenta regresiva debe estar entre 0 y 10 segundos." }
        require(pauseBetweenShotsMillis in 0..10_000) { "La pausa entre tomas debe estar entre 0 y 10 segundos." }
    }

    /**
     * Floating division keeps fractions: 1500 ms gives 1.5, which the coordinator reports in
     * Pausing.
     */
    val pauseBetweenShotsSeconds: Double
        get() = pauseBetweenShotsMillis / 1_000.0
}
