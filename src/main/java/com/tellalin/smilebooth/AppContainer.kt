/*
 * Builds every shared service of the app once, as one object whose properties are the wiring.
 * Kotlin runs property initializers top to bottom, so each service sits below the stores, clients
 * and repositories it is handed. One instance each of accountRepository, deviceIdentityService,
 * eventRepository and deviceMetadata is shared by the account, Smile AI, auto-sync and print
 * parts. Construction only wires objects together; nothing here starts them.
 */
package com.tellalin.smilebooth

import android.app.Application
import android.os.Build
import com.tellalin.smilebooth.account.SmileAccountClient
import com.tellalin.smilebooth.account.SmileAccountRepository
import com.tellalin.smilebooth.account.SmileCloudAccountService
import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.SmileLicenseStore
import com.tellalin.smilebooth.account.SmileLicenseVerifier
import com.tellalin.smilebooth.account.SmileSubscriptionClient
import com.tellalin.smilebooth.boomerang.BoomerangRepository
import com.tellalin.smilebooth.cloudsync.CloudAutoSyncBindingStore
import com.tellalin.smilebooth.cloudsync.CloudAutoSyncLedger
import com.tellalin.smilebooth.cloudsync.CloudConnectivity
import com.tellalin.smilebooth.cloudsync.SmileCloudAutoSyncClient
import com.tellalin.smilebooth.cloudsync.SmileCloudAutoSyncCoordinator
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.gallery.GalleryRepository
import com.tellalin.smilebooth.offlinegallery.OfflineGalleryServer
import com.tellalin.smilebooth.print.AutoPrintCoordinator
import com.tellalin.smilebooth.print.PrintAssistantCredentialStore
import com.tellalin.smilebooth.print.PrintAssistantDiscoveryService
import com.tellalin.smilebooth.print.PrintAssistantPublicClient
import com.tellalin.smilebooth.print.PrintAssistantSettingsStore
import com.tellalin.smilebooth.print.PrintBridgeClient
import com.tellalin.smilebooth.print.PrintProductionQueue
import com.tellalin.smilebooth.sharegallery.ShareGalleryRepository
import com.tellalin.smilebooth.smileai.SmileAIClient
import com.tellalin.smilebooth.smileai.SmileAIProvisioningClient
import com.tellalin.smilebooth.smileai.SmileAIRepository
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import java.io.File

class AppContainer(application: Application) {
    /**
     * Each KeystoreSecureStore here gets its own preferences name and key alias pair, and the four
     * pairs are all distinct.
     */
    val secureIdentityStore = KeystoreSecureStore(application, "smilebooth_secure_identity", "smilebooth_identity_key")
    val deviceIdentityService = SmileDeviceIdentityService(secureIdentityStore)
    val accountRepository = SmileAccountRepository(deviceIdentityService)
    val licenseSecureStore = KeystoreSecureStore(application, "smilebooth_secure_license", "smilebooth_license_key")
    val licenseStore = SmileLicenseStore(licenseSecureStore)
    /** The system property smilebooth.cloudBaseUrl points every cloud client at one server; unset, each keeps its own. */
    private val cloudBaseUrl: String? = System.getProperty("smilebooth.cloudBaseUrl")
    /**
     * With the property set, the URL is passed as the constructor argument; without it the
     * no-argument constructor is used. The subscription, Smile AI and auto-sync clients follow the
     * same pattern, while the print clients never take the URL.
     */
    val accountClient = cloudBaseUrl?.let(::SmileAccountClient) ?: SmileAccountClient()
    val subscriptionClient = cloudBaseUrl?.let(::SmileSubscriptionClient) ?: SmileSubscriptionClient()
    val licenseVerifier = SmileLicenseVerifier()
    val cloudAccountService = SmileCloudAccountService(accountRepository, accountClient, subscriptionClient, licenseStore, licenseVerifier)

