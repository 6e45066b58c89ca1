package com.tellalin.smilebooth.smileai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.account.SmileAccountRepository
import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.CloudStandIn
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The app's own pieces, joined as AppContainer joins them, for the Smile AI and auto-sync tests. */
internal object CloudTestFixtures {
    const val EMAIL = "operador@estudio.example"
    val metadata = SmileDeviceMetadata("Tablet Recepción", "Pixel Tablet", "15", "1.0")
    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun accountRepository(): SmileAccountRepository {
        AndroidKeyStoreStandIn.install()
        return SmileAccountRepository(
            SmileDeviceIdentityService(KeystoreSecureStore(context, "smilebooth_secure_identity", "smilebooth_identity_key"))
        )
    }

    /** A signed-in session: the account stand-in's token saved through the app's repository. */
    fun signIn(cloud: CloudStandIn, accounts: SmileAccountRepository): String = runBlocking {
        val token = "sess_${UUID.randomUUID()}"
        cloud.sessions[token] = EMAIL
        accounts.saveSession(token, EMAIL, "estudio")
        token
    }

    fun eventRepository() = EventRepository(EventJsonStore(File(context.filesDir, "SmileBooth")), DataStoreActiveEventStore(context))

    fun event(format: PhotoFormat = PhotoFormat.POSTAL) = PhotoboothEvent(
        id = UUID.randomUUID().toString(),
        name = "Boda Ana y Luis",
        createdAt = Instant.parse("2026-08-01T18:00:00Z"),
        selectedFormat = format,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD
    )
}
