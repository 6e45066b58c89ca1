package com.tellalin.smilebooth.ui.camera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.app.ActivityCompat
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellalin.smilebooth.R
import com.tellalin.smilebooth.camera.CameraCaptureAttempt
import com.tellalin.smilebooth.camera.CameraPermissionState
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import com.tellalin.smilebooth.camera.session.SessionCaptureState
import com.tellalin.smilebooth.composer.CompositionUiState
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.model.isSmileAIPhotoEnabled
import com.tellalin.smilebooth.print.PrintQueueUiState
import java.io.File
import com.tellalin.smilebooth.ui.camera.CameraScreenLabels as Labels

/**
 * Decodes the file with a power-of-two sample so its long edge stays within maxEdgePx; null when
 * the file is missing or not an image.
 */
internal fun decodeSampledBitmap(filePath: String, maxEdgePx: Int): Bitmap? = runCatching {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(filePath, bounds)
    var sample = 1
    while (maxOf(bounds.outWidth, bounds.outHeight) / sample > maxEdgePx) sample *= 2
    BitmapFactory.decodeFile(filePath, BitmapFactory.Options().apply { inSampleSize = sample })
}.getOrNull()

@Composable
fun CameraScreen(
    viewModel: CameraViewModel,
    onBack: () -> Unit,
    onOpenPrintQueue: () -> Unit,
    intent: PhotoCaptureIntent,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val permission by viewModel.permissionState.collectAsStateWithLifecycle()
    val hasAnyCamera by viewModel.hasAnyCamera.collectAsStateWithLifecycle()
    val status by viewModel.status.collectAsStateWithLifecycle()
    val position by viewModel.position.collectAsStateWithLifecycle()
    val lensError by viewModel.lensError.collectAsStateWithLifecycle()
    val isCapturing by viewModel.isCapturing.collectAsStateWithLifecycle()
    val lastCapture by viewModel.lastCapture.collectAsStateWithLifecycle()
    val event by viewModel.activeEvent.collectAsStateWithLifecycle()
    val session by viewModel.sessionState.collectAsStateWithLifecycle()
    val composition by viewModel.compositionState.collectAsStateWithLifecycle()
    val review by viewModel.reviewCapture.collectAsStateWithLifecycle()
    val credits by viewModel.smileAICreditsAvailable.collectAsStateWithLifecycle()
    val printQueue by viewModel.printQueueState.collectAsStateWithLifecycle()
    val cloudStatus by viewModel.cloudSyncStatus.collectAsStateWithLifecycle()
    var consentVisible by remember { mutableStateOf(false) }

    // The rationale flag tells a soft denial from a permanent one.
    val rationale = {
        (context as? Activity)?.let {
            ActivityCompat.shouldShowRequestPermissionRationale(it, Manifest.permission.CAMERA)
        } ?: false
    }
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        viewModel.onPermissionResult(granted, rationale())
    }
    // A grant made in the system settings is picked up when the screen resumes.
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, lifecycleEvent ->
            if (lifecycleEvent == Lifecycle.Event.ON_RESUME) viewModel.refreshPermissionState(rationale())
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        ObserverRemovalEffect(lifecycleOwner, observer)
    }
    DisposableEffect(viewModel) { LeaveCameraScreenEffect(viewModel) }
    // A position or adjustment saved on the event restarts the engine with it.
    LaunchedEffect(permission, hasAnyCamera, event?.captureSettings) {
        if (permission == CameraPermissionState.AUTHORIZED && hasAnyCamera) viewModel.startEngine(lifecycleOwner)
    }

    val start = {
        if (intent == PhotoCaptureIntent.SMILE_AI ||
            (intent == PhotoCaptureIntent.EVENT_DEFAULT && event?.isSmileAIPhotoEnabled == true)
        ) {
            consentVisible = true
        } else {
            viewModel.startSession(intent)
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color.Black).verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack, content = Labels.backIcon)
            Text(event?.name ?: status.title, color = Color.White)
        }
        val ready = composition as? CompositionUiState.Ready
        when {
            !hasAnyCamera -> {
                Text(stringResource(R.string.camera_lenses_none), color = Color.White)
                OutlinedButton(onClick = onBack, content = Labels.backButtonLabel)
            }
            permission == CameraPermissionState.NOT_DETERMINED -> {
                Text(stringResource(R.string.camera_permission_rationale), color = Color.White)
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }, content = Labels.requestPermissionButtonLabel)
            }
            permission == CameraPermissionState.DENIED -> {
                Text(stringResource(R.string.camera_permission_denied_soft), color = Color.White)
                Button(onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) }, content = Labels.requestPermissionAgainButtonLabel)
            }
            permission == CameraPermissionState.PERMANENTLY_DENIED -> {
                Text(stringResource(R.string.camera_permission_denied_permanently), color = Color.White)
                Button(onClick = {
                    context.startActivity(
                        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    )
                }, content = Labels.openSettingsButtonLabel)
            }
            ready != null -> SessionResult(viewModel, ready.result, printQueue, cloudStatus?.title, onOpenPrintQueue, onBack, start)
            else -> {
                Box(Modifier.fillMaxWidth().height(320.dp)) {
                    AndroidView(factory = { PreviewView(it).also(AttachPreviewAction(viewModel)::invoke) }, modifier = Modifier.fillMaxSize())
                    SessionOverlay(session)
                }
                DisposableEffect(viewModel) { onDispose(DetachPreviewAction(viewModel)::invoke) }
                Text("${status.title} · ${position.title}", color = Color.White)
                if (status is CameraRuntimeStatus.Failed || status == CameraRuntimeStatus.Unavailable) {
                    OutlinedButton(onClick = { viewModel.startEngine(lifecycleOwner) }, content = Labels.retryButtonLabel)
                }
                lensError?.let { message ->
                    Text(message, color = Color.Yellow)
                    TextButton(onClick = viewModel::clearLensError, content = Labels.okButtonLabel)
                }
                val sessionRunning = session is SessionCaptureState.Countdown ||
                    session is SessionCaptureState.Capturing || session is SessionCaptureState.Pausing
                val reviewCapture = review
                when {
                    reviewCapture != null -> {
                        val bitmap = remember(reviewCapture) { decodeCaptureReviewPreview(reviewCapture) }
                        bitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(240.dp)) }
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            OutlinedButton(onClick = RepeatReviewAction(viewModel)::invoke, content = Labels.repeatButtonLabel)
                            Button(onClick = ApproveReviewAction(viewModel)::invoke, content = Labels.createResultButtonLabel)
                        }
                    }
                    sessionRunning -> OutlinedButton(onClick = CancelSessionAction(viewModel)::invoke) { Text("Cancelar") }
                    composition == CompositionUiState.Rendering -> Text("Creando resultado…", color = Color.White)
                    else -> Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Button(onClick = start, enabled = status == CameraRuntimeStatus.Ready, content = Labels.startSessionButtonLabel)
                        OutlinedButton(onClick = viewModel::capture, enabled = status == CameraRuntimeStatus.Ready && !isCapturing) {
                            Text(stringResource(if (isCapturing) R.string.camera_capturing else R.string.camera_capture_button))
                        }
                        OutlinedButton(onClick = SwitchCameraAction(viewModel)::invoke, content = Labels.switchCameraButtonLabel)
                    }
                }
                val failure = (session as? SessionCaptureState.Failed)?.message ?: (composition as? CompositionUiState.Failed)?.message
                failure?.let { message ->
                    Text(message, color = Color.Red)
                    TextButton(onClick = ResetSessionStateAction(viewModel)::invoke, content = Labels.clearButtonLabel)
                }
                LastCapture(lastCapture)
            }
        }
    }

    if (consentVisible) {
        AlertDialog(
            onDismissRequest = { consentVisible = false },
            title = Labels.smileAIConsentTitle,
            text = {
                Text(
                    "La foto se enviará a Smile IA para generar el resultado." +
                        (credits?.let { " Créditos disponibles: $it." } ?: "")
                )
            },
            confirmButton = {
                Button(onClick = {
                    consentVisible = false
                    viewModel.startSession(intent)
                }, content = Labels.acceptAndGenerateButtonLabel)
            },
            dismissButton = { TextButton(onClick = { consentVisible = false }, content = Labels.cancelButtonLabel) },
        )
    }
}

