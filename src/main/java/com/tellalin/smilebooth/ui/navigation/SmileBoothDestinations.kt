/*
 * Route patterns for every screen, plus builder functions that turn a pattern into a concrete
 * route. Patterns mark arguments with {name} placeholders: required ones as path segments,
 * optional ones as query parameters. Patterns with no placeholders, such as HOME or PRINT, have no
 * builder. Each builder mirrors its pattern's shape. Where an argument is nullable, the builder
 * drops that query part rather than writing the placeholder or an empty value.
 */
package com.tellalin.smilebooth.ui.navigation

import com.tellalin.smilebooth.template.TemplateCanvasFormat

object SmileBoothDestinations {
    const val HOME = "home"
    const val ACCOUNT = "account"
    const val SMILE_AI = "smile-ai"
    const val EVENTS = "events"
    const val EVENT_DETAIL = "event/{eventId}"
    const val EVENT_HOME = "event-home/{eventId}"
    const val EVENT_CONFIGURATION = "event-configuration/{eventId}"
    /**
     * intent is a query parameter, so plain "camera" is a valid route too; camera() with no
     * argument returns exactly that.
     */
    const val CAMERA = "camera?intent={intent}"
    const val GALLERY = "gallery?eventId={eventId}"
    const val SHARE_GALLERY = "share-gallery?eventId={eventId}"
    const val BOOMERANG = "boomerang?eventId={eventId}"
    const val PRINT = "print"
    const val PRINT_QUEUE = "print-queue"
    const val OFFLINE_GALLERY = "offline-gallery?eventId={eventId}"
    const val EVENT_EDITOR = "editor?eventId={eventId}&defaultFormat={defaultFormat}"
    const val TEMPLATE_LIBRARY = "template-library/{eventId}"
    /**
     * format is a required path segment and templateId is an optional query parameter.
     */
    const val TEMPLATE_DESIGNER = "template-designer/{format}?templateId={templateId}"

    fun eventDetail(eventId: String): String = "event/$eventId"

    fun eventHome(eventId: String): String = "event-home/$eventId"

    fun eventConfiguration(eventId: String): String = "event-configuration/$eventId"

    fun camera(intent: String? = null): String {
        return if (intent == null) "camera" else "camera?intent=$intent"
    }

    /**
     * eventId travels as a query parameter here, but this builder still requires a non-null value.
     */
    fun gallery(eventId: String): String = "gallery?eventId=$eventId"

    fun shareGallery(eventId: String): String = "share-gallery?eventId=$eventId"

    fun boomerang(eventId: String): String = "boomerang?eventId=$eventId"

    fun offlineGallery(eventId: String? = null): String {
        return if (eventId == null) "offline-gallery" else "offline-gallery?eventId=$eventId"
    }

    fun templateLibrary(eventId: String): String = "template-library/$eventId"

    /**
     * A null templateId opens the designer on a new template of the format.
     */
    fun templateDesigner(format: TemplateCanvasFormat, templateId: String? = null): String {
        // The format goes in as its rawValue, not its Kotlin name.
        return if (templateId == null) "template-designer/${format.rawValue}" else "template-designer/${format.rawValue}?templateId=$templateId"
    }

    fun eventEditor(
        eventId: String? = null,
        defaultFormat: String? = null,
    ): String {
        // Only non-null arguments are collected, in a fixed order: eventId, then defaultFormat.
        val args = buildList {
            eventId?.let { add("eventId=$it") }
            defaultFormat?.let { add("defaultFormat=$it") }
        }
        // Example: eventEditor(eventId = "e1") gives "editor?eventId=e1", both present give
        // "editor?eventId=e1&defaultFormat=x", and neither gives "editor".
        return if (args.isEmpty()) "editor" else "editor?${args.joinToString("&")}"
    }
}
