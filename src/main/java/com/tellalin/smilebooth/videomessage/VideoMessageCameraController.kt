/*
 * Binds a CameraX preview and a video recorder to a lifecycle, then records video messages into
 * one folder per event and reports each finished clip as a VideoMessageRecord. videoCapture and
 * recording are the shared state. bind must finish successfully before startRecording can run,
 * because startRecording refuses while videoCapture is null or while a recording is still open.
 * stopRecording only asks for the end, and the result arrives later through the Finalize event.
 * release drops both fields and unbinds everything from the provider.
 */
package com.tellalin.smilebooth.videomessage

import android.annotation.SuppressLint
import android.content.Context
import android.media.MediaMetadataRetriever
import androidx.camera.core.MirrorMode
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.FileOutputOptions
import androidx.camera.video.Recorder
import androidx.camera.video.Recording
import androidx.camera.video.VideoCapture
import androidx.camera.video.VideoRecordEvent
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.camera.CameraProDeviceService
import com.tellalin.smilebooth.events.model.CaptureSettings
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.File

/**
 * CameraX preview plus Recorder for video messages, bound to the event's camera. Mirroring is
 * fixed when binding; every callback runs on the main thread.
 */
class VideoMessageCameraController(context: Context) {
    private val appContext = context.applicationContext
    private val mainExecutor = ContextCompat.getMainExecutor(appContext)
    private val cameraPro = CameraProDeviceService(appContext)
    private var provider: ProcessCameraProvider? = null
    private var videoCapture: VideoCapture<Recorder>? = null
    private var recording: Recording? = null

    fun bind(
        owner: LifecycleOwner,
        previewView: PreviewView,
        captureSettings: CaptureSettings,
        mirrorRecording: Boolean,
        onReady: () -> Unit,
        onError: (String) -> Unit,
    ) {
        // Clearing videoCapture makes a later startRecording report "not ready" instead of
        // recording through a capture left from an earlier bind.
        val failed = { error: Throwable ->
            videoCapture = null
            onError("No se pudo abrir la cámara para Video Mensajes: ${error.message ?: "error de cámara"}")
        }
        // getInstance can throw before any future exists; returning through failed sends that case
        // down the same onError path as a failure inside the listener.
        val future = runCatching { ProcessCameraProvider.getInstance(appContext) }.getOrElse { return failed(it) }
        future.addListener({
            runCatching {
                // provider is stored before binding is attempted, so release can still unbind even
                // when the steps below fail.
                val current = future.get().also { provider = it }
                val adjustments = captureSettings.cameraAdjustments
                val selector = cameraPro.selectorFor(current, captureSettings.cameraPosition, adjustments.lensPreference)
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val recorder = Recorder.Builder().setQualitySelector(cameraPro.qualitySelector(adjustments)).build()
                val capture = VideoCapture.Builder(recorder)
                    .setMirrorMode(if (mirrorRecording) MirrorMode.MIRROR_MODE_ON else MirrorMode.MIRROR_MODE_OFF)
                    .build()
                // ProcessCameraProvider is process-wide, so unbinding first makes a new bind, with
                // a new selector or mirror mode, replace use cases bound earlier instead of adding
                // to them.
                current.unbindAll()
                current.bindToLifecycle(owner, selector, preview, capture)
                // Set only after bindToLifecycle returns, so a failed bind leaves it null and
                // onReady runs only on success.
                videoCapture = capture
            }.onSuccess { onReady() }.onFailure(failed)
        }, mainExecutor)
    }

    // The screen asks for RECORD_AUDIO before it can start a recording.
    @SuppressLint("MissingPermission")
    fun startRecording(
        event: PhotoboothEvent,
        mode: VideoMessageMode,
        audioEnabled: Boolean,
        mirrorRecording: Boolean,
        onStarted: () -> Unit,
        onProgress: (Long) -> Unit,
        onFinished: (VideoMessageRecord) -> Unit,
        onError: (String) -> Unit,
    ) {
        val capture = videoCapture
        // One message covers both an unbound camera and a second start while a recording is open.
        if (capture == null || recording != null) {
            onError("La cámara de Video Mensajes todavía no está lista.")
            return
        }
        // Each event gets its own folder under the app's private files dir; mkdirs leaves an
        // existing folder as it is.
        val directory = File(appContext.filesDir, "SmileBooth/VideoMessages/${event.id}").apply { mkdirs() }
        // For mode CLASSIC and event id e1 this gives SMILE_VIDEO_CLASSIC_e1_<millis>.mp4; the
        // timestamp keeps clips of the same event and mode apart.
        val fileName = "SMILE_VIDEO_${mode.name}_${event.id}_${System.currentTimeMillis()}.mp4"
        val outputFile = File(directory, fileName)
        val pending = capture.output.prepareRecording(appContext, FileOutputOptions.Builder(outputFile).build())
        // Status events report progress in milliseconds as nanos / 1_000_000, so 2_500_000_000 ns
        // becomes 2500 ms. Other event types are ignored.
        recording = (if (audioEnabled) pending.withAudioEnabled() else pending).start(mainExecutor) { recordEvent ->
            when (recordEvent) {
                is VideoRecordEvent.Start -> onStarted()
                is VideoRecordEvent.Status -> onProgress(recordEvent.recordingStats.recordedDurationNanos / 1_000_000L)
                is VideoRecordEvent.Finalize -> {
                    // The handle is cleared before onError or onFinished runs, so those callbacks
                    // can start a new recording right away.
                    recording?.close()
                    recording = null
                    // A Finalize without an error can still leave a missing or empty file; both
                    // count as failure, and the file is deleted so no empty clip remains.
                    if (recordEvent.hasError() || !outputFile.isFile || outputFile.length() == 0L) {
                        outputFile.delete()
                        onError("No se pudo grabar el Video Mensaje (${recordEvent.error}).")
                    } else {
                        val (width, height) = videoSize(outputFile)
                        onFinished(
                            VideoMessageRecord(
                                eventId = event.id,
                                eventName = event.name,
                                filePath = outputFile.absolutePath,
                                fileName = fileName,
                                width = width,
                                height = height,
                                sizeBytes = outputFile.length(),
                                durationMillis = recordEvent.recordingStats.recordedDurationNanos / 1_000_000L,
                                mode = mode,
                                audioEnabled = audioEnabled,
                                mirrorCorrectionEnabled = mirrorRecording,
                            ),
                        )
                    }
                }
                else -> Unit
            }
        }
    }

    fun stopRecording() {
        recording?.stop()
    }

    /**
     * Clearing videoCapture makes any later startRecording fail until bind runs again; runCatching
     * keeps release from throwing if unbinding fails.
     */
    fun release() {
        recording?.close()
        recording = null
        videoCapture = null
        runCatching { provider?.unbindAll() }
    }

    /** Display size of the clip, with width and height swapped for a rotated track. */
    private fun videoSize(file: File): Pair<Int, Int> {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.absolutePath)
            // Missing or non-numeric metadata reads as 0, so an unreadable clip yields 0 x 0 and a
            // rotation of 0.
            fun value(key: Int) = retriever.extractMetadata(key)?.toIntOrNull() ?: 0
            val width = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
            val height = value(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
            // A 1920 x 1080 track with rotation 90 or 270 is reported as 1080 x 1920; with
            // rotation 0 or 180 the order is kept.
            if (value(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION) % 180 != 0) height to width else width to height
        } finally {
            // Errors from release are dropped, so they cannot replace the size already computed in
            // the try block.
            runCatching { retriever.release() }
        }
    }
}
