package com.tellalin.smilebooth.account

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.storage.KeystoreSecureStore
import com.tellalin.smilebooth.stubs.AccountStandIn
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.CloudStandIn
import com.tellalin.smilebooth.stubs.LicenceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmileCloudAccountServiceTest {
    private val cloud = CloudStandIn().start()
    private lateinit var repository: SmileAccountRepository
    private lateinit var licenseStore: SmileLicenseStore
    private lateinit var service: SmileCloudAccountService
    private val metadata = SmileDeviceMetadata("Tablet Recepción", "Pixel Tablet", "15", "1.0")

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        AccountStandIn.install(cloud, mapOf(EMAIL to PASSWORD))
        LicenceStandIn.install(cloud)
        val context = ApplicationProvider.getApplicationContext<Application>()
        repository = SmileAccountRepository(
            SmileDeviceIdentityService(KeystoreSecureStore(context, "smilebooth_secure_identity", "smilebooth_identity_key"))
        )
        licenseStore = SmileLicenseStore(KeystoreSecureStore(context, "smilebooth_secure_license", "smilebooth_license_key"))
        service = SmileCloudAccountService(
            repository, SmileAccountClient(cloud.baseUrl), SmileSubscriptionClient(cloud.baseUrl), licenseStore, SmileLicenseVerifier()
        )
    }

    @After
    fun tearDown() = cloud.close()

    @Test
    fun signingInSavesTheSessionAndTheLicenceIsRefused() = runBlocking {
        val error = assertThrows(SmileCloudException::class.java) { signIn(PASSWORD) }
        assertEquals(LicenceStandIn.REFUSAL, error.message)
        val account = repository.currentAccount()
        assertTrue(account.isConnected)
        assertEquals(EMAIL, account.email)
        assertEquals(EMAIL, cloud.sessions[account.sessionToken])
        assertNull(licenseStore.token())
    }

    @Test
    fun aWrongPasswordIsRefused() = runBlocking {
        val error = assertThrows(SmileCloudException::class.java) { signIn("otra-clave") }
        assertEquals("invalid_credentials", error.errorCode)
        assertFalse(repository.currentAccount().isConnected)
        assertTrue(cloud.sessions.isEmpty())
    }

    @Test
    fun releaseAndSignOutClearsTheSession() = runBlocking {
        runCatching { signIn(PASSWORD) }
        assertEquals(SmileDeviceReleaseOutcome.RELEASED, service.releaseCurrentDevice())
        assertFalse(repository.currentAccount().isConnected)
        assertTrue(cloud.sessions.isEmpty())
    }

    private fun signIn(password: String) = runBlocking {
        service.loginAndActivate(EMAIL, password.toCharArray(), metadata)
    }

    private companion object {
        const val EMAIL = "ana@eventos.example"
        const val PASSWORD = "clave-segura"
    }
}
