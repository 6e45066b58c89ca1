/*
 * Composition screen states: idle, rendering, ready with the composed result, or failed with a
 * message.
 */
package com.tellalin.smilebooth.composer

sealed interface CompositionUiState {

    data object Idle : CompositionUiState

    data object Rendering : CompositionUiState

    data class Ready(
        val result: SessionComposedResult
    ) : CompositionUiState

    data class Failed(
        val message: String
    ) : CompositionUiState
}
