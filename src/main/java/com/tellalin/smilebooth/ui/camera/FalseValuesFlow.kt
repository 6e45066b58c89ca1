/*
 * Wraps a Boolean flow so that each collection passes through FalseValuesCollector, giving a flow
 * that emits only false values.
 */
package com.tellalin.smilebooth.ui.camera

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

private class FalseValuesFlow(
    private val source: Flow<Boolean>
) : Flow<Boolean> {
    override suspend fun collect(
        collector: FlowCollector<Boolean>
    ) {
        source.collect(FalseValuesCollector(collector))
    }
}
