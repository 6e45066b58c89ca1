/*
 * Checks BoomerangRepository's stored index. Records are listed newest first by createdAt and
 * filtered by event id. A matching id or file path replaces a stored record. A fresh instance
 * reads back the same list. A corrupt index is copied aside, not lost, when the next clip is
 * saved.
 */
package com.tellalin.smilebooth.boomerang

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoomerangRepositoryTest {
    /**
     * Only id, event, path and creation second vary; the other fields are fixed so each assertion
     * depends on those four.
     */
    private fun record(id: String, eventId: String, path: String, second: Long) = BoomerangRecord(
        id = id,
        eventId = eventId,
        eventName = "Boda",
        filePath = path,
        thumbnailFilePath = "$path.jpg",
        width = 1080,
        height = 1920,
        framesPerSecond = 30,
        durationMillis = 22_666L,
        sizeBytes = 10L,
        createdAt = Instant.ofEpochSecond(second),
    )

    @Test
    fun savesReplacesAndListsNewestFirst() {
        val repository = BoomerangRepository(ApplicationProvider.getApplicationContext<Application>())
        repository.save(record("a", "e1", "/a.mp4", 10))
        repository.save(record("b", "e2", "/b.mp4", 30))
        repository.save(record("c", "e1", "/c.mp4", 20))
        // Seconds 30, 20 and 10 give b, c, a; event e1 keeps only c and a.
        assertEquals(listOf("b", "c", "a"), repository.records().map { it.id })
        assertEquals(listOf("c", "a"), repository.records("e1").map { it.id })

        // The same id, or the same file under a new id, replaces the stored record.
        repository.save(record("a", "e1", "/a2.mp4", 40))
        repository.save(record("d", "e2", "/b.mp4", 5))
        val reloaded = BoomerangRepository(ApplicationProvider.getApplicationContext<Application>())
        // a moved to second 40, c stays at 20, and d replaced b by sharing /b.mp4 at second 5,
        // giving a, c, d.
        assertEquals(listOf("a", "c", "d"), reloaded.records().map { it.id })
        assertEquals("/a2.mp4", reloaded.records().first().filePath)
    }

    @Test
    fun anUnreadableIndexIsKeptWhenTheNextClipIsSaved() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        val repository = BoomerangRepository(context)
        repository.save(record("a", "e1", "/a.mp4", 10))
        val index = File(context.filesDir, "SmileBooth/Boomerang/boomerang-records.json")
        // Dropping the last character leaves the index unparseable; cut holds that exact text for
        // the final check.
        val cut = index.readText().dropLast(1).also(index::writeText)
        repository.save(record("b", "e1", "/b.mp4", 20))
        // Passes only if some other file in the folder holds the broken text, so the unreadable
        // index was copied before the new save rewrote it.
        assertTrue(index.parentFile!!.listFiles()!!.any { it != index && it.readText() == cut })
    }
}
