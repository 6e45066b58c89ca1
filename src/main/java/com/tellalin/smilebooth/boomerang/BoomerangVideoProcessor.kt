/*
 * Turns a recorded clip into an MP4 whose frames follow the order given by
 * BoomerangProfile.outputSequence, optionally followed by frames of an outro clip. create drives
 * the whole path: it picks an encoder and frame size, writes each sampled and composited frame as
 * a JPEG in a scratch directory, encodes those JPEGs through an EGL input surface into a
 * video-only MP4, then hands that file to BoomerangAudioComposer for the final output and returns
 * a BoomerangRecord. Outro frames are kept in a persistent cache next to the outro file, keyed by
 * its path, size, modification time, frame size and output rate. prewarmClosingFrames can build
 * that cache ahead of time. Frame extraction tries indexed batch decoding, parallel first and then
 * sequential, and fills any remaining samples by timestamp.
 */
package com.tellalin.smilebooth.boomerang

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.RectF
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.os.Build
import android.util.Log
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Locale
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Holds no per-instance state; the only shared state is the companion lock that serializes outro
 * cache builds across all instances in the process.
 */
class BoomerangVideoProcessor {

    /**
     * Loads or builds the outro frame cache at the size create would use, so a later create can
     * hit the cache instead of decoding the outro. The encoder plan is selected here for the same
     * reason: it keeps the cache key's width and height identical to those create will ask for.
     */
    @Throws(FileNotFoundException::class, NoSuchAlgorithmException::class)
    fun prewarmClosingFrames(closingFile: File) {
        if (!closingFile.isFile || closingFile.length() <= 0L) {
            throw IllegalArgumentException("El outro configurado no está disponible.")
        }
        val profile = selectEncoderPlan().profile
        loadOrBuildPersistentClosingFrameCache(
            closingFile = closingFile,
            width = profile.width,
            height = profile.height,
        )
    }

