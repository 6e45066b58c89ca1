/*
 * Bundles a successful camera capture attempt with its SmileAI generation result as one value.
 */
package com.tellalin.smilebooth.smileai

import com.tellalin.smilebooth.camera.CameraCaptureAttempt

data class SmileAIPipelineResult(
    val generatedCapture: CameraCaptureAttempt.Success,
    val generation: SmileAIGenerationResult
)
