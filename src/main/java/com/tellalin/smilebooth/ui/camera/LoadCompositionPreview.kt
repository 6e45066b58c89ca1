/*
 * Loads a 540 pixel edge-limited bitmap of a rendered composition into a produceState value.
 */
package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap

import androidx.compose.runtime.ProduceStateScope

import com.tellalin.smilebooth.composer.RenderedArtifact

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun ProduceStateScope<Bitmap?>.loadCompositionPreview(preview: RenderedArtifact) {
    // Decoding runs on Dispatchers.IO so the file read stays off the main thread, and value is set
    // once the decode returns.
    value = withContext(Dispatchers.IO) {
        decodeSampledBitmap(filePath = preview.filePath, maxEdgePx = 540)
    }
}
