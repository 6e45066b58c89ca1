/*
 * Holds one immutable snapshot of the print screen, covering assistant discovery, selection,
 * probing, secure pairing, job sending and the last receipt.
 */
package com.tellalin.smilebooth.ui.print

import com.tellalin.smilebooth.print.DiscoveredPrintAssistant
import com.tellalin.smilebooth.print.PrintAssistantIdentity
import com.tellalin.smilebooth.print.PrintAssistantStatus
import com.tellalin.smilebooth.print.PrintDiscoveryState
import com.tellalin.smilebooth.print.PrintJobRecord

/**
 * Every field has a default, so PrintUiState() gives the starting screen before discovery begins.
 * As a data class, copy can derive a new state that changes only the named fields. Nothing here
 * ties the selected id and name to an entry in services, or keeps the busy flags exclusive of each
 * other.
 */
data class PrintUiState(
    val networkState: PrintDiscoveryState = PrintDiscoveryState.IDLE,
    val diagnostic: String = "Bonjour aún no iniciado.",
    val services: List<DiscoveredPrintAssistant> = emptyList(),
    val selectedAssistantId: String? = null,
    val selectedAssistantName: String? = null,
    val identity: PrintAssistantIdentity? = null,
    val publicStatus: PrintAssistantStatus? = null,
    val isProbing: Boolean = false,
    val statusMessage: String = "Abre Smile Print Assistant en la PC y usa la misma red Wi‑Fi.",
    val jobs: List<PrintJobRecord> = emptyList(),
    val isPairing: Boolean = false,
    val isPaired: Boolean = false,
    val pairingMessage: String = "Pendiente de vinculación segura.",
    val isSending: Boolean = false,
    val completedReceiptId: String? = null,
)
