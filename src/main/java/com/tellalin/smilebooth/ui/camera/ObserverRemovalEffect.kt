/*
 * Disposal handle that unregisters a lifecycle observer from its owner when the enclosing
 * DisposableEffect leaves composition or restarts.
 */
package com.tellalin.smilebooth.ui.camera

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverRemovalEffect(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
