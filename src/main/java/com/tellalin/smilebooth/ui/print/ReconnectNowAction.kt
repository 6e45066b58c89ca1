package com.tellalin.smilebooth.ui.print

/**
 * Exposes viewModel.reconnectNow as a reusable () -> Unit callback object.
 */
internal class ReconnectNowAction(private val viewModel: PrintViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.reconnectNow()
    }
}
