/*
 * Adds one lazy-list item per session record, each showing a ShareGalleryCard whose select, share
 * and remove actions call into the view model. Sharing goes through shareDigitalResult, and a
 * failure is handed to the view model as an error message rather than thrown.
 */
package com.tellalin.smilebooth.ui.sharegallery

import android.content.Context
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.remember
import com.tellalin.smilebooth.sharegallery.ShareGallerySessionRecord

internal fun LazyListScope.shareGalleryItemContent(
    records: List<ShareGallerySessionRecord>,
    viewModel: ShareGalleryViewModel,
    context: Context,
) {
    items(records) { record ->
        val onSelect = remember(viewModel, record) { { viewModel.select(record) } }
        val onShare: () -> Unit = remember(context, record, viewModel) {
            {
                shareDigitalResult(context, record).onFailure {
                    // Falls back to a fixed Spanish message when the exception carries no message.
                    viewModel.reportShareError(it.message ?: "No se pudo abrir el menú para compartir.")
                }
            }
        }
        val onRemove = remember(viewModel, record) { { viewModel.remove(record) } }
        ShareGalleryCard(
            record = record,
            onSelect = onSelect,
            onShare = onShare,
            onRemove = onRemove,
        )
    }
}
