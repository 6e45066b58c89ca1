/*
 * Runs a phase-driven video message flow: the activity reads a mode from its intent and hands it
 * to VideoMessageScreen, which loads the active event, asks for camera and microphone access,
 * binds a camera controller to one shared PreviewView, then runs countdown, recording, review and
 * save. All flow state is remembered Compose state. Three LaunchedEffects react to it: a one-time
 * setup, a camera rebind whenever permissions, event, mode or mirror setting change, and a
 * countdown-to-recording sequence keyed on the phase. The layout swaps the live preview for
 * looping playback of the recorded file during review, and overlays a per-phase message and
 * control panel. The controller is released when the screen leaves composition.
 */
package com.tellalin.smilebooth.ui.videomessage

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.VideoView
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.ui.theme.SmileBoothTheme
import com.tellalin.smilebooth.videomessage.VideoMessageCameraController
import com.tellalin.smilebooth.videomessage.VideoMessageMode
import com.tellalin.smilebooth.videomessage.VideoMessagePolicy
import com.tellalin.smilebooth.videomessage.VideoMessageRecord
import java.io.File
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Host para las pantallas de video mensaje.
 *
 * La activity toma el modo desde el extra [EXTRA_MODE]; cualquier valor
 * distinto de "signature" usa el modo clásico. El composable
 * [VideoMessageScreen] maneja toda la UI.
 */
class VideoMessageActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val modeStr = intent?.getStringExtra(EXTRA_MODE)
        val mode = if (modeStr == "signature") VideoMessageMode.SIGNATURE_CAM
        else VideoMessageMode.CLASSIC

        // onClose finishes the activity, so every back or "Volver al menú" button in the screen
        // ends it.
        setContent {
            SmileBoothTheme {
                VideoMessageScreen(initialMode = mode, onClose = { finish() })
            }
        }
    }

    companion object {
        /**
         * Intent extra key whose value "signature" selects SIGNATURE_CAM.
         */
        const val EXTRA_MODE = "smilebooth.videoMessageMode"
    }
}

/**
 * Owns the whole recording state machine; the composable's locals, not the activity, decide which
 * phase is shown and which controller calls are made.
 */
