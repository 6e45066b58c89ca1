/*
 * Keeps photo templates in app-private storage, one folder per lowercase template id, each holding
 * template.json, PNG background and artwork files and a JPEG thumbnail. Imports decode a content
 * Uri and write a PNG straight into the template's live folder, then hand back the file name or a
 * new artwork element for the caller to reference. save and duplicate instead build a complete
 * folder in a dot-prefixed staging directory and pass it to installStaging. installStaging renames
 * the staging folder over the live one and keeps a backup until that rename succeeds. Listing
 * skips dot-prefixed folders, so staging and backup folders never show up as templates.
 */
package com.tellalin.smilebooth.template

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.util.UUID
import kotlinx.serialization.json.Json

class TemplateStorageService(private val context: Context) {

    /**
     * Every template folder, staging folder and backup folder is a direct child of this root, so
     * the renames in installStaging stay on the same volume.
     */
    private val rootDirectory = File(context.filesDir, "SmileBooth/Templates")

    /**
     * ignoreUnknownKeys lets template.json files with fields PhotoTemplate does not declare still
     * load, and encodeDefaults writes default-valued properties so each saved file is complete.
     */
    private val json = Json {
        prettyPrint = true
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    /**
     * A folder without template.json, or whose JSON fails to decode, is silently dropped. Results
     * are newest modification first, with ties broken by case-insensitive name, so "Alpha" comes
     * before "beta" at the same timestamp. A null format returns every template.
     */
    fun templates(format: TemplateCanvasFormat? = null): List<PhotoTemplate> {
        prepareRootDirectory()
        return rootDirectory
            .listFiles()
            ?.filter { it.isDirectory && !it.name.startsWith(".") }
            .orEmpty()
            .mapNotNull { directory ->
                runCatching { loadTemplate(directory) }.getOrNull()
            }
            .filter { template -> format == null || template.format == format }
            .sortedWith(compareByDescending<PhotoTemplate> { it.modifiedAtMillis }.thenBy { it.name.lowercase() })
    }
    /**
     * A null or blank id returns null without touching disk, and a missing folder or unreadable
     * JSON also gives null rather than an exception.
     */
    fun template(id: String?): PhotoTemplate? {
        if (id.isNullOrBlank()) return null

        val directory = directory(id)

        if (!directory.isDirectory) return null

        return runCatching {
            loadTemplate(directory)
        }.getOrNull()
    }

    /**
     * A template is usable only if it exists, its canvas format matches the event's photo format
     * and postal orientation, and it has at least one zone. Otherwise callers get null and fall
     * back to the plain format.
     */
    fun resolvedTemplate(event: PhotoboothEvent): PhotoTemplate? {
        val template = template(event.resolvedPhotoTemplateId) ?: return null

        if (!template.format.matches(
                photoFormat = event.selectedFormat,
                postalOrientation = event.resolvedPostalOrientation
            )
        ) {
            return null
        }

        if (template.zones.isEmpty()) return null

        return template
    }

    fun requiredShots(event: PhotoboothEvent): Int {
        // Without a usable template, the shot count comes from the event's selected format.
        return resolvedTemplate(event)?.requiredShots ?: event.selectedFormat.requiredShots
    }

    @Throws(FileNotFoundException::class)
    fun importBackground(
        templateId: String,
        uri: Uri,
        format: TemplateCanvasFormat
    ): String {
        val bitmap = decodeUri(uri)

        try {
            // The image must match the canvas pixel size exactly, or an IllegalArgumentException
            // reports both sizes.
            require(bitmap.width == format.canvasWidth && bitmap.height == format.canvasHeight) {
                "El fondo base debe medir exactamente ${format.canvasDescription}. El archivo seleccionado mide ${bitmap.width} × ${bitmap.height} px."
            }

            // A fresh random name means importing a new background never overwrites the file that
            // the saved template.json still names.
            val fileName = "background-${UUID.randomUUID().toString().lowercase()}.png"

            writePng(
                templateId = templateId,
                fileName = fileName,
                bitmap = bitmap
            )

            return fileName
        } finally {
            // Recycling runs both after the PNG is written and when the size check throws.
            bitmap.recycle()
        }
    }

    @Throws(FileNotFoundException::class)
    fun importArtwork(
        templateId: String,
        uri: Uri
    ): TemplateArtworkElement {
        val bitmap = decodeUri(uri)

        try {
            // The same id serves as the element id and as part of the asset file name.
            val assetId = UUID.randomUUID().toString().lowercase()
            val fileName = "artwork-$assetId.png"

            writePng(
                templateId = templateId,
                fileName = fileName,
                bitmap = bitmap
            )

            // A new artwork starts centred at 0.5, 0.5 with size 1.0 × 1.0, fitted and drawn above
            // the photos.
            return TemplateArtworkElement(
                id = assetId,
                assetFileName = fileName,
                centerX = 0.5,
                centerY = 0.5,
                width = 1.0,
                height = 1.0,
                rotationDegrees = 0.0,
                cropMode = TemplateCropMode.FIT,
                layer = TemplateArtworkLayer.ABOVE_PHOTOS
            )
        } finally {
            bitmap.recycle()
        }
    }

    fun duplicateArtwork(
        templateId: String,
        source: TemplateArtworkElement
    ): TemplateArtworkElement {
        val assetId = UUID.randomUUID().toString().lowercase()
        val fileName = "artwork-$assetId.png"
        val sourceFile = File(
            directory(templateId),
            source.assetFileName
        )

        // The source asset must exist in this template's folder, or an IllegalArgumentException is
        // thrown before anything is created.
        require(sourceFile.isFile) {
            "No se encontró el arte original para duplicar."
        }

        val targetDirectory = directory(templateId)

        // mkdirs returns false for a folder that already exists, so the isDirectory check accepts
        // an existing folder.
        check(targetDirectory.mkdirs() || targetDirectory.isDirectory) {
            "No se pudo preparar la carpeta de la plantilla."
        }

        sourceFile.copyTo(
            target = File(targetDirectory, fileName),
            overwrite = true
        )

        // The copy is nudged by 0.05 on each axis and capped at 1.20: a centre of 0.5 becomes
        // 0.55, and 1.18 becomes 1.20.
        return source.copy(
            id = assetId,
            assetFileName = fileName,
            centerX = (source.centerX + 0.05).coerceAtMost(1.20),
            centerY = (source.centerY + 0.05).coerceAtMost(1.20)
        ).sanitized()
    }

    fun assetBitmap(
        templateId: String,
        fileName: String?
    ): Bitmap? {
        // A null or blank name returns null. decodeFile also returns null when the file is missing
        // or cannot be decoded.
        val safeName = fileName?.takeIf { it.isNotBlank() } ?: return null
        return BitmapFactory.decodeFile(File(directory(templateId), safeName).absolutePath)
    }

    fun deleteAsset(
        templateId: String,
        fileName: String?
    ) {
        val safeName = fileName?.takeIf { it.isNotBlank() } ?: return
        // The boolean result is ignored, so a missing file is not an error.
        File(directory(templateId), safeName).delete()
    }

    fun backgroundBitmap(template: PhotoTemplate): Bitmap? {
        return assetBitmap(template.id, template.backgroundFileName)
    }

    fun artworkBitmap(
        template: PhotoTemplate,
        element: TemplateArtworkElement
    ): Bitmap? {
        return BitmapFactory.decodeFile(
            File(directory(template.id), element.assetFileName).absolutePath
        )
    }

    /**
     * Elements whose file fails to decode are left out, so the map can have fewer entries than
     * artworkElements. Keys are element ids.
     */
    fun artworkBitmaps(template: PhotoTemplate): Map<String, Bitmap> {
        val result = mutableMapOf<String, Bitmap>()

        template.artworkElements.forEach { element ->
            artworkBitmap(template, element)?.let { bitmap ->
                result[element.id] = bitmap
            }
        }

        return result.toMap()
    }

    fun thumbnailBitmap(template: PhotoTemplate): Bitmap? {
        return BitmapFactory.decodeFile(
            File(directory(template.id), template.thumbnailFileName).absolutePath
        )
    }

    /**
     * A given preview becomes the template's thumbnail, replacing the one kept from the previous
     * save.
     */
    fun save(template: PhotoTemplate, thumbnail: Bitmap? = null): PhotoTemplate {
        prepareRootDirectory()

        // Validation, the copied asset list and the written JSON all use the sanitized copy, which
        // is also what gets returned.
        val sanitized = template.sanitized()

        require(sanitized.name.isNotBlank()) {
            "Escribe un nombre para la plantilla."
        }
        require(sanitized.zones.isNotEmpty()) {
            "Añade al menos una zona fotográfica antes de guardar."
        }

        // The dot prefix hides this folder from templates(), and the random suffix keeps two saves
        // of the same id from sharing a staging folder.
        val staging = File(
            rootDirectory,
            ".staging-${sanitized.id}-${UUID.randomUUID()}"
        )

        check(staging.mkdirs()) {
            "No se pudo preparar la plantilla temporal."
        }

        try {
            // Only files the template references are copied from the live folder, so imported
            // assets that are no longer referenced are not carried into the installed folder. The
            // old thumbnail is copied too, which keeps it when no preview is given.
            preserveReferencedAssets(
                template = sanitized,
                stagingDirectory = staging
            )

            File(staging, "template.json").writeText(
                json.encodeToString(
                    value = sanitized,
                    serializer = PhotoTemplate.serializer()
                )
            )
            // A provided preview overwrites the thumbnail copied just above.
            thumbnail?.let { writeThumbnail(it, File(staging, sanitized.thumbnailFileName)) }

            installStaging(
                source = staging,
                destination = directory(sanitized.id)
            )

            return sanitized
        } catch (throwable: Exception) {
            staging.deleteRecursively()
            throw throwable
        }
    }

    fun duplicate(template: PhotoTemplate): PhotoTemplate {
        val now = System.currentTimeMillis()

        // Zones get new ids and both timestamps are set to the same moment, while other fields
        // come across unchanged.
        val duplicate = template.copy(
            id = UUID.randomUUID().toString().lowercase(),
            name = "Copia de ${template.name}",
            zones = template.zones.map { zone ->
                zone.copy(id = UUID.randomUUID().toString().lowercase())
            },
            createdAtMillis = now,
            modifiedAtMillis = now
        )

        val source = directory(template.id)
        val destination = directory(duplicate.id)

        prepareRootDirectory()

        val staging = File(
            rootDirectory,
            ".staging-${duplicate.id}-${UUID.randomUUID()}"
        )

        check(staging.mkdirs()) {
            "No se pudo preparar la copia de la plantilla."
        }

        try {
            // Every regular file except template.json is copied, including unreferenced ones, and
            // subfolders are skipped. A missing source folder makes listFiles return null, so no
            // files are copied.
            source.listFiles()?.forEach { file ->
                if (file.isFile && file.name != "template.json") {
                    file.copyTo(
                        target = File(staging, file.name),
                        overwrite = true
                    )
                }
            }

            File(staging, "template.json").writeText(
                json.encodeToString(
                    value = duplicate,
                    serializer = PhotoTemplate.serializer()
                )
            )

            installStaging(
                source = staging,
                destination = destination
            )

            return duplicate
        } catch (throwable: Exception) {
            staging.deleteRecursively()
            throw throwable
        }
    }

    fun delete(template: PhotoTemplate) {
        directory(template.id).deleteRecursively()
    }

    @Throws(FileNotFoundException::class)
    private fun decodeUri(uri: Uri): Bitmap {
        // openInputStream can throw FileNotFoundException. A null stream or an undecodable image
        // becomes an IllegalStateException.
        return context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        } ?: throw IllegalStateException("El archivo seleccionado no es una imagen PNG o JPG válida.")
    }

