package com.tellalin.smilebooth.smileai

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.account.SmileAccountClient
import com.tellalin.smilebooth.account.SmileAccountRepository
import com.tellalin.smilebooth.account.SmileCloudAccountService
import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.SmileLicenseStore
import com.tellalin.smilebooth.account.SmileLicenseVerifier
import com.tellalin.smilebooth.account.SmileSubscriptionClient
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import com.tellalin.smilebooth.stubs.AccountStandIn
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.CloudStandIn
import com.tellalin.smilebooth.stubs.LicenceStandIn
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking

/** The app's own pieces, joined as AppContainer joins them, for the Smile AI and auto-sync tests. */
internal object CloudTestFixtures {
    const val EMAIL = "operador@estudio.example"
    private const val PASSWORD = "clave-de-prueba"
    val metadata = SmileDeviceMetadata("Tablet Recepción", "Pixel Tablet", "15", "1.0")
    /**
     * Declared as a getter, so each read fetches the current test's application context instead of
     * keeping one from the object's first use.
     */
    val context: Application get() = ApplicationProvider.getApplicationContext()

    fun accountRepository(): SmileAccountRepository {
        AndroidKeyStoreStandIn.install()
        return SmileAccountRepository(
            SmileDeviceIdentityService(KeystoreSecureStore(context, "smilebooth_secure_identity", "smilebooth_identity_key"))
        )
    }

    /** The cloud stand-in with the account routes and the (always refusing) licence routes. */
    fun cloud(): CloudStandIn = CloudStandIn().start().also {
        AccountStandIn.install(it, mapOf(EMAIL to PASSWORD))
        LicenceStandIn.install(it)
    }

    fun accountService(cloud: CloudStandIn, accounts: SmileAccountRepository) = SmileCloudAccountService(
        accounts, SmileAccountClient(cloud.baseUrl), SmileSubscriptionClient(cloud.baseUrl),
        SmileLicenseStore(KeystoreSecureStore(context, "smilebooth_secure_license", "smilebooth_license_key")), SmileLicenseVerifier()
    )

    /** Signs in as the account screen does; the licence server refuses, and the session stays. */
    fun signIn(cloud: CloudStandIn, accounts: SmileAccountRepository): String = runBlocking {
        // Any exception from loginAndActivate is dropped. checkNotNull then throws
        // IllegalStateException if no session token was stored, so a login that truly failed still
        // fails the test.
        runCatching { accountService(cloud, accounts).loginAndActivate(EMAIL, PASSWORD.toCharArray(), metadata) }
        checkNotNull(accounts.currentAccount().sessionToken)
    }

    /**
     * Events are kept under filesDir/SmileBooth, the same root the print queue and Smile AI
     * results use in these tests.
     */
    fun eventRepository() = EventRepository(EventJsonStore(File(context.filesDir, "SmileBooth")), DataStoreActiveEventStore(context))

    /**
     * Each call gets a fresh random id, so events from different tests never share an id, while
     * the name and creation time stay fixed.
     */
    fun event(format: PhotoFormat = PhotoFormat.POSTAL) = PhotoboothEvent(
        id = UUID.randomUUID().toString(),
        name = "Boda Ana y Luis",
        createdAt = Instant.parse("2026-08-01T18:00:00Z"),
        selectedFormat = format,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD
    )
}
