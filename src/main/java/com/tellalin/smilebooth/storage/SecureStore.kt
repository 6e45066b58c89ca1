package com.tellalin.smilebooth.storage

/**
 * Contrato de almacenamiento cifrado de cadenas, indexadas por clave.
 */
interface SecureStore {
    /**
     * Null when the key is absent or its value cannot be read back.
     */
    fun string(key: String): String?
    fun set(value: String, key: String)
    fun delete(key: String)
}
