/*
 * Runs the offline gallery HTTP server on a free local port for each test and checks it with real
 * HttpURLConnection requests. The tests cover the event index with HTML escaping, PIN access
 * through a cookie, byte ranges on media and the download setting. Events go into an
 * EventRepository on filesDir/SmileBooth and photos into a ShareGalleryRepository, and both are
 * given to the server before it starts; the server is stopped after each test. get turns off
 * redirects so a 302 and its Location can be asserted, and body reads the error stream for status
 * codes of 400 and above.
 */
package com.tellalin.smilebooth.offlinegallery

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.composer.RenderedArtifact
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.GalleryPrivacy
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class OfflineGalleryServerTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    /**
     * Binding port 0 lets the system pick a free port. The socket is then closed so the server can
     * bind that port.
     */
    private val port = ServerSocket(0).use { it.localPort }
    private lateinit var server: OfflineGalleryServer
    private lateinit var shareGallery: ShareGalleryRepository
    private lateinit var events: EventRepository

    @Before
    fun startServer() {
        events = EventRepository(EventJsonStore(File(context.filesDir, "SmileBooth")), DataStoreActiveEventStore(context))
        shareGallery = ShareGalleryRepository(context)
        server = OfflineGalleryServer(events, shareGallery, port)
        server.start()
        // start must leave the server reporting itself as running.
        assertTrue(server.state.value.running)
    }

    @After
    fun stopServer() = server.stop()

    private fun event(name: String, settings: OfflineGallerySettings = OfflineGallerySettings.STANDARD): PhotoboothEvent {
        val event = PhotoboothEvent(
            id = "${name.hashCode()}-event",
            name = name,
            createdAt = Instant.now(),
            selectedFormat = PhotoFormat.POSTAL,
            captureSettings = CaptureSettings.STANDARD,
            offlineGallery = settings,
        )
        runBlocking { events.add(event) }
        return event
    }

    /** Registers a JPEG-named file holding the given bytes in the event's share gallery; returns the record id. */
    private fun photo(event: PhotoboothEvent, bytes: ByteArray): String {
        // The file is named after the event id, so each event holds one photo here. Parent folders
        // are created before writing.
        val file = File(context.filesDir, "SmileBooth/${event.id}.jpg").apply { parentFile?.mkdirs(); writeBytes(bytes) }
        val artifact = RenderedArtifact(file.path, file.name, 1200, 1800, file.length())
        // The returned record id is the one used in media and download URLs.
        return shareGallery.register(event, SessionComposedResult(PhotoFormat.POSTAL, artifact, artifact)).id
    }

    private fun get(path: String, vararg headers: Pair<String, String>) =
        (URL("http://127.0.0.1:$port$path").openConnection() as HttpURLConnection).apply {
            // Without this the connection would follow the PIN redirect, and the 302 and its
            // cookie could not be checked.
            instanceFollowRedirects = false
            headers.forEach { (name, value) -> setRequestProperty(name, value) }
        }

    private fun HttpURLConnection.body(): String =
        (if (responseCode < 400) inputStream else errorStream).use { it.readBytes().toString(Charsets.UTF_8) }

    @Test
    fun indexListsOnlyEnabledEventsWithNamesEscaped() {
        event("Boda <Ana> & Luis")
        // An event whose gallery is disabled must be left out of the index.
        event("Fiesta apagada", OfflineGallerySettings.STANDARD.copy(isEnabled = false))

        val page = get("/").body()

        // The page is passed as the failure message so the HTML shows when the check fails.
        assertTrue(page, page.contains("Boda &lt;Ana&gt; &amp; Luis"))
        assertFalse(page.contains("<Ana>"))
        assertFalse(page.contains("Fiesta apagada"))
    }

    @Test
    fun pinProtectedEventOpensOnlyWithTheRightPinCookie() {
        val event = event(
            "Gala privada",
            OfflineGallerySettings.STANDARD.copy(privacy = GalleryPrivacy.PIN_PROTECTED, pin = "4321"),
        )
        val id = photo(event, byteArrayOf(1, 2, 3))
        val eventPath = "/evento/${event.slug}"

        // Without a PIN, the event page shows the PIN form and its media is refused with 403.
        assertTrue(get(eventPath).body().contains("name=\"pin\""))
        assertEquals(403, get("$eventPath/media/$id").responseCode)
        val wrong = get("$eventPath?pin=1111")
        // A wrong PIN gets the form again with status 200 and sets no cookie.
        assertEquals(200, wrong.responseCode)
        assertNull(wrong.getHeaderField("Set-Cookie"))
        assertTrue(wrong.body().contains("name=\"pin\""))

        val right = get("$eventPath?pin=4321")
        // The right PIN redirects back to the plain event path and sets a cookie.
        assertEquals(302, right.responseCode)
        assertEquals(eventPath, right.getHeaderField("Location"))
        // Only name=value is kept, dropping attributes such as Path.
        val cookie = right.getHeaderField("Set-Cookie").substringBefore(';')
        // With that cookie the page shows the photo links instead of the form.
        val page = get(eventPath, "Cookie" to cookie).body()
        assertFalse(page.contains("name=\"pin\""))
        assertTrue(page, page.contains("/evento/${event.slug}/media/$id"))
    }

    @Test
    fun mediaHonoursRangeAndDownloadFollowsTheEventSetting() {
        val event = event("Cumple", OfflineGallerySettings.STANDARD.copy(allowDownloads = false))
        val id = photo(event, ByteArray(100) { it.toByte() })

        val partial = get("/evento/${event.slug}/media/$id", "Range" to "bytes=10-19")
        // The range 10-19 is inclusive, so 10 of the 100 bytes come back, with status 206 and the
        // header "bytes 10-19/100".
        assertEquals(206, partial.responseCode)
        assertEquals("bytes 10-19/100", partial.getHeaderField("Content-Range"))
        // Each photo byte equals its index, so bytes 10 to 19 read back as the values 10 to 19.
        assertEquals((10..19).map { it.toByte() }, partial.inputStream.use { it.readBytes() }.toList())
        assertEquals("image/jpeg", partial.getHeaderField("Content-Type"))

        // Viewing media still works, but with allowDownloads off the download route answers 403.
        assertEquals(403, get("/evento/${event.slug}/download/$id").responseCode)
    }
}
