/*
 * Renders one composed session result from an event paired with its successful capture attempts:
 * the pair's first element is the event and its second holds the captures.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.PhotoboothEvent

internal fun CameraViewModel.composeSession(
    compositionInput: Pair<PhotoboothEvent, List<CameraCaptureAttempt.Success>>
): SessionComposedResult {
    return compositionRenderer.compose(
        event = compositionInput.first,
        captures = compositionInput.second
    )
}
