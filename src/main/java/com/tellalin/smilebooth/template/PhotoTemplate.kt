/*
 * Serializable photo layout: canvas format, optional background, shot-numbered photo zones,
 * artwork and timestamps. Derived properties give shot count and a display summary; sanitized()
 * returns a cleaned copy.
 */
package com.tellalin.smilebooth.template

import kotlinx.serialization.Serializable

@Serializable
data class PhotoTemplate(
    val id: String,
    val name: String,
    val format: TemplateCanvasFormat,
    val backgroundFileName: String? = null,
    val backgroundLayer: TemplateBackgroundLayer = TemplateBackgroundLayer.BEHIND_PHOTOS,
    val thumbnailFileName: String = "thumbnail.jpg",
    val zones: List<TemplatePhotoZone>,
    val artworkElements: List<TemplateArtworkElement> = emptyList(),
    val createdAtMillis: Long = System.currentTimeMillis(),
    val modifiedAtMillis: Long = System.currentTimeMillis(),
) {
    // Highest shot number used by any zone, kept between 1 and 4.
    val requiredShots: Int
        get() = (zones.maxOfOrNull { it.shotNumber } ?: 1).coerceIn(1, 4)

    /**
     * Example: two zones reaching shot 3 with no artwork give "2 zonas · 3 tomas · sin arte
     * flexible"; an empty zone list gives "0 zonas · 1 toma".
     */
    val zoneSummary: String
        get() {
            val zonesLabel = if (zones.size == 1) "1 zona" else "${zones.size} zonas"
            val shotsLabel = if (requiredShots == 1) "1 toma" else "$requiredShots tomas"
            val artworkLabel = if (artworkElements.isEmpty()) "sin arte flexible" else "${artworkElements.size} arte(s)"
            return "$zonesLabel · $shotsLabel · $artworkLabel"
        }

    /**
     * Keeps id and createdAtMillis, sanitizes each zone and artwork element through its own
     * sanitized(), and stamps nowMillis as the modification time.
     */
    fun sanitized(nowMillis: Long = System.currentTimeMillis()): PhotoTemplate = copy(
        name = name.trim(),
        zones = zones.map { it.sanitized() },
        artworkElements = artworkElements.map { it.sanitized() },
        modifiedAtMillis = nowMillis,
    )
}
