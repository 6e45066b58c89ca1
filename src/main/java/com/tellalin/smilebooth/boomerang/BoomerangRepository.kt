package com.tellalin.smilebooth.boomerang

import android.content.Context
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

/** Repositorio local de metadatos de videos Boomerang. */
@Suppress("RedundantVisibilityModifier", "UNUSED")
public class BoomerangRepository(context: Context) {
    private val directory = File(context.filesDir, "SmileBooth/Boomerang").apply { mkdirs() }
    private val indexFile = File(directory, "boomerang-records.json")
    private val serializer: KSerializer<List<BoomerangRecord>> = ListSerializer(BoomerangRecord.serializer())

    /** Devuelve los clips Boomerang, opcionalmente filtrados por evento. */
    @Synchronized
    public fun records(eventId: String? = null): List<BoomerangRecord> {
        // Each call re-reads the index file from disk.
        return load()
            .filter { record -> eventId == null || record.eventId == eventId }
            .sortedByDescending { record -> record.createdAt }
    }

    /**
     * Guarda un registro, reemplazando otro con el mismo [BoomerangRecord.id] o la
     * misma ruta de archivo, y devuelve el registro guardado.
     */
    @Synchronized
    public fun save(record: BoomerangRecord): BoomerangRecord {
        val updated = load().toMutableList()
        // Matching on id or file path means one save can drop two older entries, and a clip
        // re-saved under a new id replaces its old entry instead of duplicating it.
        updated.removeAll { existing ->
            existing.id == record.id || existing.filePath == record.filePath
        }
        updated.add(record)
        persist(updated)
        return record
    }

    private fun load(): List<BoomerangRecord> {
        if (!indexFile.isFile) return emptyList()
        val contents = runCatching { indexFile.readText(Charsets.UTF_8) }
            .getOrElse { indexFile.setAsideUnreadable(); null }
            ?.takeIf { it.isNotBlank() }
            ?: return emptyList()
        // A corrupt or unreadable index is set aside and reads as empty, so the next save starts a
        // new index without destroying the earlier records.
        return runCatching { smileJson.decodeFromString(serializer, contents) }
            .getOrElse { indexFile.setAsideUnreadable(); emptyList() }
    }

    private fun persist(records: List<BoomerangRecord>) {
        val temporary = File(directory, "${indexFile.name}.tmp")
        temporary.writeText(smileJson.encodeToString(serializer, records), Charsets.UTF_8)
        // The old index is deleted before the rename. Between the two steps no index exists, and a
        // failed rename leaves load returning an empty list.
        if (indexFile.exists() && !indexFile.delete()) {
            temporary.delete()
            error("No se pudo reemplazar el índice de Boomerang.")
        }
        if (!temporary.renameTo(indexFile)) {
            error("No se pudo guardar el índice de Boomerang.")
        }
    }
}
