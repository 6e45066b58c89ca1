/*
 * Wraps a Boolean collector and forwards only false values downstream, dropping every true
 * emission.
 */
package com.tellalin.smilebooth.ui.camera

import kotlinx.coroutines.flow.FlowCollector

internal class FalseValuesCollector(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) {
            downstream.emit(value)
        }
    }
}
