/*
 * Turns a PhotoFormat, plus an orientation that only POSTAL uses, into a SessionCompositionPlan
 * built from fixed pixel recipes. plan chooses the recipes for each format. The base recipe places
 * captures by index on a single piece, and the optional sheet recipe tiles copies of that piece
 * onto a 1200×1800 sheet. The object holds no state, so equal inputs always give equal plans.
 */
package com.tellalin.smilebooth.composer

import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation

/**
 * Traduce el formato de sesión a recetas determinísticas.
 */
object SessionCompositionPlanner {

    /**
     * The when has no else branch, so it must cover every PhotoFormat value, and adding a new
     * format will not compile until it gets its own branch.
     */
    fun plan(
        format: PhotoFormat,
        postalOrientation: PostalOrientation,
    ): SessionCompositionPlan = when (format) {
        PhotoFormat.POSTAL -> SessionCompositionPlan(
            format = format,
            baseRecipe = postalRecipe(postalOrientation),
        )
        PhotoFormat.STRIP -> SessionCompositionPlan(
            format = format,
            baseRecipe = stripRecipe(),
        )
        // The strip base is reused here, and the sheet repeats it, so a double strip holds the
        // same three captures twice.
        PhotoFormat.DOUBLE_STRIP -> SessionCompositionPlan(
            format = format,
            baseRecipe = stripRecipe(),
            sheetRecipe = doubleStripSheetRecipe(),
            previewUsesSheet = true,
        )
        // This format also has a sheet, but previewUsesSheet stays false, unlike DOUBLE_STRIP.
        PhotoFormat.MINI_POLAROID -> SessionCompositionPlan(
            format = format,
            baseRecipe = miniPolaroidRecipe(),
            sheetRecipe = miniPolaroidSheetRecipe(),
            previewUsesSheet = false,
        )
    }

    /**
     * Only HORIZONTAL gives the 1800×1200 landscape canvas, and every other orientation falls
     * through to the 1200×1800 portrait one.
     */
    private fun postalRecipe(orientation: PostalOrientation): BaseCompositeRecipe {
        return if (orientation == PostalOrientation.HORIZONTAL) {
            // The sums 60 + 1680 + 60 = 1800 and 60 + 1080 + 60 = 1200 match the canvas, which
            // fits reading the rectangle as left, top, width and height.
            BaseCompositeRecipe(
                width = 1800,
                height = 1200,
                style = BaseCompositeStyle.PLAIN,
                placements = listOf(
                    CapturePlacement(sourceCaptureIndex = 0, destination = IntRect(60, 60, 1680, 1080)),
                ),
            )
        } else {
            BaseCompositeRecipe(
                width = 1200,
                height = 1800,
                style = BaseCompositeStyle.PLAIN,
                placements = listOf(
                    CapturePlacement(sourceCaptureIndex = 0, destination = IntRect(60, 60, 1080, 1680)),
                ),
            )
        }
    }

    private fun stripRecipe(): BaseCompositeRecipe {
        val slotWidth = 540
        val slotHeight = 540
        val left = 30
        val first = 60
        val gap = 30
        // The second values work out to 60, 60 + 540 + 30 = 630 and 60 + 570 × 2 = 1200, and the
        // last slot ends at 1740.
        return BaseCompositeRecipe(
            width = 600,
            height = 1800,
            style = BaseCompositeStyle.PLAIN,
            placements = listOf(
                CapturePlacement(sourceCaptureIndex = 0, destination = IntRect(left, first, slotWidth, slotHeight)),
                CapturePlacement(sourceCaptureIndex = 1, destination = IntRect(left, first + slotHeight + gap, slotWidth, slotHeight)),
                CapturePlacement(sourceCaptureIndex = 2, destination = IntRect(left, first + (slotHeight + gap) * 2, slotWidth, slotHeight)),
            ),
        )
    }

    private fun miniPolaroidRecipe(): BaseCompositeRecipe {
        return BaseCompositeRecipe(
            width = 600,
            height = 900,
            style = BaseCompositeStyle.MINI_POLAROID,
            placements = listOf(
                CapturePlacement(sourceCaptureIndex = 0, destination = IntRect(60, 60, 480, 540)),
            ),
        )
    }

    /**
     * Each tile is 600×1800, the same size as the strip canvas, so two strips sit side by side
     * across the 1200-wide sheet.
     */
    private fun doubleStripSheetRecipe(): SheetRecipe {
        val width = 600
        return SheetRecipe(
            width = 1200,
            height = 1800,
            placements = listOf(
                IntRect(0, 0, width, 1800),
                IntRect(width, 0, width, 1800),
            ),
        )
    }

    /**
     * Four 600×900 tiles, each the size of the mini polaroid canvas, fill the sheet as a 2×2 grid.
     */
    private fun miniPolaroidSheetRecipe(): SheetRecipe {
        val width = 600
        val height = 900
        return SheetRecipe(
            width = 1200,
            height = 1800,
            placements = listOf(
                IntRect(0, 0, width, height),
                IntRect(width, 0, width, height),
                IntRect(0, height, width, height),
                IntRect(width, height, width, height),
            ),
        )
    }
}
