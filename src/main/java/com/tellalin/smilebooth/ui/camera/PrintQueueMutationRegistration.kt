/*
 * Registers an event and its composed session result with the print production queue, and returns
 * the PrintQueueMutation that registration yields.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.print.PrintQueueMutation

internal fun CameraViewModel.registerPrintQueueMutation(
    event: PhotoboothEvent,
    composedResult: SessionComposedResult
): PrintQueueMutation {
    return printProductionQueue.register(
        event = event,
        result = composedResult
    )
}
