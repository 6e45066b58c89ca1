/*
 * Builds the final boomerang clip by adding AAC audio beds to a silent video, or copying the video
 * unchanged when no bed is needed. A looped, volume-scaled music bed and a play-once closing bed
 * are each decoded to PCM, resampled to 44.1 kHz stereo, re-encoded as AAC and cached under a hash
 * of their inputs. The cached beds are then muxed with the video's compressed samples, both beds
 * feeding one audio track. audioBedPlacement sets where each bed starts and stops on that track.
 * Bed preparation is serialized through one process-wide lock so that concurrent callers reuse a
 * single cached file.
 */
package com.tellalin.smilebooth.boomerang

import android.media.AudioFormat
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.util.Locale
import java.util.UUID
import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Holds no state of its own; the only shared state is the companion's cache lock, so separate
 * instances still serialize bed preparation with each other.
 */
internal class BoomerangAudioComposer {
    /**
     * Microsecond positions on the output's audio track: the music bed is written below
     * musicTrimUs, and the closing bed is shifted to closingStartUs and cut at totalLimitUs.
     */
    data class AudioBedPlacement(
        val musicTrimUs: Long,
        val closingStartUs: Long,
        val totalLimitUs: Long,
    )

    /**
     * Throws IllegalArgumentException when enabled music or a configured outro file is missing or
     * empty, and IllegalStateException when the music cannot be turned into a bed. Output is
     * always fully rewritten, either by a plain copy or by a fresh mux.
     */
    fun addAudioIfNeeded(
        videoOnly: File,
        output: File,
        settings: BoomerangSettings,
        effectDurationMs: Long,
        closingDurationMs: Long,
        musicFile: File?,
        closingFile: File?,
        tempDirectory: File,
    ) {
        /**
         * Prefers a cache that outlives this run, next to the media folder, so beds can be reused
         * across sessions; it falls back to the per-run temp directory only when neither source
         * file exists.
         */
        val audioCacheDirectory = resolvePersistentCacheDirectory(
            musicFile = musicFile,
            closingFile = closingFile,
        ) ?: File(tempDirectory, "audio-cache")

        /**
         * Music is mandatory once enabled and the effect has length. The bed length comes from
         * musicBedDurationMillis(settings), not from effectDurationMs; the mux later trims it to
         * the placement limits.
         */
        val musicBed = if (settings.musicEnabled && effectDurationMs > 0L) {
            musicFile?.takeIf { it.isFile && it.length() > 0L }
                ?: throw IllegalArgumentException("La música del evento no está disponible. Vuelve a seleccionarla en Configuración.")
            // Given the checks just above, a null result here can only come from bedDurationMs
            // being zero or less, which is then reported as a preparation failure.
            prepareMusicBed(
                musicFile = musicFile,
                musicVolume = settings.normalizedMusicVolume,
                bedDurationMs = musicBedDurationMillis(settings),
                cacheDirectory = audioCacheDirectory,
            ) ?: throw IllegalStateException("No se pudo preparar el audio de la música del evento.")
        } else {
            null
        }

        /**
         * Unlike music, the closing bed may legitimately come back null: for a source shorter than
         * 100 ms, or one with no decodable audio. The video then keeps only its music, if any.
         */
        val closingBed = if (settings.usesOutro && closingDurationMs > 0L) {
            if (closingFile == null || !closingFile.isFile || closingFile.length() <= 0L) {
                throw IllegalArgumentException("El outro configurado no está disponible. Vuelve a seleccionarlo en Configuración.")
            }
            // The bed length comes from the closing file's own metadata duration, rounded to whole
            // frames, rather than from closingDurationMs.
            prepareClosingBed(
                closingFile = closingFile,
                bedDurationMs = closingBedDurationMillis(mediaDurationMillis(closingFile)),
                cacheDirectory = audioCacheDirectory,
            )
        } else {
            null
        }

        /**
         * With no audio to add, a byte copy avoids a needless remux.
         */
        if (musicBed == null && closingBed == null) {
            videoOnly.copyTo(output, overwrite = true)
            return
        }

        val muxStartedAt = System.nanoTime()
        /**
         * Only the elapsed time is logged; failures from the mux propagate to the caller.
         */
        muxVideoWithBeds(
            video = videoOnly,
            musicBed = musicBed,
            closingBed = closingBed,
            output = output,
            effectDurationMs = effectDurationMs,
            closingDurationMs = closingDurationMs,
        )
        Log.i(TAG, "audio-mux=${(System.nanoTime() - muxStartedAt) / 1_000_000L}ms")
    }

