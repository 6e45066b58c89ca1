package com.tellalin.smilebooth.smileai

import android.app.Application
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.smileai.CloudTestFixtures.metadata
import com.tellalin.smilebooth.stubs.SmileAIStandIn
import com.tellalin.smilebooth.ui.smileai.SmileAIScreen
import com.tellalin.smilebooth.ui.smileai.SmileAIViewModel
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SmileAIScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The manifest declares no bare ComponentActivity, so the screen is hosted in one built directly.
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    private val cloud = CloudTestFixtures.cloud()
    /**
     * Starts the account with five credits, the count the signed-in test reads on screen. The
     * tests read its devices list to count what the cloud recorded.
     */
    private val standIn = SmileAIStandIn(cloud, startingCredits = 5)
    private val accounts = CloudTestFixtures.accountRepository()
    private val events = CloudTestFixtures.eventRepository()
    /**
     * Set by the onOpenAccount callback, so the test can see that the account button reaches it.
     */
    private var accountOpened = false

    @After
    fun tearDown() = cloud.close()

    private fun show(event: PhotoboothEvent): SmileAIViewModel {
        // The repository calls are suspend functions, so runBlocking runs them here. The event is
        // saved and made active before the view model is created.
        runBlocking {
            events.add(event)
            events.selectActiveEvent(event.id)
        }
        val repository = SmileAIRepository(accounts, metadata, SmileAIProvisioningClient(cloud.baseUrl), SmileAIClient(cloud.baseUrl))
        val viewModel = SmileAIViewModel(repository, events)
        activity.setContent { SmileAIScreen(viewModel, onBack = {}, onOpenAccount = { accountOpened = true }) }
        // Waits until the first load has finished (isWorking false) before any assertion reads the
        // screen.
        settle { !viewModel.uiState.value.isWorking }
        return viewModel
    }

    /** Runs the main looper until [condition] holds: the view model resumes there after its I/O. */
    private fun settle(condition: () -> Boolean) {
        // Twenty-second limit: after that, check throws IllegalStateException with this message
        // and fails the test instead of letting it hang.
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "Smile IA no terminó a tiempo" }
            // idle() runs the tasks queued on the main looper, and the 20 ms sleep leaves time for
            // background I/O between passes.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    @Test
    fun signedInShowsCreditsAndStylesAndSavesTheChoiceOnTheEvent() {
        CloudTestFixtures.signIn(cloud, accounts)
        val event = CloudTestFixtures.event(PhotoFormat.POSTAL)
        val viewModel = show(event)

        compose.onNodeWithText("Créditos disponibles: 5", substring = true).assertExists()
        compose.onNodeWithText("Cuenta: ${CloudTestFixtures.EMAIL}").assertExists()
        compose.onNodeWithText("Blanco y negro").assertExists()
        compose.onNodeWithText("Sepia").performClick()
        // Choosing a style and switching the toggle both finish later, so settle waits for each
        // state change before the next action.
        settle { viewModel.uiState.value.selectedStyleSlug == "sepia" }
        compose.onNodeWithText("Smile IA en este evento").performClick()
        settle { viewModel.uiState.value.enabledForEvent }
        val saved = events.event(event.id)?.smileAISettings
        assertEquals("sepia", saved?.styleSlug)
        assertEquals(true, saved?.isEnabled)
        assertEquals(1, standIn.devices.size)
    }

    @Test
    fun enablingIsRefusedOnAnIneligibleFormat() {
        CloudTestFixtures.signIn(cloud, accounts)
        val event = CloudTestFixtures.event(PhotoFormat.STRIP)
        show(event)

        compose.onNodeWithText("Smile IA en este evento").performClick()
        // The message names postcard and mini-polaroid as the allowed formats, and the stored
        // event keeps Smile AI off. The assertFalse also passes when the settings are null.
        compose.onNodeWithText("Smile IA está habilitada para Postal vertical y Mini-polaroid.").assertExists()
        assertFalse(events.event(event.id)?.smileAISettings?.isEnabled == true)
    }

    @Test
    fun withoutSessionItAsksToSignIn() {
        val viewModel = show(CloudTestFixtures.event())

        compose.onNodeWithText("Inicia sesión en Cuenta Smile para usar Smile IA.").assertExists()
        assertTrue(viewModel.uiState.value.styles.isEmpty())
        compose.onNodeWithText("Cuenta Smile").performClick()
        assertTrue(accountOpened)
        assertTrue(standIn.devices.isEmpty())
    }
}
