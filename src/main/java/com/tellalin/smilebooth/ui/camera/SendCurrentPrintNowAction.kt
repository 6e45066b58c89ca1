/*
 * Wraps a CameraViewModel as a zero-argument callable, shaped as a bound function reference, whose
 * invocation calls the view model's sendCurrentPrintNow.
 */
package com.tellalin.smilebooth.ui.camera

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SendCurrentPrintNowAction(
    viewModel: CameraViewModel
) : () -> Any?, FunctionReferenceImpl(0, viewModel, CameraViewModel::class.java, "sendCurrentPrintNow", "sendCurrentPrintNow()V", 0) {
    override fun invoke() {
        (receiver as CameraViewModel).sendCurrentPrintNow()
    }
}
