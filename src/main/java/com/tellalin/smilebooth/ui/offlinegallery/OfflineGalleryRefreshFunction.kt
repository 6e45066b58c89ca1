package com.tellalin.smilebooth.ui.offlinegallery

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * A bound zero-argument callback; invoking it always calls refresh() on the view model passed as
 * receiver.
 */
internal class OfflineGalleryRefreshFunction(receiver: OfflineGalleryViewModel) :
    FunctionReferenceImpl(0, receiver, OfflineGalleryViewModel::class.java, "refresh", "refresh()V", 0),
    Function0<Unit> {
    override fun invoke() {
        (receiver as OfflineGalleryViewModel).refresh()
    }
}
