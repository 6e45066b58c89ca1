/*
 * Adapts viewModel.dismissMessage into a plain () -> Unit callback object.
 */
package com.tellalin.smilebooth.ui.gallery

internal class DismissMessageAction(private val viewModel: GalleryViewModel) : () -> Unit {
    override fun invoke() = viewModel.dismissMessage()
}
