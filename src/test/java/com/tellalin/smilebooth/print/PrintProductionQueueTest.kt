/*
 * Feeds composed sessions to PrintProductionQueue.register and reads each outcome as a
 * PrintQueueMutation: Waiting while a sheet needs more sessions, Ready when it can print, and
 * Unchanged when a session is registered again. Two strip sessions are joined on one shared job
 * and sheet. A postcard turns straight into a ready job that prints its gallery file. The queue
 * keeps its jobs in a JSON file under filesDir/SmileBooth/PrintQueue, and a damaged copy of that
 * file is set aside when the next job is registered.
 */
package com.tellalin.smilebooth.print

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.composer.RenderedArtifact
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.composer.testEvent
import com.tellalin.smilebooth.events.model.PhotoFormat
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrintProductionQueueTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val queue = PrintProductionQueue(context)

    /**
     * Writes a solid-colour JPEG of the given size and uses the same artifact for both artifact
     * fields of SessionComposedResult, so both point at one file.
     */
    private fun session(format: PhotoFormat, name: String, width: Int, height: Int, color: Int): SessionComposedResult {
        val file = File(context.filesDir, "$name.jpg")
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }
            .compress(Bitmap.CompressFormat.JPEG, 95, file.outputStream())
        val artifact = RenderedArtifact(file.path, file.name, width, height, file.length())
        return SessionComposedResult(format, artifact, artifact)
    }

    @Test
    fun twoStripSessionsFillOnePairedStripSheet() {
        val event = testEvent(PhotoFormat.STRIP)
        val first = queue.register(event, session(PhotoFormat.STRIP, "tira-1", 600, 1800, Color.RED))
        assertTrue(first is PrintQueueMutation.Waiting)
        first as PrintQueueMutation.Waiting
        // One strip received out of two required, so the job waits in AWAITING_COMPLETION.
        assertEquals(1 to 2, first.received to first.required)
        assertEquals(PrintJobStatus.AWAITING_COMPLETION, first.job.status)

        val second = queue.register(event, session(PhotoFormat.STRIP, "tira-2", 600, 1800, Color.BLUE))
        assertTrue(second is PrintQueueMutation.Ready)
        val job = (second as PrintQueueMutation.Ready).job
        // The second strip completes the first job, with the same id, instead of opening a new
        // one, and the event's queue holds just that job.
        assertEquals(first.job.id, job.id)
        assertEquals(listOf(job), queue.jobs(event.id))
        val sheet = BitmapFactory.decodeFile(job.productionFilePath)
        // Two 600x1800 strips side by side give a 1200x1800 sheet. Pixel (300, 900) falls in the
        // left half, red from the first session, and (900, 900) in the right half, blue from the
        // second.
        assertEquals(1200 to 1800, sheet.width to sheet.height)
        assertTrue(Color.red(sheet.getPixel(300, 900)) > 200 && Color.blue(sheet.getPixel(900, 900)) > 200)
    }

    @Test
    fun aPostcardGivesOneReadyJobAndTheSameSessionIsNotQueuedTwice() {
        val event = testEvent(PhotoFormat.POSTAL)
        val postcard = session(PhotoFormat.POSTAL, "postal", 1200, 1800, Color.GREEN)
        val ready = queue.register(event, postcard)
        assertTrue(ready is PrintQueueMutation.Ready)
        assertEquals(postcard.gallery.filePath, (ready as PrintQueueMutation.Ready).job.productionFilePath)
        assertEquals(PrintJobKind.POSTAL_4X6, ready.job.kind)

        // Registering the same postcard again returns Unchanged with the existing job and adds no
        // second job.
        assertEquals(PrintQueueMutation.Unchanged(ready.job), queue.register(event, postcard))
        assertEquals(1, queue.jobs(event.id).size)
    }

    @Test
    fun anUnreadableJobsFileIsKeptWhenTheNextJobRegisters() {
        val event = testEvent(PhotoFormat.POSTAL)
        queue.register(event, session(PhotoFormat.POSTAL, "postal-1", 1200, 1800, Color.GREEN))
        val jobs = File(context.filesDir, "SmileBooth/PrintQueue/print-jobs.json")
        // Drops the last character of the stored JSON and writes it back; cut keeps that shortened
        // text to look for afterwards.
        val cut = jobs.readText().dropLast(1).also(jobs::writeText)
        queue.register(event, session(PhotoFormat.POSTAL, "postal-2", 1200, 1800, Color.RED))
        // After the next register, some other file in the same folder must hold exactly the
        // shortened text, so the queue keeps the damaged content instead of discarding it.
        assertTrue(jobs.parentFile!!.listFiles()!!.any { it.isFile && it != jobs && it.readText() == cut })
    }
}
