/*
 * Contract to observe the active event id as a Flow and to set it, where null is an accepted
 * value.
 */
package com.tellalin.smilebooth.storage

import kotlinx.coroutines.flow.Flow

interface ActiveEventStore {
    val activeEventId: Flow<String?>
    suspend fun setActiveEventId(eventId: String?)
}
