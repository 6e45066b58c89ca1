package com.tellalin.smilebooth.camera

import com.tellalin.smilebooth.events.model.CameraPosition
import java.util.Locale

/**
 * El intento de captura más reciente de la sesión.
 */
public sealed class CameraCaptureAttempt {
    /** Una captura válida guardada en disco. */
    public data class Success(
        public val filePath: String,
        public val fileName: String,
        public val sizeBytes: Long,
        public val capturedAtMillis: Long,
        public val position: CameraPosition,
    ) : CameraCaptureAttempt() {
        /** Indica si el archivo guardado no está vacío. */
        public val hasContent: Boolean get() = sizeBytes > 0

        /** Peso legible del archivo. */
        public val sizeLabel: String
            get() = when {
                // Locale.US keeps a decimal point on every device. 1_572_864 bytes gives "1.5 MB",
                // while 1_048_575 bytes rounds to "1024.0 KB".
                sizeBytes >= MB -> String.format(Locale.US, "%.1f MB", sizeBytes / MB.toDouble())
                else -> String.format(Locale.US, "%.1f KB", sizeBytes / 1024.0)
            }
    }

    /** Un intento de captura que no produjo un archivo utilizable. */
    public data class Failure(
        public val message: String,
        public val atMillis: Long,
    ) : CameraCaptureAttempt()

    private companion object {
        /**
         * 1024 × 1024 bytes, the same divisor used for the MB label.
         */
        private const val MB = 1_048_576L
    }
}
