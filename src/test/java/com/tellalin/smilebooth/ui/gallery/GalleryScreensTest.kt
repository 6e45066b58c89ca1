/*
 * Tests the print gallery and share gallery screens of the real application, fed by one composed
 * Postal session registered before each test. Setup stores an event and writes a 120 × 180 blue
 * JPEG under the app's files directory. It uses that file as both artifacts of a
 * SessionComposedResult and registers the result with both gallery repositories. Each test hosts
 * one screen in a directly built ComponentActivity, with a view model from that screen's Factory.
 * It then checks what the screen shows and what the repositories, print queue, started intents or
 * VideoView report.
 */
package com.tellalin.smilebooth.ui.gallery

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertCountEquals
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.viewmodel.compose.viewModel
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.composer.RenderedArtifact
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.print.PrintJobKind
import com.tellalin.smilebooth.ui.sharegallery.ShareGalleryScreen
import com.tellalin.smilebooth.ui.sharegallery.ShareGalleryViewModel
import com.tellalin.smilebooth.videomessage.VideoMessageRecord
import java.io.File
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GalleryScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The manifest declares no bare ComponentActivity, so the screen is hosted in one built directly.
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    /**
     * Read through the activity, so it is the same application instance the hosted screens use.
     */
    private val app get() = activity.application as SmileBoothApplication
    private val event = PhotoboothEvent(
        id = "galeria-1",
        name = "Boda de prueba",
        createdAt = Instant.now(),
        selectedFormat = PhotoFormat.POSTAL,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD,
    )
    private lateinit var photo: File

    @Before
    fun registerComposedSession() {
        runBlocking { app.container.eventRepository.add(event) }
        // The parent folders are created first, because outputStream() fails when the Sessions
        // directory does not exist.
        photo = File(app.filesDir, "SmileBooth/Sessions/postal.jpg").apply { parentFile?.mkdirs() }
        val bitmap = Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // Width, height and length are taken from the written file, so the artifact matches what
        // is on disk.
        val artifact = RenderedArtifact(photo.path, photo.name, 120, 180, photo.length())
        // The same artifact is passed twice, so both files of the result point at this one JPEG.
        val result = SessionComposedResult(PhotoFormat.POSTAL, artifact, artifact)
        app.container.galleryRepository.register(event, result)
        // Registered separately in each repository; later tests remove the session from one and
        // check that the other still has it.
        app.container.shareGalleryRepository.register(event, result)
    }

    /**
     * setContent replaces any earlier content, so calling showShareGallery after showPrintGallery
     * swaps screens in the same activity.
     */
    private fun showPrintGallery() = activity.setContent { GalleryScreen(event.id, viewModel(factory = GalleryViewModel.Factory)) {} }

    private fun showShareGallery() = activity.setContent { ShareGalleryScreen(event.id, viewModel(factory = ShareGalleryViewModel.Factory)) {} }

    @Test
    fun composedSessionShowsInBothGalleriesWithItsPreview() {
        showPrintGallery()
        compose.onNodeWithText(PhotoFormat.POSTAL.galleryResultTitle).assertExists()
        // Exactly one preview: the session's card.
        compose.onAllNodesWithContentDescription("Vista previa").assertCountEquals(1)

        showShareGallery()
        // Clicking the result title opens its preview, which adds a second "Vista previa" node.
        compose.onNodeWithText(PhotoFormat.POSTAL.galleryResultTitle).performClick()
        // The card and the opened preview both show the photo.
        compose.onAllNodesWithContentDescription("Vista previa").assertCountEquals(2)
    }

    @Test
    fun unreadableIndexesAreKeptWhenTheNextSessionRegisters() {
        val indexes = listOf(File(app.filesDir, "SmileBooth/Gallery/gallery-sessions.json"), File(app.filesDir, "SmileBooth/ShareGallery/share-gallery-sessions.json"))
        // Drops the last character of each index file so the file is truncated, and keeps that
        // text for the comparison below.
        val cut = indexes.map { index -> index.readText().dropLast(1).also(index::writeText) }
        val second = File(photo.parentFile, "postal-2.jpg").apply { writeBytes(photo.readBytes()) }
        val artifact = RenderedArtifact(second.path, second.name, 120, 180, second.length())
        val result = SessionComposedResult(PhotoFormat.POSTAL, artifact, artifact)
        app.container.galleryRepository.register(event, result)
        app.container.shareGalleryRepository.register(event, result)
        // After the next register, each index folder must still hold the exact truncated text in
        // some file other than the index itself.
        indexes.zip(cut).forEach { (index, text) -> assertTrue(index.parentFile!!.listFiles()!!.any { it != index && it.readText() == text }) }
    }

    @Test
    fun removingFromThePrintGalleryKeepsTheFiles() {
        showPrintGallery()
        // Removes the session from the print gallery only. The assertions that follow check that
        // the photo file and the share-gallery entry both remain.
        compose.onNodeWithText("Quitar").performClick()

        compose.onNodeWithText("Sesión quitada de la galería", substring = true).assertExists()
        compose.onAllNodesWithContentDescription("Vista previa").assertCountEquals(0)
        assertTrue(app.container.galleryRepository.sessions(event.id).isEmpty())
        assertTrue(photo.isFile)
        assertEquals(1, app.container.shareGalleryRepository.sessions(event.id).size)
    }

    @Test
    fun reprintQueuesACopyAndShowsWhyItWasNotSent() {
        showPrintGallery()
        compose.onNodeWithText("Reimprimir").performClick()

        // Waits up to thirty seconds for the message explaining that no print computer is
        // selected, which appears only after the job is queued.
        compose.waitUntil(30_000) {
            compose.onAllNodesWithText("No hay computadora Smile Print seleccionada", substring = true)
                .fetchSemanticsNodes().isNotEmpty()
        }
        // single() asserts that exactly one job was queued for the event. The Postal session maps
        // to POSTAL_4X6, with the registered photo as both production and source file.
        val job = app.container.printProductionQueue.jobs(event.id).single()
        assertEquals(PrintJobKind.POSTAL_4X6, job.kind)
        assertEquals(photo.path, job.productionFilePath)
        assertEquals(listOf(photo.path), job.sourceFilePaths)
    }

    @Test
    fun shareOpensAChooserWithTheFileUriAndItsMimeType() {
        showShareGallery()
        compose.onNodeWithText("Compartir").performClick()

        // nextStartedActivity returns the earliest intent Robolectric recorded as started by this
        // activity, and removes it from the record.
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The typed getParcelableExtra overload exists only from API 33, so the deprecated untyped
        // one is used and its warning suppressed.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("image/jpeg", send.type)
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // A content URI under the fileprovider authority, with a smilebooth root and the file's
        // path relative to that root, so it never exposes a file path directly.
        assertEquals("content://com.tellalin.smilebooth.fileprovider/smilebooth/Sessions/postal.jpg", uri.toString())
        // Reading through the content resolver yields the file's full byte count, which shows the
        // URI resolves to the photo.
        assertEquals(photo.length(), app.contentResolver.openInputStream(uri)!!.use { it.readBytes().size.toLong() })
    }

    @Test
    fun videoMessageShowsAsAVideo() {
        // The file holds 64 zero bytes; only the path handed to the VideoView is checked, not
        // playback.
        val video = File(app.filesDir, "SmileBooth/VideoMessages/mensaje.mp4").apply { parentFile?.mkdirs(); writeBytes(ByteArray(64)) }
        app.container.shareGalleryRepository.registerVideoMessage(
            event,
            VideoMessageRecord(eventId = event.id, eventName = event.name, filePath = video.path, fileName = video.name, width = 720, height = 1280, sizeBytes = 64, durationMillis = 5_000),
        )
        showShareGallery()

        // durationMillis 5_000 is shown as "5 s".
        compose.onNodeWithText("Video · 5 s").assertExists()
        // Searched in the unmerged tree, so a text nested inside a merged node is matched on its
        // own.
        compose.onNodeWithText("Video Mensaje", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Cerrar").assertExists()
        // A VideoView is an Android View and does not appear in the Compose semantics tree, so
        // every window's root view is walked to find it.
        val videoViews = WindowManagerGlobal.getInstance().viewRootNames
            .map { WindowManagerGlobal.getInstance().getRootView(it) }
            .flatMap { it.descendants() }
            .filterIsInstance<VideoView>()
        assertEquals(listOf(video.path), videoViews.map { shadowOf(it).videoPath })
    }

    /**
     * A depth-first list of this view and all its descendants, with the view itself first.
     */
    private fun View.descendants(): List<View> =
        listOf(this) + ((this as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { group.getChildAt(it).descendants() } } ?: emptyList())
}
