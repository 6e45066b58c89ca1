/*
 * Drives the camera screen through Compose test clicks to check a whole photo session: it starts a
 * session, waits for the shots to reach review, composes the result and checks the stored file,
 * the gallery and the print queue. The two helpers must run in order. takeShotsToReview waits for
 * a ready camera with an active event, starts the session and waits for review. createResult then
 * clicks create and waits for the composition to settle. activate returns the event under test,
 * and showCamera returns the CameraViewModel that each step reads.
 */
package com.tellalin.smilebooth.camera

import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.tellalin.smilebooth.camera.session.SessionCaptureState
import com.tellalin.smilebooth.composer.CompositionUiState
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation
import com.tellalin.smilebooth.overlay.OverlayStorageService
import com.tellalin.smilebooth.print.PrintQueueUiState
import com.tellalin.smilebooth.ui.camera.CameraViewModel
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CameraSessionTest : CameraTestBase() {
    private fun takeShotsToReview(viewModel: CameraViewModel) {
        // The start button is clicked only after both conditions hold, so the click lands on a
        // camera that is Ready and has an event to shoot for.
        waitFor { viewModel.status.value == CameraRuntimeStatus.Ready && viewModel.activeEvent.value != null }
        compose.onNodeWithText("Iniciar sesión").performScrollTo().performClick()
        // A non-null reviewCapture is the sign that the session's shots are done and review is
        // showing.
        waitFor { viewModel.reviewCapture.value != null }
    }

    private fun createResult(viewModel: CameraViewModel): CompositionUiState.Ready {
        compose.onNodeWithText("✓  Crear resultado").performScrollTo().performClick()
        // Failed also ends the wait, so a failed composition makes the cast below throw
        // ClassCastException instead of the test hanging until a timeout.
        waitFor { viewModel.compositionState.value.let { it is CompositionUiState.Ready || it is CompositionUiState.Failed } }
        return viewModel.compositionState.value as CompositionUiState.Ready
    }

    @Test
    fun stripSessionIsComposedListedInTheGalleryAndQueuedForPrint() {
        val event = activate(PhotoFormat.STRIP)
        val viewModel = showCamera()
        takeShotsToReview(viewModel)
        // At review the session must be Completed; any other state makes this cast fail.
        val shots = (viewModel.sessionState.value as SessionCaptureState.Completed).captures
        // The first and last shot must differ in bytes, so the session did not save one frame
        // several times.
        assertNotEquals(File(shots.first().filePath).readBytes().toList(), File(shots.last().filePath).readBytes().toList())

        val result = createResult(viewModel).result
        val strip = BitmapFactory.decodeFile(result.gallery.filePath)
        // Width and height are compared as one pair, so a failure shows both sizes.
        assertEquals(event.resultCanvasWidth to event.resultCanvasHeight, strip.width to strip.height)
        // Either state shows that the job reached the print queue.
        waitFor { viewModel.printQueueState.value.let { it is PrintQueueUiState.Ready || it is PrintQueueUiState.Waiting } }
        assertEquals(listOf(result.gallery.filePath), app.container.galleryRepository.sessions(event.id).map { it.galleryFilePath })
        assertEquals(1, app.container.printProductionQueue.jobs(event.id).size)
        compose.onNodeWithText("▣  Imprimir").assertExists()
    }

    @Test
    fun reviewRepeatDiscardsTheShotsAndCreateComposesThem() {
        val event = activate(PhotoFormat.STRIP)
        val viewModel = showCamera()
        takeShotsToReview(viewModel)
        // Repeat must drop the shots: the session and composition go back to Idle, and nothing has
        // been written to the gallery.
        compose.onNodeWithText("↻  Repetir").performScrollTo().performClick()
        waitFor { viewModel.reviewCapture.value == null }
        assertEquals(SessionCaptureState.Idle, viewModel.sessionState.value)
        assertEquals(CompositionUiState.Idle, viewModel.compositionState.value)
        assertTrue(app.container.galleryRepository.sessions(event.id).isEmpty())

        // Running a second session after repeat checks that the reset leaves the screen able to
        // shoot and compose again.
        takeShotsToReview(viewModel)
        assertTrue(File(createResult(viewModel).result.gallery.filePath).length() > 0)
    }

    @Test
    fun postcardEventDrawsItsOverlayOnTheResult() {
        val overlays = OverlayStorageService(app)
        val staged = overlays.createBuiltInTestOverlay(PhotoFormat.POSTAL, PostalOrientation.VERTICAL)
        val event = activate(PhotoFormat.POSTAL) {
            it.copy(overlayFileName = overlays.commitStagedOverlay(staged.fileName, it.id))
        }
        val viewModel = showCamera()
        takeShotsToReview(viewModel)
        val postcard = BitmapFactory.decodeFile(createResult(viewModel).result.gallery.filePath)
        // The built-in overlay's blue border runs along the edge, over the photo.
        val edge = postcard.getPixel(4, postcard.height / 2)
        // The pixel 4 px in from the left at half height must be strongly blue with little red.
        assertTrue(Color.blue(edge) > 200 && Color.red(edge) < 60)
        assertEquals(event.resultCanvasWidth, postcard.width)
    }
}
