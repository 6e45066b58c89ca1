/*
 * Adapts OfflineGalleryViewModel.refresh into a no-argument function value, usable wherever a ()
 * -> Unit callback is expected.
 */
package com.tellalin.smilebooth.ui.offlinegallery

internal class OfflineGalleryRefreshFunction(private val receiver: OfflineGalleryViewModel) : () -> Unit {
    override fun invoke() {
        receiver.refresh()
    }
}
