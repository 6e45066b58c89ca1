/*
 * Maps each photo format to a production policy giving the print job kind, how many sessions fill
 * one 4×6 sheet, and a display title.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.events.model.PhotoFormat

object PrintProductionPolicies {
    fun forFormat(format: PhotoFormat): PrintProductionPolicy {
        // The when covers every PhotoFormat case with no else branch, so a new format will not
        // compile until it gets a policy here.
        return when (format) {
            PhotoFormat.POSTAL -> PrintProductionPolicy(
                kind = PrintJobKind.POSTAL_4X6,
                sessionsPerSheet = 1,
                title = "Postal 4×6"
            )
            // Two sessions share one sheet here, while the double strip fills its sheet from a
            // single session.
            PhotoFormat.STRIP -> PrintProductionPolicy(
                kind = PrintJobKind.PAIRED_STRIPS_4X6,
                sessionsPerSheet = 2,
                title = "Dos tiras en hoja 4×6"
            )
            PhotoFormat.DOUBLE_STRIP -> PrintProductionPolicy(
                kind = PrintJobKind.DUPLICATED_STRIP_4X6,
                sessionsPerSheet = 1,
                title = "Tira doble 4×6"
            )
            // This is the only format that packs four sessions onto one sheet.
            PhotoFormat.MINI_POLAROID -> PrintProductionPolicy(
                kind = PrintJobKind.MINI_POLAROID_SHEET_4X6,
                sessionsPerSheet = 4,
                title = "4 mini-polaroides en hoja 4×6"
            )
        }
    }
}
