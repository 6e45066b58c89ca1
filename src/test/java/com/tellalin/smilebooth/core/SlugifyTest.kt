/*
 * Checks that slugify turns Spanish accents and punctuation into a lowercase ASCII path with
 * hyphens, and that makeSlug falls back to "evento-" plus the lowercased first six characters of
 * the id when the name leaves nothing.
 */
package com.tellalin.smilebooth.core

import com.tellalin.smilebooth.events.model.PhotoboothEvent
import org.junit.Assert.assertEquals
import org.junit.Test

class SlugifyTest {
    @Test
    fun spanishNamesBecomeAsciiGalleryPaths() {
        assertEquals("fiesta-de-ano-nuevo-penalolen-2025", "¡Fiesta de Año Nuevo · Peñalolén 2025!".slugify())
        assertEquals("evento-ab12cd", PhotoboothEvent.makeSlug("¿¡!?", "AB12CD34"))
    }
}
