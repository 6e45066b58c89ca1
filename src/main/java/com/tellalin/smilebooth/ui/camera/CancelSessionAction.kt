/*
 * Wraps a CameraViewModel as a zero-argument callable, shaped as a bound function reference, whose
 * invocation calls cancelSession.
 */
package com.tellalin.smilebooth.ui.camera

import kotlin.jvm.internal.FunctionReferenceImpl

internal class CancelSessionAction(
    viewModel: CameraViewModel
) : () -> Any?, FunctionReferenceImpl(0, viewModel, CameraViewModel::class.java, "cancelSession", "cancelSession()V", 0) {
    override fun invoke() {
        (receiver as CameraViewModel).cancelSession()
    }
}