    /**
     * Runs the full pipeline and returns the record describing the result. On any failure it
     * deletes the output, thumbnail and original copy it may have written and rethrows. In every
     * case it releases the retriever and removes the scratch directory.
     */
    fun create(
        sourceVideo: File,
        destinationDirectory: File,
        eventId: String,
        eventName: String,
        mirrorFrontCamera: Boolean,
        settings: BoomerangSettings,
        specificOverlay: Bitmap? = null,
        fallbackOverlay: Bitmap? = null,
        musicFile: File? = null,
        closingFile: File? = null,
        closingIdentifier: String? = null,
    ): BoomerangRecord {
        require(sourceVideo.isFile && sourceVideo.length() > 0L) { "Video fuente no disponible." }
        destinationDirectory.mkdirs()

        val totalStartedAt = System.nanoTime()
        // Settings are normalized once here, and safeSettings is used from now on. Quality, frame
        // rate and engine version are forced whatever the caller passed.
        val safeSettings = settings.copy(
            recordingSeconds = settings.effectiveRecordingSeconds,
            repeatCount = settings.normalizedRepeatCount,
            includeReverse = settings.resolvedIncludeReverse,
            outputQuality = BoomerangOutputQuality.PREMIUM_1080P,
            outputFrameRate = BoomerangFrameRate.FPS_30,
            engineVersion = BoomerangEngineVersion.SMILE360_V2,
        )
        val plan = selectEncoderPlan()
        val profile = plan.profile
        val timestamp = System.currentTimeMillis()
        // All outputs share one timestamp, so the video, thumbnail and optional original copy
        // carry the same suffix; the scratch directory uses it too.
        val outputFile = File(destinationDirectory, "SMILE_R14_4_BOOMERANG_${eventId}_$timestamp.mp4")
        val thumbnailFile = File(destinationDirectory, "SMILE_R14_4_BOOMERANG_${eventId}_${timestamp}_thumb.jpg")
        val originalCopy = File(destinationDirectory, "SMILE_R14_4_BOOMERANG_${eventId}_${timestamp}_original.mp4")
        // Scratch space sits in the parent of the destination directory, not inside it, and the
        // finally block deletes it whatever happens.
        val workingDirectory = File(destinationDirectory.parentFile, ".boomerang-cache-$timestamp").apply { mkdirs() }
        val videoOnly = File(workingDirectory, "video-only.mp4")
        val retriever = MediaMetadataRetriever()

        try {
            val allowedOverlay = specificOverlay ?: fallbackOverlay
            // Music and outro files are validated before any decoding, so a missing asset fails
            // early with a message pointing to the settings.
            if (safeSettings.musicEnabled) {
                require(musicFile != null && musicFile.isFile && musicFile.length() > 0L) {
                    "La música del evento no está disponible. Vuelve a seleccionarla en Configuración."
                }
            }
            if (safeSettings.usesOutro) {
                require(closingFile != null && closingFile.isFile && closingFile.length() > 0L) {
                    "El outro configurado no está disponible. Vuelve a seleccionarlo en Configuración."
                }
            }
            retriever.setDataSource(sourceVideo.absolutePath)
            // Falls back to the configured recording length when the duration metadata is missing
            // or not numeric. Any reported value is raised to at least 500 ms, so a reported 300
            // becomes 500.
            val sourceDurationMs = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceAtLeast(500L)
                ?: safeSettings.effectiveRecordingMillis
            // The sampled span is the shorter of the clip and the configured recording, so a 4000
            // ms clip with a 3000 ms setting samples only its first 3000 ms.
            val actualEffectDurationMs = minOf(
                sourceDurationMs,
                safeSettings.effectiveRecordingMillis,
            )
            val sampleCount = BoomerangProfile.sourceSampleCount(actualEffectDurationMs)
            val frameCacheStartedAt = System.nanoTime()
            // Only this call enables the parallel fast path, and it also writes the thumbnail from
            // the first sample.
            val frameFiles = buildCompressedFrameCache(
                retriever = retriever,
                sampleDurationMs = actualEffectDurationMs,
                sampleCount = sampleCount,
                mirror = mirrorFrontCamera,
                width = profile.width,
                height = profile.height,
                overlay = allowedOverlay,
                tempDir = File(workingDirectory, "effect").apply { mkdirs() },
                thumbnailFile = thumbnailFile,
                enableFastPath = true,
            )
            logTiming("frame-cache", frameCacheStartedAt)

            // Entries of the sequence are indices into frameFiles, and the effect duration follows
            // from its length. At 30 fps a 270-entry sequence gives 270 * 1000 / 30 = 9000 ms, and
            // integer division truncates any remainder.
            val effectSequence = BoomerangProfile.outputSequence(sampleCount, safeSettings)
            val effectDurationMs = effectSequence.size * 1000L / BoomerangProfile.OUTPUT_FPS
            // The outro is trimmed to whatever remains of the 36 000 ms limit after the effect.
            val closingFrameFiles = if (safeSettings.usesOutro) {
                buildClosingFrameCache(
                    closingFile = requireNotNull(closingFile),
                    effectDurationMs = effectDurationMs,
                    width = profile.width,
                    height = profile.height,
                    tempDir = File(workingDirectory, "closing").apply { mkdirs() },
                )
            } else {
                emptyList()
            }
            val actualClosingDurationMs = closingFrameFiles.size * 1000L / BoomerangProfile.OUTPUT_FPS
            val totalOutputDurationMs = effectDurationMs + actualClosingDurationMs
            // Lets the combined duration exceed 36 000 ms by at most 50 ms, so 36 033 passes and
            // 36 067 fails.
            check(
                totalOutputDurationMs <=
                    36_000L + 50L,
            ) {
                "La configuración supera el máximo de 36 segundos."
            }

            val encodeStartedAt = System.nanoTime()
            // Encodes the effect frames in sequence order and then the outro frames, with no
            // audio; this file is only an intermediate.
            encodeH264Mp4(
                frameFiles = frameFiles,
                sequence = effectSequence,
                closingFrameFiles = closingFrameFiles,
                output = videoOnly,
                plan = plan,
            )
            logTiming("surface-encode", encodeStartedAt)
            check(videoOnly.isFile && videoOnly.length() > 0L) { "No se produjo el MP4 de video." }

            val audioStartedAt = System.nanoTime()
            // The music and outro files are passed only when their settings are on, so a disabled
            // feature never reaches the audio step even if a file was supplied.
            BoomerangAudioComposer().addAudioIfNeeded(
                videoOnly = videoOnly,
                output = outputFile,
                settings = safeSettings,
                effectDurationMs = effectDurationMs,
                closingDurationMs = actualClosingDurationMs,
                musicFile = musicFile.takeIf { safeSettings.musicEnabled },
                closingFile = closingFile.takeIf { safeSettings.usesOutro },
                tempDirectory = workingDirectory,
            )
            logTiming("audio-remux", audioStartedAt)
            check(outputFile.isFile && outputFile.length() > 0L) { "No se produjo el MP4 final." }

            // The original is copied last, after the final MP4 is verified. If the copy itself
            // fails, the catch below still deletes any partial file.
            val originalPath = if (safeSettings.saveOriginalVideo) {
                sourceVideo.copyTo(originalCopy, overwrite = true)
                originalCopy.absolutePath
            } else {
                null
            }

            logTiming("total", totalStartedAt)
            // durationMillis is the encoded length of effect plus outro, while recordingMillis is
            // the sampled span of the source. closingVideoDurationMillis is null when no outro
            // frame was encoded.
            return BoomerangRecord(
                eventId = eventId,
                eventName = eventName,
                filePath = outputFile.absolutePath,
                thumbnailFilePath = thumbnailFile.absolutePath,
                originalVideoFilePath = originalPath,
                width = profile.width,
                height = profile.height,
                framesPerSecond = BoomerangProfile.OUTPUT_FPS,
                durationMillis = totalOutputDurationMs,
                recordingMillis = actualEffectDurationMs,
                speedPreset = safeSettings.speedPreset,
                speedSegmentRates = safeSettings.resolvedSpeedSegments.map { it.normalizedPlaybackRate },
                speedSegmentWeights = safeSettings.resolvedSpeedSegmentWeights,
                repeatCount = safeSettings.normalizedRepeatCount,
                includeReverse = safeSettings.resolvedIncludeReverse,
                overlayFileName = safeSettings.overlayFileName,
                musicFileName = safeSettings.musicFileName.takeIf { safeSettings.musicEnabled },
                closingVideoIdentifier = closingIdentifier.takeIf { safeSettings.usesOutro },
                closingVideoDurationMillis = actualClosingDurationMs.takeIf { it > 0L },
                sizeBytes = outputFile.length(),
            )
        } catch (error: Throwable) {
            // Every file this call names in the destination directory is removed on failure, and
            // the error is rethrown unchanged.
            outputFile.delete()
            videoOnly.delete()
            thumbnailFile.delete()
            originalCopy.delete()
            throw error
        } finally {
            runCatching { retriever.release() }
            workingDirectory.deleteRecursively()
        }
    }

