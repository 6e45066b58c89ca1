/*
 * Passes a print job record to the gallery repository to attach it.
 */
package com.tellalin.smilebooth.ui.camera

import com.tellalin.smilebooth.print.PrintJobRecord

internal fun CameraViewModel.attachProductionJob(
    productionJob: PrintJobRecord
) {
    galleryRepository.attachProductionJob(
        job = productionJob
    )
}
