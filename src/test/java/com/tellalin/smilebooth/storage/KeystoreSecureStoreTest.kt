package com.tellalin.smilebooth.storage

import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class KeystoreSecureStoreTest {
    @Test
    fun storesAValueEncryptedAndReadsItBack() {
        AndroidKeyStoreStandIn.install()
        val context = ApplicationProvider.getApplicationContext<android.app.Application>()
        val store = KeystoreSecureStore(context, "smilebooth_secure_identity", "smilebooth_identity_key")

        store.set("sesion-123", "smile-account-session")

        assertEquals("sesion-123", KeystoreSecureStore(context, "smilebooth_secure_identity", "smilebooth_identity_key").string("smile-account-session"))
        // Mode 0 is Context.MODE_PRIVATE. The stored entry is read directly, past the store, to
        // compare it with the plain text.
        val blob = context.getSharedPreferences("smilebooth_secure_identity", 0).getString("smile-account-session", null)
        assertNotEquals("sesion-123", blob)
    }
}
