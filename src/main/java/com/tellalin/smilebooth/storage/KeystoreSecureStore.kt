/*
 * Encrypts each string with an AES key held in Android Keystore under keyAlias and stores the
 * result in private SharedPreferences. set uses a fresh cipher and packs its IV with the
 * ciphertext into one text blob. string splits that blob, rebuilds the GCM parameters and
 * decrypts. obtainKey runs on every read and write and creates the key on first use, so no setup
 * call is needed.
 */
package com.tellalin.smilebooth.storage

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Almacenamiento cifrado con AES-GCM (claves respaldadas por Android Keystore)
 * y persistencia en SharedPreferences.
 *
 * Formato del blob: `base64(iv).base64(ciphertext+tag)`.
 */
class KeystoreSecureStore(
    context: Context,
    preferencesName: String,
    private val keyAlias: String,
) : SecureStore {
    private val prefs = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE)

    override fun string(key: String): String? {
        val blob = prefs.getString(key, null) ?: return null
        // Any failure yields null instead of an exception: a bad blob shape, a Base64 error, or a
        // failed tag check after the key was replaced.
        return runCatching {
            val (iv, ciphertext) = decodeBlob(blob)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, obtainKey(), GCMParameterSpec(TAG_BITS, iv))
            cipher.doFinal(ciphertext).toString(Charsets.UTF_8)
        }.getOrNull()
    }

    override fun set(value: String, key: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No IV is passed, so the cipher chooses one; it is read back from cipher.iv to be stored
        // in the blob.
        cipher.init(Cipher.ENCRYPT_MODE, obtainKey())
        val ciphertext = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        val blob = encodeBlob(cipher.iv, ciphertext)
        // apply() writes asynchronously, so set can return before the value reaches disk.
        prefs.edit().putString(key, blob).apply()
    }

    override fun delete(key: String) {
        prefs.edit().remove(key).apply()
    }

    private fun obtainKey(): SecretKey {
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getEntry(keyAlias, null) as? KeyStore.SecretKeyEntry)?.let { return it.secretKey }
        val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        keyGen.init(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(KEY_SIZE_BITS)
                .build(),
        )
        return keyGen.generateKey()
    }

    private fun encodeBlob(iv: ByteArray, ciphertext: ByteArray): String =
        Base64.encodeToString(iv, Base64.NO_WRAP) + BLOB_SEPARATOR +
            Base64.encodeToString(ciphertext, Base64.NO_WRAP)

    private fun decodeBlob(blob: String): Pair<ByteArray, ByteArray> {
        val parts = blob.split(BLOB_SEPARATOR)
        // Splitting on the dot works because Base64 output contains no dot. Any count other than
        // two parts throws here, which string() turns into null.
        require(parts.size == 2) { "Blob seguro corrupto" }
        return Base64.decode(parts[0], Base64.NO_WRAP) to Base64.decode(parts[1], Base64.NO_WRAP)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val BLOB_SEPARATOR = "."
        const val KEY_SIZE_BITS = 256
        const val TAG_BITS = 128
    }
}
