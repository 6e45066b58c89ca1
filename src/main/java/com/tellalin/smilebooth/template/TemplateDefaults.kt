/*
 * Builds the starting photo zones for a template canvas, with centers and sizes given as values
 * between 0 and 1. zones seeds a new template, while addZone and duplicate derive more zones from
 * defaultZone or an existing zone. Each zone gets a fresh random UUID, so copies never share an
 * id.
 */
package com.tellalin.smilebooth.template

import java.util.UUID
import kotlin.math.min

object TemplateDefaults {
    /**
     * STRIP gets three stacked zones for shots 1 to 3, each 0.25 high at centerY 0.19, 0.50 and
     * 0.81, which leaves gaps of 0.06 between them. Every other format gets its single default
     * zone.
     */
    fun zones(format: TemplateCanvasFormat): List<TemplatePhotoZone> = when (format) {
        TemplateCanvasFormat.STRIP -> listOf(
            TemplatePhotoZone(id = newId(), centerX = 0.5, centerY = 0.19, width = 0.82, height = 0.25, shotNumber = 1),
            TemplatePhotoZone(id = newId(), centerX = 0.5, centerY = 0.50, width = 0.82, height = 0.25, shotNumber = 2),
            TemplatePhotoZone(id = newId(), centerX = 0.5, centerY = 0.81, width = 0.82, height = 0.25, shotNumber = 3),
        )

        else -> listOf(defaultZone(format))
    }

    /**
     * Only POSTAL_LANDSCAPE sets crop mode and layer; the other formats keep the TemplatePhotoZone
     * defaults.
     */
    fun defaultZone(format: TemplateCanvasFormat): TemplatePhotoZone = when (format) {
        TemplateCanvasFormat.STRIP -> TemplatePhotoZone(
            id = newId(),
            centerX = 0.5,
            centerY = 0.22,
            width = 0.82,
            height = 0.25,
        )

        TemplateCanvasFormat.POSTAL -> TemplatePhotoZone(
            id = newId(),
            centerX = 0.5,
            centerY = 0.46,
            width = 0.78,
            height = 0.58,
        )

        TemplateCanvasFormat.POSTAL_LANDSCAPE -> TemplatePhotoZone(
            id = newId(),
            centerX = 0.5,
            centerY = 0.50,
            width = 0.88,
            height = 0.82,
            cropMode = TemplateCropMode.FILL,
            layerPosition = TemplatePhotoLayer.BEHIND_ARTWORK,
        )

        TemplateCanvasFormat.MINI_POLAROID -> TemplatePhotoZone(
            id = newId(),
            centerX = 0.5,
            centerY = 0.43,
            width = 0.78,
            height = 0.62,
        )
    }

    /**
     * Offsets cycle so added zones stagger. For existingCount 5, centerX = 0.38 + 2 × 0.12 = 0.62,
     * centerY = 0.35 + 1 × 0.10 = 0.45, and shotNumber caps at 4.
     */
    fun addZone(format: TemplateCanvasFormat, existingCount: Int): TemplatePhotoZone {
        // The copy keeps the default zone's size, crop mode and layer; only the id, position and
        // shot number change.
        return defaultZone(format).copy(
            id = newId(),
            centerX = min(0.72, (existingCount % 3) * 0.12 + 0.38),
            centerY = min(0.78, (existingCount % 4) * 0.10 + 0.35),
            shotNumber = min(existingCount + 1, 4),
        ).sanitized()
    }

    /**
     * Shifts the copy 0.05 right and down so it does not sit exactly on the original, capping each
     * center at 0.94. Every other property, including shotNumber, carries over.
     */
    fun duplicate(zone: TemplatePhotoZone): TemplatePhotoZone = zone.copy(
        id = newId(),
        centerX = min(0.94, zone.centerX + 0.05),
        centerY = min(0.94, zone.centerY + 0.05),
    ).sanitized()

    private fun newId(): String = UUID.randomUUID().toString().lowercase()
}
