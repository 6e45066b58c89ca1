/*
 * Holds available, reserved and cost credit counts, each defaulting to null.
 */
package com.tellalin.smilebooth.ui.account

internal data class AccountCreditState(
    val available: Int? = null,
    val reserved: Int? = null,
    val cost: Int? = null,
)
