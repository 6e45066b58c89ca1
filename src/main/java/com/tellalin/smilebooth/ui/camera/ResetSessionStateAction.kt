/*
 * Wraps a CameraViewModel as a zero-argument callable, shaped as a bound function reference, whose
 * invocation calls the view model's resetSessionState.
 */
package com.tellalin.smilebooth.ui.camera

import kotlin.jvm.internal.FunctionReferenceImpl

internal class ResetSessionStateAction(
    viewModel: CameraViewModel
) : () -> Any?, FunctionReferenceImpl(0, viewModel, CameraViewModel::class.java, "resetSessionState", "resetSessionState()V", 0) {
    override fun invoke() {
        (receiver as CameraViewModel).resetSessionState()
    }
}
