/*
 * Builds the app's whole navigation graph as one Compose tree: a NavHost inside a full-screen
 * Surface and Scaffold maps string routes to screens, and each screen's callbacks either navigate
 * to another route or pop the back stack. Routes with path segments such as "{eventId}" expect the
 * value to be present, while query arguments are declared nullable with a null default so the
 * route can be opened without them. View models come from the remember helpers at the bottom,
 * which all scope them to the hosting activity, so every route asking for the same type (and key)
 * shares one instance. Route strings built by SmileBoothDestinations have to match the patterns
 * registered here.
 */
package com.tellalin.smilebooth.ui

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.account.AccountViewModel
import com.tellalin.smilebooth.events.EventsViewModel
import com.tellalin.smilebooth.template.TemplateCanvasFormat
import com.tellalin.smilebooth.ui.account.AccountScreen
import com.tellalin.smilebooth.ui.boomerang.BoomerangScreen
import com.tellalin.smilebooth.ui.boomerang.BoomerangViewModel
import com.tellalin.smilebooth.ui.camera.CameraScreen
import com.tellalin.smilebooth.ui.camera.CameraViewModel
import com.tellalin.smilebooth.ui.camera.PhotoCaptureIntent
import com.tellalin.smilebooth.ui.events.EventConfigurationScreen
import com.tellalin.smilebooth.ui.events.EventDetailScreen
import com.tellalin.smilebooth.ui.events.EventEditorScreen
import com.tellalin.smilebooth.ui.events.EventExperienceHomeScreen
import com.tellalin.smilebooth.ui.events.EventsScreen
import com.tellalin.smilebooth.ui.gallery.GalleryScreen
import com.tellalin.smilebooth.ui.gallery.GalleryViewModel
import com.tellalin.smilebooth.ui.home.HomeScreen
import com.tellalin.smilebooth.ui.navigation.SmileBoothDestinations
import com.tellalin.smilebooth.ui.offlinegallery.OfflineGalleryScreen
import com.tellalin.smilebooth.ui.print.PrintScreen
import com.tellalin.smilebooth.ui.print.PrintViewModel
import com.tellalin.smilebooth.ui.sharegallery.ShareGalleryScreen
import com.tellalin.smilebooth.ui.sharegallery.ShareGalleryViewModel
import com.tellalin.smilebooth.ui.smileai.SmileAIScreen
import com.tellalin.smilebooth.ui.smileai.SmileAIViewModel
import com.tellalin.smilebooth.ui.templates.TemplateDesignerScreen
import com.tellalin.smilebooth.ui.templates.TemplateLibraryScreen

/**
 * Root composable; the graph starts at "home", and the Scaffold's inner padding is applied to the
 * NavHost so every destination is laid out inside it.
 */
