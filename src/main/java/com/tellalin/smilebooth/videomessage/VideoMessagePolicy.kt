package com.tellalin.smilebooth.videomessage

/**
 * Only Signature Cam offers the mirror and audio toggles; the classic video message records
 * unmirrored with sound.
 */
object VideoMessagePolicy {
    fun shouldMirrorRecording(mode: VideoMessageMode, mirrorCorrection: Boolean): Boolean =
        mode == VideoMessageMode.SIGNATURE_CAM && mirrorCorrection

    fun shouldEnableAudio(mode: VideoMessageMode, audioEnabled: Boolean): Boolean =
        mode != VideoMessageMode.SIGNATURE_CAM || audioEnabled
}
