/*
 * Serializable wrapper around a list of bindings; an absent bindings field decodes as an empty
 * list.
 */
package com.tellalin.smilebooth.cloudsync

import kotlinx.serialization.Serializable

@Serializable
data class CloudAutoSyncBindingFile(
    val bindings: List<CloudAutoSyncBinding> = emptyList()
)
