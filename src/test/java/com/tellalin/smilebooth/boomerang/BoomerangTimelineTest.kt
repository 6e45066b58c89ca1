/*
 * Plain JVM tests of BoomerangProfile frame orders and durations and of BoomerangAudioComposer
 * music-bed lengths and placements, each pinned to concrete numbers.
 */
package com.tellalin.smilebooth.boomerang

import org.junit.Assert.assertEquals
import org.junit.Test

class BoomerangTimelineTest {
    @Test
    fun speedPresetsGiveTheirFrameSequenceAndDuration() {
        val normal = BoomerangSettings(speedPreset = BoomerangSpeedPreset.NORMAL)
        // Four frames NORMAL run forward 0 to 3, then back through 2 and 1 without repeating
        // either end.
        assertEquals(listOf(0, 1, 2, 3, 2, 1), BoomerangProfile.outputSequence(4, normal))

        val fastTwice = BoomerangSettings(speedPreset = BoomerangSpeedPreset.FAST, repeatCount = 2)
        // FAST over five frames keeps every second one, 0, 2, 4, then back through 2; repeatCount
        // 2 doubles that to eight entries.
        assertEquals(listOf(0, 2, 4, 2, 0, 2, 4, 2), BoomerangProfile.outputSequence(5, fastTwice))
        // Without the reverse pass and with one repeat, only the forward frames remain.
        assertEquals(listOf(0, 2, 4), BoomerangProfile.outputSequence(5, fastTwice.copy(includeReverse = false, repeatCount = 1)))

        // Smile Evento over 7 s: 23 fast + 284 slow + 34 normal frames, then the reverse pass.
        val samples = BoomerangProfile.sourceSampleCount(BoomerangSettings.STANDARD.effectiveRecordingMillis)
        assertEquals(210, samples)
        assertEquals(680, BoomerangProfile.outputSequence(samples, BoomerangSettings.STANDARD).size)
        assertEquals(22_666L, BoomerangProfile.expectedDurationMillis(samples, BoomerangSettings.STANDARD))
    }

    @Test
    fun audioBedsCoverTheEffectAndOutro() {
        val standard = BoomerangSettings.STANDARD
        assertEquals(22_666L, BoomerangAudioComposer.musicBedDurationMillis(standard))
        val outro = standard.copy(closingVideoEnabled = true, outroMode = BoomerangOutroMode.BUSINESS)
        assertEquals(27_166L, BoomerangAudioComposer.musicBedDurationMillis(outro.copy(closingVideoDurationSeconds = 4.5)))
        assertEquals(36_000L, BoomerangAudioComposer.musicBedDurationMillis(outro))

        // Pinned values: 2517 gives 2533, 99 gives 0, and 40000 gives 36000, the same length as
        // the business outro bed above.
        assertEquals(2_533L, BoomerangAudioComposer.closingBedDurationMillis(2_517L))
        assertEquals(0L, BoomerangAudioComposer.closingBedDurationMillis(99L))
        assertEquals(36_000L, BoomerangAudioComposer.closingBedDurationMillis(40_000L))

        val withClosing = BoomerangAudioComposer.audioBedPlacement(6_000L, 2_500L)
        // The three values are the inputs times 1000: 6000 ms becomes 6_000_000, and 6000 + 2500
        // ms becomes 8_500_000.
        assertEquals(BoomerangAudioComposer.AudioBedPlacement(6_000_000L, 6_000_000L, 8_500_000L), withClosing)
        // A silent outro lets the music run to the end.
        val silentClosing = BoomerangAudioComposer.audioBedPlacement(6_000L, 2_500L, closingAudioPresent = false)
        // The trim moves from 6_000_000 to 8_500_000, the end of the closing part.
        assertEquals(8_500_000L, silentClosing.musicTrimUs)
    }
}
