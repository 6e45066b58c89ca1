/*
 * Restores an event's print queue state only when no capture session is running, then recovers
 * auto-print only if the event enables it.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.camera.session.isRunning
import com.tellalin.smilebooth.events.model.PhotoboothEvent

internal suspend fun CameraViewModel.handleSessionEvent(
    event: PhotoboothEvent
) {
    // Nothing is restored while a capture session runs.
    if (_sessionState.value.isRunning()) {
        return
    }

    restorePrintQueueState(
        event = event
    )

    if (!event.isAutoPrintEnabled) {
        return
    }

    recoverAutoPrint(event)
}