    /**
     * Returns null for a missing or empty file or a non-positive duration, and otherwise a cached
     * AAC file exactly bedDurationMs long. The decoded music repeats as often as needed, so a 3 s
     * song becomes a 9 s bed after three passes.
     */
    fun prepareMusicBed(
        musicFile: File?,
        musicVolume: Float,
        bedDurationMs: Long,
        cacheDirectory: File,
    ): File? {
        if (
            musicFile == null ||
            !musicFile.isFile ||
            musicFile.length() <= 0L ||
            bedDurationMs <= 0L
        ) {
            return null
        }

        // mkdirs returns false when the directory already exists, so failure is only raised when
        // the path still is not a directory afterwards.
        if (!cacheDirectory.mkdirs() && !cacheDirectory.isDirectory) {
            throw IllegalStateException("No se pudo preparar el cache de audio de Boomerang.")
        }

        // The volume is part of the key, so changing the music volume produces a new bed file
        // instead of reusing one scaled at the old gain.
        val cacheKey = bedCacheKey(
            kind = MUSIC_BED_KIND,
            file = musicFile,
            durationMs = bedDurationMs,
            volume = musicVolume,
        )
        // This first check runs without the lock so that cache hits never wait behind another
        // caller's decode and encode.
        val cached = File(cacheDirectory, "music-bed-$cacheKey.m4a")
        if (cached.isFile && cached.length() > 0L) {
            Log.i(TAG, "music-bed=HIT file=${cached.name}")
            return cached
        }

        synchronized(CACHE_LOCK) {
            // Another caller may have produced the bed while this one waited for the lock.
            if (cached.isFile && cached.length() > 0L) {
                Log.i(TAG, "music-bed=HIT file=${cached.name}")
                return cached
            }

            val startedAt = System.nanoTime()
            // Decoding stops feeding input at the bed length, so a long song is not fully decoded
            // when only its start is needed.
            val source = decodeAudio(
                file = musicFile,
                maxDurationUs = bedDurationMs * 1_000L,
            )
            // All beds are brought to one sample rate and channel count so the music and closing
            // beds can share a single AAC track in the mux.
            val stereo = resampleStereo(source, TARGET_SAMPLE_RATE)
            // Frames are derived from milliseconds at 44,100 Hz: a 5,000 ms bed gives 5.0 × 44,100
            // = 220,500 frames, or 441,000 interleaved shorts.
            val totalFrames = ((bedDurationMs / 1000.0) * TARGET_SAMPLE_RATE)
                .roundToInt()
                .coerceAtLeast(0)
            if (stereo.isEmpty() || totalFrames <= 0) {
                throw IllegalStateException("La música del evento no contiene audio decodificable.")
            }

            // The non-empty check above guarantees at least one frame here, so the modulo in the
            // loop never divides by zero.
            val sourceFrames = stereo.size / TARGET_CHANNELS
            // Gain is clamped to 0..1, so this path only attenuates, never amplifies.
            val effectiveGain = musicVolume.coerceIn(0f, 1f)
            val output = ShortArray(totalFrames * TARGET_CHANNELS)
            // Loop the decoded music until the bed is filled.
            for (i in 0 until totalFrames) {
                // Wraps around the source: with 100,000 source frames, output frame 220,000 reads
                // source frame 20,000.
                val sourceOffset = (i % sourceFrames) * TARGET_CHANNELS
                val outputOffset = i * TARGET_CHANNELS
                output[outputOffset] = scale(stereo[sourceOffset], effectiveGain)
                output[outputOffset + 1] = scale(stereo[sourceOffset + 1], effectiveGain)
            }

            // The lock is held through the encode, so a second caller wanting the same bed waits
            // and then takes the cache hit instead of encoding it again.
            writeBedAtomically(output, cached)
            Log.i(TAG, "music-bed=MISS prepare=${(System.nanoTime() - startedAt) / 1_000_000L}ms file=${cached.name}")
            return cached
        }
    }

