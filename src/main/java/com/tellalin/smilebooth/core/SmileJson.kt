package com.tellalin.smilebooth.core

import java.io.File
import java.text.Normalizer
import java.time.Instant
import java.util.Locale
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.Json

/** Shared Json: server replies and stored files may carry more fields than the models. */
val smileJson: Json = Json { ignoreUnknownKeys = true }

/**
 * Moves a stored file that could not be read or decoded aside, as name.unreadable-<millis>, so the
 * next write starts a new file without destroying what it held.
 */
fun File.setAsideUnreadable() {
    renameTo(File(parentFile, "$name.unreadable-${System.currentTimeMillis()}"))
}

/** An Instant as its ISO-8601 string. */
object InstantIso8601Serializer : KSerializer<Instant> {
    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("InstantIso8601", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: Instant) = encoder.encodeString(value.toString())

    override fun deserialize(decoder: Decoder): Instant = Instant.parse(decoder.decodeString())
}

/**
 * Lower-case ASCII with accents folded; every other run of characters becomes one "-". May be
 * empty: callers pick their own fallback.
 */
fun String.slugify(): String =
    Normalizer.normalize(this, Normalizer.Form.NFD)
        .replace(Regex("\\p{M}+"), "")
        .lowercase(Locale.ROOT)
        .replace(Regex("[^a-z0-9]+"), "-")
        .trim('-')
