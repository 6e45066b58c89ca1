/*
 * Declares a suspending email login that takes the password as a character array.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileLoginResult

interface SmileAccountAuthClient {
    suspend fun login(email: String, password: CharArray): SmileLoginResult
}
