/*
 * Coordinates the Smile IA cloud feature for the signed-in account, running each public call on
 * the IO dispatcher. Every public method first runs ensureProvisionedIdentity, which provisions
 * this installation against the owner session, stores the returned device id and re-reads the
 * identity. The credential from that identity then drives sync, style listing or photo generation
 * through the client. prepare merges account details, the credit snapshot and styles into one
 * state, while generatePhoto checks credits before requesting a generation.
 */
package com.tellalin.smilebooth.smileai

import android.util.Log

import com.tellalin.smilebooth.account.SmileAccountRepository
import com.tellalin.smilebooth.account.SmileDeviceMetadata
import com.tellalin.smilebooth.account.model.SmileInstallationIdentity

import java.io.IOException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class SmileAIRepository(
    private val accountRepository: SmileAccountRepository,
    private val metadata: SmileDeviceMetadata,
    private val provisioningClient: SmileAIProvisioningClient = SmileAIProvisioningClient(),
    private val client: SmileAIClient = SmileAIClient()
) {
    /**
     * The account is read here as well as inside ensureProvisionedIdentity, and a null email
     * becomes an empty string in the returned state.
     */
    suspend fun prepare(): SmileAIPreparedState = withContext(Dispatchers.IO) {
        val provisioned = ensureProvisionedIdentity()
        val account = accountRepository.currentAccount()
        val sync = client.sync(provisioned.identity.credential)
        Log.i("SmileAI", "sync=PASS credits=${sync.credits.available} reserved=${sync.credits.reserved}")

        val styles = client.styles(provisioned.identity.credential)
        Log.i("SmileAI", "styles=PASS count=${styles.size}")

        SmileAIPreparedState(
            accountEmail = account.email ?: "",
            businessSlug = account.businessSlug,
            deviceId = provisioned.deviceId,
            deviceReused = provisioned.reused,
            snapshot = sync,
            styles = styles
        )
    }

    /**
     * Provisioning runs again on each refresh, then sync and styles are fetched one after the
     * other with the same credential, with no logging.
     */
    suspend fun refresh(): Pair<SmileAISyncSnapshot, List<SmileAIStyle>> = withContext(Dispatchers.IO) {
        val provisioned = ensureProvisionedIdentity()
        client.sync(provisioned.identity.credential) to client.styles(provisioned.identity.credential)
    }

    suspend fun generatePhoto(
        styleSlug: String,
        operationId: String,
        jpegBytes: ByteArray
    ): SmileAIGenerationResult = withContext(Dispatchers.IO) {
        val provisioned = ensureProvisionedIdentity()
        val sync = client.sync(provisioned.identity.credential)
        // The cost never counts as less than one, so a free style still needs a credit: with cost
        // 0 and 0 available, required is 1 and the check below throws.
        val required = sync.credits.costPerGeneration.coerceAtLeast(1)
        if (sync.credits.available < required) {
            throw SmileAICloudException(
                "Smile IA no tiene créditos suficientes. Disponibles: ${sync.credits.available}."
            )
        }
        Log.i("SmileAI", "generate=START style=$styleSlug operation=$operationId creditsBefore=${sync.credits.available}")
        // One retry with the same operation id on an I/O failure
        val result = try {
            client.generatePhoto(provisioned.identity.credential, styleSlug, operationId, jpegBytes)
        } catch (first: IOException) {
            Log.w("SmileAI", "generate=RETRY operation=$operationId reason=${first.javaClass.simpleName}")
            client.generatePhoto(provisioned.identity.credential, styleSlug, operationId, jpegBytes)
        }
        Log.i(
            "SmileAI",
            "generate=PASS generation=${result.generationId} style=${result.styleSlug} ${result.pixelWidth}x${result.pixelHeight} credits=${result.creditsAvailable} reused=${result.reused}"
        )
        result
    }

    private data class ProvisionedIdentity(
        val identity: SmileInstallationIdentity,
        val deviceId: String,
        val reused: Boolean
    )

    private suspend fun ensureProvisionedIdentity(): ProvisionedIdentity {
        val account = accountRepository.currentAccount()
        /**
         * Without a session token this throws IllegalStateException before any provisioning
         * request is made.
         */
        val ownerSession = account.sessionToken ?: error("Inicia sesión en Cuenta Smile para usar Smile IA.")
        val identity = accountRepository.ensureIdentity()
        val provisioned = provisioningClient.provision(
            sessionToken = ownerSession,
            identity = identity,
            displayName = metadata.name,
            model = metadata.model,
            osVersion = metadata.osVersion,
            appVersion = metadata.appVersion
        )
        /**
         * Saved before the identity is read back below, which depends on this order.
         */
        accountRepository.saveActivatedDeviceId(provisioned.deviceId)
        Log.i("SmileAI", "provision=PASS device=${provisioned.deviceId} reused=${provisioned.reused}")
        val updated = accountRepository.ensureIdentity()
        /**
         * If the re-read identity still has no device id after saving, provisioning is treated as
         * failed.
         */
        val deviceId = updated.deviceId ?: error("Smile IA no pudo activar este dispositivo.")
        return ProvisionedIdentity(updated, deviceId, provisioned.reused)
    }
}