    /**
     * The name joins manufacturer and model and drops blank parts, so "Maker" and "X1" give "Maker
     * X1", and two blank parts give "Android". osVersion falls back to the SDK level, such as
     * "34".
     */
    val deviceMetadata = SmileDeviceMetadata(
        name = listOf(Build.MANUFACTURER, Build.MODEL).filter { it.isNotBlank() }.joinToString(" ").ifBlank { "Android" },
        model = Build.MODEL ?: "Android",
        osVersion = Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString(),
        appVersion = runCatching {
            // An exception from the package lookup, or a null versionName, yields an empty string,
            // and any blank result becomes "1.0".
            application.packageManager.getPackageInfo(application.packageName, 0).versionName.orEmpty()
        }.getOrDefault("").ifBlank { "1.0" }
    )

    /**
     * Event JSON is kept in a SmileBooth folder under the app's private files directory.
     */
    val eventJsonStore = EventJsonStore(File(application.filesDir, "SmileBooth"))
    val activeEventStore = DataStoreActiveEventStore(application)
    /**
     * Joins the JSON files with the active event store; the offline gallery server and the
     * auto-sync coordinator both read through this one instance.
     */
    val eventRepository = EventRepository(eventJsonStore, activeEventStore)
    val galleryRepository = GalleryRepository(application)
    val shareGalleryRepository = ShareGalleryRepository(application)
    /**
     * Serves from the event and share gallery repositories; SmileBoothApplication starts it after
     * the container is built.
     */
    val offlineGalleryServer = OfflineGalleryServer(eventRepository, shareGalleryRepository)
    val boomerangRepository = BoomerangRepository(application)
    /**
     * With a base URL, both the provisioning client and the AI client are built on it; otherwise
     * the repository is built from the account repository and metadata alone.
     */
    val smileAIRepository = cloudBaseUrl?.let { SmileAIRepository(accountRepository, deviceMetadata, SmileAIProvisioningClient(it), SmileAIClient(it)) }
        ?: SmileAIRepository(accountRepository, deviceMetadata)

    val cloudAutoSyncSecureStore = KeystoreSecureStore(
        context = application,
        preferencesName = "smilecloud_autosync_secure",
        keyAlias = "smilecloud_autosync_secure_key"
    )
    val cloudAutoSyncBindingStore = CloudAutoSyncBindingStore(application, cloudAutoSyncSecureStore)
    val cloudAutoSyncLedger = CloudAutoSyncLedger(application)
    val cloudConnectivity = CloudConnectivity(application)
    val cloudAutoSyncClient = cloudBaseUrl?.let(::SmileCloudAutoSyncClient) ?: SmileCloudAutoSyncClient()
    /**
     * Combines the event, gallery and account sources with its own binding store, ledger,
     * connectivity and client; it is started by SmileBoothApplication, not here.
     */
    val cloudAutoSyncCoordinator = SmileCloudAutoSyncCoordinator(
        eventRepository = eventRepository,
        galleryRepository = galleryRepository,
        accountRepository = accountRepository,
        cloudAccountService = cloudAccountService,
        metadata = deviceMetadata,
        client = cloudAutoSyncClient,
        bindingStore = cloudAutoSyncBindingStore,
        ledger = cloudAutoSyncLedger,
        connectivity = cloudConnectivity
    )

    val printProductionQueue = PrintProductionQueue(application)
    val printDiscoveryService = PrintAssistantDiscoveryService(application)
    val printPublicClient = PrintAssistantPublicClient()
    val printSettingsStore = PrintAssistantSettingsStore(application)
    val printSecureStore = KeystoreSecureStore(application, "smile_print_secure", "smile_print_secure_key")
    val printCredentialStore = PrintAssistantCredentialStore(printSecureStore)
    val printBridgeClient = PrintBridgeClient()
    /**
     * Gets the same deviceIdentityService instance as the account repository, so printing and the
     * cloud account see one device identity.
     */
    val autoPrintCoordinator = AutoPrintCoordinator(printProductionQueue, printDiscoveryService, printSettingsStore, printCredentialStore, printBridgeClient, deviceIdentityService)

}