    /**
     * Same caching and locking scheme as the music bed, but the source plays only once at its
     * original level, and empty decode results yield null instead of an error.
     */
    fun prepareClosingBed(
        closingFile: File?,
        bedDurationMs: Long,
        cacheDirectory: File,
    ): File? {
        if (
            closingFile == null ||
            !closingFile.isFile ||
            closingFile.length() <= 0L ||
            bedDurationMs <= 0L
        ) {
            return null
        }

        if (!cacheDirectory.mkdirs() && !cacheDirectory.isDirectory) {
            throw IllegalStateException("No se pudo preparar el cache de audio de Boomerang.")
        }

        // No volume goes into this key, so closing beds are shared regardless of the music volume
        // setting.
        val cacheKey = bedCacheKey(
            kind = CLOSING_BED_KIND,
            file = closingFile,
            durationMs = bedDurationMs,
            volume = null,
        )
        val cached = File(cacheDirectory, "closing-bed-$cacheKey.m4a")
        if (cached.isFile && cached.length() > 0L) {
            Log.i(TAG, "closing-bed=HIT file=${cached.name}")
            return cached
        }

        synchronized(CACHE_LOCK) {
            // Another caller may have produced the bed while this one waited for the lock.
            if (cached.isFile && cached.length() > 0L) {
                Log.i(TAG, "closing-bed=HIT file=${cached.name}")
                return cached
            }

            val startedAt = System.nanoTime()
            // The decode is capped at the bed duration, so a closing source longer than its bed is
            // cut at the bed's end.
            val source = decodeAudio(closingFile, bedDurationMs * 1_000L)
            // A file with no audio track decodes to zero frames, which makes the clip go out
            // without closing audio instead of failing.
            if (source.frameCount <= 0) {
                Log.i(TAG, "closing-bed=SILENT file=${closingFile.name}")
                return null
            }
            val stereo = resampleStereo(source, TARGET_SAMPLE_RATE)
            // At least one frame is allocated, although the 100 ms floor in
            // closingBedDurationMillis already keeps real beds far above that.
            val totalFrames = ((bedDurationMs / 1000.0) * TARGET_SAMPLE_RATE)
                .roundToInt()
                .coerceAtLeast(1)
            if (stereo.isEmpty()) return null

            val sourceFrames = stereo.size / TARGET_CHANNELS
            val output = ShortArray(totalFrames * TARGET_CHANNELS)
            // Copy once; any remaining frames stay silent.
            val framesToWrite = minOf(totalFrames, sourceFrames)
            for (i in 0 until framesToWrite) {
                val offset = i * TARGET_CHANNELS
                output[offset] = stereo[offset]
                output[offset + 1] = stereo[offset + 1]
            }

            writeBedAtomically(output, cached)
            Log.i(TAG, "closing-bed=MISS prepare=${(System.nanoTime() - startedAt) / 1_000_000L}ms file=${cached.name}")
            return cached
        }
    }

