/*
 * Decodes a stored event that uses legacy keys and carries an unknown field, using the shared
 * smileJson configuration. It checks the mapped values, then encodes and decodes the event again
 * and expects it to come back equal.
 */
package com.tellalin.smilebooth.events

import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class PhotoboothEventSerializerTest {
    @Test
    fun readsAnEventWrittenWithTheLegacyKeys() {
        // Both "selectedFormat": "postal" and "f28SelectedFormat": "miniPolaroid" are present, and
        // the decoded MINI_POLAROID shows that the latter wins. "templateID" and "photoHQEnabled"
        // must map to their current properties, and "legacyField" must be read without error.
        val stored = """
            {"id":"AB12CD34","name":"Boda","createdAt":"2025-03-01T18:00:00Z","selectedFormat":"postal",
             "f28SelectedFormat":"miniPolaroid","templateID":"plantilla-1","legacyField":1,
             "captureSettings":{"countdownSeconds":3,"pauseBetweenShotsSeconds":2,"numberOfShots":1,
               "cameraPosition":"front","photoHQEnabled":false},
             "offlineGallery":{"isEnabled":true,"allowDownloads":true,"localHost":"fotocabina-smile.local","port":8080}}
        """
        val event = smileJson.decodeFromString(PhotoboothEvent.serializer(), stored)

        assertEquals(PhotoFormat.MINI_POLAROID, event.selectedFormat)
        assertEquals("plantilla-1", event.templateId)
        assertFalse(event.captureSettings.photoHqEnabled)
        // A full round trip must give back an equal event.
        assertEquals(event, smileJson.decodeFromString(PhotoboothEvent.serializer(), smileJson.encodeToString(PhotoboothEvent.serializer(), event)))
    }
}
