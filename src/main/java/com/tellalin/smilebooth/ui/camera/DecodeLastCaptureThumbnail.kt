/*
 * Decodes the last capture into a small thumbnail with a 360 pixel edge limit.
 */
package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap

import com.tellalin.smilebooth.camera.CameraCaptureAttempt

internal fun decodeLastCaptureThumbnail(lastCapture: CameraCaptureAttempt): Bitmap? =
    decodeSampledBitmap(filePath = (lastCapture as CameraCaptureAttempt.Success).filePath, maxEdgePx = 360)
