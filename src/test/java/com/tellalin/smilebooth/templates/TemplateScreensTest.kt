/*
 * Walks the template designer and library screens in one hosted activity. It designs a strip
 * template and saves it, then checks that storage holds it with a thumbnail. It then picks the
 * template in the library and switches back to the standard layout. The library receives the event
 * from a Compose state variable and gets an update callback that replaces it. So clicking "Usar"
 * changes the event, and the screen recomposes with the new value.
 */
package com.tellalin.smilebooth.templates

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.tellalin.smilebooth.composer.testEvent
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.template.TemplateCanvasFormat
import com.tellalin.smilebooth.template.TemplateStorageService
import com.tellalin.smilebooth.ui.templates.TemplateDesignerScreen
import com.tellalin.smilebooth.ui.templates.TemplateLibraryScreen
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TemplateScreensTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    // The manifest declares no bare ComponentActivity, so the screens are hosted in one built directly.
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @Test
    fun designerSaveWritesTheThumbnailThatTheLibraryShows() {
        var closed = false
        // The trailing lambda is the close callback, and saving must call it for the test to pass.
        activity.setContent { TemplateDesignerScreen(TemplateCanvasFormat.STRIP, null) { closed = true } }
        compose.onNodeWithText("Selecciona una zona o un elemento gráfico en el lienzo.").assertExists()
        compose.onNodeWithText("Nombre de la plantilla").performTextInput("Boda")
        // performScrollTo brings the button into view first, because a click needs the node on
        // screen.
        compose.onNodeWithText("Añadir zona").performScrollTo().performClick()
        compose.onNodeWithText("Eliminar zona").assertExists()
        compose.onNodeWithText("Guardar").performClick()
        assertTrue(closed)
        // A new storage instance over the activity reads what the designer wrote, so the checks
        // that follow see saved data, not screen state.
        val storage = TemplateStorageService(activity)
        val saved = storage.templates(TemplateCanvasFormat.STRIP).single()
        assertEquals("Boda", saved.name)
        // Four zones are expected after adding one zone in the designer.
        assertEquals(4, saved.zones.size)
        assertNotNull(storage.thumbnailBitmap(saved))

        // event is Compose state, so the library recomposes when its callback replaces the event.
        var event by mutableStateOf(testEvent(PhotoFormat.STRIP))
        // The remaining callbacks are passed as empty lambdas.
        activity.setContent { TemplateLibraryScreen(event, { event = it }, { _, _ -> }) {} }
        compose.onNodeWithContentDescription("Miniatura de Boda").assertExists()
        compose.onNodeWithText("Usar").performClick()
        assertEquals(saved.id, event.templateId)
        compose.onNodeWithText("En uso").assertExists()
        // Choosing the standard layout sets templateId back to null on the event.
        compose.onNodeWithText("Usar layout estándar").performClick()
        assertNull(event.templateId)
    }
}
