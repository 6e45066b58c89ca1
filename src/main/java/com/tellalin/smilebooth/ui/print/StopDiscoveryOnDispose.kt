package com.tellalin.smilebooth.ui.print

import androidx.compose.runtime.DisposableEffectResult

/**
 * Detiene la búsqueda al salir de la pantalla.
 */
class StopDiscoveryOnDispose(private val viewModel: PrintViewModel) : DisposableEffectResult {
    /**
     * Compose calls this when the effect leaves composition or its keys change.
     */
    override fun dispose() {
        viewModel.stopDiscovery()
    }
}
