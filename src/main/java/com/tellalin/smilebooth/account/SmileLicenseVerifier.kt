/*
 * Checks a signed license token of three dot-separated base64url parts (header, payload,
 * signature) against a fixed P-256 public key, and returns a SmileVerifiedLicense when every check
 * passes. verify decodes and parses the parts, checks the header fields and the ES256 signature,
 * then picks verifyPaidV1 or verifyDemoV2 from licenseVersion. Both of those end in verifyCommon,
 * which checks the device, the entitlement and the time window. Rejections come from require or
 * explicit throws as IllegalArgumentException. Every time check uses the caller-supplied now, so
 * the clock can be fixed from outside.
 */
package com.tellalin.smilebooth.account

import com.tellalin.smilebooth.account.model.SmileLicensePayload
import com.tellalin.smilebooth.core.smileJson
import java.math.BigInteger
import java.security.AlgorithmParameters
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec
import java.security.spec.ECParameterSpec
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.time.Duration
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

class SmileLicenseVerifier private constructor(
    private val publicKey: PublicKey,
    private val expectedKeyId: String,
) {
    /**
     * Builds the key from the production JWK coordinates each time an instance is created.
     */
    constructor() : this(
        publicKey = makePublicKey(
            jwkX = PRODUCTION_PUBLIC_JWK_X,
            jwkY = PRODUCTION_PUBLIC_JWK_Y,
        ),
        expectedKeyId = PRODUCTION_KEY_ID,
    )

    fun verify(
        token: String,
        expectedDeviceId: String,
        now: Instant = Instant.now(),
    ): SmileVerifiedLicense {
        // With limit 3, any extra dots stay in the third part, and the base64 decoder then rejects
        // them.
        val parts = token.split('.', limit = 3)
        require(parts.size == 3 && parts.none(String::isBlank)) {
            "Licencia Smile malformada."
        }

        val headerBytes = parts[0].base64UrlDecode()
        val payloadBytes = parts[1].base64UrlDecode()
        val signature = parts[2].base64UrlDecode()
        // Wrapping the failure keeps the parse error as the cause while giving a uniform message.
        val header = runCatching {
            smileJson.decodeFromString<Header>(headerBytes.decodeToString())
        }.getOrElse {
            throw IllegalArgumentException("Cabecera de licencia Smile inválida.", it)
        }
        val payload = runCatching {
            smileJson.decodeFromString<SmileLicensePayload>(payloadBytes.decodeToString())
        }.getOrElse {
            throw IllegalArgumentException("Payload de licencia Smile inválido.", it)
        }

        // The kid must equal this instance's expected key id, so a token made for another key is
        // refused before the signature is checked.
        require(
            header.alg == "ES256" &&
                header.typ == "SMILE-LICENSE" &&
                header.kid == expectedKeyId &&
                header.v == 1,
        ) { "Cabecera de licencia Smile no autorizada." }
        // Only raw r||s of 32 bytes each is accepted, so a DER-encoded signature (about 70 bytes)
        // fails here.
        require(signature.size == 64) { "Firma de licencia Smile inválida." }

        val signatureData = Signature.getInstance("SHA256withECDSA").apply {
            initVerify(publicKey)
            // The signed input is the header and payload text exactly as it appears in the token,
            // so re-encoding either part breaks the signature.
            update("${parts[0]}.${parts[1]}".encodeToByteArray())
        }
        require(signatureData.verify(signature.rawEcdsaToDer())) {
            "Firma de licencia Smile inválida."
        }

        val (issuedAt, offlineValidUntil) = when (payload.licenseVersion) {
            1 -> verifyPaidV1(payload, expectedDeviceId, now)
            2 -> verifyDemoV2(payload, expectedDeviceId, now)
            else -> throw IllegalArgumentException("Versión de licencia Smile no soportada.")
        }
        return SmileVerifiedLicense(
            token = token,
            payload = payload,
            issuedAt = issuedAt,
            offlineValidUntil = offlineValidUntil,
        )
    }

    private fun verifyPaidV1(
        payload: SmileLicensePayload,
        expectedDeviceId: String,
        now: Instant,
    ): Pair<Instant, Instant> {
        // Paid tokens must carry no demo markers: accessMode must be null or "paid",
        // watermarkRequired must be null or false, and demoExpiresAt must be absent.
        require(
            payload.accessMode != "demo" &&
                payload.watermarkRequired != true &&
                payload.demoExpiresAt == null &&
                payload.accessMode in listOf(null, "paid"),
        ) { "Una prueba SmileBooth no puede usar contrato Paid V1." }
        require(payload.maxDevices > 0) { "Licencia Smile inválida." }
        return verifyCommon(
            payload = payload,
            expectedDeviceId = expectedDeviceId,
            now = now,
            maximumOffline = Duration.ofDays(7),
        )
    }

    private fun verifyDemoV2(
        payload: SmileLicensePayload,
        expectedDeviceId: String,
        now: Instant,
    ): Pair<Instant, Instant> {
        // Demo tokens must set every flag explicitly. A null flag fails, because only an exact
        // true or false matches.
        require(
            payload.accessMode == "demo" &&
                payload.plan == "demo" &&
                payload.maxDevices == 1 &&
                payload.watermarkRequired == false &&
                payload.allowsLocalPhotobooth == true &&
                payload.allowsSmileCloud == true &&
                payload.allowsAutoSync == true,
        ) { "La licencia de prueba no cumple el contrato SmileBooth V2." }
        // The offline window is capped at 24 hours plus 5 minutes, which is 1445 minutes.
        val tolerance = Duration.ofMinutes(5)
        val (issuedAt, offlineValidUntil) = verifyCommon(
            payload = payload,
            expectedDeviceId = expectedDeviceId,
            now = now,
            maximumOffline = Duration.ofHours(24).plus(tolerance),
        )
        val demoExpiresAt = payload.demoExpiresAt?.toInstantOrNull()
            ?: throw IllegalArgumentException("La licencia de prueba no incluye vencimiento.")
        require(demoExpiresAt.isAfter(issuedAt)) { "Vencimiento de prueba inválido." }
        require(Duration.between(issuedAt, demoExpiresAt) <= Duration.ofHours(24).plus(tolerance)) {
            "La prueba SmileBooth excede 24 horas."
        }
        // Example: issued at 10:00, demo expiring at 10:00 the next day, offline window ending at
        // 10:04 the next day. This passes verifyCommon but fails here.
        require(!offlineValidUntil.isAfter(demoExpiresAt)) {
            "La ventana offline excede el vencimiento de la prueba."
        }
        require(now.isBefore(demoExpiresAt)) { "La licencia de prueba venció." }
        return issuedAt to offlineValidUntil
    }

    private fun verifyCommon(
        payload: SmileLicensePayload,
        expectedDeviceId: String,
        now: Instant,
        maximumOffline: Duration,
    ): Pair<Instant, Instant> {
        require(payload.deviceId == expectedDeviceId) {
            "La licencia Smile pertenece a otro dispositivo."
        }
        // jsonPrimitive throws on an object or array. runCatching turns that into false, so the
        // token is rejected instead of crashing.
        require(
            runCatching {
                payload.entitlements["smilebooth.core"]?.jsonPrimitive?.booleanOrNull == true
            }.getOrDefault(false),
        ) { "La licencia no autoriza SmileBooth." }

        val issuedAt = payload.issuedAt.toInstantOrNull()
            ?: throw IllegalArgumentException("Fecha de emisión de licencia inválida.")
        val offlineValidUntil = payload.offlineValidUntil.toInstantOrNull()
            ?: throw IllegalArgumentException("Vencimiento de licencia inválido.")
        // An end equal to the issue time counts as invalid, because the check is strictly after.
        require(offlineValidUntil.isAfter(issuedAt)) { "Ventana offline de licencia inválida." }
        require(Duration.between(issuedAt, offlineValidUntil) <= maximumOffline) {
            "La licencia excede el máximo offline autorizado."
        }
        // This allows a device clock up to 5 minutes behind issuedAt. For issuedAt 12:00:00, now
        // 11:55:00 passes and 11:54:59 fails.
        require(now >= issuedAt.minusSeconds(5 * 60)) {
            "La fecha del dispositivo no es compatible con la licencia."
        }
        require(now.isBefore(offlineValidUntil)) { "La licencia Smile venció." }
        return issuedAt to offlineValidUntil
    }

    /**
     * Null or text that Instant.parse rejects both become null, and each caller then supplies its
     * own message.
     */
    private fun String?.toInstantOrNull(): Instant? =
        this?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Lets a different key and key id be injected in place of the production pair.
     */
    internal constructor(
        publicKey: PublicKey,
        expectedKeyId: String,
        testOnly: Boolean,
    ) : this(publicKey = publicKey, expectedKeyId = expectedKeyId)

    /**
     * No field has a default, so a header missing any of them fails to decode.
     */
    @Serializable
    private data class Header(
        val alg: String,
        val typ: String,
        val kid: String,
        val v: Int,
    )

    companion object {
        const val PRODUCTION_KEY_ID = "smile-r1-20260827"
        const val PRODUCTION_PUBLIC_JWK_X = "P6pyG1UO7r8ToWoGDPejoFEjfblPcOdU8O70XPsVR2Q"
        const val PRODUCTION_PUBLIC_JWK_Y = "ifauYO10_EKdaOjBMZMfF8Mgtm5F4psl2W3pdBSrikk"

        // JWK coordinates are unsigned big-endian bytes, and signum 1 keeps them positive. The
        // secp256r1 domain parameters come from the installed provider.
        private fun makePublicKey(jwkX: String, jwkY: String): PublicKey {
            val x = BigInteger(1, jwkX.base64UrlDecode())
            val y = BigInteger(1, jwkY.base64UrlDecode())
            val parameters = AlgorithmParameters.getInstance("EC").apply {
                init(ECGenParameterSpec("secp256r1"))
            }.getParameterSpec(ECParameterSpec::class.java)
            return KeyFactory.getInstance("EC")
                .generatePublic(ECPublicKeySpec(ECPoint(x, y), parameters))
        }

        private fun String.base64UrlDecode(): ByteArray {
            // This maps the base64url alphabet onto the standard one and restores the padding that
            // base64url leaves out. For example, 43 characters gets one '=' and 42 gets two.
            val normalized = replace('-', '+').replace('_', '/')
            val padded = normalized + "=".repeat((4 - normalized.length % 4) % 4)
            return Base64.getDecoder().decode(padded)
        }

        // Converts a raw r||s ECDSA signature into the DER sequence expected by java.security.
        private fun ByteArray.rawEcdsaToDer(): ByteArray {
            // Each half is a 32-byte big-endian integer.
            val r = copyOfRange(0, 32).unsignedInteger()
            val s = copyOfRange(32, 64).unsignedInteger()
            // Each INTEGER adds a tag and a length byte. r and s are at most 33 bytes each, so the
            // content stays well under 128 and the single-byte length form is enough.
            val contentLength = 2 + r.size + 2 + s.size
            require(contentLength < 128)
            return byteArrayOf(0x30, contentLength.toByte(), 0x02, r.size.toByte()) +
                r + byteArrayOf(0x02, s.size.toByte()) + s
        }

        private fun ByteArray.unsignedInteger(): ByteArray {
            var start = 0
            // Strips leading zero bytes but keeps the last one, so all-zero input becomes a single
            // 0.
            while (start < lastIndex && this[start] == 0.toByte()) {
                start++
            }
            val result = copyOfRange(start, size)
            // A DER INTEGER is signed, so a high first bit gets a 0x00 prefix to stay positive.
            // For example, 0x80 0x01 becomes 0x00 0x80 0x01.
            return if ((result[0].toInt() and 0x80) != 0) byteArrayOf(0) + result else result
        }
    }
}
