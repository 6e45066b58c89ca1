/*
 * Decodes a rendered artifact's file into a bitmap with a 1,100 pixel edge limit, yielding null if
 * decoding produces nothing.
 */
package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap

import com.tellalin.smilebooth.composer.RenderedArtifact

internal fun decodeCaptureResultPreview(preview: RenderedArtifact): Bitmap? =
    decodeSampledBitmap(filePath = preview.filePath, maxEdgePx = 1_100)
