/*
 * Holds the account screen's state and runs every account action against a local repository and a
 * cloud service. All state lives in one AccountUiState flow, and each action launches in
 * viewModelScope, moves blocking calls to Dispatchers.IO and writes the result back with update or
 * a direct assignment. Every action except refresh, consumeCloudHandoff and clearLocalSession
 * returns at once while isWorking is true. A successful delete or device release replaces the
 * whole state with a fresh AccountUiState that keeps only identity and device name.
 */
package com.tellalin.smilebooth.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.account.model.SmileAccess
import com.tellalin.smilebooth.account.model.SmileAccessKind
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * defaultMetadata gives the initial device name, and each cloud call gets a copy of it with the
 * user's trimmed name, so the original value is never changed.
 */
class AccountViewModel(
    private val repository: SmileAccountRepository,
    private val cloudService: SmileCloudAccountService,
    private val defaultMetadata: SmileDeviceMetadata,
) : ViewModel() {
    /**
     * This is the only mutable state in the class, and every action writes it; the UI reads the
     * read-only view below.
     */
    private val _uiState = MutableStateFlow(AccountUiState(
        deviceName = defaultMetadata.name,
    ))
    val uiState: StateFlow<AccountUiState> = _uiState.asStateFlow()

    init {
        // Starts loading as soon as the ViewModel is created, so the first emissions show
        // isLoading while identity, account and license are read.
        refresh()
    }

    /**
     * Reads identity, account and verified license in one IO block, so a failure in any of the
     * three leaves the earlier fields untouched and sets only errorMessage.
     */
    fun refresh() {
        viewModelScope.launch {
            _uiState.update { it.copy(isLoading = true, errorMessage = null) }
            runCatching {
                withContext(Dispatchers.IO) {
                    val identity = repository.ensureIdentity()
                    val account = repository.currentAccount()
                    val license = cloudService.currentVerifiedLicense()
                    // Bundling the three values lets the success branch destructure them in one
                    // step.
                    Triple(identity, account, license)
                }
            }.onSuccess { (identity, account, license) ->
                _uiState.update {
                    // licenseAvailable, licensePlan, access and message all depend on whether the
                    // license is null. A null license gives SIGNED_OUT access and no message, even
                    // when account is not null.
                    it.copy(
                        isLoading = false,
                        identity = identity,
                        account = account,
                        licenseAvailable = license != null,
                        licensePlan = license?.payload?.plan,
                        access = license?.let(::accessFor) ?: SmileAccess.SIGNED_OUT,
                        message = if (license != null) "Licencia Smile verificada y lista para Smile Print." else null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // On failure, identity, account and license fields keep their previous values;
                    // only the loading flag and error change.
                    it.copy(
                        isLoading = false,
                        errorMessage = error.message ?: "No se pudo leer Cuenta Smile.",
                    )
                }
            }
        }
    }

    fun loginAndActivate(email: String, password: String, deviceName: String) {
        if (_uiState.value.isWorking) return
        val cleanEmail = email.trim()
        val cleanDeviceName = deviceName.trim()
        if (cleanEmail.isBlank() || password.isBlank() || cleanDeviceName.isBlank()) {
            // Rejected input sets only errorMessage and never sets isWorking, so the user can
            // correct it and retry at once.
            _uiState.update { it.copy(errorMessage = "Escribe correo, contraseña y nombre del dispositivo.") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isWorking = true,
                    errorMessage = null,
                    message = "Validando Cuenta Smile y licencia…",
                )
            }
            val passwordChars = password.toCharArray()
            // The result is kept instead of chaining onSuccess here, so the wipe below runs after
            // both success and failure, before either branch reads the result.
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    cloudService.loginAndActivate(
                        cleanEmail,
                        passwordChars,
                        defaultMetadata.copy(name = cleanDeviceName),
                    )
                }
            }
            // Wipe the password copy once the call has finished
            passwordChars.fill('\u0000')
            // Identity is read again after activation, and the trimmed device name is stored so
            // that a later refreshLicense with blank input falls back to it.
            result.onSuccess { session ->
                val identity = withContext(Dispatchers.IO) { repository.ensureIdentity() }
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        identity = identity,
                        account = session.account,
                        access = session.access,
                        licenseAvailable = true,
                        licensePlan = session.payload.plan,
                        deviceName = cleanDeviceName,
                        message = "Cuenta Smile activa. Licencia firmada lista para vincular Smile Print.",
                        errorMessage = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    // Clears the progress message so only the error is shown.
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "No se pudo activar la licencia Smile.",
                        message = null,
                    )
                }
            }
        }
    }

    /**
     * Blank input falls back to the stored device name; for example, "  " reuses the name saved by
     * the last activation or renewal. Unlike activation, this path does not read identity again.
     */
    fun refreshLicense(deviceName: String) {
        if (_uiState.value.isWorking) return
        val cleanDeviceName = deviceName.trim().ifBlank { _uiState.value.deviceName }
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isWorking = true,
                    errorMessage = null,
                    message = "Renovando licencia Smile…",
                )
            }
            runCatching {
                withContext(Dispatchers.IO) {
                    cloudService.refreshCurrent(
                        defaultMetadata.copy(name = cleanDeviceName)
                    )
                }
            }.onSuccess { session ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        account = session.account,
                        access = session.access,
                        licenseAvailable = true,
                        licensePlan = session.payload.plan,
                        deviceName = cleanDeviceName,
                        message = "Licencia Smile renovada y verificada.",
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "No se pudo renovar la licencia Smile.",
                        message = null,
                    )
                }
            }
        }
    }

    fun openSmileCloud() {
        if (_uiState.value.isWorking) return
        viewModelScope.launch {
            _uiState.update {
                // The old handoff URL is cleared first, so a stale link is never left in state
                // while a new one is being created.
                it.copy(
                    isWorking = true,
                    errorMessage = null,
                    message = "Abriendo Smile Cloud…",
                    cloudHandoffUrl = null,
                )
            }
            runCatching {
                withContext(Dispatchers.IO) { cloudService.createWebHandoff() }
            }.onSuccess { url ->
                _uiState.update {
                    // The UI is expected to open this URL and then call consumeCloudHandoff.
                    it.copy(
                        isWorking = false,
                        cloudHandoffUrl = url,
                        errorMessage = null,
                        message = null,
                    )
                }
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "No se pudo abrir Smile Cloud.",
                        message = null,
                    )
                }
            }
        }
    }

    /**
     * cloudHandoffUrl is a one-shot value. Clearing it after use stops the same handoff URL from being
     * opened again on the next state emission.
     */
    fun consumeCloudHandoff() {
        _uiState.update { it.copy(cloudHandoffUrl = null) }
    }

    /**
     * Like activation, the password is checked for blankness but is not trimmed before sending.
     */
    fun deleteAccount(password: String) {
        if (_uiState.value.isWorking) return
        if (password.isBlank()) {
            _uiState.update { it.copy(errorMessage = "Escribe tu contraseña actual.") }
            return
        }

        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isWorking = true,
                    errorMessage = null,
                    message = "Eliminando Cuenta Smile…",
                )
            }
            val passwordChars = password.toCharArray()
            val result = runCatching {
                withContext(Dispatchers.IO) {
                    cloudService.deleteCurrentAccount(passwordChars)
                }
            }
            // Wipe the password copy once the call has finished
            passwordChars.fill('\u0000')
            // On success the state is rebuilt instead of copied, so account, access, license
            // fields and isWorking take AccountUiState's defaults; only identity and device name
            // carry over.
            result.onSuccess {
                val identity = withContext(Dispatchers.IO) { repository.ensureIdentity() }
                // The device name is read after the cloud call, so it reflects the state current
                // at the time of the reset.
                val deviceName = _uiState.value.deviceName
                _uiState.value = AccountUiState(
                    isLoading = false,
                    identity = identity,
                    deviceName = deviceName,
                    message = "Cuenta Smile eliminada.",
                )
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "No se pudo eliminar la Cuenta Smile.",
                        message = null,
                    )
                }
            }
        }
    }

    fun releaseDeviceAndSignOut() {
        if (_uiState.value.isWorking) return
        viewModelScope.launch {
            _uiState.update {
                it.copy(
                    isWorking = true,
                    errorMessage = null,
                    message = "Liberando este Android…",
                )
            }
            runCatching {
                withContext(Dispatchers.IO) { cloudService.releaseCurrentDevice() }
            }.onSuccess { outcome ->
                val message = when (outcome) {
                    SmileDeviceReleaseOutcome.RELEASED -> {
                        "Este Android fue liberado y la sesión se cerró."
                    }
                    SmileDeviceReleaseOutcome.PREVIOUS_AI_OWNER_REQUIRED -> {
                        "La licencia de esta cuenta fue liberada. Smile IA sigue vinculada a otra Cuenta Smile. Inicia sesión con la cuenta anterior y usa «Liberar este Android y cerrar sesión» para completar la recuperación."
                    }
                }
                val identity = withContext(Dispatchers.IO) { repository.ensureIdentity() }
                val deviceName = _uiState.value.deviceName
                // As in deleteAccount, the rebuild drops every account and license field and keeps
                // only identity and device name.
                _uiState.value = AccountUiState(
                    isLoading = false,
                    identity = identity,
                    deviceName = deviceName,
                    message = message,
                )
            }.onFailure { error ->
                _uiState.update {
                    it.copy(
                        isWorking = false,
                        errorMessage = error.message ?: "No se pudo liberar este Android.",
                        message = null,
                    )
                }
            }
        }
    }

    /**
     * This action neither checks nor sets isWorking, so it can run during another action. The
     * state is reset only after the local clear finishes.
     */
    fun clearLocalSession() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { cloudService.clearAccountAndLicense() }
            _uiState.update {
                // identity and deviceName come from the state current when update runs, not from
                // when the coroutine started.
                AccountUiState(
                    isLoading = false,
                    identity = it.identity,
                    deviceName = it.deviceName,
                    message = "Sesión y licencia local eliminadas.",
                )
            }
        }
    }

    /**
     * Demo access needs licenseVersion exactly 2 and accessMode equal to "demo". Version 1 with
     * "demo" gives ACTIVE, and version 2 with any other mode also gives ACTIVE.
     */
    private fun accessFor(license: SmileVerifiedLicense): SmileAccess {
        val isDemo = license.payload.licenseVersion == 2 &&
            license.payload.accessMode == "demo"
        return SmileAccess(
            if (isDemo) SmileAccessKind.DEMO else SmileAccessKind.ACTIVE,
            license.payload.plan,
            license.payload.maxDevices,
            license.offlineValidUntil,
        )
    }

    companion object {
        /**
         * Builds the ViewModel from the application container. The cast throws ClassCastException
         * if the application is not a SmileBoothApplication.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY]
                    as SmileBoothApplication
                AccountViewModel(
                    application.container.accountRepository,
                    application.container.cloudAccountService,
                    application.container.deviceMetadata,
                )
            }
        }
    }
}
