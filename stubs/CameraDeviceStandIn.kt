/*
 * Stand-in for the camera device (plain stand-in, not CameraX): under Robolectric CameraX finds no
 * camera, so this SmileCameraEngine is created in its place when the system property
 * `smilebooth.cameraEngine` names this class. Both lenses are present; each shot is a real JPEG,
 * a plain frame whose colour changes with every shot, written where and as the CameraX engine
 * writes it (filesDir/captures/SMILE_R2_<position>_<timestamp>.jpg).
 */
package com.tellalin.smilebooth.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import androidx.camera.view.PreviewView
import androidx.lifecycle.LifecycleOwner
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.camera.CameraPositionLogic
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import com.tellalin.smilebooth.camera.PhotoHqPolicy
import com.tellalin.smilebooth.camera.SmileCameraEngine
import com.tellalin.smilebooth.events.model.CameraPosition
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow

class CameraDeviceStandIn(context: Context) : SmileCameraEngine {
    private val captureDirectory = File(context.applicationContext.filesDir, "captures")
    private val main = Handler(Looper.getMainLooper())
    private var jpegQuality = PhotoHqPolicy.profile(true).sourceJpegQuality
    private var shots = 0
    private var lastMillis = 0L

    override val status = MutableStateFlow<CameraRuntimeStatus>(CameraRuntimeStatus.Idle)
    override val availablePositions = MutableStateFlow<Set<CameraPosition>>(emptySet())
    override val position = MutableStateFlow(CameraPosition.FRONT)
    override val lensError = MutableStateFlow<String?>(null)
    override val isCapturing = MutableStateFlow(false)
    override val lastCapture = MutableStateFlow<CameraCaptureAttempt?>(null)

    override fun start(lifecycleOwner: LifecycleOwner, desiredPosition: CameraPosition) {
        availablePositions.value = setOf(CameraPosition.FRONT, CameraPosition.BACK)
        position.value = desiredPosition
        status.value = CameraRuntimeStatus.Ready
    }

    override fun attachPreview(previewView: PreviewView) = Unit

    override fun detachPreview() = Unit

    override fun stop() {
        isCapturing.value = false
        if (status.value == CameraRuntimeStatus.Ready) status.value = CameraRuntimeStatus.Idle
    }

    override fun switchCamera() {
        if (status.value != CameraRuntimeStatus.Ready || isCapturing.value) return
        position.value = CameraPositionLogic.toggle(position.value)
    }

    override fun clearLensError() {
        lensError.value = null
    }

    /** Like CameraX, the file is written later on the main thread while isCapturing is true. */
    override fun capture() {
        if (status.value != CameraRuntimeStatus.Ready || isCapturing.value) return
        isCapturing.value = true
        val shotPosition = position.value
        main.post {
            if (!isCapturing.value) return@post
            shots += 1
            val millis = maxOf(System.currentTimeMillis(), lastMillis + 1).also { lastMillis = it }
            captureDirectory.mkdirs()
            val file = File(
                captureDirectory,
                "SMILE_R2_${shotPosition.rawValue}_${SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(millis))}.jpg",
            )
            val frame = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
            frame.eraseColor(Color.HSVToColor(floatArrayOf((shots * 67 % 360).toFloat(), 0.6f, 0.9f)))
            file.outputStream().use { frame.compress(Bitmap.CompressFormat.JPEG, jpegQuality, it) }
            frame.recycle()
            lastCapture.value = CameraCaptureAttempt.Success(
                filePath = file.absolutePath,
                fileName = file.name,
                sizeBytes = file.length(),
                capturedAtMillis = millis,
                position = shotPosition,
            )
            isCapturing.value = false
        }
    }

    override fun configurePhotoHq(enabled: Boolean) {
        jpegQuality = PhotoHqPolicy.profile(enabled).sourceJpegQuality
    }

    private companion object {
        // A 4:3 frame, the sensor shape CameraX gives by default.
        const val WIDTH = 1600
        const val HEIGHT = 1200
    }
}
