/*
 * Exercises AccountScreen, hosted in a directly built activity, against CloudStandIn, which is
 * started once for the whole class. Before any test, the companion registers one email and
 * password through AccountStandIn, installs LicenceStandIn and hands the server's baseUrl to the
 * app through a system property. Each test types credentials, waits for a result message, and then
 * checks the account stored in the application container and the server's session map. After all
 * tests, the property is cleared and the server is closed.
 */
package com.tellalin.smilebooth.ui.account

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.stubs.AccountStandIn
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.CloudStandIn
import com.tellalin.smilebooth.stubs.LicenceStandIn
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The account screen in the real app, against the account and licence stand-ins. */
@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * A getter, so every read fetches the container from the current application; Robolectric
     * creates a new application for each test.
     */
    private val container get() = ApplicationProvider.getApplicationContext<SmileBoothApplication>().container

    @Before
    fun setUp() {
        AndroidKeyStoreStandIn.install()
        // The manifest declares no bare ComponentActivity, so it is built directly rather than launched.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { AccountScreen {} }
    }

    @Test
    fun signingInSavesTheSessionAndShowsTheLicenceRefused() {
        // With the right password the session is stored, the refusal message appears, and no
        // licence token is kept.
        signIn(PASSWORD)
        waitForText(LicenceStandIn.REFUSAL)
        val account = runBlocking { container.accountRepository.currentAccount() }
        assertEquals(EMAIL, account.email)
        // The server's session map pairs each token with an email, so the token saved by the app
        // must be one the server issued for this email.
        assertEquals(EMAIL, cloud.sessions[account.sessionToken])
        assertNull(container.licenseStore.token())
    }

    @Test
    fun aWrongPasswordIsRefused() {
        // Any password other than the one registered for EMAIL is refused, and the account stays
        // disconnected.
        signIn("otra-clave")
        waitForText("Correo o contraseña de Cuenta Smile incorrectos.")
        assertFalse(runBlocking { container.accountRepository.currentAccount() }.isConnected)
    }

    @Test
    fun releaseAndSignOutClearsTheSession() {
        signIn(PASSWORD)
        waitForText(LicenceStandIn.REFUSAL)
        // The token is captured before release so that, afterwards, the server map can be checked
        // for its absence.
        val token = runBlocking { container.accountRepository.currentAccount() }.sessionToken
        // The release button is looked for only after tapping "Sincronizar". The test then waits
        // for the button's text to appear in the tree.
        compose.onNodeWithContentDescription("Sincronizar").performClick()
        waitForText("Liberar este Android y cerrar sesión")
        compose.onNodeWithText("Liberar este Android y cerrar sesión").performScrollTo().performClick()
        waitForText("Este Android fue liberado y la sesión se cerró.")
        assertFalse(runBlocking { container.accountRepository.currentAccount() }.isConnected)
        // Release removes the session from the server's map as well as from the local account.
        assertNull(cloud.sessions[token])
    }

    private fun signIn(password: String) {
        compose.onNodeWithText("Correo de Cuenta Smile").performTextInput(EMAIL)
        compose.onNodeWithText("Contraseña").performTextInput(password)
        // The button is scrolled into view before it is clicked.
        compose.onNodeWithText("Iniciar sesión y activar este Android").performScrollTo().performClick()
    }

    /**
     * Polls the semantics tree for up to ten seconds, because sign-in and release finish
     * asynchronously and their messages appear only afterwards.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    companion object {
        const val EMAIL = "ana@eventos.example"
        const val PASSWORD = "clave-segura"
        private val cloud = CloudStandIn()

        @BeforeClass
        @JvmStatic
        fun startCloud() {
            cloud.start()
            AccountStandIn.install(cloud, mapOf(EMAIL to PASSWORD))
            LicenceStandIn.install(cloud)
            // Set in @BeforeClass, so it is in place before Robolectric creates the application
            // for each test.
            System.setProperty("smilebooth.cloudBaseUrl", cloud.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopCloud() {
            System.clearProperty("smilebooth.cloudBaseUrl")
            cloud.close()
        }
    }
}
