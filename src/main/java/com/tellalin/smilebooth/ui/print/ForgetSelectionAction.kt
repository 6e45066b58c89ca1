/*
 * Exposes viewModel.forgetSelection as a reusable () -> Unit callback object.
 */
package com.tellalin.smilebooth.ui.print

internal class ForgetSelectionAction(private val viewModel: PrintViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.forgetSelection()
    }
}
