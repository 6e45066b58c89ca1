/*
 * An exception carrying an integer status code, its message and an optional string code.
 */
package com.tellalin.smilebooth.cloudsync

class CloudAutoSyncException(
    val statusCode: Int,
    override val message: String,
    val code: String? = null,
) : Exception(message)
