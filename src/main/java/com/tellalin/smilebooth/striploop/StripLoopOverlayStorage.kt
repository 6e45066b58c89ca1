/*
 * Copies a PNG picked through a content Uri into a drafts folder in app-private storage and checks
 * that it decodes as an image. Callers stage first, which returns a draft, then either commit that
 * draft's file name for an event or discard it. Commit copies the draft into the root folder under
 * a new event-tagged name and deletes the draft. Lookups only search the root folder, so a draft
 * is never returned until it has been committed.
 */
package com.tellalin.smilebooth.striploop

import android.content.Context
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import java.util.UUID

class StripLoopOverlayStorage(
    private val context: Context
) {
    /**
     * Both folders are created when the object is built, before any method runs.
     */
    private val rootDirectory = File(
        context.filesDir,
        "SmileBooth/StripLoopOverlay"
    ).also(File::mkdirs)

    private val stagingDirectory = File(
        rootDirectory,
        "drafts"
    ).also(File::mkdirs)

    fun stageOverlay(sourceUri: Uri): StripLoopOverlayDraft {
        val draftId = UUID.randomUUID().toString()
        // Only 8 UUID characters are kept, giving names like
        // "striploop-overlay-draft-1a2b3c4d.png".
        val fileName = "striploop-overlay-draft-${draftId.take(8)}.png"
        val targetFile = File(stagingDirectory, fileName)

        copyToFile(
            sourceUri = sourceUri,
            targetFile = targetFile
        )
        // If validation throws, the copied file is left in drafts.
        validatePng(targetFile)

        return StripLoopOverlayDraft(
            fileName = fileName,
            displayName = fileName
        )
    }

    fun commitStagedOverlay(
        fileName: String,
        eventId: String
    ): String {
        val stagedFile = File(stagingDirectory, fileName)

        require(stagedFile.isFile) {
            "Overlay GIF social no encontrado: $fileName"
        }

        val imageId = UUID.randomUUID().toString()
        val finalFileName =
            "striploop-overlay-$eventId-${imageId.take(8)}.png"
        val finalFile = File(rootDirectory, finalFileName)

        // Copy then delete keeps the draft if the copy fails, but validation runs only after the
        // draft is gone.
        stagedFile.copyTo(
            target = finalFile,
            overwrite = true
        )
        stagedFile.delete()
        validatePng(finalFile)

        return finalFileName
    }

    fun discardDraft(fileName: String?) {
        if (fileName.isNullOrBlank()) {
            return
        }

        // Any failure while deleting is ignored.
        runCatching {
            File(stagingDirectory, fileName).delete()
        }
    }

    fun resolveOverlayFile(fileName: String?): File? {
        if (fileName.isNullOrBlank()) {
            return null
        }

        return File(rootDirectory, fileName)
            .takeIf(File::isFile)
    }

    private fun copyToFile(sourceUri: Uri, targetFile: File) {
        // A null stream from the resolver becomes an IllegalStateException.
        context.contentResolver.openInputStream(sourceUri)
            ?.use { input ->
                targetFile.outputStream().use { output ->
                    input.copyTo(output)
                }
            }
            ?: throw IllegalStateException(
                "No se pudo abrir el PNG seleccionado."
            )
    }

    private fun validatePng(file: File) {
        // The name check comes first, then only the header is decoded; if the file can't be
        // decoded, the reported size stays non-positive.
        require(file.extension.equals("png", ignoreCase = true)) {
            "El overlay GIF social debe ser PNG."
        }

        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        BitmapFactory.decodeFile(file.absolutePath, bounds)
        require(bounds.outWidth > 0 && bounds.outHeight > 0) {
            "El PNG del GIF social no es válido."
        }
    }
}
