/*
 * Checks that SmileLicenseVerifier rejects three tokens, each with its own message. The first does
 * not have the three dot-separated parts a token needs. The second has a header naming another key
 * id. The third has the production key id but a signature that matches nothing.
 */
package com.tellalin.smilebooth.account

import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The production verifier with its pinned key; no key is made, so no token here can verify. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class SmileLicenseVerifierTest {
    private val verifier = SmileLicenseVerifier()

    @Test
    fun refusesMalformedForeignKeyAndUnmatchedSignatureTokens() {
        // One dot gives two parts, so the check fails before any decoding.
        assertRefused("Licencia Smile malformada.", "solo.dos")
        assertRefused("Cabecera de licencia Smile no autorizada.", token(kid = "otra-clave-20260101"))
        assertRefused("Firma de licencia Smile inválida.", token(kid = SmileLicenseVerifier.PRODUCTION_KEY_ID))
    }

    private fun assertRefused(message: String, token: String) {
        // All three cases must throw IllegalArgumentException, and the message alone tells them
        // apart.
        val error = assertThrows(IllegalArgumentException::class.java) { verifier.verify(token, DEVICE_ID) }
        assertEquals(message, error.message)
    }

    private fun token(kid: String): String {
        // The header and payload are the same for every token except kid, so the second and third
        // cases differ only in the key id.
        val header = """{"alg":"ES256","typ":"SMILE-LICENSE","kid":"$kid","v":1}"""
        val payload = """{"licenseVersion":1,"licenseId":"lic-1","userId":"u-1","businessId":"b-1",""" +
            """"deviceId":"$DEVICE_ID","deviceRecordId":"d-1","deviceRevision":1,"plan":"pro","maxDevices":2,""" +
            """"entitlements":{"smilebooth.core":true},"issuedAt":"2026-12-16T10:00:00Z","offlineValidUntil":"2026-12-17T10:00:00Z"}"""
        // A well-formed raw r||s signature that was made by no key.
        return "${encode(header.toByteArray())}.${encode(payload.toByteArray())}.${encode(ByteArray(64) { 0x11 })}"
    }

    /**
     * URL-safe Base64 without padding, used for each of the three dot-separated parts.
     */
    private fun encode(bytes: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)

    private companion object {
        const val DEVICE_ID = "instalacion-1"
    }
}
