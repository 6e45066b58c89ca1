/*
 * Runs a Smile AI camera session from start to end: the user signs in, gives consent, a photo is
 * generated and composed into a postcard, and one credit is spent. The companion object sets the
 * cloud's base URL as a system property once for the class, before any test builds the app
 * container. After the last test it clears the property and closes the cloud. The cloud starts
 * with three credits, so one generation should leave two, both in the view model and on screen.
 */
package com.tellalin.smilebooth.camera

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.tellalin.smilebooth.composer.CompositionUiState
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.SmileAIEventSettings
import com.tellalin.smilebooth.smileai.CloudTestFixtures
import com.tellalin.smilebooth.stubs.AndroidKeyStoreStandIn
import com.tellalin.smilebooth.stubs.CloudStandIn
import com.tellalin.smilebooth.stubs.SmileAIStandIn
import com.tellalin.smilebooth.ui.camera.PhotoCaptureIntent
import java.io.File
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraSmileAISessionTest : CameraTestBase() {
    companion object {
        private lateinit var cloud: CloudStandIn

        // The app reads smilebooth.cloudBaseUrl when it builds its container, before each test starts.
        @BeforeClass
        @JvmStatic
        fun pointTheAppAtTheCloud() {
            cloud = CloudTestFixtures.cloud()
            // The instance is not kept. It is built only for what it sets up on cloud, which
            // starts with three credits.
            SmileAIStandIn(cloud, startingCredits = 3)
            System.setProperty("smilebooth.cloudBaseUrl", cloud.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopTheCloud() {
            // Clearing the property stops later test classes, whose containers also read it, from
            // picking up this closed cloud's URL.
            System.clearProperty("smilebooth.cloudBaseUrl")
            cloud.close()
        }
    }

    @Test
    fun smileAISessionAsksConsentAndComposesTheGeneratedPhoto() {
        AndroidKeyStoreStandIn.install()
        CloudTestFixtures.signIn(cloud, app.container.accountRepository)
        // Smile AI is turned on for the event with a named style, and the event is a postcard.
        val event = activate(PhotoFormat.POSTAL) {
            it.copy(smileAISettings = SmileAIEventSettings(isEnabled = true, styleSlug = "blanco-y-negro"))
        }
        // The SMILE_AI intent opens the camera in the generating mode instead of plain capture.
        val viewModel = showCamera(PhotoCaptureIntent.SMILE_AI)
        waitFor { viewModel.status.value == CameraRuntimeStatus.Ready && viewModel.activeEvent.value != null }

        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        // The consent dialog must appear after start, and nothing is generated until "Aceptar y
        // generar" is clicked.
        compose.onNodeWithText("Generación con Smile IA").assertExists()
        compose.onNodeWithText("Aceptar y generar").performClick()
        waitFor { viewModel.reviewCapture.value != null }
        compose.onNodeWithText("✓  Crear resultado").performScrollTo().performClick()
        waitFor { viewModel.compositionState.value.let { it is CompositionUiState.Ready || it is CompositionUiState.Failed } }

        val result = (viewModel.compositionState.value as CompositionUiState.Ready).result
        // Generated files are kept per event under SmileBooth/SmileAIResults. One session must
        // leave exactly one file there.
        val generated = File(app.filesDir, "SmileBooth/SmileAIResults/${event.id}").listFiles().orEmpty()
        assertEquals(1, generated.size)
        assertEquals(2, viewModel.smileAICreditsAvailable.value)
        // The stand-in camera's shot is coloured; the composed photo is the service's grey version of it.
        val postcard = BitmapFactory.decodeFile(result.gallery.filePath)
        val centre = postcard.getPixel(postcard.width / 2, postcard.height / 2)
        val channels = listOf(Color.red(centre), Color.green(centre), Color.blue(centre))
        // The spread between the highest and lowest channel must be under 12, so the pixel is
        // close to grey. For example, (120, 125, 118) has a spread of 7 and passes.
        assertTrue(channels.max() - channels.min() < 12)
        assertEquals(listOf(result.gallery.filePath), app.container.galleryRepository.sessions(event.id).map { it.galleryFilePath })

        // The result's preview loads off the main thread and moves the button, so it is clicked through its action.
        compose.onNodeWithText("↻  Repetir sesión").performSemanticsAction(SemanticsActions.OnClick)
        // The match uses substring because the credit count is only part of a longer line.
        compose.onNodeWithText("Créditos disponibles: 2.", substring = true).assertExists()
    }
}
