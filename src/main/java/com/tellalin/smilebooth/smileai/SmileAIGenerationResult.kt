/*
 * One generation's JPEG bytes, reported pixel size, remaining credits and reuse flag.
 */
package com.tellalin.smilebooth.smileai

data class SmileAIGenerationResult(
    val generationId: String,
    val styleSlug: String,
    val imageBytes: ByteArray,
    val pixelWidth: Int,
    val pixelHeight: Int,
    val creditsAvailable: Int,
    val reused: Boolean
)
