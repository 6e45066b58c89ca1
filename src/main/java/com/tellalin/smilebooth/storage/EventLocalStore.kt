/*
 * Contract for saving and loading the full list of photobooth events; loading may throw
 * IOException.
 */
package com.tellalin.smilebooth.storage

import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.IOException

interface EventLocalStore {
    fun saveEvents(events: List<PhotoboothEvent>)
    @Throws(IOException::class) fun loadEvents(): List<PhotoboothEvent>
}
