/*
 * Decodes a successful capture's file for review with a 1,100 pixel edge limit, yielding null if
 * decoding fails.
 */
package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap

import com.tellalin.smilebooth.camera.CameraCaptureAttempt

internal fun decodeCaptureReviewPreview(capture: CameraCaptureAttempt.Success): Bitmap? =
    decodeSampledBitmap(filePath = capture.filePath, maxEdgePx = 1_100)
