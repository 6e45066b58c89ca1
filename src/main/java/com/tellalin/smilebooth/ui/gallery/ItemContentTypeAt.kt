/*
 * Maps a list index to its session's content type by applying contentType to items[index].
 */
package com.tellalin.smilebooth.ui.gallery

import com.tellalin.smilebooth.gallery.GallerySessionRecord

internal class ItemContentTypeAt(
    private val contentType: (GallerySessionRecord) -> Any?,
    private val items: List<GallerySessionRecord>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