    /**
     * Produces exactly sampleCount JPEG files, one per output index, spread evenly over the
     * source; several indices may share one file when they map to the same source frame. Indexed
     * extraction runs only on API 28 and later with a usable frame count. Any index it leaves
     * empty is filled by timestamp below, so a partially completed indexed pass still counts.
     */
    private fun buildCompressedFrameCache(
        retriever: MediaMetadataRetriever,
        sampleDurationMs: Long,
        sampleCount: Int,
        mirror: Boolean,
        width: Int,
        height: Int,
        overlay: Bitmap?,
        tempDir: File,
        thumbnailFile: File,
        sourceFrameLimit: Int? = null,
        enableFastPath: Boolean = false,
    ): List<File> {
        val result = arrayOfNulls<File>(sampleCount)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // A missing or non-numeric count, or one below 2, skips indexed extraction entirely.
            val totalFrames = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                ?.toIntOrNull()
                ?.takeIf { it >= 2 }
            if (totalFrames != null) {
                // sourceFrameLimit restricts sampling to the first frames of the source and is
                // clamped to 2..totalFrames, so a limit of 500 on a 300-frame clip becomes 300.
                val framesToSample = sourceFrameLimit?.coerceIn(2, totalFrames) ?: totalFrames
                if (enableFastPath) {
                    val fastResult = runCatching {
                        fillFrameCacheByIndexFast(
                            retriever = retriever,
                            totalFrames = framesToSample,
                            sampleCount = sampleCount,
                            mirror = mirror,
                            width = width,
                            height = height,
                            overlay = overlay,
                            tempDir = tempDir,
                            thumbnailFile = thumbnailFile,
                            result = result,
                        )
                    }
                    if (fastResult.isSuccess) {
                        Log.i(TAG, "frame-cache-fast=PASS workers=$FAST_FRAME_WORKERS samples=$sampleCount")
                    } else {
                        Log.w(
                            TAG,
                            "frame-cache-fast=FALLBACK to sequential path.",
                            fastResult.exceptionOrNull(),
                        )
                        // Discard partial output of the parallel pass before the sequential retry.
                        result.fill(null)
                        // Files from the failed pass are removed so no stale JPEG remains. The
                        // thumbnail is deleted too, because it is written only when absent and
                        // would otherwise keep the failed pass's image.
                        tempDir.listFiles()?.forEach { it.delete() }
                        thumbnailFile.delete()
                        runCatching {
                            fillFrameCacheByIndex(
                                retriever = retriever,
                                totalFrames = framesToSample,
                                sampleCount = sampleCount,
                                mirror = mirror,
                                width = width,
                                height = height,
                                overlay = overlay,
                                tempDir = tempDir,
                                thumbnailFile = thumbnailFile,
                                result = result,
                            )
                        }.onFailure { error ->
                            Log.w(TAG, "sequential batch extraction failed; using timestamp fallback.", error)
                        }
                    }
                } else {
                    // Without the fast path, a failure keeps whatever this pass already filled,
                    // and the timestamp loop completes the rest.
                    runCatching {
                        fillFrameCacheByIndex(
                            retriever = retriever,
                            totalFrames = framesToSample,
                            sampleCount = sampleCount,
                            mirror = mirror,
                            width = width,
                            height = height,
                            overlay = overlay,
                            tempDir = tempDir,
                            thumbnailFile = thumbnailFile,
                            result = result,
                        )
                    }.onFailure { error ->
                        Log.w(TAG, "Batch frame extraction failed; using timestamp fallback.", error)
                    }
                }
            }
        }

