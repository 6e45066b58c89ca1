/*
 * Holds the print screen's state: it tracks print assistants found on the network, picks and
 * probes one, pairs this device with it using the stored license token, and sends queued print
 * jobs to it. All screen state lives in one MutableStateFlow of PrintUiState that every step
 * replaces with a modified copy. Discovery flows feed receiveServices, which chooses an assistant
 * through the selection policy and starts a probe when the recovery policy allows. Pairing saves a
 * pair token and identity in the credential store, and sending needs both, with a heartbeat before
 * each send. The last-probed fields record the assistant and endpoint most recently probed, so the
 * recovery policy can skip repeat probes.
 */
package com.tellalin.smilebooth.ui.print

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory

import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.SmileLicenseStore
import com.tellalin.smilebooth.print.DiscoveredPrintAssistant
import com.tellalin.smilebooth.print.PrintAssistantCredentialStore
import com.tellalin.smilebooth.print.PrintAssistantDiscoveryService
import com.tellalin.smilebooth.print.PrintAssistantHeartbeat
import com.tellalin.smilebooth.print.PrintAssistantPublicClient
import com.tellalin.smilebooth.print.PrintAssistantRecoveryPolicy
import com.tellalin.smilebooth.print.PrintAssistantSelectionPolicy
import com.tellalin.smilebooth.print.PrintAssistantSettingsStore
import com.tellalin.smilebooth.print.PrintBridgeClient
import com.tellalin.smilebooth.print.PrintJobStatus
import com.tellalin.smilebooth.print.PrintProductionQueue
import com.tellalin.smilebooth.print.PrintPublicProbeResult

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest

/**
 * Every dependency comes from the application container through Factory below; settings and
 * credentialStore keep the chosen assistant and its pairing across screens, while the other fields
 * carry no state in this class.
 */
