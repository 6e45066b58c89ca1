/*
 * Keeps the active event id under one string key in the shared preferences DataStore. Every
 * collector of activeEventId then sees each change made through setActiveEventId.
 */
package com.tellalin.smilebooth.storage

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStoreActiveEventStore(private val context: Context) : ActiveEventStore {
    private val key = stringPreferencesKey("active_event_id")

    override val activeEventId: Flow<String?> = context.smileBoothPreferences.data.map { it[key] }

    override suspend fun setActiveEventId(eventId: String?) {
        // Passing null removes the key, so the flow then emits null.
        context.smileBoothPreferences.edit { if (eventId == null) it.remove(key) else it[key] = eventId }
    }
}