@Composable
private fun SessionOverlay(session: SessionCaptureState) {
    val text = when (session) {
        is SessionCaptureState.Countdown -> "${session.secondsRemaining}\nFoto ${session.shotIndex} de ${session.totalShots}"
        is SessionCaptureState.Capturing -> "Foto ${session.shotIndex} de ${session.totalShots}"
        is SessionCaptureState.Pausing -> "${session.completedShots} de ${session.totalShots} · pausa ${session.pauseSeconds} s"
        else -> return
    }
    Text(text, color = Color.White)
}

@Composable
private fun LastCapture(lastCapture: CameraCaptureAttempt?) {
    Text(stringResource(R.string.camera_last_capture_title), color = Color.White)
    when (lastCapture) {
        null -> Text(stringResource(R.string.camera_last_capture_empty), color = Color.Gray)
        is CameraCaptureAttempt.Failure -> Text(lastCapture.message, color = Color.Red)
        is CameraCaptureAttempt.Success -> {
            val thumbnail by produceState<Bitmap?>(null, lastCapture) { loadLastCaptureThumbnail(lastCapture) }
            thumbnail?.let { Image(it.asImageBitmap(), null, Modifier.height(120.dp)) }
                ?: Text(stringResource(R.string.camera_last_capture_failed), color = Color.Gray)
            val label = stringResource(if (lastCapture.hasContent) R.string.camera_jpeg_valid else R.string.camera_jpeg_empty)
            Text("${lastCapture.fileName} · ${lastCapture.sizeLabel} · $label", color = Color.White)
        }
    }
}

