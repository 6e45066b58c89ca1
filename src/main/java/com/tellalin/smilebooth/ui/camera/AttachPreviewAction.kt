/*
 * Wraps a CameraViewModel as a one-argument callable that passes each PreviewView it receives to
 * the view model's attachPreview.
 */
package com.tellalin.smilebooth.ui.camera

import androidx.camera.view.PreviewView

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AttachPreviewAction(
    viewModel: CameraViewModel
) : (PreviewView) -> Any?, FunctionReferenceImpl(
    1,
    viewModel,
    CameraViewModel::class.java,
    "attachPreview",
    "attachPreview(Landroidx/camera/view/PreviewView;)V",
    0
) {
    /**
     * The cast holds because the receiver handed to the superclass is the view model given at
     * construction.
     */
    override fun invoke(preview: PreviewView) {
        (receiver as CameraViewModel).attachPreview(preview)
    }
}