    @Throws(FileNotFoundException::class)
    private fun writePng(
        templateId: String,
        fileName: String,
        bitmap: Bitmap
    ) {
        val targetDirectory = directory(templateId)

        check(targetDirectory.mkdirs() || targetDirectory.isDirectory) {
            "No se pudo preparar la carpeta de la plantilla."
        }

        // The file goes directly into the live template folder, not into staging. The quality
        // value has no effect for lossless PNG.
        FileOutputStream(File(targetDirectory, fileName)).use { output ->
            check(
                bitmap.compress(
                    Bitmap.CompressFormat.PNG,
                    100,
                    output
                )
            ) {
                "No se pudo guardar el arte de la plantilla."
            }
        }
    }

    // Scales the preview so its longer side is 480 px and writes it as a JPEG.
    private fun writeThumbnail(preview: Bitmap, target: File) {
        // The longer side is scaled to 480, so a 1200 × 1800 preview becomes 320 × 480. Smaller
        // previews are enlarged, and coerceAtLeast keeps each side at least 1 px.
        val scale = 480f / maxOf(preview.width, preview.height)
        val thumbnail = Bitmap.createScaledBitmap(
            preview,
            (preview.width * scale).toInt().coerceAtLeast(1),
            (preview.height * scale).toInt().coerceAtLeast(1),
            true
        )
        try {
            FileOutputStream(target).use { output ->
                check(thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, output)) {
                    "No se pudo guardar la miniatura de la plantilla."
                }
            }
        } finally {
            // createScaledBitmap can return the input itself when the size is unchanged. Only a
            // new bitmap is recycled, and the caller's preview is left alone.
            if (thumbnail !== preview) thumbnail.recycle()
        }
    }

    private fun preserveReferencedAssets(
        template: PhotoTemplate,
        stagingDirectory: File
    ) {
        val source = directory(template.id)

        // The set removes repeated names. A blank background is skipped, while artwork names and
        // the thumbnail name are added as they are.
        val assetNames = buildSet {
            template.backgroundFileName
                ?.takeIf { it.isNotBlank() }
                ?.let(::add)

            template.artworkElements.forEach { element ->
                add(element.assetFileName)
            }

            add(template.thumbnailFileName)
        }

        assetNames.forEach { fileName ->
            val sourceFile = File(source, fileName)

            // Referenced files missing from the live folder are skipped without error.
            if (sourceFile.isFile) {
                sourceFile.copyTo(
                    target = File(stagingDirectory, fileName),
                    overwrite = true
                )
            }
        }
    }

    /**
     * A missing template.json throws IllegalArgumentException and decode errors propagate. Both
     * public readers wrap this call in runCatching.
     */
    private fun loadTemplate(directory: File): PhotoTemplate {
        val metadata = File(directory, "template.json")

        require(metadata.isFile) {
            "Plantilla sin template.json"
        }

        return json.decodeFromString(
            deserializer = PhotoTemplate.serializer(),
            string = metadata.readText()
        )
    }

    private fun prepareRootDirectory() {
        check(rootDirectory.mkdirs() || rootDirectory.isDirectory) {
            "No se pudo preparar el almacenamiento de plantillas."
        }
    }

    private fun directory(id: String): File {
        // Lowercasing makes ids that differ only in letter case resolve to the same folder.
        return File(rootDirectory, id.lowercase())
    }

    // Swaps the staging folder into place, keeping the previous folder as a backup until the swap succeeds.
    private fun installStaging(
        source: File,
        destination: File
    ) {
        val backup = File(
            rootDirectory,
            ".backup-${UUID.randomUUID()}"
        )

        // A new template needs only the single rename below.
        val replacingExisting = destination.exists()

        if (replacingExisting) {
            // The existing folder is moved aside first, so the destination name is free for the
            // staging folder's rename.
            check(destination.renameTo(backup)) {
                "No se pudo preparar la actualización de la plantilla."
            }
        }

        try {
            check(source.renameTo(destination)) {
                "No se pudo instalar la plantilla guardada."
            }

            if (replacingExisting) {
                // The backup is deleted only after the new folder is in place.
                backup.deleteRecursively()
            }
        } catch (throwable: Exception) {
            // Any partial destination is removed, and the old folder is renamed back before the
            // error is rethrown.
            if (destination.exists()) {
                destination.deleteRecursively()
            }

            if (replacingExisting) {
                backup.renameTo(destination)
            }

            throw throwable
        }
    }
}