@Composable
fun VideoMessageScreen(initialMode: VideoMessageMode, onClose: () -> Unit) {
    val context = LocalContext.current
    val owner = LocalLifecycleOwner.current
    val application = context.applicationContext as SmileBoothApplication
    val scope = rememberCoroutineScope()
    // Remembered so recompositions reuse one controller and one camera binding; it is built with
    // the application context rather than the composition's context.
    val controller = remember { VideoMessageCameraController(context.applicationContext) }
    // A single PreviewView is reused by the preview AndroidView and passed to every bind call, so
    // rebinding keeps drawing to the same surface; FILL_CENTER crops the camera frame to fill the
    // view.
    val previewView = remember {
        PreviewView(context).apply {
            scaleType = PreviewView.ScaleType.FILL_CENTER
        }
    }
    var activeEvent by remember { mutableStateOf<PhotoboothEvent?>(null) }
    // Starts at LOADING and leaves it only through setup, the permission result or the camera's
    // onReady.
    var phase by remember { mutableStateOf(VideoMessagePhase.LOADING) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var hasPermissions by remember { mutableStateOf(false) }
    var cameraReady by remember { mutableStateOf(false) }
    // Auto-stop limit; onProgress compares elapsed milliseconds against this times 1000, so 30
    // gives a 30_000 ms cap.
    var selectedDurationSeconds by remember { mutableIntStateOf(30) }
    var mode by remember { mutableStateOf(initialMode) }
    var signatureMirrorCorrection by remember { mutableStateOf(true) }
    var signatureAudioEnabled by remember { mutableStateOf(true) }
    // Reset to 3 each time COUNTDOWN is entered, so a cancelled countdown never resumes from a
    // lower number.
    var countdownSecondsRemaining by remember { mutableIntStateOf(3) }
    var recordingElapsedMillis by remember { mutableLongStateOf(0L) }
    var review by remember { mutableStateOf<VideoMessageRecord?>(null) }
    // Ensures stopRecording is called at most once per recording, whether by the auto-stop in
    // onProgress or the Stop button; reset just before each startRecording.
    var recordingStopRequested by remember { mutableStateOf(false) }

    // Both permissions are required; if either is denied the flag is false and no binding happens.
    fun refreshPermissionState() {
        hasPermissions = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
    }

    // The callback ignores the returned map and rereads the real grant state; on success it leaves
    // the phase alone, because the binding effect keyed on hasPermissions then runs and its
    // onReady moves LOADING to READY.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        refreshPermissionState()
        if (!hasPermissions) {
            errorMessage = "Video Mensajes necesita permiso de c\u00e1mara y micr\u00f3fono."
            phase = VideoMessagePhase.ERROR
        }
    }

    // One-time setup on first composition.
    LaunchedEffect(Unit) {
        refreshPermissionState()
        val repository = application.container.eventRepository
        // Loads events only when none are held yet, so reopening the screen does not reload them.
        if (repository.events.value.isEmpty()) {
            repository.load()
        }
        // first() suspends until activeEvent emits and takes that single value; later changes to
        // the active event are not followed by this screen.
        activeEvent = application.container.eventRepository.activeEvent.first()
        if (activeEvent == null) {
            errorMessage = "Selecciona un evento activo antes de abrir Video Mensajes."
            phase = VideoMessagePhase.ERROR
            return@LaunchedEffect
        }

        // Without permissions the phase stays LOADING while the request is shown; with them it
        // jumps straight to READY, and the Start button is still held back by cameraReady.
        if (!hasPermissions) {
            permissionLauncher.launch(
                arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            )
        } else {
            phase = VideoMessagePhase.READY
        }
    }

    // Relaunched whenever any key changes, e.g. flipping the mirror switch in READY rebinds the
    // camera with the new mirroring.
    LaunchedEffect(hasPermissions, activeEvent, mode, signatureMirrorCorrection) {
        val selectedEvent = activeEvent
        if (hasPermissions && selectedEvent != null) {
            // Disables the Start button until the new binding reports ready.
            cameraReady = false
            controller.bind(
                owner = owner,
                previewView = previewView,
                captureSettings = selectedEvent.captureSettings,
                mirrorRecording = VideoMessagePolicy.shouldMirrorRecording(mode, signatureMirrorCorrection),
                onReady = {
                    cameraReady = true
                    if (phase == VideoMessagePhase.LOADING || phase == VideoMessagePhase.ERROR) {
                        // onReady only promotes from LOADING or ERROR, so a late ready signal
                        // never pulls the screen out of COUNTDOWN, RECORDING or REVIEW; clearing
                        // the message lets a rebind recover from an earlier error.
                        errorMessage = null
                        phase = VideoMessagePhase.READY
                    }
                },
                onError = { message ->
                    errorMessage = message
                    phase = VideoMessagePhase.ERROR
                },
            )
        }
    }

    // Keyed on phase, so leaving COUNTDOWN (Cancel or an error) cancels this coroutine before it
    // reaches startRecording.
    LaunchedEffect(phase) {
        if (phase != VideoMessagePhase.COUNTDOWN) return@LaunchedEffect
        countdownSecondsRemaining = 3
        // Ticks 3 → 2 → 1 → 0 with one-second delays, about three seconds in all; the phase check
        // is a second guard next to the cancellation.
        while (countdownSecondsRemaining > 0 && phase == VideoMessagePhase.COUNTDOWN) {
            delay(1_000)
            countdownSecondsRemaining -= 1
        }
        // Re-checked after the loop so a cancel during the last delay does not start a recording.
        if (phase == VideoMessagePhase.COUNTDOWN) {
            val selectedEvent = activeEvent ?: return@LaunchedEffect
            // Clears the timer and the stop guard from any previous take before recording begins.
            recordingElapsedMillis = 0L
            recordingStopRequested = false
            // The callbacks drive the rest of the flow: onStarted moves to RECORDING, onFinished
            // stores the record and moves to REVIEW, onError shows the message.
            controller.startRecording(
                event = selectedEvent,
                mode = mode,
                audioEnabled = VideoMessagePolicy.shouldEnableAudio(mode, signatureAudioEnabled),
                mirrorRecording = VideoMessagePolicy.shouldMirrorRecording(mode, signatureMirrorCorrection),
                onStarted = {
                    phase = VideoMessagePhase.RECORDING
                },
                onProgress = { elapsed ->
                    recordingElapsedMillis = elapsed
                    // Stops automatically once the selected duration is reached.
                    if (elapsed >= selectedDurationSeconds * 1000L && !recordingStopRequested) {
                        // With 30 seconds selected, the first progress tick at or past 30_000 ms
                        // sets the guard and stops; later ticks and a Stop tap then do nothing.
                        recordingStopRequested = true
                        controller.stopRecording()
                    }
                },
                onFinished = { record ->
                    review = record
                    phase = VideoMessagePhase.REVIEW
                },
                onError = { message ->
                    errorMessage = message
                    phase = VideoMessagePhase.ERROR
                },
            )
        }
    }

    // Frees the camera controller when the screen leaves composition, e.g. when the activity
    // finishes.
    DisposableEffect(Unit) {
        onDispose {
            controller.release()
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.TopStart,
    ) {
        // During REVIEW and SAVED the recorded file is played back in place of the live preview.
        if (phase == VideoMessagePhase.REVIEW || phase == VideoMessagePhase.SAVED) {
            val record = review
            if (record != null) {
                AndroidView(
                    factory = { ctx ->
                        VideoView(ctx).apply {
                            // Playback starts only once the player is prepared, and loops until
                            // the view is removed.
                            setVideoPath(record.filePath)
                            setOnPreparedListener { player ->
                                player.isLooping = true
                                start()
                            }
                        }
                    },
                    update = { videoView: VideoView ->
                        if (videoView.tag != record.filePath) {
                            videoView.tag = record.filePath
                            videoView.setVideoPath(record.filePath)
                            videoView.setOnPreparedListener { player ->
                                player.isLooping = true
                                videoView.start()
                            }
                        }
                    },
                    modifier = Modifier.fillMaxSize(),
                )
            }
        } else {
            // The factory returns the remembered previewView instead of creating one, so the bound
            // camera surface survives leaving and re-entering this branch.
            AndroidView(
                factory = { previewView },
                modifier = Modifier.fillMaxSize(),
            )
        }

        // SpaceBetween pins the header to the top, the phase message to the middle and the control
        // panel to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(24.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.58f), RoundedCornerShape(22.dp))
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedButton(onClick = onClose, shape = RoundedCornerShape(24.dp)) { Text("Volver") }
                Column(
                    modifier = Modifier.weight(1f),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(
                        activeEvent?.name ?: "SmileBooth",
                        color = Color.White,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Text(
                        if (mode == VideoMessageMode.SIGNATURE_CAM) "SIGNATURE CAM" else "VIDEO MENSAJE",
                        color = if (mode == VideoMessageMode.SIGNATURE_CAM) Color(0xFF5FE4D2) else Color(0xFFFF6A7A),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                // Gives the right end of the header a small weighted gap (0.18 against the titles'
                // 1).
                Spacer(Modifier.height(1.dp).weight(0.18f))
            }

            // READY shows no centre message, leaving the preview unobstructed.
            when (phase) {
                VideoMessagePhase.LOADING -> CenterMessage("Preparando cámara…", large = false)
                // coerceAtLeast(1) keeps "1" on screen in the gap after the counter hits 0 and
                // before onStarted switches to RECORDING.
                VideoMessagePhase.COUNTDOWN -> CenterMessage(countdownSecondsRemaining.coerceAtLeast(1).toString(), large = true)
                // Elapsed milliseconds are truncated to whole seconds, e.g. 12_900 shows as 12s.
                VideoMessagePhase.RECORDING -> CenterMessage("●  GRABANDO  ${(recordingElapsedMillis / 1_000).toInt()}s", large = false)
                VideoMessagePhase.REVIEW -> CenterMessage("¿Quedó bien el video?", large = false)
                VideoMessagePhase.SAVED -> CenterMessage("Video mensaje guardado ✓", large = false)
                VideoMessagePhase.ERROR -> CenterMessage(errorMessage ?: "Error de Video Mensajes", large = false)
                VideoMessagePhase.READY -> Unit
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color.Black.copy(alpha = 0.70f), RoundedCornerShape(28.dp))
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                when (phase) {
                    VideoMessagePhase.LOADING -> {
                        Spacer(Modifier.height(4.dp))
                    }
                    VideoMessagePhase.READY -> {
                        Text(
                            if (mode == VideoMessageMode.SIGNATURE_CAM) "Signature Cam" else "Video Mensajes",
                            color = Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.titleLarge,
                        )
                        Text(activeEvent?.name.orEmpty(), color = Color.White.copy(alpha = 0.86f), style = MaterialTheme.typography.titleMedium)
                        Text("✓  Cámara y micrófono listos", color = Color(0xFF35D46A), fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodyMedium)
                        if (mode == VideoMessageMode.SIGNATURE_CAM) {
                            Text(
                                "Firma, dibuja o escribe sobre el vidrio mirando hacia la cámara.",
                                color = Color.White.copy(alpha = 0.86f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                            ToggleSettingRow(
                                label = "Corregir escritura (espejo)",
                                checked = signatureMirrorCorrection,
                                onCheckedChange = { signatureMirrorCorrection = it },
                            )
                            ToggleSettingRow(
                                label = "Grabar audio",
                                checked = signatureAudioEnabled,
                                onCheckedChange = { signatureAudioEnabled = it },
                            )
                        }
                        // Only sets COUNTDOWN; the phase-keyed effect runs the countdown and
                        // starts recording. Enabled only after onReady with permissions granted.
                        Button(
                            onClick = { phase = VideoMessagePhase.COUNTDOWN },
                            enabled = cameraReady && hasPermissions,
                            modifier = Modifier.fillMaxWidth().height(68.dp),
                            shape = RoundedCornerShape(34.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF424A),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text("●  Empezar a grabar", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                    VideoMessagePhase.COUNTDOWN -> {
                        // Returning to READY cancels the countdown effect, so no recording is
                        // started.
                        OutlinedButton(
                            onClick = {
                                phase = VideoMessagePhase.READY
                            },
                            modifier = Modifier.fillMaxWidth().height(58.dp),
                            shape = RoundedCornerShape(29.dp),
                        ) {
                            Text("Cancelar cuenta regresiva", fontWeight = FontWeight.Bold)
                        }
                    }
                    VideoMessagePhase.RECORDING -> {
                        // Shares the stop guard with the auto-stop, so repeated taps call
                        // stopRecording once.
                        Button(
                            onClick = {
                                if (!recordingStopRequested) {
                                    recordingStopRequested = true
                                    controller.stopRecording()
                                }
                            },
                            modifier = Modifier.fillMaxWidth().height(68.dp),
                            shape = RoundedCornerShape(34.dp),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = Color(0xFFFF424A),
                                contentColor = Color.White,
                            ),
                        ) {
                            Text("■  Detener", fontWeight = FontWeight.ExtraBold, style = MaterialTheme.typography.titleLarge)
                        }
                    }
                    VideoMessagePhase.REVIEW -> {
                        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                            // Repeat deletes the recorded file before returning to READY,
                            // discarding the take.
                            OutlinedButton(
                                onClick = {
                                    review?.filePath?.let { path -> File(path).delete() }
                                    review = null
                                    recordingElapsedMillis = 0L
                                    phase = VideoMessagePhase.READY
                                },
                                modifier = Modifier.weight(1f).height(58.dp),
                                shape = RoundedCornerShape(29.dp),
                            ) {
                                Text("Repetir", fontWeight = FontWeight.Bold)
                            }
                            // Does nothing without both an active event and a record; otherwise
                            // saving runs in the screen's coroutine scope, and saveVideoMessage
                            // receives setters so it can change the phase and the error text.
                            Button(
                                onClick = {
                                    val eventToSave = activeEvent ?: return@Button
                                    val record = review ?: return@Button
                                    scope.launch {
                                        saveVideoMessage(
                                            application = application,
                                            event = eventToSave,
                                            record = record,
                                            setPhase = { phase = it },
                                            setError = { errorMessage = it },
                                        )
                                    }
                                },
                                modifier = Modifier.weight(1f).height(58.dp),
                                shape = RoundedCornerShape(29.dp),
                            ) {
                                Text("Usar", fontWeight = FontWeight.Bold)
                            }
                        }
                    }
                    VideoMessagePhase.SAVED -> {
                        // Clears the review without deleting the file, unlike Repeat, and returns
                        // to READY for a new take.
                        Button(
                            onClick = {
                                review = null
                                recordingElapsedMillis = 0L
                                phase = VideoMessagePhase.READY
                            },
                            modifier = Modifier.fillMaxWidth().height(60.dp),
                            shape = RoundedCornerShape(30.dp),
                        ) {
                            Text("Grabar otro video", fontWeight = FontWeight.Bold)
                        }
                        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(27.dp)) {
                            Text("Volver al menú")
                        }
                    }
                    // ERROR offers only leaving the screen; no retry button is shown here.
                    VideoMessagePhase.ERROR -> {
                        OutlinedButton(onClick = onClose, modifier = Modifier.fillMaxWidth().height(54.dp), shape = RoundedCornerShape(27.dp)) {
                            Text("Volver al menú")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ToggleSettingRow(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = Color.White, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onCheckedChange)
    }
}

@Composable
private fun CenterMessage(text: String, large: Boolean = false) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.50f), RoundedCornerShape(16.dp))
            .padding(18.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            color = Color.White,
            fontWeight = FontWeight.Bold,
            style = if (large) MaterialTheme.typography.displayLarge else MaterialTheme.typography.titleLarge,
        )
    }
}
