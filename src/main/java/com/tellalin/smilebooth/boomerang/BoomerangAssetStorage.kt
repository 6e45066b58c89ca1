package com.tellalin.smilebooth.boomerang

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.tellalin.smilebooth.core.smileJson
import java.io.File
import kotlinx.serialization.Serializable

/**
 * Boomerang overlays, music and outros under SmileBooth/Boomerang. Music and outros sit in sibling
 * folders, so BoomerangAudioComposer resolves the same audio-cache folder from either file.
 */
class BoomerangAssetStorage(context: Context) {
    private val rootDirectory = File(context.filesDir, "SmileBooth/Boomerang")
    private val overlaysDirectory = File(rootDirectory, "overlays")
    private val musicDirectory = File(rootDirectory, "music")
    private val outrosDirectory = File(rootDirectory, "outros")
    private val audioCacheDirectory = File(rootDirectory, "audio-cache")

    /** The business outro chosen for every event, as stored in outros/business-outro.json. */
    @Serializable
    data class BusinessOutroInfo(val fileName: String)

    fun loadOverlay(fileName: String?): Bitmap? {
        val file = existingFile(overlaysDirectory, fileName) ?: return null
        return BitmapFactory.decodeFile(file.absolutePath)
    }

    fun musicFile(name: String): File? = existingFile(musicDirectory, name)

    fun outroFile(name: String): File? = existingFile(outrosDirectory, name)

    fun businessOutroInfo(): BusinessOutroInfo? {
        val file = File(outrosDirectory, "business-outro.json").takeIf { it.isFile } ?: return null
        return runCatching { smileJson.decodeFromString(BusinessOutroInfo.serializer(), file.readText()) }.getOrNull()
    }

    /**
     * Builds the music and outro audio beds with the durations, volume and folder that
     * BoomerangAudioComposer.addAudioIfNeeded uses, so the capture finds them cached.
     */
    fun prewarmAudioBed(settings: BoomerangSettings) {
        val composer = BoomerangAudioComposer()
        if (settings.musicEnabled) {
            composer.prepareMusicBed(
                musicFile = settings.musicFileName?.let(::musicFile),
                musicVolume = settings.normalizedMusicVolume,
                bedDurationMs = BoomerangAudioComposer.musicBedDurationMillis(settings),
                cacheDirectory = audioCacheDirectory,
            )
        }
        if (settings.usesOutro) {
            val closingName = when (settings.outroMode) {
                BoomerangOutroMode.BUSINESS -> businessOutroInfo()?.fileName
                BoomerangOutroMode.CUSTOM -> settings.customClosingVideoFileName
                BoomerangOutroMode.NONE -> null
            }
            val closingFile = closingName?.let(::outroFile) ?: return
            composer.prepareClosingBed(
                closingFile = closingFile,
                bedDurationMs = BoomerangAudioComposer.closingBedDurationMillis(composer.mediaDurationMillis(closingFile)),
                cacheDirectory = audioCacheDirectory,
            )
        }
    }

    private fun existingFile(directory: File, name: String?): File? =
        name?.takeIf { it.isNotBlank() }?.let { File(directory, it) }?.takeIf { it.isFile && it.length() > 0L }
}
