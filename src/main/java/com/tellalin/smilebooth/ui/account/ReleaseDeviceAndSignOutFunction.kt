/*
 * Forwards each call of this no-argument callback to releaseDeviceAndSignOut on the view model
 * passed in.
 */
package com.tellalin.smilebooth.ui.account

import com.tellalin.smilebooth.account.AccountViewModel
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ReleaseDeviceAndSignOutFunction(
    receiver: AccountViewModel,
) : FunctionReferenceImpl(
    0,
    receiver,
    AccountViewModel::class.java,
    "releaseDeviceAndSignOut",
    "releaseDeviceAndSignOut()V",
    0,
), () -> Any? {
    /**
     * Casts the stored receiver back to AccountViewModel to call it.
     */
    override fun invoke() = (receiver as AccountViewModel).releaseDeviceAndSignOut()
}
