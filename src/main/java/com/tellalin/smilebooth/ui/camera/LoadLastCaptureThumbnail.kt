package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carga el bitmap del último disparo en [Dispatchers.IO] y publica el resultado.
 */
internal suspend fun ProduceStateScope<Bitmap?>.loadLastCaptureThumbnail(
    lastCapture: CameraCaptureAttempt,
) {
    // Decoding on the IO dispatcher keeps file reads off the UI thread; state updates only after
    // decoding finishes.
    value = withContext(Dispatchers.IO) { decodeLastCaptureThumbnail(lastCapture) }
}
