/*
 * Sends a photobooth event's queued print jobs to a paired Smile Print assistant and retries
 * failed sends. The coordinator picks jobs from PrintProductionQueue, finds the assistant's
 * endpoint through saved settings or discovery, and delivers each job through PrintBridgeClient.
 * It records every status change back in the queue. One mutex runs both public entry points one at
 * a time, so only one send is in flight at once.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.account.SmileDeviceIdentityService
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AutoPrintCoordinator(
    private val queue: PrintProductionQueue,
    private val discovery: PrintAssistantDiscoveryService,
    private val settings: PrintAssistantSettingsStore,
    private val credentialStore: PrintAssistantCredentialStore,
    private val bridgeClient: PrintBridgeClient,
    private val identityService: SmileDeviceIdentityService,
) {
    /**
     * Shared by processEligible and sendJobNow, so the queue is never read and updated by two
     * sends at the same time.
     */
    private val mutex = Mutex()

    suspend fun processEligible(event: PhotoboothEvent): AutoPrintResult = mutex.withLock {
        if (!event.isAutoPrintEnabled) return@withLock AutoPrintResult.Disabled
        var lastSent: AutoPrintResult.Sent? = null
        while (true) {
            // The queue is read again on every pass, so job statuses changed by the previous send
            // decide what is eligible next.
            val record = queue.jobs(event.id).firstOrNull { AutoPrintPolicy.isEligible(event, it) }
                ?: break
            // Any result other than Sent stops the batch at once, leaving the remaining eligible
            // jobs for a later call.
            when (val result = sendWithRecovery(event.id, record)) {
                is AutoPrintResult.Sent -> lastSent = result
                else -> return@withLock result
            }
        }
        // If two jobs are sent, the second job's Sent is returned. If none were eligible,
        // NothingToSend is returned.
        lastSent ?: AutoPrintResult.NothingToSend
    }

    suspend fun sendJobNow(eventId: String, jobId: String): AutoPrintResult = mutex.withLock {
        val job = queue.jobs(eventId).firstOrNull { it.id == jobId }
            ?: return@withLock AutoPrintResult.Pending(job = null, message = "El trabajo de reimpresión ya no existe.")
        sendWithRecovery(eventId, job)
    }

    /**
     * Makes up to MAX_ATTEMPTS tries, reloading the job before each one so a job that was removed
     * or already sent ends the loop early.
     */
    private suspend fun sendWithRecovery(eventId: String, original: PrintJobRecord): AutoPrintResult {
        var lastError = "Smile Print no está disponible."
        repeat(MAX_ATTEMPTS) { index ->
            val current = queue.jobs(eventId).firstOrNull { it.id == original.id }
            if (current == null) return AutoPrintResult.Pending(job = null, message = "El trabajo AutoPrint ya no existe.")
            if (current.status == PrintJobStatus.SENT) {
                return AutoPrintResult.Sent(current, current.remoteReceiptId.orEmpty(), duplicate = true)
            }
            runCatching {
                // A successful send returns straight out of sendWithRecovery from inside the
                // lambda, so the code after it runs only on failure.
                return sendOnce(current)
            }.onFailure { error ->
                // Cancellation ends the send instead of counting as a failed attempt.
                if (error is CancellationException) throw error
                lastError = error.message ?: lastError
            }
            // A failure to update the queue here is ignored, so a bad status write cannot stop the
            // retry loop.
            runCatching { queue.markReadyForRetry(current.id, lastError) }
            // Attempt 0 waits 2 s and attempt 1 waits 5 s. Attempt 2 is not followed by a wait,
            // because index 2 equals the array size.
            if (index < RETRY_DELAYS_MS.size) {
                delay(RETRY_DELAYS_MS[index])
            }
        }
        // The job is looked up again so the caller sees its status after the last failed attempt.
        return AutoPrintResult.Pending(
            job = queue.jobs(eventId).firstOrNull { it.id == original.id },
            message = "AutoPrint pendiente: $lastError",
        )
    }

    private suspend fun sendOnce(job: PrintJobRecord): AutoPrintResult.Sent = withContext(Dispatchers.IO) {
        val service = resolveService()
        val token = credentialStore.pairToken(service.assistantId)
            ?: error("Smile Print no está vinculado. Abre Impresión y vincúlalo una vez.")
        val identity = credentialStore.identity(service.assistantId)
            ?: error("Falta la identidad autorizada de Smile Print.")
        val local = identityService.ensureIdentity()

        val heartbeat = bridgeClient.heartbeat(service, identity, token, local.installationId)
        // Fails before markSending when the printer is down, so the job is never left marked as
        // sending.
        require(heartbeat.status.printerAvailable) { "La impresora ${heartbeat.status.printerName ?: "Smile Print"} no está disponible." }

        val sendingJob = queue.markSending(job.id)
        // If the send throws, the job goes back to ready-for-retry before the error is rethrown to
        // sendWithRecovery.
        val receipt = try {
            bridgeClient.send(service, identity, token, local.installationId, sendingJob)
        } catch (error: Exception) {
            queue.markReadyForRetry(job.id, error.message ?: "Error de envío AutoPrint.")
            throw error
        }
        val sent = queue.markSent(job.id, receipt.receiptID)
        // A null duplicate flag in the receipt counts as not duplicate.
        AutoPrintResult.Sent(sent, receipt.receiptID, receipt.duplicate == true)
    }

    /**
     * Tries the saved endpoint first and uses it only if a heartbeat succeeds; otherwise it falls
     * back to discovery.
     */
    private suspend fun resolveService(): DiscoveredPrintAssistant {
        val expected = settings.preferredAssistantId
            ?: error("No hay computadora Smile Print seleccionada.")
        val persisted = settings.host?.takeIf { it.isNotBlank() }?.let {
            DiscoveredPrintAssistant(
                assistantId = expected,
                name = settings.assistantName ?: expected,
                host = it,
                port = settings.port,
                protocolVersion = 2,
                instanceName = settings.assistantName ?: "Smile Print",
            )
        }
        if (persisted != null) {
            val token = credentialStore.pairToken(expected)
            val identity = credentialStore.identity(expected)
            if (token != null && identity != null) {
                val local = identityService.ensureIdentity()
                val valid = runCatching {
                    bridgeClient.heartbeat(persisted, identity, token, local.installationId)
                }.isSuccess
                if (valid) return persisted
            }
        }

        discovery.start()
        // Waits at most DISCOVERY_TIMEOUT_MS for the preferred assistant to appear, and gets null
        // on timeout.
        val discovered = withTimeoutOrNull(DISCOVERY_TIMEOUT_MS) {
            discovery.services
                .map { items -> items.firstOrNull { it.assistantId == expected } }
                .filterNotNull()
                .first()
        }
        if (discovered != null) {
            settings.applyDiscovered(discovered)
            return discovered
        }
        // The saved endpoint is still returned when discovery finds nothing, even if its heartbeat
        // failed.
        return persisted ?: throw IOException("Smile Print no apareció en Bonjour y no existe endpoint guardado.")
    }

    companion object {
        private const val MAX_ATTEMPTS = 3
        private const val DISCOVERY_TIMEOUT_MS = 4500L
        private val RETRY_DELAYS_MS = longArrayOf(2_000L, 5_000L)
    }
}