@Composable
private fun SessionResult(
    viewModel: CameraViewModel,
    result: SessionComposedResult,
    printQueue: PrintQueueUiState,
    cloudStatus: String?,
    onOpenPrintQueue: () -> Unit,
    onBack: () -> Unit,
    repeatSession: () -> Unit,
) {
    val context = LocalContext.current
    val preview by produceState<Bitmap?>(null, result) { loadCompositionPreview(result.preview) }
    preview?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(360.dp)) }
    result.printSheet?.let { sheet ->
        val sheetBitmap by produceState<Bitmap?>(null, sheet) { loadSheetBitmap(sheet.filePath) }
        sheetBitmap?.let { Image(it.asImageBitmap(), null, Modifier.fillMaxWidth().height(240.dp)) }
    }
    Text("${result.format.title} · ${result.gallery.sizeLabel}", color = Color.White)
    printQueueMessage(printQueue)?.let { Text(it, color = Color.White) }
    cloudStatus?.let { Text("Smile Cloud: $it", color = Color.White) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = repeatSession, content = Labels.repeatSessionButtonLabel)
        OutlinedButton(onClick = ResetSessionStateAction(viewModel)::invoke, content = Labels.newSessionButtonLabel)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = {
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", File(result.gallery.filePath))
            val send = Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            context.startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }, content = Labels.sharePhotoButtonLabel)
        if (printQueue != PrintQueueUiState.Disabled) {
            OutlinedButton(onClick = {
                // A ready or pending job goes out now; otherwise the queue is opened.
                if (printQueue is PrintQueueUiState.Ready || printQueue is PrintQueueUiState.AutoPending) {
                    SendCurrentPrintNowAction(viewModel)()
                } else {
                    onOpenPrintQueue()
                }
            }, content = Labels.printButtonLabel)
        }
    }
    Button(onClick = {
        viewModel.resetSessionState()
        onBack()
    }, content = Labels.finishButtonLabel)
}

private fun printQueueMessage(state: PrintQueueUiState): String? = when (state) {
    PrintQueueUiState.Idle, PrintQueueUiState.Disabled -> null
    PrintQueueUiState.Queuing -> "Añadiendo a la cola de impresión…"
    is PrintQueueUiState.Waiting -> "Cola de impresión: ${state.received} de ${state.required} sesiones"
    is PrintQueueUiState.Ready -> "Lista para imprimir"
    is PrintQueueUiState.AutoSending -> "Enviando a Smile Print…"
    is PrintQueueUiState.AutoSent -> "Enviada a Smile Print (${state.receiptId})"
    is PrintQueueUiState.AutoPending -> state.message
    is PrintQueueUiState.Failed -> state.message
}
