/*
 * Acts as a no-argument callback that forwards each call to openSmileCloud on the view model given
 * at construction.
 */
package com.tellalin.smilebooth.ui.account

import com.tellalin.smilebooth.account.AccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class OpenSmileCloudFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AccountViewModel::class.java,
    "openSmileCloud",
    "openSmileCloud()V",
    0,
), () -> Any? {
    override fun invoke() = (receiver as AccountViewModel).openSmileCloud()
}
