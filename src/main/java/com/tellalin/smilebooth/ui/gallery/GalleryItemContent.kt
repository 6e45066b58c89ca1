/*
 * Renders one gallery row for a lazy-list index: it looks up the session record and wires its
 * card's select, reprint and remove callbacks to the view model.
 */
package com.tellalin.smilebooth.ui.gallery

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.tellalin.smilebooth.gallery.GallerySessionRecord

internal class GalleryItemContent(
    private val items: List<GallerySessionRecord>,
    private val viewModel: GalleryViewModel,
    private val state: State<GalleryUiState>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val session = items[index]
        GallerySessionCard(
            session = session,
            isReprinting = state.value.isReprinting,
            onSelect = { viewModel.select(session) },
            onReprint = { viewModel.reprint(session) },
            onRemove = { viewModel.remove(session) }
        )
    }
}
