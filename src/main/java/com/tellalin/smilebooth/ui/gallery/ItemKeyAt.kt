/*
 * Maps a list index to a key by applying key to items[index].
 */
package com.tellalin.smilebooth.ui.gallery

import com.tellalin.smilebooth.gallery.GallerySessionRecord

internal class ItemKeyAt(
    private val key: (GallerySessionRecord) -> Any,
    private val items: List<GallerySessionRecord>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
