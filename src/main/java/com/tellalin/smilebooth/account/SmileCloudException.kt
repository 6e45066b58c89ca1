/*
 * Failure carrying a message plus an optional status code and error code, both null by default.
 */
package com.tellalin.smilebooth.account

class SmileCloudException(
    message: String,
    val statusCode: Int? = null,
    val errorCode: String? = null
) : IllegalStateException(message)
