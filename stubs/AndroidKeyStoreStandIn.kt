/*
 * Stand-in for the device's Android Keystore (plain stand-in, no hardware backing): Robolectric has
 * no "AndroidKeyStore" JCA provider, so this one offers KeyStore.AndroidKeyStore with in-memory
 * entries and KeyGenerator.AES, which takes the KeyGenParameterSpec that KeystoreSecureStore passes,
 * makes a real AES key of its size and keeps it under the spec's alias. Tests that touch
 * KeystoreSecureStore call AndroidKeyStoreStandIn.install() first.
 */
package com.tellalin.smilebooth.stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object AndroidKeyStoreStandIn {
    private const val NAME = "AndroidKeyStore"

    /** Alias → key, shared by every KeyStore and KeyGenerator of the provider. */
    private val keys = ConcurrentHashMap<String, SecretKey>()

    /** Adds the provider once; one left by another Robolectric sandbox is replaced. */
    @Synchronized
    fun install() {
        if (Security.getProvider(NAME) is StandInProvider) return
        Security.removeProvider(NAME)
        Security.addProvider(StandInProvider())
    }

    private class StandInProvider : Provider(NAME, "1.0", "Android Keystore stand-in") {
        init {
            putService(StandInService(this, "KeyStore", NAME) { KeyStoreEntries() })
            putService(StandInService(this, "KeyGenerator", "AES") { AesKeyGenerator() })
        }
    }

    private class StandInService(
        provider: Provider,
        type: String,
        algorithm: String,
        private val create: () -> Any,
    ) : Provider.Service(provider, type, algorithm, create()::class.java.name, null, null) {
        override fun newInstance(constructorParameter: Any?): Any = create()
    }

    private class AesKeyGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("KeyGenParameterSpec required")
        }

        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException()

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator not initialised" }
            // This makes an ordinary software AES key of the spec's size and ignores the spec's
            // purposes, block modes and padding. The Android Keystore enforces those, and its keys
            // give no encoded bytes.
            val key = KeyGenerator.getInstance("AES").apply { init(spec.keySize) }.generateKey()
            keys[spec.keystoreAlias] = key
            return key
        }
    }

    /**
     * Entries last only while the process runs, unlike the device keystore, which keeps keys
     * across restarts.
     */
    private class KeyStoreEntries : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
        override fun engineStore(stream: OutputStream?, password: CharArray?) = Unit
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetEntry(alias: String, protParam: KeyStore.ProtectionParameter?): KeyStore.Entry? =
            keys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases() = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        /**
         * Always null here, while the Android Keystore reports when an entry was created.
         */
        override fun engineGetCreationDate(alias: String): Date? = null
    }
}
