/*
 * Keeps each print assistant's pair token and JSON-encoded identity in SecureStore under keys
 * "pair.<id>" and "identity.<id>". savePairing writes both, and clear deletes both.
 */
package com.tellalin.smilebooth.print

import com.tellalin.smilebooth.core.smileJson
import com.tellalin.smilebooth.storage.SecureStore

class PrintAssistantCredentialStore(
    private val secureStore: SecureStore,
) {
    fun pairToken(assistantId: String): String? = secureStore.string("pair.$assistantId")

    /**
     * Returns null when nothing is stored or when the stored JSON fails to decode, instead of
     * throwing.
     */
    fun identity(assistantId: String): PrintAssistantIdentity? = secureStore.string("identity.$assistantId")
        ?.let { value -> runCatching { smileJson.decodeFromString(PrintAssistantIdentity.serializer(), value) }.getOrNull() }

    fun savePairing(assistantId: String, pairToken: String, identity: PrintAssistantIdentity) {
        // In these set calls the value comes first and the key second.
        secureStore.set(pairToken, "pair.$assistantId")
        secureStore.set(smileJson.encodeToString(PrintAssistantIdentity.serializer(), identity), "identity.$assistantId")
    }

    fun clear(assistantId: String) {
        secureStore.delete("pair.$assistantId")
        secureStore.delete("identity.$assistantId")
    }
}
