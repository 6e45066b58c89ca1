package com.tellalin.smilebooth.ui.print

/**
 * Exposes viewModel.refreshQueue as a reusable () -> Unit callback object.
 */
internal class RefreshQueueAction(private val viewModel: PrintViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.refreshQueue()
    }
}
