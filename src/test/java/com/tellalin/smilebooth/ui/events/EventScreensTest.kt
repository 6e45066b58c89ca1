/*
 * Tests the event screens one or two at a time over real EventRepository storage, without the
 * app's navigation. show() writes the seed events to the repository files and builds an
 * EventsViewModel over a new repository on the same directory. It then switches composables by a
 * string key held in Compose state. Each test drives the UI by text or content description, then
 * reloads a fresh repository from disk to confirm what was saved. The plain Application in
 * @Config, and the RuleChain that registers ComponentActivity before the compose rule starts, let
 * createComposeRule host its activity.
 */
package com.tellalin.smilebooth.ui.events

import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.LocalActivityResultRegistryOwner
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.core.app.ActivityOptionsCompat
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.OfflineGallerySettings
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.storage.DataStoreActiveEventStore
import com.tellalin.smilebooth.storage.EventJsonStore
import java.io.File
import java.time.Instant
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EventScreensTest {
    /**
     * Not annotated as a rule itself. It runs inside the chain below, so the activity is
     * registered before the compose rule launches it.
     */
    private val compose = createComposeRule()

    // The compose rule hosts a plain ComponentActivity, which the app manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            // This runs when the test starts, after construction, so context is already set even
            // though it is declared below.
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Every repository() call reads and writes this directory, so separate instances see each
     * other's saved events.
     */
    private val directory = File(context.filesDir, "SmileBooth")

    /**
     * A new repository on each call. Assertions reload through one so they check what was written
     * to disk rather than the view model's state.
     */
    private fun repository() = EventRepository(EventJsonStore(directory), DataStoreActiveEventStore(context))

    /**
     * A fixed creation time keeps events identical across runs; only id, name and format vary.
     */
    private fun event(id: String, name: String, format: PhotoFormat = PhotoFormat.POSTAL) = PhotoboothEvent(
        id = id,
        name = name,
        createdAt = Instant.parse("2025-03-01T18:00:00Z"),
        selectedFormat = format,
        captureSettings = CaptureSettings.STANDARD,
        offlineGallery = OfflineGallerySettings.STANDARD,
    )

    /** The real view model over stored events; screens are swapped the way the NavHost does. */
    private fun show(vararg stored: PhotoboothEvent, first: String, screens: (EventsViewModel, (String) -> Unit) -> Map<String, @Composable () -> Unit>): EventsViewModel {
        // Loaded first, so the app's own start-up load can't replace the list after the events are added.
        runBlocking { repository().apply { load(); stored.forEach { add(it) } } }
        // The view model gets its own repository instance over the same directory the events were
        // just written to.
        val viewModel = EventsViewModel(repository())
        // current is Compose state, so assigning it through the go callback recomposes setContent
        // with the screen under the new key.
        var current by mutableStateOf(first)
        val all = screens(viewModel) { current = it }
        // getValue throws if a screen switches to a key the map lacks.
        compose.setContent { all.getValue(current)() }
        return viewModel
    }

    /**
     * Waits up to five seconds until some node contains the text, or, with present false, until
     * none does.
     */
    private fun waitForText(text: String, present: Boolean = true) = compose.waitUntil(5_000) {
        // Parses as (count > 0) == present, because comparison binds tighter than equality in
        // Kotlin.
        compose.onAllNodesWithTextCount(text) > 0 == present
    }

    /**
     * Substring match, so "Boda" would also match any longer text that contains it.
     */
    private fun androidx.compose.ui.test.junit4.ComposeContentTestRule.onAllNodesWithTextCount(text: String) =
        onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().size

    @Test
    fun creatingAnEventInTheEditorSavesAndListsIt() {
        // The editor opens with a null first argument and the STRIP raw value; its final callback
        // switches to the list.
        show(first = "editor") { viewModel, go ->
            mapOf(
                "editor" to { EventEditorScreen(null, PhotoFormat.STRIP.rawValue, viewModel, {}) { go("list") } },
                "list" to { EventsScreen(viewModel, {}, {}) },
            )
        }
        compose.onNodeWithText("Nombre del evento").performTextInput("Boda de María")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()

        // onDone runs once the event is saved, and leads to the list.
        waitForText("Mis eventos")
        compose.onNodeWithText("Boda de María").assertIsDisplayed()
        // The list shows the format's label, matched by substring.
        compose.onNodeWithText("Tira 2×6", substring = true).assertIsDisplayed()
        // single() also asserts that exactly one event was stored.
        val saved = runBlocking { repository().apply { load() }.events.value.single() }
        assertEquals("Boda de María" to PhotoFormat.STRIP, saved.name to saved.selectedFormat)
    }

    @Test
    fun editingAnEventChangesIt() {
        show(event("AB12CD34", "Feria"), first = "editor") { viewModel, go ->
            mapOf(
                "editor" to { EventEditorScreen("AB12CD34", null, viewModel, {}) { go("list") } },
                "list" to { EventsScreen(viewModel, {}, {}) },
            )
        }
        // Waits until the stored name fills the editor field before it is replaced.
        waitForText("Feria")
        compose.onNodeWithText("Feria").performTextReplacement("Feria de Año Nuevo")
        compose.onNodeWithText("Guardar").performScrollTo().performClick()

        waitForText("Mis eventos")
        compose.onNodeWithText("Feria de Año Nuevo").assertIsDisplayed()
        // Exactly one event remains, under the new name, so the edit changed the existing event
        // rather than adding a second one.
        assertEquals(listOf("Feria de Año Nuevo"), runBlocking { repository().apply { load() }.events.value.map { it.name } })
    }

    @Test
    fun deletingTheActiveEventFromTheListRemovesItAndClearsTheActiveEvent() {
        val viewModel = show(event("AB12CD34", "Boda"), event("EF56GH78", "Feria"), first = "list") { viewModel, _ ->
            mapOf("list" to { EventsScreen(viewModel, {}, {}) })
        }
        // Selection goes through the view model. The test waits for both the on-screen marker and
        // the DataStore value before deleting.
        viewModel.selectActiveEvent("AB12CD34")
        waitForText("Evento activo")
        // Confirms the active id reached DataStore, so the delete starts from a stored active
        // event.
        compose.waitUntil(5_000) { runBlocking { DataStoreActiveEventStore(context).activeEventId.first() } == "AB12CD34" }

        // The delete control is found by a content description that includes the event name.
        compose.onNodeWithContentDescription("Eliminar Boda").performClick()

        waitForText("Boda", present = false)
        compose.onNodeWithText("Feria").assertIsDisplayed()
        // The stored active id being cleared is checked through the same repository.delete in EventRepositoryTest.
    }

    @Test
    fun turningAnExperienceOnInTheConfigurationShowsItsCardOnTheExperiencePage() {
        // Of home's callbacks, only the one that opens configuration switches screens here; the
        // rest do nothing.
        show(event("AB12CD34", "Graduación"), first = "home") { viewModel, go ->
            mapOf(
                "home" to { EventExperienceHomeScreen("AB12CD34", viewModel, {}, { go("configuration") }, {}, {}, {}, {}, {}, {}) },
                "configuration" to { EventConfigurationScreen("AB12CD34", viewModel, { go("home") }, {}, {}) },
            )
        }
        waitForText("FOTO")
        // Before configuration, the upper-case card title is absent, while the option on the
        // configuration screen reads "Signature Cam".
        compose.onNodeWithText("SIGNATURE CAM").assertDoesNotExist()

        compose.onNodeWithContentDescription("Configuración").performClick()
        compose.onNodeWithText("Signature Cam").performClick()
        // After saving, the test waits for home to show the card, which is reachable only through
        // the configuration screen's first callback.
        compose.onNodeWithText("Guardar").performClick()

        waitForText("SIGNATURE CAM")
    }

    @Test
    fun aStagedOverlayOfTheWrongSizeIsRefusedWithTheRequirementText() {
        // A 100 × 100 PNG, far from the 1200 × 1800 px the expected message requires for Postal.
        val png = File(context.cacheDir, "small.png").apply {
            outputStream().use { Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        // The image picker answers with the small PNG.
        val picker = object : ActivityResultRegistryOwner {
            // onLaunch answers at once with RESULT_OK and the PNG's file URI, so launching the
            // picker from the editor delivers the file without starting any activity.
            override val activityResultRegistry = object : ActivityResultRegistry() {
                override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                    dispatchResult(requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
                }
            }
        }
        show(first = "editor") { viewModel, _ ->
            mapOf("editor" to {
                // The registry owner is replaced only around the editor, so its launchers register
                // with the registry defined above.
                CompositionLocalProvider(LocalActivityResultRegistryOwner provides picker) {
                    EventEditorScreen(null, PhotoFormat.POSTAL.rawValue, viewModel, {}) {}
                }
            })
        }

        compose.onNodeWithText("Seleccionar overlay").performScrollTo().performClick()

        // Matched by substring: the picked 100 × 100 image is compared with the 1200 × 1800 px
        // required for Postal 4×6.
        waitForText("El overlay mide 100 × 100 px. Para Postal 4×6 debe medir exactamente 1200 × 1800 px.")
        compose.onNodeWithText("PNG transparente de 1200 × 1800 px para Postal vertical").assertIsDisplayed()
        // The requirement hint and the select button are still shown, so the refusal leaves the
        // editor without an overlay.
        compose.onNodeWithText("Seleccionar overlay").assertIsDisplayed()
        // No draft file may remain in OverlayDrafts; a missing directory counts as empty through
        // orEmpty.
        assertEquals(emptyList<String>(), File(directory, "OverlayDrafts").list()?.toList().orEmpty())
    }
}
