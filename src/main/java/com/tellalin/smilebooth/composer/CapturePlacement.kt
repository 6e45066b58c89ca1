/*
 * Puts the capture at the given session index into one destination rectangle.
 */
package com.tellalin.smilebooth.composer

data class CapturePlacement(
    val sourceCaptureIndex: Int,
    val destination: IntRect
)
