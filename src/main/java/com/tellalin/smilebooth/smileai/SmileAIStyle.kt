/*
 * Serializable style record; every field except slug and name has a default, so decoding still
 * succeeds when those fields are absent.
 */
package com.tellalin.smilebooth.smileai

import kotlinx.serialization.Serializable

@Serializable
data class SmileAIStyle(
    val slug: String,
    val name: String,
    val description: String = "",
    val category: String = "General",
    val aspectRatio: String = "2:3",
    val coverUrl: String = "",
    val printFormat: String? = null,
    val isDefault: Boolean = false
)