    /**
     * Reads the container's duration metadata in milliseconds and returns 0 when it is absent or
     * unparsable; negative values are clamped to 0. A failure in setDataSource still propagates,
     * but the retriever is released either way.
     */
    fun mediaDurationMillis(file: File): Long {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
                ?.coerceAtLeast(0L)
                ?: 0L
        } finally {
            runCatching { retriever.release() }
        }
    }

    /**
     * Walks up two levels from the source file: for a source at base/media/song.mp3 the cache is
     * base/audio-cache. A file with no grandparent directory uses its own folder instead.
     */
    private fun resolvePersistentCacheDirectory(
        musicFile: File?,
        closingFile: File?,
    ): File? {
        // Music takes precedence; the closing file decides the location only when the music file
        // does not exist.
        val source = musicFile?.takeIf { it.isFile } ?: closingFile?.takeIf { it.isFile } ?: return null
        val mediaDirectory = source.parentFile ?: return null
        val boomerangDirectory = mediaDirectory.parentFile ?: mediaDirectory
        return File(boomerangDirectory, "audio-cache")
    }

    // The key changes whenever the source file, the bed duration or the volume changes.
    private fun bedCacheKey(
        kind: String,
        file: File,
        durationMs: Long,
        volume: Float?,
    ): String {
        // The descriptor joins the constant model tag, kind, duration, optional volume and the
        // file's path, size and modification time, so editing or replacing the source file changes
        // the key.
        val descriptor = buildString {
            append(BED_MODEL_TAG)
            append('|')
            append(kind)
            append('|')
            append(durationMs)
            append('|')
            // Volume is written with four decimals in the US locale so the key text does not
            // depend on the device's decimal separator or on float noise beyond that precision.
            volume?.let {
                append(String.format(Locale.US, "%.4f", it.coerceIn(0f, 1f)))
                append('|')
            }
            append(file.absolutePath)
            append(':')
            append(file.length())
            append(':')
            append(file.lastModified())
        }
        // Only the first 12 bytes of the SHA-256 digest are kept, giving a 24-character lowercase
        // hex key.
        val hash = MessageDigest.getInstance("SHA-256")
            .digest(descriptor.toByteArray(Charsets.UTF_8))
        return hash.take(12).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    // Encodes into a temporary file first so an incomplete bed never appears under the cached name.
    private fun writeBedAtomically(samples: ShortArray, cached: File) {
        // The leading dot and random UUID keep concurrent temporaries apart and place them in the
        // same directory as the final name.
        val temporary = File(cached.parentFile, ".${cached.name}.${UUID.randomUUID()}.tmp.m4a")
        try {
            encodeAacM4a(
                samples = samples,
                sampleRate = TARGET_SAMPLE_RATE,
                channels = TARGET_CHANNELS,
                output = temporary,
            )
            if (!temporary.isFile || temporary.length() <= 0L) {
                throw IllegalArgumentException("No se pudo preparar el audio optimizado de Boomerang.")
            }
            // If the rename fails, the bytes are copied over the cached name instead, replacing
            // any file already there.
            if (!temporary.renameTo(cached)) {
                temporary.copyTo(cached, overwrite = true)
                temporary.delete()
            }
        } finally {
            // Removes the temporary on every path, including when encoding throws, so failed
            // attempts leave no partial files behind.
            if (temporary.exists()) {
                temporary.delete()
            }
        }
    }

    /**
     * Copies every video sample, then the music bed, then the closing bed into one audio track.
     * Timestamps stay increasing because the music stops at the effect end whenever the closing
     * bed starts there.
     */
    private fun muxVideoWithBeds(
        video: File,
        musicBed: File?,
        closingBed: File?,
        output: File,
        effectDurationMs: Long,
        closingDurationMs: Long,
    ) {
        // Any previous output is removed first so the muxer writes a fresh file.
        if (output.exists()) output.delete()

        val videoExtractor = MediaExtractor()
        val musicExtractor = musicBed?.let { MediaExtractor() }
        val closingExtractor = closingBed?.let { MediaExtractor() }
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        var muxerStarted = false

        try {
            videoExtractor.setDataSource(video.absolutePath)
            val videoTrackIndex = firstTrackIndex(videoExtractor, "video/")
            // All tracks must be added before muxer.start(), so both the video and audio formats
            // are registered here ahead of any sample writes.
            val videoMuxerTrack = muxer.addTrack(videoExtractor.getTrackFormat(videoTrackIndex))

            if (musicExtractor != null && musicBed != null) {
                musicExtractor.setDataSource(musicBed.absolutePath)
            }
            if (closingExtractor != null && closingBed != null) {
                closingExtractor.setDataSource(closingBed.absolutePath)
            }
            // Both beds share one AAC track; the first available bed provides its format.
            val templateExtractor = musicExtractor ?: closingExtractor
                ?: throw IllegalStateException("No hay AAC precomputado para el mux final.")
            // Only one format is used for the shared track, which relies on both beds coming from
            // the same encoder settings in encodeAacM4a.
            val audioMuxerTrack = muxer.addTrack(
                templateExtractor.getTrackFormat(firstTrackIndex(templateExtractor, "audio/"))
            )

            // muxerStarted gates stop() in the finally block, because stopping a muxer that never
            // started would throw.
            muxer.start()
            muxerStarted = true
            // The video is copied whole, with no time limit.
            copyTrack(videoExtractor, videoTrackIndex, muxer, videoMuxerTrack)

            // Passing whether closing audio exists lets the music run to the total end when there
            // is an outro video but no closing bed.
            val placement = audioBedPlacement(
                effectDurationMs = effectDurationMs,
                closingDurationMs = closingDurationMs,
                closingAudioPresent = closingBed != null,
            )
            // Logs whether the music was cut at the effect end or kept for the full clip while an
            // outro is present.
            if (musicBed != null && closingDurationMs > 0L) {
                Log.i(
                    TAG,
                    "music-span=${if (closingBed == null) "FULL" else "EFFECT_ONLY"} " +
                        "closingAudio=${closingBed != null}",
                )
            }
            // Music keeps its own timestamps and is cut before placement.musicTrimUs.
            musicExtractor?.let {
                copyBedTrack(
                    extractor = it,
                    track = firstTrackIndex(it, "audio/"),
                    muxer = muxer,
                    outputTrack = audioMuxerTrack,
                    presentationTimeOffsetUs = 0L,
                    exclusiveLimitUs = placement.musicTrimUs,
                )
            }
            // Closing samples are shifted so their zero lands at the effect end, and anything
            // reaching the total duration is dropped.
            closingExtractor?.let {
                copyBedTrack(
                    extractor = it,
                    track = firstTrackIndex(it, "audio/"),
                    muxer = muxer,
                    outputTrack = audioMuxerTrack,
                    presentationTimeOffsetUs = placement.closingStartUs,
                    exclusiveLimitUs = placement.totalLimitUs,
                )
            }
        } finally {
            runCatching { videoExtractor.release() }
            runCatching { musicExtractor?.release() }
            runCatching { closingExtractor?.release() }
            // Stop comes after releasing the extractors, and each release step is wrapped so that
            // one failure does not skip the rest.
            if (muxerStarted) runCatching { muxer.stop() }
            runCatching { muxer.release() }
        }
    }

    /**
     * first throws NoSuchElementException when no track's MIME starts with the prefix; this is how
     * a bed or video without the expected track fails.
     */
    private fun firstTrackIndex(extractor: MediaExtractor, mimePrefix: String): Int {
        return (0 until extractor.trackCount).first { index ->
            extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true
        }
    }

    /**
     * Unlike copyTrack, it adds a fixed time offset and stops at the first sample whose shifted
     * time reaches the limit, so the limit itself is excluded.
     */
    private fun copyBedTrack(
        extractor: MediaExtractor,
        track: Int,
        muxer: MediaMuxer,
        outputTrack: Int,
        presentationTimeOffsetUs: Long,
        exclusiveLimitUs: Long,
    ) {
        extractor.selectTrack(track)
        val buffer = ByteBuffer.allocateDirect(BUFFER_SIZE_BYTES)
        val bufferInfo = MediaCodec.BufferInfo()

        while (true) {
            buffer.clear()
            val bytesRead = extractor.readSampleData(buffer, 0)
            if (bytesRead < 0) break
            // With offset 3,000,000 µs, a bed sample at 40,000 µs lands at 3,040,000 µs on the
            // output track.
            val presentationTimeUs = extractor.sampleTime + presentationTimeOffsetUs
            // Reading stops at the first sample past the limit rather than skipping it, which
            // relies on extractor samples coming in time order.
            if (presentationTimeUs >= exclusiveLimitUs) break
            bufferInfo.offset = 0
            bufferInfo.size = bytesRead
            bufferInfo.presentationTimeUs = presentationTimeUs
            bufferInfo.flags = extractor.sampleFlags
            muxer.writeSampleData(outputTrack, buffer, bufferInfo)
            extractor.advance()
        }
    }

    /**
     * Interleaved 16-bit samples with their rate and channel count; one frame holds one sample per
     * channel.
     */
    private data class Pcm(
        val sampleRate: Int,
        val channels: Int,
        val samples: ShortArray,
    ) {
        /**
         * Guarded against zero channels so no division by zero can occur.
         */
        val frameCount: Int
            get() = if (channels <= 0) 0 else samples.size / channels
    }

    /**
     * Rounds after applying the gain and clamps to the 16-bit range before narrowing.
     */
    private fun scale(value: Short, gain: Float): Short {
        return (value * gain).roundToInt()
            .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
            .toShort()
    }

    /**
     * Returns an empty stereo Pcm when the file has no audio track. The rate, channel count and
     * sample encoding are taken from the output format once the decoder reports it, since they can
     * differ from the container's track format.
     */
    private fun decodeAudio(file: File, maxDurationUs: Long): Pcm {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        try {
            extractor.setDataSource(file.absolutePath)
            // Files without audio give an empty result rather than an exception, which
            // prepareClosingBed turns into a silent outcome.
            val track = (0 until extractor.trackCount).firstOrNull { index ->
                extractor.getTrackFormat(index).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            } ?: return Pcm(TARGET_SAMPLE_RATE, TARGET_CHANNELS, ShortArray(0))

            extractor.selectTrack(track)
            val format = extractor.getTrackFormat(track)
            val mime = format.getString(MediaFormat.KEY_MIME)
                ?: return Pcm(TARGET_SAMPLE_RATE, TARGET_CHANNELS, ShortArray(0))
            codec = MediaCodec.createDecoderByType(mime)
            codec.configure(format, null, null, 0)
            codec.start()

            // These start from the track format and are replaced if the decoder announces a
            // different output format.
            var outputSampleRate = format.intOr(MediaFormat.KEY_SAMPLE_RATE, TARGET_SAMPLE_RATE)
            var outputChannels = format.intOr(MediaFormat.KEY_CHANNEL_COUNT, TARGET_CHANNELS).coerceAtLeast(1)
            var outputEncoding = AudioFormat.ENCODING_PCM_16BIT
            val result = ShortArrayBuilder()
            val bufferInfo = MediaCodec.BufferInfo()
            var inputDone = false
            var outputDone = false

            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("Audio input buffer no disponible.")
                        inputBuffer.clear()
                        val sampleTimeUs = extractor.sampleTime
                        // Stop feeding once the source ends or the requested duration is covered.
                        if (sampleTimeUs < 0L || sampleTimeUs >= maxDurationUs) {
                            // A zero-length buffer flagged end-of-stream tells the decoder no more
                            // input is coming; its output loop then ends when that flag comes back
                            // out.
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                sampleTimeUs.coerceAtLeast(0L),
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            // A negative read means the extractor has no more data even though
                            // sampleTime looked valid, and is handled the same way as end of
                            // source.
                            val bytesRead = extractor.readSampleData(inputBuffer, 0)
                            if (bytesRead >= 0) {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    bytesRead,
                                    sampleTimeUs,
                                    extractor.sampleFlags,
                                )
                                extractor.advance()
                            } else {
                                codec.queueInputBuffer(
                                    inputIndex,
                                    0,
                                    0,
                                    sampleTimeUs,
                                    MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                                )
                                inputDone = true
                            }
                        }
                    }
                }

                // Input and output are interleaved within one loop, each waiting at most 10 ms, so
                // neither side stalls while the other has work.
                when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                    // Decoders may report the real PCM layout only here; later buffers are read
                    // with these values.
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        val outputFormat = codec.outputFormat
                        outputSampleRate = outputFormat.intOr(MediaFormat.KEY_SAMPLE_RATE, outputSampleRate)
                        outputChannels = outputFormat.intOr(MediaFormat.KEY_CHANNEL_COUNT, outputChannels)
                            .coerceAtLeast(1)
                        outputEncoding = outputFormat.intOr(
                            MediaFormat.KEY_PCM_ENCODING,
                            AudioFormat.ENCODING_PCM_16BIT,
                        )
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    in 0..Int.MAX_VALUE -> {
                        // Output buffers are viewed in native byte order, as MediaCodec delivers
                        // raw PCM.
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                        if (outputBuffer != null && bufferInfo.size > 0) {
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            outputBuffer.order(ByteOrder.nativeOrder())
                            // Float PCM is clamped to -1..1 and scaled by 32,767, so 0.5 becomes
                            // 16,384 after rounding.
                            if (outputEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                                val floatBuffer = outputBuffer.asFloatBuffer()
                                while (floatBuffer.hasRemaining()) {
                                    val value = floatBuffer.get().coerceIn(-1f, 1f)
                                    result.add((value * Short.MAX_VALUE).roundToInt().toShort())
                                }
                            } else {
                                val shortBuffer = outputBuffer.asShortBuffer()
                                while (shortBuffer.hasRemaining()) result.add(shortBuffer.get())
                            }
                        }
                        // The end-of-stream flag may arrive on a buffer that also carries data, so
                        // the data is read before this flag ends the loop.
                        outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }

            // The last announced rate and channel count are kept alongside the samples so
            // resampling interprets them correctly.
            return Pcm(outputSampleRate, outputChannels, result.toArray())
        } finally {
            codec?.let {
                runCatching { it.stop() }
                runCatching { it.release() }
            }
            runCatching { extractor.release() }
        }
    }

    // Linear interpolation to the target rate; mono sources are duplicated to both channels.
    private fun resampleStereo(source: Pcm, targetRate: Int): ShortArray {
        // Empty input or an unknown rate yields an empty array, which the music path reports as
        // undecodable audio and the closing path treats as no bed.
        if (source.frameCount <= 0 || source.sampleRate <= 0) return ShortArray(0)
        // Output length scales by the rate ratio: 48,000 source frames at 48 kHz become 44,100
        // frames at 44.1 kHz.
        val outputFrames = ((source.frameCount.toDouble() * targetRate) / source.sampleRate)
            .roundToInt()
            .coerceAtLeast(1)
        val output = ShortArray(outputFrames * TARGET_CHANNELS)
        for (frame in 0 until outputFrames) {
            // Maps each output frame back to a fractional source position: at 48 kHz to 44.1 kHz,
            // output frame 1 reads source position 1.0884.
            val sourcePosition = frame.toDouble() * source.sampleRate / targetRate.toDouble()
            // Both neighbour indices are clamped to the last frame, so the final output frames
            // repeat the last sample instead of reading past the end.
            val leftFrame = floor(sourcePosition).toInt().coerceIn(0, source.frameCount - 1)
            val rightFrame = (leftFrame + 1).coerceAtMost(source.frameCount - 1)
            // For position 1.0884 the fraction is 0.0884, weighting frame 1 at about 91% and frame
            // 2 at about 9%.
            val fraction = (sourcePosition - leftFrame).toFloat()
            for (channel in 0 until TARGET_CHANNELS) {
                val left = sampleForChannel(source, leftFrame, channel)
                val right = sampleForChannel(source, rightFrame, channel)
                output[frame * TARGET_CHANNELS + channel] = (left + (right - left) * fraction)
                    .roundToInt()
                    .coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
                    .toShort()
            }
        }
        return output
    }

    private fun sampleForChannel(source: Pcm, frame: Int, outputChannel: Int): Float {
        // Mono is copied to both outputs, and any source with more than two channels keeps only
        // its first two.
        val sourceChannel = if (source.channels == 1 || outputChannel >= source.channels) 0 else outputChannel
        return source.samples[frame * source.channels + sourceChannel].toFloat()
    }

    /**
     * Encodes interleaved PCM to AAC-LC at 160 kbps in an MP4 container. The muxer track is
     * created only when the encoder reports its output format, and samples may be written only
     * after that.
     */
    private fun encodeAacM4a(samples: ShortArray, sampleRate: Int, channels: Int, output: File) {
        if (output.exists()) output.delete()
        val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
        // These settings are shared by every bed, which lets the mux take one bed's format for the
        // combined audio track.
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels).apply {
            setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC)
            setInteger(MediaFormat.KEY_BIT_RATE, 160_000)
            setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 16 * 1024)
        }
        val muxer = MediaMuxer(output.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        val bufferInfo = MediaCodec.BufferInfo()
        var muxerTrack = -1
        var muxerStarted = false
        // Counts shorts, not frames, already queued to the encoder.
        var inputIndexCursor = 0
        var inputDone = false
        var outputDone = false

        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            codec.start()

            while (!outputDone) {
                if (!inputDone) {
                    val inputIndex = codec.dequeueInputBuffer(CODEC_TIMEOUT_US)
                    if (inputIndex >= 0) {
                        val inputBuffer = codec.getInputBuffer(inputIndex)
                            ?: throw IllegalStateException("AAC input buffer no disponible.")
                        inputBuffer.clear()
                        inputBuffer.order(ByteOrder.nativeOrder())
                        val shortBuffer = inputBuffer.asShortBuffer()
                        // Each input buffer takes as many shorts as fit, so a 16 KiB buffer holds
                        // 8,192 shorts of 2-channel audio, or 4,096 frames.
                        val count = minOf(samples.size - inputIndexCursor, shortBuffer.remaining())
                        // Once all samples are queued, an empty end-of-stream buffer finishes the
                        // input side.
                        if (count <= 0) {
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                0,
                                (inputIndexCursor / channels) * 1_000_000L / sampleRate,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM,
                            )
                            inputDone = true
                        } else {
                            shortBuffer.put(samples, inputIndexCursor, count)
                            // The timestamp is the first queued frame in microseconds: a cursor of
                            // 88,200 shorts in stereo is 44,100 frames, which at 44,100 Hz is
                            // 1,000,000 µs.
                            codec.queueInputBuffer(
                                inputIndex,
                                0,
                                count * Short.SIZE_BYTES,
                                (inputIndexCursor / channels) * 1_000_000L / sampleRate,
                                0,
                            )
                            inputIndexCursor += count
                        }
                    }
                }

                // The same bounded-wait loop as decoding: feed input, then drain any ready output,
                // until the end-of-stream buffer comes out.
                when (val outputIndex = codec.dequeueOutputBuffer(bufferInfo, CODEC_TIMEOUT_US)) {
                    MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The encoder's output format carries the codec-specific data the MP4
                        // track needs, so the muxer is started here and not earlier.
                        muxerTrack = muxer.addTrack(codec.outputFormat)
                        muxer.start()
                        muxerStarted = true
                    }
                    MediaCodec.INFO_TRY_AGAIN_LATER -> Unit
                    in 0..Int.MAX_VALUE -> {
                        val outputBuffer = codec.getOutputBuffer(outputIndex)
                            ?: throw IllegalStateException("AAC output buffer no disponible.")
                        // Codec config data is carried by the track format, not written as a sample.
                        val isCodecConfig = bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0
                        if (isCodecConfig) bufferInfo.size = 0
                        if (bufferInfo.size > 0) {
                            // Real encoded data arriving before the format-change event is treated
                            // as an error, since there is no track to write it to yet.
                            if (!muxerStarted || muxerTrack < 0) throw IllegalStateException("Muxer AAC no iniciado.")
                            outputBuffer.position(bufferInfo.offset)
                            outputBuffer.limit(bufferInfo.offset + bufferInfo.size)
                            muxer.writeSampleData(muxerTrack, outputBuffer, bufferInfo)
                        }
                        // End-of-stream is checked after any data in the same buffer has been
                        // written.
                        outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
                        codec.releaseOutputBuffer(outputIndex, false)
                    }
                }
            }
        } finally {
            // The codec and muxer are each released inside runCatching so cleanup continues after
            // a failure; stop() on the muxer runs only if it was started.
            runCatching { codec.stop() }
            runCatching { codec.release() }
            if (muxerStarted) runCatching { muxer.stop() }
            runCatching { muxer.release() }
        }
    }

    /**
     * Copies compressed samples unchanged with their original timestamps; with a null limit it
     * runs to the end of the track, and a given limit is inclusive.
     */
    private fun copyTrack(
        extractor: MediaExtractor,
        track: Int,
        muxer: MediaMuxer,
        outputTrack: Int,
        maxPresentationTimeUs: Long? = null,
    ) {
        extractor.selectTrack(track)
        val buffer = ByteBuffer.allocateDirect(BUFFER_SIZE_BYTES)
        val bufferInfo = MediaCodec.BufferInfo()
        while (true) {
            buffer.clear()
            val bytesRead = extractor.readSampleData(buffer, 0)
            if (bytesRead < 0) break
            val presentationTimeUs = extractor.sampleTime
            // Samples exactly at the limit are still written, unlike copyBedTrack, whose limit is
            // exclusive.
            if (maxPresentationTimeUs != null && presentationTimeUs > maxPresentationTimeUs) break
            bufferInfo.offset = 0
            bufferInfo.size = bytesRead
            bufferInfo.presentationTimeUs = presentationTimeUs
            bufferInfo.flags = extractor.sampleFlags
            muxer.writeSampleData(outputTrack, buffer, bufferInfo)
            extractor.advance()
        }
    }

    /**
     * Avoids the exception getInteger throws for absent keys by returning the fallback instead.
     */
    private fun MediaFormat.intOr(key: String, fallback: Int): Int {
        return if (containsKey(key)) getInteger(key) else fallback
    }

    /**
     * A growable buffer for decoded shorts, used because the decoded length is unknown until end
     * of stream.
     */
    private class ShortArrayBuilder(initialCapacity: Int = 16 * 1024) {
        private var size = 0
        private var values = ShortArray(initialCapacity)

        fun add(value: Short) {
            // Capacity doubles when full, from 16,384 to 32,768 to 65,536 shorts and so on, so
            // appends stay cheap on average.
            if (size == values.size) values = values.copyOf(values.size * 2)
            values[size++] = value
        }

        /**
         * Trims to the filled length, so unused capacity never reaches callers.
         */
        fun toArray(): ShortArray = values.copyOf(size)
    }

    /**
     * Constants and timing helpers shared by all instances; the lock is one object per process.
     */
    companion object {
        private const val TAG = "SmileBoomerangAudio"
        private const val TARGET_SAMPLE_RATE = 44_100
        private const val TARGET_CHANNELS = 2
        /**
         * Mixed into every cache key, so changing this value makes all existing cached beds miss
         * and be rebuilt.
         */
        private const val BED_MODEL_TAG = "R14.4.1-FIX2"
        private const val MUSIC_BED_KIND = "music"
        private const val CLOSING_BED_KIND = "closing"
        /**
         * Maximum wait in microseconds for each dequeue call, that is 10 ms.
         */
        private const val CODEC_TIMEOUT_US = 10_000L
        /**
         * Per-sample read buffer for the copy loops; every compressed sample must fit within 4
         * MiB.
         */
        private const val BUFFER_SIZE_BYTES = 4 * 1024 * 1024
        /**
         * A single lock for both bed kinds and all cache directories.
         */
        private val CACHE_LOCK = Any()

        /**
         * The music bed covers the effect plus the outro, capped at 36,000 ms, but never shorter
         * than the effect.
         */
        fun musicBedDurationMillis(settings: BoomerangSettings): Long {
            val effectDurationMs = BoomerangProfile.expectedDurationMillis(
                BoomerangProfile.sourceSampleCount(settings.effectiveRecordingMillis),
                settings,
            )
            // Without an outro the bed is exactly the expected effect length.
            if (!settings.usesOutro) return effectDurationMs
            val maxDurationMs = 36_000L
            // An outro with no positive known duration gets the full 36,000 ms bed, which the mux
            // later trims to the actual total.
            val rawClosingDurationMs = settings.closingVideoDurationSeconds
                ?.takeIf { it > 0.0 }
                ?.let { (it * 1000.0).roundToInt().toLong() }
                ?: return maxDurationMs
            // An effect of 4,000 ms plus a 5.5 s outro gives 9,500 ms. If the effect alone exceeds
            // 36,000 ms, the final floor returns the effect length.
            return (effectDurationMs + rawClosingDurationMs).coerceAtMost(maxDurationMs)
                .coerceAtLeast(effectDurationMs)
        }

        // Rounds the closing duration to whole frames at 30 fps.
        fun closingBedDurationMillis(closingSourceDurationMs: Long): Long {
            // Source durations are clamped to 0..36,000 ms before rounding.
            val safeSourceDurationMs = closingSourceDurationMs.coerceIn(
                0L,
                36_000L,
            )
            // Sources under 100 ms give 0, which makes prepareClosingBed return null, so no
            // closing bed is made.
            if (safeSourceDurationMs < 100L) return 0L
            // If OUTPUT_FPS is 30, 1,234 ms is 37.02 frames, which rounds to 37.
            val frames = ((safeSourceDurationMs * BoomerangProfile.OUTPUT_FPS) / 1000.0)
                .roundToInt()
                .coerceAtLeast(1)
            // Integer division truncates: 37 frames × 1,000 / 30 gives 1,233 ms.
            return frames * 1000L / BoomerangProfile.OUTPUT_FPS
        }

        /**
         * Negative durations are treated as zero. Both closing values are set even when no closing
         * bed exists; only musicTrimUs depends on closingAudioPresent.
         */
        fun audioBedPlacement(
            effectDurationMs: Long,
            closingDurationMs: Long,
            closingAudioPresent: Boolean = true,
        ): AudioBedPlacement {
            // Milliseconds become microseconds to match MediaMuxer timestamps: 3,000 ms is
            // 3,000,000 µs.
            val effectDurationUs = effectDurationMs.coerceAtLeast(0L) * 1_000L
            val totalDurationUs = effectDurationUs + closingDurationMs.coerceAtLeast(0L) * 1_000L
            // Music stops where the closing audio starts; without closing audio it runs to the end.
            return AudioBedPlacement(
                musicTrimUs = if (closingDurationMs > 0L && closingAudioPresent) {
                    // With a 3,000 ms effect and 2,000 ms closing, music stops at 3,000,000 µs,
                    // closing starts there, and both are cut at 5,000,000 µs. Without closing
                    // audio, music runs to 5,000,000 µs.
                    effectDurationUs
                } else {
                    totalDurationUs
                },
                closingStartUs = effectDurationUs,
                totalLimitUs = totalDurationUs,
            )
        }
    }
}
