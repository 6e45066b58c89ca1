/*
 * generate runs on the IO dispatcher as one straight path. It checks the event and the original
 * file, sends the original's bytes to the repository, and reads only the returned JPEG's header to
 * confirm it decodes. It then writes the image through a temporary file renamed into place. Any
 * failed check throws IllegalArgumentException via require, and the result pairs a capture
 * pointing at the saved file with the repository's generation.
 */
package com.tellalin.smilebooth.smileai

import android.content.Context
import android.graphics.BitmapFactory
import android.util.Log
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.events.model.resolvedSmileAISettings
import com.tellalin.smilebooth.events.model.isSmileAIPhotoEnabled
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileOutputStream

/**
 * Sends a captured original to Smile IA, checks the returned JPEG and stores it
 * under the app's private files, one directory per event.
 */
class SmileAIPhotoPipeline(
    context: Context,
    private val repository: SmileAIRepository
) {
    /**
     * Created when the pipeline is constructed; generate adds one subdirectory per event id under
     * it.
     */
    private val rootDirectory = File(context.filesDir, "SmileBooth/SmileAIResults").apply { mkdirs() }

    suspend fun generate(
        event: PhotoboothEvent,
        original: CameraCaptureAttempt.Success,
        operationId: String
    ): SmileAIPipelineResult = withContext(Dispatchers.IO) {
        // These preconditions fail before the repository is ever called.
        require(event.isSmileAIPhotoEnabled) { "Smile IA no está activa para este evento." }
        val settings = event.resolvedSmileAISettings
        val sourceFile = File(original.filePath)
        // A missing or empty original is rejected here, so the repository never receives zero
        // bytes.
        require(sourceFile.isFile && sourceFile.length() > 0L) {
            "No se pudo abrir el original protegido para Smile IA."
        }

        val generated = repository.generatePhoto(
            styleSlug = settings.styleSlug,
            operationId = operationId,
            jpegBytes = sourceFile.readBytes()
        )

        // inJustDecodeBounds fills only outWidth/outHeight without allocating a bitmap, so the
        // call's null return is expected.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(
            generated.imageBytes,
            0,
            generated.imageBytes.size,
            bounds
        )
        // Undecodable data leaves both bounds at -1, which rejects it before anything is written.
        require(bounds.outWidth > 0 && bounds.outHeight > 0) {
            "Smile IA devolvió un JPEG que Android no puede decodificar."
        }
        // A mismatch with the repository's reported size is only logged; the decoded dimensions
        // are what the success log reports.
        if (bounds.outWidth != generated.pixelWidth || bounds.outHeight != generated.pixelHeight) {
            Log.w(
                "SmileAI",
                "dimensions=HEADER_MISMATCH header=${generated.pixelWidth}x${generated.pixelHeight} " +
                    "jpeg=${bounds.outWidth}x${bounds.outHeight}"
            )
        }

        val eventDirectory = File(rootDirectory, event.id).apply { mkdirs() }
        // Characters other than letters, digits, dot, underscore and dash become underscores, so
        // "gen/42 x" becomes "gen_42_x", capped at 96 characters; an empty id falls back to the
        // sanitized operationId.
        val safeGenerationName = generated.generationId
            .replace(Regex("[^A-Za-z0-9._-]"), "_")
            .take(96)
            .ifBlank { operationId.replace(Regex("[^A-Za-z0-9._-]"), "_") }
        val target = File(eventDirectory, "SMILE_R17_AI_${safeGenerationName}.jpg")
        // The dot-prefixed, nanoTime-suffixed name sits in the same directory, keeping partial
        // writes off the final name.
        val temporary = File(eventDirectory, ".${target.name}.${System.nanoTime()}.tmp")

        FileOutputStream(temporary).use { output ->
            output.write(generated.imageBytes)
            // sync forces the bytes to storage before the rename exposes the file.
            output.fd.sync()
        }
        // A result with the same generation name replaces the earlier file.
        if (target.exists()) target.delete()
        // If rename fails, copying and then deleting reaches the same end state.
        if (!temporary.renameTo(target)) {
            temporary.copyTo(target, overwrite = true)
            temporary.delete()
        }
        require(target.isFile && target.length() > 0L) {
            "No se pudo guardar el resultado limpio de Smile IA."
        }

        Log.i(
            "SmileAI",
            "clean-result=PASS event=${event.id} file=${target.name} " +
                "${bounds.outWidth}x${bounds.outHeight} size=${target.length()}"
        )

        // The new capture keeps the original's position but takes the saved path, size and current
        // time.
        SmileAIPipelineResult(
            generatedCapture = CameraCaptureAttempt.Success(
                filePath = target.absolutePath,
                fileName = target.name,
                sizeBytes = target.length(),
                capturedAtMillis = System.currentTimeMillis(),
                position = original.position
            ),
            generation = generated
        )
    }
}
