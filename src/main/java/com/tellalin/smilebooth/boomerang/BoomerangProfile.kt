/*
 * Holds fixed capture and output constants and builds the frame index order for a boomerang clip.
 * sourceSampleCount turns a recording length into a number of sampled frames. outputSequence
 * splits those frames into weighted speed segments, resamples each segment by its playback rate,
 * optionally appends a reversed pass, and repeats the result. expectedDurationMillis plays that
 * sequence at OUTPUT_FPS.
 */
package com.tellalin.smilebooth.boomerang

import kotlin.math.roundToInt

object BoomerangProfile {
    const val SOURCE_SAMPLE_FPS = 30
    const val DEFAULT_COUNTDOWN_SECONDS = 3
    const val DEFAULT_RECORDING_MILLIS = 7_000L
    const val OUTPUT_WIDTH = 1080
    const val OUTPUT_HEIGHT = 1920
    const val OUTPUT_FPS = 30
    const val OUTPUT_BITRATE = 6_500_000
    const val FALLBACK_OUTPUT_WIDTH = 720
    const val FALLBACK_OUTPUT_HEIGHT = 1280
    const val FALLBACK_OUTPUT_BITRATE = 3_200_000
    val FULL_HD_OUTPUT = BoomerangOutputProfile(OUTPUT_WIDTH, OUTPUT_HEIGHT, OUTPUT_BITRATE, "1080p")
    val HD_OUTPUT = BoomerangOutputProfile(FALLBACK_OUTPUT_WIDTH, FALLBACK_OUTPUT_HEIGHT, FALLBACK_OUTPUT_BITRATE, "720p")

    fun sourceSampleCount(durationMillis: Long = DEFAULT_RECORDING_MILLIS): Int {
        // For example, 7000 ms at 30 fps gives 210; very short durations are raised to 2.
        return (durationMillis / 1000.0 * SOURCE_SAMPLE_FPS).roundToInt().coerceAtLeast(2)
    }

    fun outputSequence(
        sampleCount: Int,
        settings: BoomerangSettings
    ): List<Int> {
        require(sampleCount >= 2)
        val speedSegments = settings.resolvedSpeedSegments
        val weights = settings.resolvedSpeedSegmentWeights
        var previousBoundary = 0

        // Each segment covers a weighted share of the source samples, resampled by its playback rate.
        val baseSequence = buildList {
            // Boundaries come from cumulative weights and are kept strictly increasing, so each
            // non-last segment gets at least one sample; the last segment always ends at
            // sampleCount. For example, 210 samples with weights 0.5 and 0.5 give boundaries 105
            // and 210.
            speedSegments.forEachIndexed { index, segment ->
                val boundary =
                        if (index == speedSegments.lastIndex) {
                            sampleCount
                        } else {
                            (sampleCount * weights.take(index + 1).sum())
                                    .roundToInt()
                                    .coerceIn(previousBoundary + 1, sampleCount)
                        }
                // If earlier segments already reach sampleCount, the last segment has zero span;
                // that is raised to 1, and the clamp below maps it to the final frame.
                val sourceCount = (boundary - previousBoundary).coerceAtLeast(1)
                val outputCount =
                        (sourceCount / segment.normalizedPlaybackRate)
                                .roundToInt()
                                .coerceAtLeast(1)
                // Output indices spread evenly from the segment's first to its last source frame.
                // For example, 105 sources at rate 0.5 give 210 outputs, about two per frame.
                repeat(outputCount) { outputIndex ->
                    val progress =
                            if (outputCount == 1) 0.0 else outputIndex.toDouble() / (outputCount - 1)
                    val sourceIndex = previousBoundary + (progress * (sourceCount - 1)).roundToInt()
                    add(sourceIndex.coerceIn(0, sampleCount - 1))
                }
                previousBoundary = boundary
            }
        }
        val pingPong =
                if (!settings.resolvedIncludeReverse || baseSequence.size <= 2) {
                    baseSequence
                } else {
                    baseSequence + baseSequence.subList(1, baseSequence.lastIndex).asReversed()
                }
        val repeats = settings.normalizedRepeatCount
        return buildList(pingPong.size * repeats) {
            repeat(repeats) { addAll(pingPong) }
        }
    }

    fun expectedDurationMillis(
        sampleCount: Int,
        settings: BoomerangSettings
    ): Long {
        // Integer division truncates; for example, 210 entries give 7000 ms.
        return outputSequence(sampleCount, settings).size * 1000L / OUTPUT_FPS
    }
}
