package com.tellalin.smilebooth.print

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Color
import com.tellalin.smilebooth.stubs.PrintAssistantStandIn
import java.io.File
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Begins behind the app's licence check: the client is handed a licence token directly. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PrintBridgeClientTest {
    @get:Rule val folder = TemporaryFolder()

    @Test
    fun pairsSendsAJobThatArrivesIntactAndReportsARepeatAsDuplicate() {
        PrintAssistantStandIn(folder.newFolder("jobs")).start().use { assistant ->
            val service = DiscoveredPrintAssistant(assistant.assistantId, assistant.name, "127.0.0.1", assistant.port, 2, assistant.name)
            val identity = PrintAssistantPublicClient().probe(service).identity
            val client = PrintBridgeClient()

            val pairing = client.pair(service, identity, "licencia-smile", "android-1", "Cabina 1", "1.0")
            val heartbeat = client.heartbeat(service, identity, pairing.pairToken, "android-1")
            assertTrue(heartbeat.status.printerAvailable)
            assertEquals("Cabina 1", heartbeat.device.name)

            val sheet = folder.newFile("sheet.jpg")
            // A 120x180 solid red JPEG is written so the bytes sent can be compared byte for byte
            // with the file the assistant stored.
            Bitmap.createBitmap(120, 180, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
                .compress(Bitmap.CompressFormat.JPEG, 90, sheet.outputStream())
            val job = PrintJobRecord(
                id = UUID.randomUUID().toString(), eventId = "evento-1", queueOrder = 1, kind = PrintJobKind.POSTAL_4X6,
                status = PrintJobStatus.READY, sourceFilePaths = listOf(sheet.path), productionFilePath = sheet.path,
            )
            val receipt = client.send(service, identity, pairing.pairToken, "android-1", job)
            // assertNotEquals(true, ...) passes for both false and null, so a first send may leave
            // duplicate unset.
            assertNotEquals(true, receipt.duplicate)
            assertArrayEquals(sheet.readBytes(), assistant.receivedFile(job.id).readBytes())

            // Sending the same record, with the same id, again must be flagged as a duplicate and
            // return the first receipt id instead of a new one.
            val again = client.send(service, identity, pairing.pairToken, "android-1", job)
            assertEquals(true, again.duplicate)
            assertEquals(receipt.receiptID, again.receiptID)
        }
    }

    @Test
    fun aBlankLicenceOrAnotherAssistantsIdentityIsRefused() {
        PrintAssistantStandIn(folder.newFolder("a")).start().use { assistant ->
            PrintAssistantStandIn(folder.newFolder("b"), name = "Otra PC").start().use { other ->
                val service = DiscoveredPrintAssistant(assistant.assistantId, assistant.name, "127.0.0.1", assistant.port, 2, assistant.name)
                val client = PrintBridgeClient()
                assertThrows(IllegalArgumentException::class.java) {
                    // A licence made only of whitespace counts as blank and is refused with
                    // IllegalArgumentException.
                    client.pair(service, assistant.identity, " ", "android-1", "Cabina 1", "1.0")
                }
                // Same id, but the pinned key is another assistant's: the handshake is rejected.
                val forged = assistant.identity.copy(publicKey = other.identity.publicKey)
                val error = assertThrows(IllegalArgumentException::class.java) {
                    client.pair(service, forged, "licencia-smile", "android-1", "Cabina 1", "1.0")
                }
                // The message is compared exactly, so rewording it in the client breaks this test.
                assertEquals("La clave pública de Smile Print cambió.", error.message)
            }
        }
    }
}
