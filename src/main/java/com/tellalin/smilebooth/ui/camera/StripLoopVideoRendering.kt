/*
 * Renders a strip loop video from a completed capture session and registers it with the share
 * gallery, logging each outcome instead of throwing. Rendering and registration each run inside
 * their own runCatching, so a failure in either step is logged separately and never reaches the
 * caller.
 */
package com.tellalin.smilebooth.ui.camera

import android.util.Log

import com.tellalin.smilebooth.camera.session.SessionCaptureState
import com.tellalin.smilebooth.events.model.PhotoboothEvent

internal fun CameraViewModel.renderStripLoopVideo(
    event: PhotoboothEvent,
    state: SessionCaptureState
) {
    runCatching {
        // The cast requires state to be SessionCaptureState.Completed; any other state throws
        // ClassCastException here, and runCatching turns that into the render=FAIL log.
        stripLoopVideoRenderer.render(
            event = event,
            captures = (state as SessionCaptureState.Completed).captures
        )
    }.fold(
        onSuccess = { result ->
            runCatching {
                // Registration runs only after a successful render, and its success log reports
                // the file name, the duration in milliseconds and the size taken from the render
                // result.
                shareGalleryRepository.registerStripLoopVideo(
                    event = event,
                    result = result
                )
            }.fold(
                onSuccess = { gallerySession ->
                    Log.i(
                        "SmileStripLoop",
                        "gallery=PASS event=${event.id} " +
                            "file=${result.fileName} " +
                            "duration=${result.durationMillis}ms " +
                            "size=${result.sizeBytes}"
                    )
                },

                onFailure = { throwable ->
                    Log.e(
                        "SmileStripLoop",
                        "gallery=FAIL event=${event.id}: " +
                            throwable.message,
                        throwable
                    )
                }
            )
        },

        onFailure = { throwable ->
            Log.e(
                "SmileStripLoop",
                "render=FAIL event=${event.id}: " +
                    throwable.message,
                throwable
            )
        }
    )
}
