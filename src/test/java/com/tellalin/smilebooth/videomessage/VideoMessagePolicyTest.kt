/*
 * Checks, for both toggle values, that CLASSIC never mirrors and always records audio, while
 * SIGNATURE_CAM returns the toggle as given for both mirroring and audio.
 */
package com.tellalin.smilebooth.videomessage

import org.junit.Assert.assertEquals
import org.junit.Test

class VideoMessagePolicyTest {
    @Test
    fun classicIgnoresTheTogglesAndSignatureCamFollowsThem() {
        for (toggle in listOf(true, false)) {
            assertEquals(false, VideoMessagePolicy.shouldMirrorRecording(VideoMessageMode.CLASSIC, toggle))
            assertEquals(true, VideoMessagePolicy.shouldEnableAudio(VideoMessageMode.CLASSIC, toggle))
            assertEquals(toggle, VideoMessagePolicy.shouldMirrorRecording(VideoMessageMode.SIGNATURE_CAM, toggle))
            assertEquals(toggle, VideoMessagePolicy.shouldEnableAudio(VideoMessageMode.SIGNATURE_CAM, toggle))
        }
    }
}
