/*
 * Keeps gallery artifacts of events with cloud AutoSync enabled in a ledger and uploads them to
 * Smile Cloud, publishing one status per event in a StateFlow map keyed by event id. start
 * launches a loop that recovers interrupted uploads and reconciles gallery sessions into the
 * ledger. The loop then repeatedly processes events that still have pending items. registerAndSync
 * enqueues a newly composed result and processes its event at once. processEvent runs under a
 * mutex and checks, in order, enablement, connectivity, license, session token, device id and
 * binding, then uploads eligible items one at a time until one fails.
 */
package com.tellalin.smilebooth.cloudsync

import com.tellalin.smilebooth.account.SmileAccountRepository
import com.tellalin.smilebooth.account.SmileCloudAccountService
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.composer.SessionComposedResult
import com.tellalin.smilebooth.events.EventRepository
import com.tellalin.smilebooth.events.model.PhotoboothEvent
import com.tellalin.smilebooth.gallery.GalleryRepository
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class SmileCloudAutoSyncCoordinator(
    private val eventRepository: EventRepository,
    private val galleryRepository: GalleryRepository,
    private val accountRepository: SmileAccountRepository,
    private val cloudAccountService: SmileCloudAccountService,
    private val metadata: SmileDeviceMetadata,
    private val client: SmileCloudAutoSyncClient,
    private val bindingStore: CloudAutoSyncBindingStore,
    private val ledger: CloudAutoSyncLedger,
    private val connectivity: CloudConnectivity,
) {
    /**
     * SupervisorJob keeps a failure in one launched coroutine, such as a registerAndSync launch,
     * from cancelling the worker loop or the other launches; IO suits the file and network work.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes processEvent between the worker loop and registerAndSync launches, so only one
     * upload pass runs at a time and no item is taken by two passes at once.
     */
    private val processMutex = Mutex()
    private var worker: Job? = null
    /**
     * Each publish replaces the entry for one event id; entries are never removed.
     */
    private val _statuses = MutableStateFlow<Map<String, CloudAutoSyncStatus>>(emptyMap())
    val statuses: StateFlow<Map<String, CloudAutoSyncStatus>> = _statuses.asStateFlow()

    fun start() {
        // A second start while the loop is active is ignored; once the loop has ended, start
        // launches a new one.
        if (worker?.isActive == true) return
        worker = scope.launch {
            // A load failure is swallowed so the loop still runs on whatever events the repository
            // already holds.
            runCatching { eventRepository.load() }
            // Runs once per loop launch, before any upload pass this loop starts.
            ledger.recoverInterruptedUploads()
            reconcileEnabledBacklogs()
            publishInitialStatuses()
            while (isActive) {
                reconcileEnabledBacklogs()
                processPendingEvents()
                // Every pass is followed by a fixed 15 s wait, so items that become eligible later
                // are picked up on a later pass.
                delay(WORKER_INTERVAL_MILLIS)
            }
        }
    }

    fun registerAndSync(event: PhotoboothEvent, result: SessionComposedResult) {
        scope.launch {
            // The result is enqueued even when AutoSync is off, so the ledger already holds it if
            // the event is enabled later.
            ledger.enqueue(event.id, CloudAutoSyncMediaPolicy.mediaKind(result), result.gallery)
            if (!event.isCloudAutoSyncEnabled) {
                publishFromLedger(event.id, CloudAutoSyncPhase.DISABLED)
                return@launch
            }
            publishFromLedger(event.id, CloudAutoSyncPhase.PENDING)
            processEvent(event.id)
        }
    }

    /**
     * Without a published status, the fallback is LOCAL for an enabled event and DISABLED for a
     * disabled or unknown one.
     */
    fun status(eventId: String): CloudAutoSyncStatus {
        return statuses.value[eventId] ?: run {
            val event = eventRepository.event(eventId)
            CloudAutoSyncStatus(
                eventId = eventId,
                phase = if (event?.isCloudAutoSyncEnabled == true) CloudAutoSyncPhase.LOCAL else CloudAutoSyncPhase.DISABLED,
            )
        }
    }

    private suspend fun publishInitialStatuses() {
        eventRepository.events.value.forEach { event ->
            if (event.isCloudAutoSyncEnabled) publishFromLedger(event.id) else publish(CloudAutoSyncStatus.disabled(event.id))
        }
    }

    private fun reconcileEnabledBacklogs() {
        eventRepository.events.value
            .asSequence()
            .filter { it.isCloudAutoSyncEnabled }
            .forEach(::reconcileEventBacklog)
    }

    /**
     * An unparseable linkedAt becomes null, and then no session is skipped for its age. With a
     * valid linkedAt, sessions created before the event was linked are left out. Sessions with no
     * format or no file on disk are skipped too.
     */
    private fun reconcileEventBacklog(event: PhotoboothEvent) {
        val linkedAt = bindingStore.binding(event.id)
            ?.linkedAt
            ?.let { value -> runCatching { Instant.parse(value) }.getOrNull() }
        galleryRepository.sessions(event.id).forEach { session ->
            if (linkedAt != null && session.createdAt.isBefore(linkedAt)) return@forEach
            val file = File(session.galleryFilePath)
            val format = session.format ?: return@forEach
            if (!file.isFile) return@forEach
            ledger.enqueueLocalArtifact(
                eventId = event.id,
                mediaKind = CloudAutoSyncMediaPolicy.mediaKind(format),
                filePath = session.galleryFilePath,
                fileName = file.name,
                sizeBytes = session.sizeBytes,
                createdAt = session.createdAt,
            )
        }
    }

    private suspend fun processPendingEvents() {
        // Each event is processed in turn, and each call waits for processMutex.
        ledger.pendingEventIds().forEach { eventId -> processEvent(eventId) }
    }

    private suspend fun processEvent(eventId: String) {
        processMutex.withLock {
            // An event missing from the repository returns without publishing anything.
            val event = eventRepository.event(eventId) ?: return
            if (!event.isCloudAutoSyncEnabled) {
                publish(CloudAutoSyncStatus.disabled(eventId))
                return
            }
            if (!connectivity.isOnline) {
                publishFromLedger(eventId, CloudAutoSyncPhase.OFFLINE)
                return
            }

            // A failing license lookup is treated the same as having no verified license.
            val verifiedLicense = runCatching { cloudAccountService.currentVerifiedLicense() }.getOrNull()
            if (verifiedLicense == null) {
                publishError(eventId, "Inicia sesión en Cuenta Smile y renueva la licencia para usar AutoSync.")
                return
            }
            // Only an explicit false blocks here; a null flag, if the payload allows one, passes.
            if (verifiedLicense.payload.allowsSmileCloud == false || verifiedLicense.payload.allowsAutoSync == false) {
                publishError(eventId, "La licencia actual no autoriza Smile Cloud / AutoSync.")
                return
            }

            val account = accountRepository.currentAccount()
            val sessionToken = account.sessionToken
            if (sessionToken.isNullOrBlank()) {
                publishError(eventId, "Cuenta Smile no está conectada.")
                return
            }

            // PREPARING is published before provisioning and bootstrap, which may call the
            // network.
            publishFromLedger(eventId, CloudAutoSyncPhase.PREPARING)
            var identity = accountRepository.ensureIdentity()
            // Devices without an id are provisioned first; the identity is then reloaded.
            val deviceId = try {
                val existingDeviceId = identity.deviceId
                if (!existingDeviceId.isNullOrBlank()) {
                    existingDeviceId
                } else {
                    // The provisioned id is saved before the identity is reloaded, so the reloaded
                    // identity carries it.
                    val provisionedId = client.provisionDevice(sessionToken, identity, metadata)
                    accountRepository.saveActivatedDeviceId(provisionedId)
                    identity = accountRepository.ensureIdentity()
                    provisionedId
                }
            } catch (error: Throwable) {
                publishFailureWithoutConsumingJob(eventId, error)
                return
            }

            // A binding made for another business or device is discarded.
            var binding = bindingStore.binding(eventId)
            // Comparing with the license's businessId and the current deviceId invalidates
            // bindings after a license or device change.
            if (binding != null &&
                (binding.businessId != verifiedLicense.payload.businessId || binding.deviceId != deviceId)
            ) {
                bindingStore.remove(eventId)
                binding = null
            }
            // A token is read only for a binding that survived the check above.
            var uploadToken = if (binding != null) bindingStore.token(eventId) else null
            // A new bootstrap runs when there is no binding or its stored token is blank. The new
            // binding's linkedAt then starts the backlog cutoff used by reconcileEventBacklog.
            if (binding == null || uploadToken.isNullOrBlank()) {
                val bootstrap = try {
                    client.bootstrap(event, identity, deviceId, metadata.name)
                } catch (error: Throwable) {
                    publishFailureWithoutConsumingJob(eventId, error)
                    return
                }
                binding = CloudAutoSyncBinding(
                    eventId = event.id,
                    businessId = verifiedLicense.payload.businessId,
                    deviceId = deviceId,
                    eventSlug = bootstrap.eventSlug,
                    eventName = bootstrap.eventName,
                    galleryUrl = bootstrap.galleryUrl,
                    linkedAt = Instant.now().toString(),
                )
                bindingStore.save(binding, bootstrap.uploadToken)
                uploadToken = bootstrap.uploadToken
            }
            // This catches a null upload token that still remains after the binding step.
            val token = uploadToken ?: run {
                publishError(eventId, "Smile Cloud no devolvió una credencial de subida válida.")
                return
            }

            while (true) {
                val item = ledger.nextEligible(eventId) ?: break
                val file = File(item.filePath)
                if (!file.isFile) {
                    // A next-attempt time of Long.MAX_VALUE marks the item failed. The pass then
                    // continues with the next item instead of stopping.
                    ledger.markFailed(item.id, "El archivo digital ya no existe: ${item.fileName}", Long.MAX_VALUE)
                    publishFromLedger(eventId, CloudAutoSyncPhase.ERROR)
                    continue
                }
                // The item is marked uploading before the network call, so an interrupted upload
                // stays visible in the ledger.
                ledger.markUploading(item.id)
                publishFromLedger(eventId, CloudAutoSyncPhase.UPLOADING)
                try {
                    val result = client.upload(item, token)
                    ledger.markUploaded(item.id, result.remotePath)
                    publishFromLedger(eventId, CloudAutoSyncPhase.SYNCHRONIZED)
                } catch (error: Throwable) {
                    // An unauthorized upload drops the binding so the next run bootstraps again.
                    if ((error as? CloudAutoSyncException)?.statusCode == 401) {
                        bindingStore.remove(eventId)
                    }
                    // The coerce keeps the delay index at least 1. For example, attempts 0 gives a
                    // next attempt of 1 and a 15 s delay, and attempts 2 gives 3 and 60 s.
                    val nextAttempt = (item.attempts + 1).coerceAtLeast(1)
                    ledger.markFailed(
                        id = item.id,
                        message = error.message ?: "No se pudo subir el archivo a Smile Cloud.",
                        nextAttemptAtMillis = System.currentTimeMillis() + retryDelayMillis(nextAttempt),
                    )
                    publishFromLedger(
                        eventId = eventId,
                        preferredPhase = if (!connectivity.isOnline) {
                            CloudAutoSyncPhase.OFFLINE
                        } else {
                            CloudAutoSyncPhase.ERROR
                        },
                    )
                    // The first failed upload ends this pass; the remaining items wait for a later
                    // worker pass.
                    break
                }
            }

            val counts = ledger.counts(eventId)
            // SYNCHRONIZED is republished only when nothing is pending or failed, so an ERROR or
            // OFFLINE status from a failed upload stays in place.
            if (counts.pending == 0 && counts.failed == 0) {
                publishFromLedger(eventId, CloudAutoSyncPhase.SYNCHRONIZED)
            }
        }
    }

    /**
     * Used when provisioning or bootstrap throws. The ledger is not touched, so pending items stay
     * queued for the next pass. OFFLINE is reported if connectivity dropped, otherwise ERROR.
     */
    private suspend fun publishFailureWithoutConsumingJob(eventId: String, error: Throwable) {
        val counts = ledger.counts(eventId)
        publish(
            CloudAutoSyncStatus(
                eventId = eventId,
                phase = if (!connectivity.isOnline) CloudAutoSyncPhase.OFFLINE else CloudAutoSyncPhase.ERROR,
                pending = counts.pending,
                uploaded = counts.uploaded,
                failed = counts.failed,
                lastError = error.message ?: "No se pudo preparar AutoSync.",
                galleryUrl = bindingStore.binding(eventId)?.galleryUrl,
            ),
        )
    }

    /**
     * Always reports ERROR with the given message in place of the ledger's lastError, keeping the
     * current counts and gallery URL.
     */
    private suspend fun publishError(eventId: String, message: String) {
        val counts = ledger.counts(eventId)
        publish(
            CloudAutoSyncStatus(
                eventId = eventId,
                phase = CloudAutoSyncPhase.ERROR,
                pending = counts.pending,
                uploaded = counts.uploaded,
                failed = counts.failed,
                lastError = message,
                galleryUrl = bindingStore.binding(eventId)?.galleryUrl,
            ),
        )
    }

    /**
     * With no preferred phase, pending wins over failed, and failed wins over uploaded. For
     * example, pending 2 and failed 1 gives PENDING, while pending 0, failed 1 and uploaded 5
     * gives ERROR.
     */
    private suspend fun publishFromLedger(eventId: String, preferredPhase: CloudAutoSyncPhase? = null) {
        val counts = ledger.counts(eventId)
        val phase = preferredPhase ?: when {
            counts.pending > 0 -> CloudAutoSyncPhase.PENDING
            counts.failed > 0 -> CloudAutoSyncPhase.ERROR
            counts.uploaded > 0 -> CloudAutoSyncPhase.SYNCHRONIZED
            else -> CloudAutoSyncPhase.LOCAL
        }
        publish(
            CloudAutoSyncStatus(
                eventId = eventId,
                phase = phase,
                pending = counts.pending,
                uploaded = counts.uploaded,
                failed = counts.failed,
                lastError = counts.lastError,
                galleryUrl = bindingStore.binding(eventId)?.galleryUrl,
            ),
        )
    }

    private fun publish(status: CloudAutoSyncStatus) {
        // A new map is assigned instead of mutating the current one, so the StateFlow sees a
        // changed value and collectors get the update. update retries on a concurrent change, so
        // no other event's status is lost.
        _statuses.update { it.toMutableMap().apply { put(status.eventId, status) } }
    }

    /**
     * The delay doubles from 15 s up to 120 s on the fourth attempt, then stays at 5 minutes from
     * the fifth attempt on.
     */
    private fun retryDelayMillis(attempt: Int): Long = when {
        attempt <= 1 -> 15_000L
        attempt == 2 -> 30_000L
        attempt == 3 -> 60_000L
        attempt == 4 -> 120_000L
        else -> 300_000L
    }

    private companion object {
        /**
         * Wait between worker passes; it equals the first retry delay.
         */
        const val WORKER_INTERVAL_MILLIS = 15_000L
    }
}
