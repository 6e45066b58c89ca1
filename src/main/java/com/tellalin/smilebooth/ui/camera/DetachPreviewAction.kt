/*
 * Wraps a CameraViewModel as a zero-argument callable, shaped as a bound function reference, whose
 * invocation calls detachPreview.
 */
package com.tellalin.smilebooth.ui.camera

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DetachPreviewAction(
    viewModel: CameraViewModel
) : () -> Any?, FunctionReferenceImpl(0, viewModel, CameraViewModel::class.java, "detachPreview", "detachPreview()V", 0) {
    override fun invoke() {
        (receiver as CameraViewModel).detachPreview()
    }
}
