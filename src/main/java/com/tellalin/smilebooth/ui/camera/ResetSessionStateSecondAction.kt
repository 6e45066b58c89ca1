package com.tellalin.smilebooth.ui.camera

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Targets resetSessionState exactly like ResetSessionStateAction, so both invoke the same method.
 */
internal class ResetSessionStateSecondAction(
    viewModel: CameraViewModel
) : () -> Any?, FunctionReferenceImpl(0, viewModel, CameraViewModel::class.java, "resetSessionState", "resetSessionState()V", 0) {
    override fun invoke() {
        (receiver as CameraViewModel).resetSessionState()
    }
}
