/*
 * Treats countdown, capture and pause as running; idle and every end state are not.
 */
package com.tellalin.smilebooth.camera.session

fun SessionCaptureState.isRunning(): Boolean =
    this is SessionCaptureState.Countdown ||
        this is SessionCaptureState.Capturing ||
        this is SessionCaptureState.Pausing
