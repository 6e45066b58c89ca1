/*
 * Decodes as many shots as the profile's frame sequence can refer to, scales each to the profile
 * size with the optional overlay, and writes it as a cached frame file in a per-render cache
 * folder. The sequence of frame indexes is then clamped to the shots available and passed with
 * those files to BoomerangVideoProcessor, which encodes the MP4 under filesDir. Any failure
 * deletes the partial output and rethrows. The decoded overlay and the cache folder are released
 * on every path.
 */
package com.tellalin.smilebooth.striploop

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaCodecList
import android.media.MediaFormat
import com.tellalin.smilebooth.boomerang.BoomerangOutputProfile
import com.tellalin.smilebooth.boomerang.BoomerangVideoProcessor
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Renders a strip session's shots as the short looping MP4 of StripLoopVideoProfile, with the
 * event's strip-loop overlay on every frame, through the boomerang H.264 Surface encoder.
 */
class StripLoopVideoRenderer(context: Context) {
    private val appContext = context.applicationContext
    private val overlayStorage = StripLoopOverlayStorage(appContext)
    private val processor = BoomerangVideoProcessor()

    fun render(event: PhotoboothEvent, captures: List<CameraCaptureAttempt.Success>): StripLoopVideoResult {
        // An empty list throws IllegalArgumentException before any file or folder is created.
        require(captures.isNotEmpty()) { "No hay fotos para el GIF social." }
        val id = UUID.randomUUID().toString()
        val createdAt = Instant.now()
        val fileName = "SMILE_STRIPLOOP_${event.id}_${createdAt.toEpochMilli()}.mp4"
        val output = File(File(appContext.filesDir, "SmileBooth/StripLoop/${event.id}").apply { mkdirs() }, fileName)
        // The folder is named with the random id, so concurrent renders never share frame files.
        val workingDirectory = File(appContext.cacheDir, "striploop-$id").apply { mkdirs() }
        val overlay = overlayStorage.resolveOverlayFile(event.stripLoopOverlayFileName)
            ?.let { BitmapFactory.decodeFile(it.absolutePath) }
        try {
            // Shots past the highest index in the sequence are never decoded; for example, a
            // highest index of 3 reads at most the first 4 captures.
            val frameFiles = captures.take(StripLoopVideoProfile.sequence.max() + 1).mapIndexed { index, capture ->
                val source = BitmapFactory.decodeFile(capture.filePath)
                    ?: throw IllegalStateException("No se pudo abrir la foto ${index + 1} del GIF social.")
                val frame = processor.normalizeFrame(source, false, StripLoopVideoProfile.WIDTH, StripLoopVideoProfile.HEIGHT, overlay)
                // Both bitmaps are recycled once the frame is written, so only one pair is held in
                // memory at a time.
                processor.writeCachedFrame(frame, workingDirectory, index).also {
                    frame.recycle()
                    source.recycle()
                }
            }
            // A session with fewer shots than the sequence names repeats its last shot.
            val sequence = StripLoopVideoProfile.sequence.map { it.coerceAtMost(frameFiles.lastIndex) }
            val format = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC,
                StripLoopVideoProfile.WIDTH,
                StripLoopVideoProfile.HEIGHT,
            ).apply { setInteger(MediaFormat.KEY_FRAME_RATE, StripLoopVideoProfile.FPS) }
            // If no encoder handles H.264 at this size and rate, the render throws instead of
            // encoding.
            val codecName = MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format)
                ?: throw IllegalStateException("El dispositivo no ofrece un codificador H.264 para el GIF social.")
            processor.encodeH264Mp4(
                frameFiles = frameFiles,
                sequence = sequence,
                closingFrameFiles = emptyList(),
                output = output,
                plan = BoomerangVideoProcessor.EncoderPlan(
                    codecName,
                    BoomerangOutputProfile(StripLoopVideoProfile.WIDTH, StripLoopVideoProfile.HEIGHT, StripLoopVideoProfile.BITRATE, "720p"),
                ),
                frameRate = StripLoopVideoProfile.FPS,
            )
            check(output.isFile && output.length() > 0L) { "No se produjo el MP4 del GIF social." }
            return StripLoopVideoResult(
                id = id,
                eventId = event.id,
                eventName = event.name,
                filePath = output.absolutePath,
                fileName = fileName,
                width = StripLoopVideoProfile.WIDTH,
                height = StripLoopVideoProfile.HEIGHT,
                sizeBytes = output.length(),
                durationMillis = sequence.size * 1_000L / StripLoopVideoProfile.FPS,
                createdAt = createdAt,
            )
        } catch (error: Throwable) {
            // The partial MP4 is removed so a failed render leaves no file behind, then the error
            // propagates.
            output.delete()
            throw error
        } finally {
            overlay?.recycle()
            workingDirectory.deleteRecursively()
        }
    }
}
