/*
 * Exposes viewModel.pairSecurely as a reusable () -> Unit callback object.
 */
package com.tellalin.smilebooth.ui.print

internal class PairSecurelyAction(private val viewModel: PrintViewModel) : Function0<Unit> {
    override fun invoke() {
        viewModel.pairSecurely()
    }
}
