/*
 * Lists the states a print job can be in; each is serialized under the camelCase name in its
 * SerialName annotation.
 */
package com.tellalin.smilebooth.print

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class PrintJobStatus {
    @SerialName("awaitingCompletion") AWAITING_COMPLETION,
    @SerialName("ready") READY,
    @SerialName("sending") SENDING,
    @SerialName("sent") SENT,
    @SerialName("error") ERROR,
}
