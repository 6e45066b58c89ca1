/*
 * Renders the Smile Account screen from the account view model's uiState and forwards every user
 * action to that view model. Signed out, it shows email and password fields with a
 * login-and-activate button. With a session, it shows cloud, sync, release, delete and sign-out
 * actions instead. The device-name field and the status lines appear in both states. Smile AI
 * credits are loaded apart from the view model into local state, and a nullable local password
 * drives the delete-account dialog.
 */
package com.tellalin.smilebooth.ui.account

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.account.model.SmileAccessKind
import com.tellalin.smilebooth.ui.rememberAccountViewModel
import com.tellalin.smilebooth.ui.account.AccountScreenLabels as Labels

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(onBack: () -> Unit) {
    val viewModel = rememberAccountViewModel()
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // The email survives configuration changes, while the password below is held only in memory
    // and is not saved across them.
    var email by rememberSaveable { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // The field is keyed on the view model's device name, so when that value changes the field
    // resets to it and local edits are dropped.
    var deviceName by rememberSaveable(state.deviceName) { mutableStateOf(state.deviceName) }
    // Null hides the delete dialog; a non-null value shows it and holds the password typed so far.
    var deletePassword by remember { mutableStateOf<String?>(null) }
    var credits by remember { mutableStateOf(AccountCreditState()) }

    // The handoff URL is one-shot: it is opened in the browser once and then consumed.
    LaunchedEffect(state.cloudHandoffUrl) {
        // This runs whenever the handoff URL changes; null means there is nothing to open.
        val url = state.cloudHandoffUrl ?: return@LaunchedEffect
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        viewModel.consumeCloudHandoff()
    }
    // Smile AI credits need the account session; signed out, or when Smile AI fails, they stay empty.
    LaunchedEffect(state.isSessionConnected) {
        // This runs again whenever the connection flag flips. Signed out resets the credits to
        // empty, and any failure while loading Smile AI also falls back to empty rather than
        // showing an error.
        credits = if (!state.isSessionConnected) AccountCreditState() else runCatching {
            prepareSmileAI(context.applicationContext as SmileBoothApplication).snapshot.credits
        }.map { AccountCreditState(it.available, it.reserved, it.costPerGeneration) }.getOrDefault(AccountCreditState())
    }

    Scaffold(topBar = {
        TopAppBar(
            title = Labels.cuentaLabel,
            navigationIcon = { IconButton(onClick = onBack, content = Labels.volverIcon) },
            actions = { IconButton(onClick = viewModel::refresh, enabled = !state.isLoading, content = Labels.sincronizarIcon) }
        )
    }) { padding ->
        Column(
            Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // One bar covers both the initial load and a running action.
            if (state.isLoading || state.isWorking) LinearProgressIndicator(Modifier.fillMaxWidth())
            // The email shows only with a connected session, even if the account still carries
            // one.
            Text(
                state.account.email?.takeIf { state.isSessionConnected }?.let { "Cuenta Smile: $it" } ?: "Sin sesión de Cuenta Smile",
                style = MaterialTheme.typography.titleMedium
            )
            Text(if (state.licenseAvailable) "Licencia Smile: ${state.licensePlan ?: "sin plan"}" else "Sin licencia Smile")
            // The validity date is appended only when present.
            Text("Acceso: ${accessLabel(state.access.kind)}" + (state.access.validUntil?.let { " hasta $it" } ?: ""))
            state.identity?.let { Text("Instalación: ${it.installationId}", style = MaterialTheme.typography.bodySmall) }
            // The credits line appears only after a load has produced a non-null available count.
            credits.available?.let {
                Text("Créditos Smile IA: $it disponibles · ${credits.reserved} reservados · ${credits.cost} por foto")
            }
            state.message?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            state.errorMessage?.let { Text(it, color = MaterialTheme.colorScheme.error) }

            if (!state.isSessionConnected) {
                OutlinedTextField(email, { email = it }, Modifier.fillMaxWidth(), label = Labels.correoCuentaLabel, singleLine = true)
                OutlinedTextField(
                    password, { password = it }, Modifier.fillMaxWidth(), label = Labels.contrasenaLabel,
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
            }
            // The field is shown in both states because login and license sync both send its
            // current value.
            OutlinedTextField(deviceName, { deviceName = it }, Modifier.fillMaxWidth(), label = Labels.nombreAndroidLabel, singleLine = true)
            if (!state.isSessionConnected) {
                Button(
                    onClick = { viewModel.loginAndActivate(email, password, deviceName) },
                    enabled = !state.isWorking,
                    modifier = Modifier.fillMaxWidth()
                ) { Text(if (state.isWorking) "Validando…" else "Iniciar sesión y activar este Android") }
            } else {
                // The positional arguments here are onClick, modifier and enabled, so these
                // buttons are disabled while an action runs.
                Button(OpenSmileCloudFunction(viewModel)::invoke, Modifier.fillMaxWidth(), !state.isWorking, content = Labels.smileCloudButtonText)
                Button({ viewModel.refreshLicense(deviceName) }, Modifier.fillMaxWidth(), !state.isWorking, content = Labels.sincronizarButtonText)
                OutlinedButton(ReleaseDeviceAndSignOutFunction(viewModel)::invoke, Modifier.fillMaxWidth(), !state.isWorking, content = Labels.liberarDescription)
                // Setting an empty password opens the dialog with a blank field.
                OutlinedButton({ deletePassword = "" }, Modifier.fillMaxWidth(), !state.isWorking, content = Labels.eliminarOutlinedText)
                // Clearing the local session has no enabled flag, so it stays clickable while an
                // action runs.
                TextButton(viewModel::clearLocalSession, Modifier.fillMaxWidth(), content = Labels.cerrarButtonText)
            }
        }
    }

    deletePassword?.let { current ->
        AlertDialog(
            onDismissRequest = { deletePassword = null },
            title = Labels.eliminarCuentaTitle,
            text = {
                OutlinedTextField(
                    current, { deletePassword = it }, label = Labels.contrasenaActualLabel,
                    singleLine = true, visualTransformation = PasswordVisualTransformation()
                )
            },
            confirmButton = {
                TextButton({ viewModel.deleteAccount(current); deletePassword = null }, content = Labels.eliminarButtonText)
            },
            dismissButton = { TextButton({ deletePassword = null }, content = Labels.cancelarButtonText) }
        )
    }
}

/**
 * The when is exhaustive over every access kind, so adding a kind without a label breaks the
 * build.
 */
private fun accessLabel(kind: SmileAccessKind): String = when (kind) {
    SmileAccessKind.LOADING -> "cargando"
    SmileAccessKind.SIGNED_OUT -> "sin licencia"
    SmileAccessKind.ACTIVE -> "activo"
    SmileAccessKind.OFFLINE_VALID -> "válido sin conexión"
    SmileAccessKind.GRACE -> "periodo de gracia"
    SmileAccessKind.DEMO -> "prueba"
    SmileAccessKind.DEVICE_LIMIT -> "límite de dispositivos"
    SmileAccessKind.SUSPENDED -> "suspendido"
    SmileAccessKind.ERROR -> "error"
}