@Composable
fun SmileBoothApp() {
    // Remembered across recompositions; every navigation lambda below captures this same
    // controller, so all screens push onto and pop from one back stack.
    val navController = rememberNavController()
    Surface(modifier = Modifier.fillMaxSize()) {
        Scaffold { padding ->
            NavHost(navController = navController, startDestination = "home", modifier = Modifier.padding(padding)) {
                // The create-event action calls eventEditor() with no id, which lands on the
                // editor route with its optional arguments left null.
                composable("home") {
                    val viewModel = rememberEventsViewModel()
                    HomeScreen(
                        eventsViewModel = viewModel,
                        onCreateEvent = { navController.navigate(SmileBoothDestinations.eventEditor()) },
                        onOpenEvents = { navController.navigate("events") },
                        onOpenPrint = { navController.navigate("print") },
                        onOpenAccount = { navController.navigate("account") }
                    )
                }
                // Arguments are positional: the second lambda opens the event home for the tapped
                // id, and the third pops back.
                composable("events") {
                    val viewModel = rememberEventsViewModel()
                    EventsScreen(viewModel, { eventId ->
                        navController.navigate(SmileBoothDestinations.eventHome(eventId))
                    }, { navController.popBackStack() })
                }
                composable("event-home/{eventId}") { backStack ->
                    val eventId = backStack.arguments?.getString("eventId").orEmpty()
                    val viewModel = rememberEventsViewModel()
                    // Both photo actions open the same camera route and differ only in the intent
                    // string. Neither camera route nor "print-queue" carries the event id.
                    EventExperienceHomeScreen(
                        eventId = eventId,
                        viewModel = viewModel,
                        onBack = { navController.popBackStack() },
                        onOpenConfiguration = { id -> navController.navigate(SmileBoothDestinations.eventConfiguration(id)) },
                        onOpenPrint = { navController.navigate("print-queue") },
                        onOpenPhoto = { navController.navigate(SmileBoothDestinations.camera("standard")) },
                        onOpenSmileAIPhoto = { navController.navigate(SmileBoothDestinations.camera("smileAI")) },
                        onOpenSmileAISettings = { navController.navigate("smile-ai") },
                        onOpenBoomerang = { id -> navController.navigate(SmileBoothDestinations.boomerang(id)) },
                        onOpenOfflineGallery = { id -> navController.navigate(SmileBoothDestinations.offlineGallery(id)) }
                    )
                }
                composable("event-configuration/{eventId}") { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    val viewModel = rememberEventsViewModel()
                    EventConfigurationScreen(
                        eventId = eventId,
                        viewModel = viewModel,
                        onBack = { navController.popBackStack() },
                        onEdit = { id -> navController.navigate(SmileBoothDestinations.eventEditor(id)) },
                        onOpenDetail = { id -> navController.navigate(SmileBoothDestinations.eventDetail(id)) }
                    )
                }
                // Event detail links out to the editor, camera, galleries and boomerang, each
                // built from the id the screen hands back.
                composable(route = "event/{eventId}") { backStack ->
                    val eventId = backStack.arguments?.getString("eventId").orEmpty()
                    val viewModel = rememberEventsViewModel()
                    EventDetailScreen(
                        eventId = eventId,
                        viewModel = viewModel,
                        onEdit = { id -> navController.navigate(SmileBoothDestinations.eventEditor(id)) },
                        onOpenCamera = { navController.navigate(SmileBoothDestinations.camera("standard")) },
                        onOpenGallery = { id -> navController.navigate(SmileBoothDestinations.gallery(id)) },
                        onOpenShareGallery = { id -> navController.navigate(SmileBoothDestinations.shareGallery(id)) },
                        onOpenOfflineGallery = { id -> navController.navigate(SmileBoothDestinations.offlineGallery(id)) },
                        onOpenBoomerang = { id -> navController.navigate(SmileBoothDestinations.boomerang(id)) },
                        onBack = { navController.popBackStack() }
                    )
                }
                // Both arguments are optional query parameters, so the same route serves an editor
                // opened with or without an event and with or without a preset format.
                composable("editor?eventId={eventId}&defaultFormat={defaultFormat}", arguments = listOf(
                    navArgument("eventId") { type = NavType.StringType; nullable = true; defaultValue = null },
                    navArgument("defaultFormat") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    val defaultFormat = backStack.arguments?.getString("defaultFormat")
                    val viewModel = rememberEventsViewModel()
                    // Positional arguments: the fourth lambda opens the template library for an
                    // event id, and the trailing lambda pops back.
                    EventEditorScreen(eventId, defaultFormat, viewModel, { id -> navController.navigate(SmileBoothDestinations.templateLibrary(id)) }) { navController.popBackStack() }
                }
                // Reached from the event's format and template choice; using a template saves the
                // event, and the screen waits until the event has loaded.
                composable("template-library/{eventId}") { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    val viewModel = rememberEventsViewModel()
                    // The event list is collected with lifecycle awareness, so this block
                    // recomposes when the list changes; updateEvent is passed as the callback the
                    // library uses to save the event.
                    viewModel.uiState.collectAsStateWithLifecycle().value.events.find { it.id == eventId }?.let { event ->
                        TemplateLibraryScreen(event, viewModel::updateEvent, { format, id ->
                            navController.navigate(SmileBoothDestinations.templateDesigner(format, id))
                        }) { navController.popBackStack() }
                    }
                }
                // The format is a required path segment and templateId an optional query argument
                // defaulting to null.
                composable("template-designer/{format}?templateId={templateId}", arguments = listOf(
                    navArgument("templateId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val format = TemplateCanvasFormat.entries.first { it.rawValue == backStack.arguments?.getString("format") }
                    TemplateDesignerScreen(format, backStack.arguments?.getString("templateId")) { navController.popBackStack() }
                }
                // The intent query argument is optional; when it is omitted, fromRaw receives
                // null.
                composable(route = "camera?intent={intent}", arguments = listOf(
                    navArgument("intent") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val viewModel = rememberCameraViewModel()
                    CameraScreen(
                        viewModel = viewModel,
                        onBack = { navController.popBackStack() },
                        onOpenPrintQueue = { navController.navigate("print-queue") },
                        intent = PhotoCaptureIntent.fromRaw(backStack.arguments?.getString("intent"))
                    )
                }
                // "print" and "print-queue" render the same screen with the same activity-scoped
                // PrintViewModel; they differ only in the third argument, false here and true for
                // the queue.
                composable("print") {
                    val viewModel = rememberPrintViewModel()
                    PrintScreen(viewModel, { navController.popBackStack() }, false)
                }
                composable("print-queue") {
                    val viewModel = rememberPrintViewModel()
                    PrintScreen(viewModel, { navController.popBackStack() }, true)
                }
                // The event id is optional; null is passed straight to the screen.
                composable(route = "gallery?eventId={eventId}", arguments = listOf(
                    navArgument("eventId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    val viewModel = rememberGalleryViewModel()
                    GalleryScreen(eventId, viewModel) { navController.popBackStack() }
                }
                // Same optional-id pattern as the gallery route, with its own activity-scoped view
                // model.
                composable(route = "share-gallery?eventId={eventId}", arguments = listOf(
                    navArgument("eventId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    val viewModel = rememberShareGalleryViewModel()
                    ShareGalleryScreen(eventId, viewModel) { navController.popBackStack() }
                }
                composable(route = "boomerang?eventId={eventId}", arguments = listOf(
                    navArgument("eventId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    // The id is passed in so the view model is keyed and built for this event
                    // rather than shared across events.
                    val viewModel = rememberBoomerangViewModel(eventId)
                    BoomerangScreen(
                        viewModel = viewModel,
                        onBack = { navController.popBackStack() },
                        onOpenShare = { id -> navController.navigate(SmileBoothDestinations.shareGallery(id)) }
                    )
                }
                // Smile AI settings can hand off to the account route, which pushes it on top of
                // this one.
                composable("smile-ai") {
                    val viewModel = rememberSmileAIViewModel()
                    SmileAIScreen(
                        viewModel = viewModel,
                        onBack = { navController.popBackStack() },
                        onOpenAccount = { navController.navigate("account") }
                    )
                }
                composable("offline-gallery?eventId={eventId}", arguments = listOf(
                    navArgument("eventId") { type = NavType.StringType; nullable = true; defaultValue = null }
                )) { backStack ->
                    val eventId = backStack.arguments?.getString("eventId")
                    // No view model is created here; the screen gets only the optional event id
                    // and a back callback.
                    OfflineGalleryScreen(eventId) { navController.popBackStack() }
                }
                // The account screen receives only a back callback.
                composable("account") {
                    AccountScreen { navController.popBackStack() }
                }
            }
        }
    }
}

/**
 * Every helper casts the composition's context to ComponentActivity and uses it as the
 * ViewModelStoreOwner. A context that is not a ComponentActivity throws ClassCastException, and
 * the instance outlives individual back stack entries, lasting as long as the activity's store.
 */
@Composable
fun rememberEventsViewModel(): EventsViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = EventsViewModel.Factory)
}

/**
 * Same activity scoping and factory pattern as the events helper.
 */
@Composable
fun rememberAccountViewModel(): AccountViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = AccountViewModel.Factory)
}

@Composable
fun rememberCameraViewModel(): CameraViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = CameraViewModel.Factory)
}

@Composable
fun rememberPrintViewModel(): PrintViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = PrintViewModel.Factory)
}

@Composable
fun rememberGalleryViewModel(): GalleryViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = GalleryViewModel.Factory)
}

@Composable
fun rememberShareGalleryViewModel(): ShareGalleryViewModel {
    val owner = LocalContext.current as ComponentActivity
    return viewModel(viewModelStoreOwner = owner, factory = ShareGalleryViewModel.Factory)
}

@Composable
fun rememberBoomerangViewModel(eventId: String?): BoomerangViewModel {
    val owner = LocalContext.current as ComponentActivity
    val app = LocalContext.current.applicationContext as SmileBoothApplication
    // Keyed per event so each event gets its own instance in the activity's store.
    return viewModel(
        key = "boomerang-${eventId ?: "active"}",
        viewModelStoreOwner = owner,
        factory = BoomerangViewModel.Factory(app, eventId)
    )
}

/**
 * A single fixed key means one SmileAIViewModel per activity, created by the factory from the
 * application on first request and reused afterwards.
 */
@Composable
fun rememberSmileAIViewModel(): SmileAIViewModel {
    val owner = LocalContext.current as ComponentActivity
    val app = LocalContext.current.applicationContext as SmileBoothApplication
    return viewModel(
        key = "smile-ai-r17",
        viewModelStoreOwner = owner,
        factory = SmileAIViewModel.factory(app)
    )
}
