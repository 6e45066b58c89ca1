/*
 * Declares the shared Preferences DataStore, reachable from any Context, that the active-event
 * store reads and writes.
 */
package com.tellalin.smilebooth.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.smileBoothPreferences: DataStore<Preferences> by preferencesDataStore(name = "smilebooth_preferences")