        // Any sample not filled by index extraction is taken by timestamp.
        for (index in 0 until sampleCount) {
            if (result[index] != null) continue
            // Maps the index to a time spread evenly from 0 to sampleDurationMs - 1, in
            // microseconds. With 2000 ms and 5 samples, index 2 gives 0.5 * 1999 * 1000 = 999 500
            // µs. max(1, ...) avoids dividing by zero when sampleCount is 1, which then samples
            // time 0.
            val progress = index.toDouble() / max(1, sampleCount - 1)
            val frameTimeMicros = (
                progress * (sampleDurationMs - 1L).toDouble() * 1000.0
                ).roundToInt().toLong()
            // OPTION_CLOSEST asks for the frame nearest the time rather than a sync frame. A null
            // frame aborts the whole cache.
            val raw = retriever.getFrameAtTime(
                frameTimeMicros,
                MediaMetadataRetriever.OPTION_CLOSEST,
            ) ?: throw IllegalStateException("No se pudo extraer el frame ${index + 1} del video.")
            val normalized = normalizeFrame(raw, mirror, width, height, overlay)
            result[index] = writeCachedFrame(normalized, tempDir, index)
            // The thumbnail comes from output index 0 and is not overwritten if the indexed pass
            // already wrote it.
            if (index == 0 && !thumbnailFile.exists()) {
                writeThumbnail(normalized, thumbnailFile)
            }
            // The identity check keeps the same bitmap from being recycled twice.
            if (normalized != raw) normalized.recycle()
            raw.recycle()
        }
        // Every slot must be filled by now; a remaining null fails the build.
        return List(sampleCount) { index ->
            result[index] ?: throw IllegalStateException("Frame cache incompleto.")
        }
    }

    /**
     * Pairs a written JPEG with every output index that should point to it, so only the collecting
     * thread writes into the shared result array.
     */
    private data class FastFrameResult(
        val targets: List<Int>,
        val file: File,
    )

    /**
     * Uses the same index mapping as fillFrameCacheByIndex, but decoding stays on the calling
     * thread while FAST_FRAME_WORKERS threads scale, composite and compress. Each batch of
     * FAST_FRAME_BATCH_SIZE frames is finished before the next is fetched, which caps how many raw
     * bitmaps are alive at once. A worker error is rethrown after its batch so the caller can fall
     * back.
     */
    private fun fillFrameCacheByIndexFast(
        retriever: MediaMetadataRetriever,
        totalFrames: Int,
        sampleCount: Int,
        mirror: Boolean,
        width: Int,
        height: Int,
        overlay: Bitmap?,
        tempDir: File,
        thumbnailFile: File,
        result: Array<File?>,
    ) {
        /**
         * Groups output indices by source frame. With 5 samples over 9 frames the sources are 0,
         * 2, 4, 6 and 8. With 10 samples over 4 frames, several outputs share a source index and
         * later share one file.
         */
        val requests = HashMap<Int, MutableList<Int>>(sampleCount)
        for (outputIndex in 0 until sampleCount) {
            val progress = outputIndex.toDouble() / max(1, sampleCount - 1)
            val sourceIndex = (progress * (totalFrames - 1).toDouble())
                .roundToInt()
                .coerceIn(0, totalFrames - 1)
            requests.getOrPut(sourceIndex) { mutableListOf() }.add(outputIndex)
        }

        val workers = Executors.newFixedThreadPool(FAST_FRAME_WORKERS)
        try {
            var startIndex = 0
            while (startIndex < totalFrames) {
                val batchCount = min(FAST_FRAME_BATCH_SIZE, totalFrames - startIndex)
                // Every source frame up to totalFrames is decoded in order, including frames no
                // output needs.
                val raws = retriever.getFramesAtIndex(startIndex, batchCount)
                val futures = mutableListOf<Future<FastFrameResult>>()
                raws.forEachIndexed { offset, raw ->
                    val targets = requests[startIndex + offset]
                    // Frames that no output asks for are recycled at once.
                    if (targets == null || targets.isEmpty()) {
                        raw.recycle()
                        return@forEachIndexed
                    }
                    // The worker gets its own copy of the target list instead of the map's mutable
                    // list.
                    val immutableTargets = targets.toList()
                    futures += workers.submit(
                        Callable {
                            var normalized: Bitmap? = null
                            try {
                                normalized = normalizeFrame(raw, mirror, width, height, overlay)
                                val file = writeCachedFrame(normalized, tempDir, immutableTargets.first())
                                // Only the task for the source frame mapped to output 0 can write
                                // the thumbnail.
                                if (0 in immutableTargets && !thumbnailFile.exists()) {
                                    writeThumbnail(normalized, thumbnailFile)
                                }
                                FastFrameResult(immutableTargets, file)
                            } finally {
                                // The worker recycles both bitmaps whether or not it succeeded.
                                // The identity and isRecycled checks keep one bitmap from being
                                // recycled twice.
                                normalized
                                    ?.takeIf { it !== raw && !it.isRecycled }
                                    ?.recycle()
                                raw.takeUnless { it.isRecycled }?.recycle()
                            }
                        },
                    )
                }
                var firstError: Throwable? = null
                // Every future is waited on, even after a failure, so no worker is still using a
                // bitmap of this batch when the error propagates. Only the first error is kept,
                // unwrapped from its ExecutionException when it has a cause.
                futures.forEach { future ->
                    try {
                        val fastResult = future.get()
                        fastResult.targets.forEach { target -> result[target] = fastResult.file }
                    } catch (error: Throwable) {
                        if (firstError == null) firstError = error.cause ?: error
                    }
                }
                if (firstError != null) throw firstError!!
                startIndex += batchCount
            }
        } finally {
            // The pool is shut down on success and on failure. If it has not finished after 10 s
            // it is interrupted and given one more 10 s wait.
            workers.shutdown()
            if (!workers.awaitTermination(10, TimeUnit.SECONDS)) {
                workers.shutdownNow()
                workers.awaitTermination(10, TimeUnit.SECONDS)
            }
        }
    }

    /**
     * Single-threaded counterpart of the fast path, reading 12 frames per batch. It writes one
     * JPEG per requested source frame, named after that frame's first target index, and every
     * target shares the file.
     */
    private fun fillFrameCacheByIndex(
        retriever: MediaMetadataRetriever,
        totalFrames: Int,
        sampleCount: Int,
        mirror: Boolean,
        width: Int,
        height: Int,
        overlay: Bitmap?,
        tempDir: File,
        thumbnailFile: File,
        result: Array<File?>,
    ) {
        val requests = HashMap<Int, MutableList<Int>>(sampleCount)
        for (outputIndex in 0 until sampleCount) {
            val progress = outputIndex.toDouble() / max(1, sampleCount - 1)
            val sourceIndex = (progress * (totalFrames - 1).toDouble())
                .roundToInt()
                .coerceIn(0, totalFrames - 1)
            requests.getOrPut(sourceIndex) { mutableListOf() }.add(outputIndex)
        }

        var startIndex = 0
        while (startIndex < totalFrames) {
            val batchCount = min(12, totalFrames - startIndex)
            val raws = retriever.getFramesAtIndex(startIndex, batchCount)
            raws.forEachIndexed { offset, raw ->
                val targets = requests[startIndex + offset]
                if (targets.isNullOrEmpty()) {
                    raw.recycle()
                    return@forEachIndexed
                }
                val normalized = normalizeFrame(raw, mirror, width, height, overlay)
                val file = writeCachedFrame(normalized, tempDir, targets.first())
                targets.forEach { target -> result[target] = file }
                if (0 in targets && !thumbnailFile.exists()) {
                    writeThumbnail(normalized, thumbnailFile)
                }
                if (normalized != raw) normalized.recycle()
                raw.recycle()
            }
            startIndex += batchCount
        }
    }

    /**
     * Writes a JPEG at CACHE_JPEG_QUALITY named by the zero-padded index: 7 becomes frame_007.jpg
     * and 1234 becomes frame_1234.jpg. An existing file with that name is overwritten, and a false
     * result from compress raises IllegalStateException.
     */
    internal fun writeCachedFrame(
        bitmap: Bitmap,
        tempDir: File,
        index: Int,
    ): File {
        val file = File(tempDir, String.format(Locale.US, "frame_%03d.jpg", index))
        BufferedOutputStream(FileOutputStream(file), DEFAULT_BUFFER_SIZE).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, CACHE_JPEG_QUALITY, output)) {
                "No se pudo guardar frame temporal Boomerang."
            }
        }
        return file
    }

    /**
     * The thumbnail uses quality 90, separate from the cache quality.
     */
    private fun writeThumbnail(
        bitmap: Bitmap,
        thumbnailFile: File,
    ) {
        BufferedOutputStream(FileOutputStream(thumbnailFile), DEFAULT_BUFFER_SIZE).use { output ->
            check(bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) {
                "No se pudo crear miniatura Boomerang."
            }
        }
    }

    /**
     * Renders source into a new width x height ARGB bitmap. It applies an optional horizontal
     * flip, fills with black, scales to cover the whole frame while keeping the aspect ratio,
     * crops centered, then stretches the overlay over the full frame. The caller keeps ownership
     * of source and must recycle the returned bitmap.
     */
    internal fun normalizeFrame(
        source: Bitmap,
        mirror: Boolean,
        width: Int,
        height: Int,
        overlay: Bitmap?,
    ): Bitmap {
        val mirrored = if (mirror) {
            val matrix = Matrix().apply { setScale(-1f, 1f) }
            // The flipped copy is a new bitmap and is recycled before returning; passing true
            // filters the transform.
            Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
        } else {
            source
        }
        val output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        canvas.drawColor(0xFF000000.toInt())
        // The larger factor makes the image fill both dimensions. For example, 1920x1080 into
        // 1080x1920 gives max(0.5625, 1.778) = 1.778, drawn at about 3413x1920 with left near
        // -1167, so both sides are cut off evenly.
        val scale = maxOf(width.toFloat() / mirrored.width, height.toFloat() / mirrored.height)
        val drawWidth = mirrored.width * scale
        val drawHeight = mirrored.height * scale
        val left = (width - drawWidth) / 2f
        val top = (height - drawHeight) / 2f
        canvas.drawBitmap(
            mirrored,
            null,
            RectF(left, top, left + drawWidth, top + drawHeight),
            null,
        )
        // The overlay is drawn last so it sits above the frame, and it is stretched to the output
        // whatever its own size.
        overlay?.let { canvas.drawBitmap(it, null, RectF(0f, 0f, width.toFloat(), height.toFloat()), null) }
        if (mirrored != source) mirrored.recycle()
        return output
    }

    /**
     * Returns outro frames at OUTPUT_FPS covering the outro, trimmed to the time left under 36 000
     * ms. It first tries the persistent cache, whose frames run from the outro's start at one per
     * output tick, so taking the first frameCount of them trims it. If that cache fails or is too
     * short, it decodes the outro again into the session scratch directory.
     */
    private fun buildClosingFrameCache(
        closingFile: File,
        effectDurationMs: Long,
        width: Int,
        height: Int,
        tempDir: File,
    ): List<File> {
        // Time left for the outro: with a 33 000 ms effect it is 3000 ms, and anything below 100
        // ms rejects the request.
        val maximumMs = (
            36_000L -
                effectDurationMs
            ).coerceAtLeast(0L)
        require(maximumMs >= 100L) {
            "El efecto ya ocupa el máximo de 36 segundos; no hay espacio para outro."
        }
        val closingDurationMs = closingDurationMillis(closingFile)
        require(closingDurationMs > 0L) {
            "El outro no tiene una duración válida."
        }
        val trimmedDurationMs = minOf(closingDurationMs, maximumMs)
        // A 5000 ms outro with 3000 ms left at 30 fps gives 90 frames; at least one frame is
        // always requested.
        val frameCount = (BoomerangProfile.OUTPUT_FPS * trimmedDurationMs / 1000.0)
            .roundToInt()
            .coerceAtLeast(1)
        val cacheResult = runCatching {
            loadOrBuildPersistentClosingFrameCache(closingFile, width, height)
        }.onFailure { error ->
            Log.w(TAG, "closing-cache unavailable; using session fallback.", error)
        }
        // A hit needs at least frameCount cached frames, and the extra ones beyond the trimmed
        // length are dropped.
        cacheResult.getOrNull()?.takeIf { it.size >= frameCount }?.let { cachedFrames ->
            Log.i(TAG, "closing-cache=HIT frames=$frameCount")
            return cachedFrames.take(frameCount)
        }
        Log.i(TAG, "closing-cache=FALLBACK frames=$frameCount")
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(closingFile.absolutePath)
            val sourceFrameCount = retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                ?.toIntOrNull()
                ?.takeIf { it >= 2 }
            // Limits indexed sampling to the trimmed part of the outro: 300 frames over 10 000 ms,
            // trimmed to 4000 ms, gives 120.
            val sourceFrameLimit = sourceFrameCount?.let { count ->
                ((count.toDouble() * trimmedDurationMs) / closingDurationMs.toDouble())
                    .roundToInt()
                    .coerceIn(2, count)
            }
            // buildCompressedFrameCache writes a thumbnail for index 0, so it gets a throwaway
            // file that is deleted afterwards.
            val disposableThumbnail = File(tempDir, "closing-thumb.jpg")
            val frames = buildCompressedFrameCache(
                retriever = retriever,
                sampleDurationMs = trimmedDurationMs,
                sampleCount = frameCount,
                mirror = false,
                width = width,
                height = height,
                overlay = null,
                tempDir = tempDir,
                thumbnailFile = disposableThumbnail,
                sourceFrameLimit = sourceFrameLimit,
            )
            disposableThumbnail.delete()
            frames
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Returns frames for the whole outro, capped at 36 000 ms, from a directory next to the outro
     * file, building them when needed. The build runs under CLOSING_CACHE_LOCK and rechecks the
     * cache inside the lock, so concurrent callers in the process build it once. The manifest and
     * then the .complete marker are written only after all frames exist, and a failed build
     * deletes the directory, so a half-built cache is never loaded.
     */
    private fun loadOrBuildPersistentClosingFrameCache(
        closingFile: File,
        width: Int,
        height: Int,
    ): List<File> {
        val cacheKey = closingCacheKey(closingFile, width, height)
        val cacheRoot = File(closingFile.parentFile, ".r14.4.1-outro-frame-cache")
        val cacheDirectory = File(cacheRoot, cacheKey)
        val manifest = File(cacheDirectory, "manifest.txt")
        val complete = File(cacheDirectory, ".complete")

        // A cache is usable only when marked complete and every listed frame still exists.
        fun loadExisting(): List<File>? {
            if (!complete.isFile || !manifest.isFile) return null
            val names = manifest.readLines().filter(String::isNotBlank)
            if (names.isEmpty()) return null
            val files = names.map { name -> File(cacheDirectory, name) }
            return files.takeIf { selected -> selected.all(File::isFile) }
        }

        loadExisting()?.let { return it }

        synchronized(CLOSING_CACHE_LOCK) {
            loadExisting()?.let { return it }
            // mkdirs returns false when the directory already exists, so isDirectory decides
            // whether that is an error.
            if (!cacheRoot.mkdirs() && !cacheRoot.isDirectory) {
                throw IllegalStateException("No se pudo preparar el cache de outro.")
            }
            // Clears leftovers from an incomplete earlier build under the same key before new
            // frames are written.
            cacheDirectory.deleteRecursively()
            if (!cacheDirectory.mkdirs() && !cacheDirectory.isDirectory) {
                throw IllegalStateException("No se pudo crear el cache de outro.")
            }
            val retriever = MediaMetadataRetriever()
            return try {
                retriever.setDataSource(closingFile.absolutePath)
                // A missing duration yields 0 and is rejected; any reported value is raised to at
                // least 100 ms.
                val closingDuration = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                    ?.toLongOrNull()
                    ?.coerceAtLeast(100L)
                    ?: 0L
                require(closingDuration > 0L) { "El outro no tiene una duración válida." }
                val boundedDuration = minOf(
                    closingDuration,
                    36_000L,
                )
                val totalFrames = retriever
                    .extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_FRAME_COUNT)
                    ?.toIntOrNull()
                    ?.takeIf { it >= 2 }
                val sourceLimit = totalFrames?.let { count ->
                    ((count.toDouble() * boundedDuration) / closingDuration.toDouble())
                        .roundToInt()
                        .coerceIn(2, count)
                }
                // One frame per output tick over the bounded duration, so 5000 ms at 30 fps gives
                // 150.
                val frameGoal = (BoomerangProfile.OUTPUT_FPS * boundedDuration / 1000.0)
                    .roundToInt()
                    .coerceAtLeast(1)
                val disposableThumbnail = File(cacheDirectory, "closing-thumb.jpg")
                val startedAt = System.nanoTime()
                val frames = buildCompressedFrameCache(
                    retriever = retriever,
                    sampleDurationMs = boundedDuration,
                    sampleCount = frameGoal,
                    mirror = false,
                    width = width,
                    height = height,
                    overlay = null,
                    tempDir = cacheDirectory,
                    thumbnailFile = disposableThumbnail,
                    sourceFrameLimit = sourceLimit,
                )
                disposableThumbnail.delete()
                // Lists file names in output order, repeating a name when several samples share
                // one file.
                manifest.writeText(frames.joinToString(separator = "\n") { it.name })
                // Written last, because loadExisting ignores the directory until this marker
                // exists.
                complete.writeText("R14.4.1")
                Log.i(
                    TAG,
                    "closing-cache=MISS prepare=${(System.nanoTime() - startedAt) / 1_000_000L}ms frames=${frames.size}",
                )
                // Paths are rebuilt from the cache directory, the same form loadExisting returns
                // on a hit.
                frames.map { File(cacheDirectory, it.name) }
            } catch (error: Throwable) {
                cacheDirectory.deleteRecursively()
                throw error
            } finally {
                runCatching { retriever.release() }
            }
        }
    }

    /**
     * Reads the outro duration in ms. Missing metadata gives 0, which the caller rejects, and any
     * reported value below 100 becomes 100.
     */
    private fun closingDurationMillis(closingFile: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(closingFile.absolutePath)
            retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceAtLeast(100L)
                ?: 0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Hashes path, size, modification time, frame size and output rate with SHA-256 and keeps the
     * first 12 bytes as 24 hex characters. Replacing or editing the outro file, or getting a
     * different encoder size, therefore selects a new directory.
     */
    private fun closingCacheKey(
        closingFile: File,
        width: Int,
        height: Int,
    ): String {
        val source = buildString {
            append("R14.4.1|")
            append(closingFile.absolutePath).append('|')
            append(closingFile.length()).append('|')
            append(closingFile.lastModified()).append('|')
            append(width).append('x').append(height).append('|')
            append(BoomerangProfile.OUTPUT_FPS)
        }
        val digest = MessageDigest.getInstance("SHA-256").digest(source.toByteArray(Charsets.UTF_8))
        return digest.take(12).joinToString(separator = "") { byte -> "%02x".format(byte) }
    }

    /**
     * Tries the full-HD profile before the HD one and, for each, walks the encoders in
     * MediaCodecList order. It returns the first AVC encoder that accepts surface input and
     * supports that size at OUTPUT_FPS. Capability queries that throw count as unsupported, and if
     * no pair fits it throws IllegalStateException.
     */
    private fun selectEncoderPlan(): EncoderPlan {
        val profiles = listOf(BoomerangProfile.FULL_HD_OUTPUT, BoomerangProfile.HD_OUTPUT)
        val codecs = MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
        profiles.forEach { profile ->
            codecs.forEach { codec ->
                if (!codec.isEncoder) return@forEach
                val supportsAvc = codec.supportedTypes.any { it.equals(MediaFormat.MIMETYPE_VIDEO_AVC, ignoreCase = true) }
                if (!supportsAvc) return@forEach
                val capabilities = runCatching {
                    codec.getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                }.getOrNull() ?: return@forEach
                if (!capabilities.colorFormats.contains(MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)) return@forEach
                val videoCapabilities = capabilities.videoCapabilities ?: return@forEach
                val supported = runCatching {
                    videoCapabilities.areSizeAndRateSupported(profile.width, profile.height, BoomerangProfile.OUTPUT_FPS.toDouble())
                }.getOrDefault(false)
                if (supported) return EncoderPlan(codec.name, profile)
            }
        }
        throw IllegalStateException(
            "El dispositivo no ofrece un codificador H.264 Surface compatible con 1080p ni 720p vertical.",
        )
    }

    /**
     * Draws bitmaps through a GL renderer onto the encoder's input surface and muxes the H.264
     * output into an MP4 with no audio. Frames are stamped index * 1e9 / frameRate ns, so frame 45
     * at 30 fps lands at 1.5 s, and outro frames continue the same counter after the effect. The
     * finally block releases the renderer, surface, codec and muxer, stopping the muxer only if it
     * was started.
     */
    internal fun encodeH264Mp4(
        frameFiles: List<File>,
        sequence: List<Int>,
        closingFrameFiles: List<File>,
        output: File,
        plan: EncoderPlan,
        frameRate: Int = BoomerangProfile.OUTPUT_FPS,
    ) {
        val profile = plan.profile
        val codec = MediaCodec.createByCodecName(plan.codecName)
        val format = MediaFormat.createVideoFormat(
            MediaFormat.MIMETYPE_VIDEO_AVC,
            profile.width,
            profile.height,
        ).apply {
            setInteger(
                MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface,
            )
            setInteger(MediaFormat.KEY_BIT_RATE, profile.bitrate)
            setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
            // Requests one key frame per second.
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1)
        }
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val bufferInfo = MediaCodec.BufferInfo()
        var track = -1
        var started = false
        var presentationIndex = 0
        var renderedBitmap: Bitmap? = null
        var renderer: BoomerangBitmapRenderer? = null
        var eglSurface: BoomerangEglInputSurface? = null

        // Moves encoded output into the muxer; at end of stream it waits until the EOS buffer arrives.
        fun drain(endOfStream: Boolean) {
            while (true) {
                val index = codec.dequeueOutputBuffer(bufferInfo, if (endOfStream) 20_000L else 0L)
                when {
                    // While frames are still being fed, an empty output returns at once so
                    // rendering continues; at end of stream the loop keeps polling until EOS
                    // arrives.
                    index == MediaCodec.INFO_TRY_AGAIN_LATER -> if (!endOfStream) return
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The muxer track is added and the muxer started on the first output
                        // format change. A second change is rejected, since the track cannot be
                        // replaced once the muxer has started.
                        check(!started) { "Formato H.264 cambió dos veces." }
                        track = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        started = true
                    }
                    index >= 0 -> {
                        val data = checkNotNull(codec.getOutputBuffer(index)) { "Buffer codificado no disponible." }
                        // Codec config data is dropped here; the muxer gets it through the output
                        // format added as the track.
                        if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                            bufferInfo.size = 0
                        }
                        if (bufferInfo.size > 0) {
                            check(started) { "Muxer todavía no inició." }
                            data.position(bufferInfo.offset)
                            data.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(track, data, bufferInfo)
                        }
                        val eos = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(index, false)
                        if (eos) return
                    }
                }
            }
        }

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            val surface = codec.createInputSurface()
            codec.start()
            // The EGL surface is made current before the renderer is created and before any draw.
            val inputSurface = BoomerangEglInputSurface(surface).also { it.makeCurrent() }
            eglSurface = inputSurface
            val bitmapRenderer = BoomerangBitmapRenderer()
            renderer = bitmapRenderer
            var previousSourceIndex = -1
            sequence.forEach { sourceIndex ->
                val bitmap = if (sourceIndex == previousSourceIndex && renderedBitmap != null) {
                    renderedBitmap!!
                } else {
                    renderedBitmap?.recycle()
                    BitmapFactory.decodeFile(frameFiles[sourceIndex].absolutePath)
                        ?: throw IllegalStateException("No se pudo abrir frame temporal $sourceIndex.")
                }
                renderedBitmap = bitmap
                bitmapRenderer.draw(bitmap, profile.width, profile.height)
                inputSurface.setPresentationTime(presentationIndex * 1_000_000_000L / frameRate)
                inputSurface.swapBuffers()
                presentationIndex++
                drain(false)
                previousSourceIndex = sourceIndex
            }
            // Cleared before the outro so no effect bitmap is reused for it.
            renderedBitmap?.recycle()
            renderedBitmap = null

            closingFrameFiles.forEachIndexed { index, frameFile ->
                renderedBitmap?.recycle()
                val bitmap = BitmapFactory.decodeFile(frameFile.absolutePath)
                    ?: throw IllegalStateException("No se pudo abrir frame de outro $index.")
                renderedBitmap = bitmap
                bitmapRenderer.draw(bitmap, profile.width, profile.height)
                inputSurface.setPresentationTime(presentationIndex * 1_000_000_000L / frameRate)
                inputSurface.swapBuffers()
                presentationIndex++
                drain(false)
            }
            // End of input is signalled through the surface, then drain blocks until the EOS
            // buffer so every encoded frame reaches the muxer.
            codec.signalEndOfInputStream()
            drain(true)
        } finally {
            renderedBitmap?.recycle()
            runCatching { renderer?.release() }
            runCatching { eglSurface?.release() }
            runCatching { codec.stop() }
            runCatching { codec.release() }
            if (started) runCatching { muxer.stop() }
            runCatching { muxer.release() }
        }
    }

    /**
     * Logs the elapsed time since startedAt in whole milliseconds under the stage name.
     */
    private fun logTiming(stage: String, startedAt: Long) {
        Log.i(TAG, "$stage=${(System.nanoTime() - startedAt) / 1_000_000L}ms")
    }

    /**
     * Encoder chosen by selectEncoderPlan: the name goes to MediaCodec.createByCodecName, and the
     * profile supplies size and bitrate.
     */
    internal data class EncoderPlan(
        val codecName: String,
        val profile: BoomerangOutputProfile,
    )

    companion object {
        private const val TAG = "SmileBoomerang"
        private const val CACHE_JPEG_QUALITY = 92
        /**
         * Frames fetched per parallel batch, which bounds the raw bitmaps held at once.
         */
        private const val FAST_FRAME_BATCH_SIZE = 8
        private const val FAST_FRAME_WORKERS = 2
        /**
         * Process-wide lock for building outro caches, shared by every instance.
         */
        private val CLOSING_CACHE_LOCK = Any()
    }
}
