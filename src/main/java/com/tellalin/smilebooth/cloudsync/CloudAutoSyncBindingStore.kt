/*
 * Keeps each event's cloud auto-sync binding in a JSON file and its upload token in SecureStore
 * under a key built from the event id. Every read and write of the file happens under one lock,
 * and each write rebuilds the full list from load(). Writes go to a temporary file that is then
 * renamed over bindings.json, with a direct write as fallback. save stores the token before the
 * file and deletes it again if persisting throws. remove drops the binding first and the token
 * after it.
 */
package com.tellalin.smilebooth.cloudsync

import android.content.Context
import com.tellalin.smilebooth.core.setAsideUnreadable
import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.storage.SecureStore
import java.io.File

class CloudAutoSyncBindingStore(
    context: Context,
    private val secureStore: SecureStore,
) {
    private val lock = Any()
    private val directory = File(context.filesDir, "SmileBooth/SmileCloudAutoSync")
    private val file = File(directory, "bindings.json")

    /**
     * Returns the first binding whose eventId matches, or null when the file is missing,
     * unreadable or has no such entry.
     */
    fun binding(eventId: String): CloudAutoSyncBinding? = synchronized(lock) {
        load().bindings.firstOrNull { it.eventId == eventId }
    }

    /**
     * Reads only SecureStore and not the file, so it does not take the lock.
     */
    fun token(eventId: String): String? = secureStore.string(tokenKey(eventId))

    fun save(binding: CloudAutoSyncBinding, token: String) {
        require(token.isNotBlank()) { "Smile Cloud devolvió un upload token vacío." }
        secureStore.set(token, tokenKey(binding.eventId))
        try {
            synchronized(lock) {
                // Drops any earlier binding for the same event and appends the new one at the end,
                // so each event keeps at most one entry.
                val updated = load().bindings.filterNot { it.eventId == binding.eventId } + binding
                persist(CloudAutoSyncBindingFile(updated))
            }
        } catch (throwable: Throwable) {
            // Undoes the token write from above, so a failed persist leaves no token without a
            // binding, then rethrows the original error.
            secureStore.delete(tokenKey(binding.eventId))
            throw throwable
        }
    }

    fun remove(eventId: String) {
        synchronized(lock) {
            val updated = load().bindings.filterNot { it.eventId == eventId }
            persist(CloudAutoSyncBindingFile(updated))
        }
        secureStore.delete(tokenKey(eventId))
    }

    /**
     * A missing or unreadable file reads as no bindings; an unreadable one is set aside first, so
     * the next persist does not destroy its bindings.
     */
    private fun load(): CloudAutoSyncBindingFile {
        if (!file.isFile) return CloudAutoSyncBindingFile()
        return runCatching {
            smileJson.decodeFromString<CloudAutoSyncBindingFile>(file.readText(Charsets.UTF_8))
        }.getOrElse { file.setAsideUnreadable(); CloudAutoSyncBindingFile() }
    }

    private fun persist(state: CloudAutoSyncBindingFile) {
        directory.mkdirs()
        val text = smileJson.encodeToString(CloudAutoSyncBindingFile.serializer(), state)
        val temporary = File(directory, "bindings.json.tmp")
        temporary.writeText(text, Charsets.UTF_8)
        // If the rename fails, the text is written straight into bindings.json and the temporary
        // file is removed.
        if (!temporary.renameTo(file)) {
            file.writeText(text, Charsets.UTF_8)
            temporary.delete()
        }
    }

    private fun tokenKey(eventId: String): String = "smilecloud-upload-token-$eventId"
}
