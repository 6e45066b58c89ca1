package com.tellalin.smilebooth.composer

import java.util.Locale

/** Artefacto final almacenado para una preview, galería o hoja imprimible. */
data class RenderedArtifact(
    val filePath: String,
    val fileName: String,
    val width: Int,
    val height: Int,
    val sizeBytes: Long,
) {
    /**
     * Tamaño legible en unidades binarias (MB = 1_048_576 bytes, KB = 1_024 bytes).
     */
    val sizeLabel: String
        get() = if (sizeBytes >= 1_048_576) {
            // From 1_048_576 bytes the label uses MB, e.g. 1_572_864 bytes gives "1.5 MB";
            // Locale.US keeps the dot separator.
            String.format(Locale.US, "%.1f MB", sizeBytes / 1_048_576.0)
        } else {
            String.format(Locale.US, "%.1f KB", sizeBytes / 1_024.0)
        }
}
