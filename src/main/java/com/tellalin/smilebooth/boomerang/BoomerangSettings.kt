package com.tellalin.smilebooth.boomerang

import com.tellalin.smilebooth.events.model.CameraPosition
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Ajustes de usuario para el modo Boomerang.
 *
 * Los valores numéricos se normalizan al leerse, de modo que una configuración
 * guardada fuera de rango no produce valores inválidos.
 */
data class BoomerangSettings(
    val isEnabled: Boolean = true,
    /** Segundos de cuenta atrás antes de grabar. */
    val countdownSeconds: Int = BoomerangProfile.DEFAULT_COUNTDOWN_SECONDS,
    /** Duración objetivo de la captura; se limita a 3–8 s al leerse. */
    val recordingSeconds: Double = 7.0,
    /** Velocidad usada cuando el preset es SINGLE. */
    val playbackRate: Double = 1.0,
    val speedPreset: BoomerangSpeedPreset = BoomerangSpeedPreset.SMILE_EVENT,
    val repeatCount: Int = 1,
    val includeReverse: Boolean = true,
    /** Guarda el clip grabado además del efecto final. Desactivado por defecto. */
    val saveOriginalVideo: Boolean = false,
    val cameraPosition: CameraPosition = CameraPosition.FRONT,
    val outputQuality: BoomerangOutputQuality = BoomerangOutputQuality.PREMIUM_1080P,
    val outputFrameRate: BoomerangFrameRate = BoomerangFrameRate.FPS_30,
    val overlayFileName: String? = null,
    val musicEnabled: Boolean = false,
    val musicFileName: String? = null,
    val musicVolume: Double = 0.85,
    /** Desactivado por defecto. */
    val motionTriggerEnabled: Boolean = false,
    val engineVersion: BoomerangEngineVersion = BoomerangEngineVersion.SMILE360_V2,
    /** Activa el cierre oficial o personalizado al final del efecto. */
    val closingVideoEnabled: Boolean = false,
    /** Identificador del activo de cierre seleccionado. */
    val closingAssetIdentifier: String? = null,
    /** Modo de cierre; NONE lo desactiva. */
    val outroMode: BoomerangOutroMode = BoomerangOutroMode.NONE,
    /** Archivo de cierre personalizado. */
    val customClosingVideoFileName: String? = null,
    /** Duración del cierre; si es null se usa OFFICIAL_CLOSING_SECONDS en la estimación. */
    val closingVideoDurationSeconds: Double? = null
) {
    /**
     * An out-of-range stored value is clamped, so 10.0 reads as 8.0.
     */
    val effectiveRecordingSeconds: Double
        get() = recordingSeconds.coerceIn(minimumValue = 3.0, maximumValue = 8.0)

    val effectiveRecordingMillis: Long
        get() = (effectiveRecordingSeconds * 1_000.0).roundToInt().toLong()

    val normalizedPlaybackRate: Double
        get() = playbackRate.coerceIn(0.5, 2.0)

    val normalizedRepeatCount: Int
        get() = when (speedPreset) {
            // SMILE_EVENT siempre se reproduce una sola vez.
            BoomerangSpeedPreset.SMILE_EVENT -> 1
            else -> repeatCount.coerceIn(1, 4)
        }

    val resolvedIncludeReverse: Boolean
        get() = when (speedPreset) {
            // SMILE_EVENT always plays in reverse, whatever includeReverse says.
            BoomerangSpeedPreset.SMILE_EVENT -> true
            else -> includeReverse
        }

    val resolvedSpeedSegments: List<BoomerangSpeedSegment>
        get() = when (speedPreset) {
            // The label comes from the clamped rate, so a stored 3.0 becomes 2.0 and "Rápida".
            BoomerangSpeedPreset.SINGLE -> listOf(
                BoomerangSpeedSegment(
                    label = speedLabel(normalizedPlaybackRate),
                    playbackRate = normalizedPlaybackRate
                )
            )
            BoomerangSpeedPreset.SLOW -> listOf(
                BoomerangSpeedSegment("Lenta", 0.5)
            )
            BoomerangSpeedPreset.NORMAL -> listOf(
                BoomerangSpeedSegment("Normal", 1.0)
            )
            BoomerangSpeedPreset.FAST -> listOf(
                BoomerangSpeedSegment("Rápida", 2.0)
            )
            BoomerangSpeedPreset.CLASSIC -> listOf(
                BoomerangSpeedSegment("Normal", 1.0),
                BoomerangSpeedSegment("Lenta", 0.75),
                BoomerangSpeedSegment("Normal", 1.0)
            )
            BoomerangSpeedPreset.IMPACT -> listOf(
                BoomerangSpeedSegment("Rápida", 2.0),
                BoomerangSpeedSegment("Lenta", 0.5),
                BoomerangSpeedSegment("Rápida", 2.0)
            )
            BoomerangSpeedPreset.SMILE_EVENT -> listOf(
                BoomerangSpeedSegment("Rápida", 1.5),
                BoomerangSpeedSegment("Lenta", 0.5),
                BoomerangSpeedSegment("Normal", 1.0)
            )
        }

    /**
     * The SMILE_EVENT weights sum to 1.0 and give the slow middle segment 68% of the recording.
     * Other presets split the recording equally, for example 1/3 each for CLASSIC.
     */
    val resolvedSpeedSegmentWeights: List<Double>
        get() = when (speedPreset) {
            BoomerangSpeedPreset.SMILE_EVENT -> listOf(0.16, 0.68, 0.16)
            else -> List(resolvedSpeedSegments.size) { 1.0 / resolvedSpeedSegments.size }
        }

    val normalizedMusicVolume: Float
        get() = musicVolume.coerceIn(0.0, 1.0).toFloat()

    val usesOutro: Boolean
        get() = closingVideoEnabled && outroMode != BoomerangOutroMode.NONE

    /**
     * The outro adds time only when both the flag and the mode enable it. A negative stored
     * duration counts as 0.
     */
    val estimatedOutroSeconds: Double
        get() = if (!usesOutro) {
            0.0
        } else {
            (closingVideoDurationSeconds ?: OFFICIAL_CLOSING_SECONDS)
                .coerceAtLeast(0.0)
        }

    val estimatedOutputDurationSeconds: Double
        get() = estimatedEffectDurationSeconds + estimatedOutroSeconds

    fun isEstimatedDurationSafe(): Boolean {
        // Allows 0.05 s over MAXIMUM_OUTPUT_SECONDS. With the defaults, 22.77 s of effect plus a
        // 4.969002 s outro gives about 27.74 s, which passes.
        return estimatedOutputDurationSeconds <= 36.05
    }

    /** Duración estimada del efecto según la timeline activa, el reverse y las repeticiones. */
    val estimatedEffectDurationSeconds: Double
        get() {
            // Pairs each segment with the weight at the same index, so both lists must have the
            // same length. With the SMILE_EVENT defaults: 7×0.16/1.5 + 7×0.68/0.5 + 7×0.16/1.0 ≈
            // 11.39 s forward.
            val forwardDuration = resolvedSpeedSegments
                .zip(resolvedSpeedSegmentWeights)
                .sumOf { (segment, weight) ->
                    effectiveRecordingSeconds * weight / segment.normalizedPlaybackRate
                }
            val reverseMultiplier = if (resolvedIncludeReverse) 2.0 else 1.0
            return forwardDuration * reverseMultiplier * normalizedRepeatCount
        }

    val timelineSummary: String
        get() = resolvedSpeedSegments.joinToString(separator = " → ") { segment ->
            "${segment.label} ${formatRate(segment.normalizedPlaybackRate)}×"
        }

    private fun speedLabel(rate: Double): String = when {
        rate <= 0.75 -> "Lenta"
        rate >= 1.5 -> "Rápida"
        else -> "Normal"
    }

    private fun formatRate(rate: Double): String {
        // Whole rates print without decimals, so 2.0 gives "2". Other rates print with two
        // decimals and trailing zeros removed, so 1.5 gives "1.5". Locale.US keeps the dot as the
        // separator.
        return if (rate % 1.0 == 0.0) rate.toInt().toString()
        else String.format(Locale.US, "%.2f", rate).trimEnd('0').trimEnd('.')
    }

    companion object {
        val STANDARD = BoomerangSettings()
        const val MAXIMUM_OUTPUT_SECONDS = 36.0
        const val OFFICIAL_CLOSING_IDENTIFIER = "smile360-official-v1"
        const val BUSINESS_CLOSING_IDENTIFIER = "smile360-business-v1"
        const val CUSTOM_CLOSING_IDENTIFIER = "smile360-custom-v1"
        /** Duración del cierre oficial, usada cuando no se conoce la duración del cierre. */
        const val OFFICIAL_CLOSING_SECONDS = 4.969002
    }
}
