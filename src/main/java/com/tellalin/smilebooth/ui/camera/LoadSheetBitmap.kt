package com.tellalin.smilebooth.ui.camera

import android.graphics.Bitmap
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Carga el bitmap de una hoja en [Dispatchers.IO] y publica el resultado.
 * La hoja se decodifica muestreada (vía [decodeSampledBitmap]) a 540.
 */
internal suspend fun ProduceStateScope<Bitmap?>.loadSheetBitmap(
    path: String,
) {
    // The sampled decode runs off the main thread, and assigning value then publishes the bitmap
    // to the observing composable.
    value = withContext(Dispatchers.IO) {
        decodeSampledBitmap(path, 540)
    }
}
