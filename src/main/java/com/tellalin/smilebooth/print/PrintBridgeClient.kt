package com.tellalin.smilebooth.print

/**
 * These strings are the wire format; renaming an enum constant must not change them.
 */
val PrintJobKind.wireValue: String
    get() = when (this) {
        PrintJobKind.POSTAL_4X6 -> "postal4x6"
        PrintJobKind.PAIRED_STRIPS_4X6 -> "pairedStrips4x6"
        PrintJobKind.DUPLICATED_STRIP_4X6 -> "duplicatedStrip4x6"
        PrintJobKind.MINI_POLAROID_SHEET_4X6 -> "miniPolaroidSheet4x6"
    }
