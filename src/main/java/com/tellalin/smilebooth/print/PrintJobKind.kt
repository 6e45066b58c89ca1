package com.tellalin.smilebooth.print

import kotlinx.serialization.Serializable

/** What a print job lays out on its 4×6 sheet. */
@Serializable
enum class PrintJobKind {
    POSTAL_4X6,
    PAIRED_STRIPS_4X6,
    DUPLICATED_STRIP_4X6,
    MINI_POLAROID_SHEET_4X6,
}