class PrintViewModel(
    private val discovery: PrintAssistantDiscoveryService,
    private val publicClient: PrintAssistantPublicClient,
    private val settings: PrintAssistantSettingsStore,
    private val queue: PrintProductionQueue,
    private val credentialStore: PrintAssistantCredentialStore,
    private val bridgeClient: PrintBridgeClient,
    private val identityService: SmileDeviceIdentityService,
    private val licenseStore: SmileLicenseStore,
    private val deviceMetadata: SmileDeviceMetadata
) : ViewModel() {
    /**
     * The first state is built from the persisted choice and the current queue, so a remembered
     * assistant and its jobs appear before discovery has reported anything.
     */
    private val _uiState = MutableStateFlow(
        PrintUiState(
            selectedAssistantId = settings.preferredAssistantId,
            selectedAssistantName = settings.assistantName,
            jobs = queue.jobs()
        )
    )

    val uiState: StateFlow<PrintUiState> = _uiState.asStateFlow()

    /**
     * Set by probe when it starts, and reset to null by select, forgetSelection, reconnectNow and
     * by an endpoint change in receiveServices; a null tells the recovery policy that no probe is
     * on record.
     */
    private var lastProbedAssistantId: String? = null
    private var lastProbedEndpoint: String? = null

    /**
     * The collectors run on viewModelScope, which uses the main dispatcher and is cancelled in
     * onCleared's lifecycle, so each read-copy-write of _uiState happens on the main thread, one
     * after another.
     */
    init {
        viewModelScope.launch {
            discovery.state.collectLatest { networkState ->
                _uiState.value = _uiState.value.copy(networkState = networkState)
            }
        }
        viewModelScope.launch {
            discovery.diagnostic.collectLatest { diagnostic ->
                _uiState.value = _uiState.value.copy(diagnostic = diagnostic)
            }
        }
        viewModelScope.launch {
            // Each new list of discovered assistants goes through the selection logic, which may
            // change the selection and start a probe.
            discovery.services.collectLatest { services ->
                receiveServices(services)
            }
        }
    }

    /**
     * The queue is re-read so that jobs added while this screen was away appear.
     */
    fun startDiscovery() {
        discovery.start()
        refreshQueue()
    }

    fun stopDiscovery() {
        discovery.stop()
    }

    /**
     * The choice is persisted first because receiveServices reads settings.preferredAssistantId
     * and would otherwise switch back. Identity, status and pairing flags are cleared because they
     * belonged to the previous assistant.
     */
    fun select(service: DiscoveredPrintAssistant) {
        settings.applyDiscovered(service)
        _uiState.value = _uiState.value.copy(
            selectedAssistantId = service.assistantId,
            selectedAssistantName = service.name,
            statusMessage = "Validando ${service.name}…",
            publicStatus = null,
            identity = null,
            isPaired = false,
            pairingMessage = "Validando identidad pública…"
        )
        // If a probe is already running, probe returns without recording anything, and these nulls
        // let a later receiveServices call request a probe for the new assistant.
        lastProbedAssistantId = null
        lastProbedEndpoint = null
        probe(service)
    }

    fun forgetSelection() {
        // Credentials are cleared before clearSelection because the preferred id is the key into
        // the credential store, and it is gone afterwards.
        settings.preferredAssistantId?.let(credentialStore::clear)
        settings.clearSelection()
        lastProbedAssistantId = null
        lastProbedEndpoint = null
        _uiState.value = _uiState.value.copy(
            selectedAssistantId = null,
            selectedAssistantName = null,
            publicStatus = null,
            identity = null,
            isPaired = false,
            pairingMessage = "Pendiente de vinculación segura.",
            statusMessage = "Buscando Smile Print…"
        )
        // Runs selection again on the current list with no preference, so the policy can choose
        // afresh or the screen shows the matching hint.
        receiveServices(_uiState.value.services)
    }


    /**
     * When the selected assistant is not in the current discovered list, there is no endpoint to
     * probe, so selection runs again instead. Otherwise the probe history is cleared and a probe
     * is forced.
     */
    fun reconnectNow() {
        val service = selectedService()
        if (service == null) {
            receiveServices(_uiState.value.services)
            return
        }
        lastProbedAssistantId = null
        lastProbedEndpoint = null
        probe(service)
    }

    fun refreshQueue() {
        _uiState.value = _uiState.value.copy(jobs = queue.jobs())
    }

    /**
     * Returns the failed or interrupted jobs among the last eight shown back to READY.
     */
    fun reopenPendingJobs() {
        // Only the last eight entries of queue.jobs() are checked. For example, with ten jobs
        // where the first is ERROR, that job is left as it is. A job's own error message is kept
        // as the retry reason, with a default text only when there is none.
        queue.jobs().takeLast(8)
            .filter { it.status == PrintJobStatus.ERROR || it.status == PrintJobStatus.SENDING }
            .forEach { queue.markReadyForRetry(it.id, it.errorMessage ?: "Reabierto para reintentar.") }
        refreshQueue()
    }

    /**
     * The isPairing flag drops a second request while one is running. The IO block needs a
     * non-blank license token, a device identity and a fresh public probe. If an identity was
     * stored for this assistant it must equal the probed one; otherwise the probed identity is
     * adopted. Any exception, including the require failure, ends in onFailure with its message
     * shown as pairingMessage.
     */
    fun pairSecurely() {
        if (_uiState.value.isPairing) return
        val service = selectedService() ?: run {
            _uiState.value = _uiState.value.copy(pairingMessage = "Primero selecciona la computadora Smile Print.")
            return
        }
        _uiState.value = _uiState.value.copy(
            isPairing = true,
            pairingMessage = "Autorizando este Android con la licencia Smile…"
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val licenseToken = licenseStore.token()?.takeIf(String::isNotBlank)
                        ?: throw IllegalStateException("Abre Cuenta e inicia sesión para obtener la licencia Smile firmada.")
                    val device = identityService.ensureIdentity()
                    val publicProbe = publicClient.probe(service)
                    val storedIdentity = credentialStore.identity(service.assistantId)
                    if (storedIdentity != null) {
                        // A mismatch throws IllegalArgumentException, so pairing stops before any
                        // token is requested from the assistant.
                        require(storedIdentity == publicProbe.identity) {
                            "La identidad o clave pública de Smile Print cambió. Olvida la computadora y vuelve a seleccionarla conscientemente."
                        }
                    }
                    // When an identity is stored, the require above makes it equal to the probed
                    // one, so either value gives the same result here.
                    val identity = storedIdentity ?: publicProbe.identity
                    val pairing = bridgeClient.pair(
                        service = service,
                        authorizedAssistant = identity,
                        licenseToken = licenseToken,
                        deviceId = device.installationId,
                        deviceName = licenseStore.deviceName()?.takeIf(String::isNotBlank) ?: deviceMetadata.name,
                        appVersion = deviceMetadata.appVersion
                    )
                    // The pairing is saved before the heartbeat. If the heartbeat then throws, the
                    // UI shows isPaired false, but the token stays stored and a later probe will
                    // try a heartbeat with it.
                    credentialStore.savePairing(service.assistantId, pairing.pairToken, identity)
                    val heartbeat = bridgeClient.heartbeat(service, identity, pairing.pairToken, device.installationId)
                    // The Triple is taken apart in onSuccess as identity, pairing and heartbeat.
                    Triple(identity, pairing, heartbeat)
                }
            }.onSuccess { (identity, pairing, heartbeat) ->
                _uiState.value = _uiState.value.copy(
                    isPairing = false,
                    isPaired = true,
                    publicStatus = heartbeat.status,
                    identity = identity,
                    pairingMessage = "Vinculación segura activa. ${pairing.assistant.name} autorizada.",
                    statusMessage = if (heartbeat.status.printerAvailable) {
                        // The printer name reported by the heartbeat is preferred, with the
                        // assistant's name as the fallback.
                        val name = heartbeat.status.printerName ?: pairing.assistant.name
                        "$name lista para imprimir."
                    } else {
                        "Smile Print está vinculado, pero la impresora necesita atención."
                    }
                )
            }.onFailure { failure ->
                _uiState.value = _uiState.value.copy(
                    isPairing = false,
                    isPaired = false,
                    pairingMessage = failure.message ?: "No se pudo vincular Smile Print."
                )
            }
        }
    }

    /**
     * Only SENT jobs that still have a production file can be copied. The new job goes through
     * sendJob's own checks, so if no assistant is selected, or the new job's status is not READY
     * or ERROR, it stays in the queue and only a message is shown.
     */
    fun reprintJob(jobId: String) {
        if (_uiState.value.isSending) return
        val source = queue.jobs().firstOrNull { it.id == jobId } ?: run {
            _uiState.value = _uiState.value.copy(pairingMessage = "Trabajo de impresión no encontrado.")
            return
        }
        if (source.status != PrintJobStatus.SENT) {
            _uiState.value = _uiState.value.copy(pairingMessage = "Solo los trabajos ya enviados pueden generar una copia extra.")
            return
        }
        val productionPath = source.productionFilePath ?: run {
            _uiState.value = _uiState.value.copy(pairingMessage = "La hoja física original ya no está disponible.")
            return
        }
        // The copy is queued as a new job and sent right away.
        runCatching {
            queue.enqueueReprint(
                eventId = source.eventId,
                kind = source.kind,
                productionFilePath = productionPath,
                sourceFilePaths = source.sourceFilePaths,
                pixelWidth = source.pixelWidth,
                pixelHeight = source.pixelHeight
            )
        }.onSuccess { newJob ->
            refreshQueue()
            sendJob(newJob.id)
        }.onFailure { error ->
            _uiState.value = _uiState.value.copy(
                pairingMessage = "No se pudo preparar otra copia: ${error.message ?: "error desconocido"}"
            )
        }
    }

    /**
     * The isSending flag blocks overlapping sends. The selected assistant must be in the current
     * discovered list, and only READY or ERROR jobs are accepted, so an ERROR job can be resent
     * directly while a SENDING one must first go through reopenPendingJobs.
     */
    fun sendJob(jobId: String) {
        if (_uiState.value.isSending) return
        val service = selectedService() ?: run {
            _uiState.value = _uiState.value.copy(pairingMessage = "Smile Print no está seleccionado.")
            return
        }
        val job = queue.jobs().firstOrNull { it.id == jobId } ?: run {
            _uiState.value = _uiState.value.copy(pairingMessage = "Trabajo de impresión no encontrado.")
            return
        }
        if (job.status != PrintJobStatus.READY && job.status != PrintJobStatus.ERROR) {
            _uiState.value = _uiState.value.copy(pairingMessage = "Ese trabajo todavía no está listo para imprimir.")
            return
        }
        _uiState.value = _uiState.value.copy(
            isSending = true,
            completedReceiptId = null,
            pairingMessage = "Enviando trabajo #${job.queueOrder} por canal seguro…"
        )
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    // Both the pair token and the identity must be stored for this assistant; a
                    // missing one throws, and the job is marked as an error.
                    val pairToken = credentialStore.pairToken(service.assistantId)
                        ?: throw IllegalStateException("Smile Print todavía no está vinculado.")
                    val identity = credentialStore.identity(service.assistantId)
                        ?: throw IllegalStateException("Falta la identidad autorizada de Smile Print.")
                    val device = identityService.ensureIdentity()
                    // A heartbeat failure throws here, so nothing is sent to an assistant that
                    // does not confirm the pairing.
                    bridgeClient.heartbeat(service, identity, pairToken, device.installationId)
                    val receipt = bridgeClient.send(service, identity, pairToken, device.installationId, job)
                    queue.markSent(job.id, receipt.receiptID)
                    receipt
                }
            }.onSuccess { receipt ->
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    isPaired = true,
                    jobs = queue.jobs(),
                    completedReceiptId = receipt.receiptID,
                    pairingMessage = if (receipt.duplicate == true) {
                        "Trabajo ya recibido anteriormente por Smile Print. Receipt: ${receipt.receiptID}"
                    } else {
                        "Trabajo recibido por Smile Print. Receipt: ${receipt.receiptID}"
                    }
                )
            }.onFailure { failure ->
                runCatching { withContext(Dispatchers.IO) { queue.markError(job.id, failure.message ?: "Error al enviar a Smile Print.") } }
                // markError is wrapped in its own runCatching, so a failing queue write still lets
                // isSending reset and the failure message show.
                _uiState.value = _uiState.value.copy(
                    isSending = false,
                    jobs = queue.jobs(),
                    pairingMessage = failure.message ?: "No se pudo enviar el trabajo a Smile Print."
                )
            }
        }
    }

    /**
     * Example: preferredId is "A" and A now reports a different port. endpointChanged is true,
     * settings take the new endpoint, the probe history is cleared, and shouldProbe sees no record
     * for it. When the id and endpoint both match, settings are left untouched.
     */
    private fun receiveServices(services: List<DiscoveredPrintAssistant>) {
        val preferredId = settings.preferredAssistantId
        val selected = PrintAssistantSelectionPolicy.choose(services, preferredId)
        var nextState = _uiState.value.copy(services = services)
        if (selected != null) {
            val endpointChanged = settings.host != selected.host || settings.port != selected.port
            if (preferredId != selected.assistantId || endpointChanged) {
                settings.applyDiscovered(selected)
                if (endpointChanged) {
                    lastProbedAssistantId = null
                    lastProbedEndpoint = null
                }
            }
            nextState = nextState.copy(
                selectedAssistantId = selected.assistantId,
                selectedAssistantName = selected.name,
                statusMessage = "Smile Print encontrado. Validando estado…"
            )
            // The state is published before probe runs because probe reads isProbing and later
            // compares selectedAssistantId with the assistant it probed.
            _uiState.value = nextState
            // hasPublicStatus tells the policy whether a status from an earlier probe is still
            // shown.
            if (PrintAssistantRecoveryPolicy.shouldProbe(
                    service = selected,
                    lastProbedAssistantId = lastProbedAssistantId,
                    lastProbedEndpoint = lastProbedEndpoint,
                    hasPublicStatus = nextState.publicStatus != null
                )
            ) {
                probe(selected)
            }
            return
        }
        if (preferredId != null) {
            // Forget the last probe so the known assistant is probed again when it reappears.
            lastProbedAssistantId = null
            lastProbedEndpoint = null
        }
        // Three cases: a remembered assistant that is currently missing keeps its name but loses
        // identity and status; several assistants and no preference ask the user to choose; zero
        // or one assistant that the policy did not pick shows setup instructions.
        nextState = if (preferredId != null) {
            nextState.copy(
                selectedAssistantId = preferredId,
                selectedAssistantName = settings.assistantName,
                identity = null,
                publicStatus = null,
                isPaired = false,
                statusMessage = "Smile Print se reconectará automáticamente al reaparecer…",
                pairingMessage = "Reconectando pairing seguro automáticamente…"
            )
        } else if (services.size > 1) {
            nextState.copy(
                identity = null,
                publicStatus = null,
                isPaired = false,
                statusMessage = "Hay varias computadoras Smile Print. Elige una sola vez."
            )
        } else {
            nextState.copy(
                identity = null,
                publicStatus = null,
                isPaired = false,
                statusMessage = "Abre Smile Print Assistant en la PC y usa la misma red Wi‑Fi."
            )
        }
        _uiState.value = nextState
    }

    /**
     * Returns null when nothing is selected or when the selected id is not in the latest
     * discovered list, so pairing, sending and reconnecting need the assistant to be visible right
     * now.
     */
    private fun selectedService(): DiscoveredPrintAssistant? {
        val id = _uiState.value.selectedAssistantId ?: return null
        return _uiState.value.services.firstOrNull { it.assistantId == id }
    }

    /**
     * A call made while a probe is running is dropped, not queued. The public probe's exception
     * goes to onFailure, while a heartbeat failure is only captured as a message, so an unpaired
     * or offline bridge still shows the public status.
     */
    private fun probe(service: DiscoveredPrintAssistant) {
        if (_uiState.value.isProbing) return
        lastProbedAssistantId = service.assistantId
        lastProbedEndpoint = service.endpointDescription
        _uiState.value = _uiState.value.copy(isProbing = true)
        viewModelScope.launch {
            runCatching {
                withContext(Dispatchers.IO) {
                    val probe = publicClient.probe(service)
                    val token = credentialStore.pairToken(service.assistantId)
                    val storedIdentity = credentialStore.identity(service.assistantId)
                    var heartbeat: PrintAssistantHeartbeat? = null
                    // A stored identity that differs from the probed one blocks the heartbeat. A
                    // token plus a stored identity triggers one. Any other case, such as no stored
                    // identity or an identity without a token, gives no error, and the default
                    // "pairing pending" text is shown.
                    val heartbeatError = if (storedIdentity != null && storedIdentity != probe.identity) {
                        "La identidad de Smile Print cambió. No se enviará nada hasta volver a vincular conscientemente."
                    } else if (token != null && storedIdentity != null) {
                        val device = identityService.ensureIdentity()
                        runCatching {
                            heartbeat = bridgeClient.heartbeat(
                                service = service,
                                authorizedAssistant = storedIdentity,
                                pairToken = token,
                                deviceId = device.installationId
                            )
                        }.exceptionOrNull()?.message
                    } else null
                    ProbeOutcome(probe, heartbeat, heartbeatError)
                }
            }.onSuccess { outcome ->
                // A probe whose assistant was replaced or forgotten meanwhile only ends the
                // probing; its results belong to no current selection.
                if (_uiState.value.selectedAssistantId != service.assistantId) {
                    _uiState.value = _uiState.value.copy(isProbing = false)
                    return@onSuccess
                }
                val probe = outcome.probe
                val heartbeat = outcome.heartbeat
                // isPaired is true only when a heartbeat succeeded, and the heartbeat's status
                // takes the place of the public one when present.
                _uiState.value = _uiState.value.copy(
                    isProbing = false,
                    identity = probe.identity,
                    publicStatus = heartbeat?.status ?: probe.status,
                    isPaired = heartbeat != null,
                    pairingMessage = if (heartbeat != null) {
                        "Pairing seguro validado por heartbeat."
                    } else {
                        outcome.secureError ?: "Identidad pública validada. Falta vincular con licencia Smile."
                    },
                    statusMessage = if ((heartbeat?.status ?: probe.status).printerAvailable) {
                        val name = (heartbeat?.status ?: probe.status).printerName ?: service.name
                        "$name lista para imprimir."
                    } else {
                        "Smile Print responde, pero la impresora necesita atención."
                    }
                )
            }.onFailure { failure ->
                if (_uiState.value.selectedAssistantId != service.assistantId) {
                    _uiState.value = _uiState.value.copy(isProbing = false)
                    return@onFailure
                }
                // A failed public probe clears identity and status, so nothing from the earlier
                // probe stays on screen for this assistant.
                _uiState.value = _uiState.value.copy(
                    isProbing = false,
                    isPaired = false,
                    identity = null,
                    publicStatus = null,
                    pairingMessage = "No se puede establecer confianza mientras el estado público sea inválido.",
                    statusMessage = "Smile Print fue descubierto, pero no respondió correctamente: ${failure.message ?: "error de red"}"
                )
            }
        }
    }

    /**
     * viewModelScope cancels the collectors by itself, but discovery is stopped explicitly here.
     */
    override fun onCleared() {
        discovery.stop()
    }

    companion object {
        /**
         * The application is cast to SmileBoothApplication, which throws ClassCastException if the
         * app is any other Application type.
         */
        val Factory: ViewModelProvider.Factory = viewModelFactory {
            initializer {
                val application = this[ViewModelProvider.AndroidViewModelFactory.APPLICATION_KEY] as SmileBoothApplication
                PrintViewModel(
                    application.container.printDiscoveryService,
                    application.container.printPublicClient,
                    application.container.printSettingsStore,
                    application.container.printProductionQueue,
                    application.container.printCredentialStore,
                    application.container.printBridgeClient,
                    application.container.deviceIdentityService,
                    application.container.licenseStore,
                    application.container.deviceMetadata
                )
            }
        }
    }

    /**
     * Carries results out of the IO block; secureError holds the identity-mismatch text or the
     * heartbeat failure message, and is null when neither applies.
     */
    private data class ProbeOutcome(
        val probe: PrintPublicProbeResult,
        val heartbeat: PrintAssistantHeartbeat?,
        val secureError: String?
    )
}
