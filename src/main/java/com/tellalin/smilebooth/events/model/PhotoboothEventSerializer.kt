/*
 * Converts PhotoboothEvent values to and from a hand-built JSON object, so key names, nesting and
 * defaults are all defined in this code. serialize assembles the whole event with buildJsonObject.
 * It writes the required sections every time and nullable fields only when they are set, then
 * hands the tree to the JsonElement serializer. deserialize goes the other way: it reads a
 * JsonElement, demands an object, and rebuilds the event through small JsonObject extension
 * readers. Those readers either throw SerializationException for required keys or fall back to
 * defaults for optional ones, so partial documents load as long as id, name, createdAt,
 * captureSettings and offlineGallery are readable. Both directions go through JsonElement, which
 * kotlinx.serialization encodes and decodes only with its Json format.
 */
package com.tellalin.smilebooth.events.model

import com.tellalin.smilebooth.boomerang.BoomerangEngineVersion
import com.tellalin.smilebooth.boomerang.BoomerangFrameRate
import com.tellalin.smilebooth.boomerang.BoomerangOutputQuality
import com.tellalin.smilebooth.boomerang.BoomerangOutroMode
import com.tellalin.smilebooth.boomerang.BoomerangProfile
import com.tellalin.smilebooth.boomerang.BoomerangSettings
import com.tellalin.smilebooth.boomerang.BoomerangSpeedPreset

import java.time.Instant
import java.time.format.DateTimeParseException
import java.time.temporal.ChronoUnit

import kotlinx.serialization.KSerializer
import kotlinx.serialization.SerializationException
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * Singleton serializer; the opt-in is needed by the SerialDescriptor(name, original) factory used
 * for descriptor, which is marked experimental.
 */
@OptIn(kotlinx.serialization.ExperimentalSerializationApi::class)
object PhotoboothEventSerializer : KSerializer<PhotoboothEvent> {
    /**
     * All actual reading and writing is delegated to this serializer, which moves a JsonElement
     * tree through a Json encoder or decoder.
     */
    private val delegate: KSerializer<JsonElement> = JsonElement.serializer()
    /**
     * Reuses the JsonElement descriptor under the name PhotoboothEvent, so the descriptor's kind
     * and structure match what the delegate really writes, with only the serial name changed.
     */
    override val descriptor: SerialDescriptor = SerialDescriptor("PhotoboothEvent", delegate.descriptor)

    /**
     * Builds the complete JSON tree in memory and encodes it in one call at the end, so an
     * exception while building writes nothing to the encoder.
     */
    override fun serialize(encoder: Encoder, value: PhotoboothEvent) {
        val json = buildJsonObject {
            put("id", value.id)
            put("name", value.name)
            // Fecha redondeada a segundos en formato ISO-8601.
            put("createdAt", value.createdAt.truncatedTo(ChronoUnit.SECONDS).toString())
            // Mini Polaroid se guarda como Postal; el formato real va en f28SelectedFormat.
            if (value.selectedFormat == PhotoFormat.MINI_POLAROID) {
                // A reader that only knows selectedFormat still finds a valid Postal value here,
                // while deserialize checks f28SelectedFormat first and restores Mini Polaroid; for
                // any other format the extra key is left out, e.g. a POSTAL event carries only
                // selectedFormat.
                put("selectedFormat", PhotoFormat.POSTAL.rawValue)
                put("f28SelectedFormat", value.selectedFormat.rawValue)
            } else {
                put("selectedFormat", value.selectedFormat.rawValue)
            }
            // Each optional field is written only when non-null, and an absent key reads back as
            // null through stringOrNull; the JSON key is templateID while the property is
            // templateId, and deserialize must use the same spelling.
            value.overlayFileName?.let { put("overlayFileName", it) }
            value.templateId?.let { put("templateID", it) }
            put("postalOrientation", value.postalOrientation.rawValue)
            put("photoImageStyle", value.photoImageStyle.rawValue)
            value.postalLandscapeOverlayFileName?.let { put("postalLandscapeOverlayFileName", it) }
            value.postalLandscapeTemplateId?.let { put("postalLandscapeTemplateID", it) }
            // captureSettings and offlineGallery are always written as nested objects because
            // deserialize treats both as required and throws if either is missing.
            put("captureSettings", buildJsonObject {
                put("countdownSeconds", value.captureSettings.countdownSeconds)
                put("pauseBetweenShotsSeconds", value.captureSettings.pauseBetweenShotsSeconds)
                put("numberOfShots", value.captureSettings.numberOfShots)
                put("cameraPosition", value.captureSettings.cameraPosition.rawValue)
                put("photoHQEnabled", value.captureSettings.photoHqEnabled)
                // cameraAdjustments is always written in full, including its nested video object,
                // although cameraAdjustmentsOrStandard also accepts it missing or partial.
                put("cameraAdjustments", buildJsonObject {
                    val adjustments = value.captureSettings.cameraAdjustments
                    put("controlMode", adjustments.controlMode.rawValue)
                    put("preset", adjustments.preset.rawValue)
                    put("lensPreference", adjustments.lensPreference.rawValue)
                    put("exposureMode", adjustments.exposureMode.rawValue)
                    put("exposureBias", adjustments.exposureBias)
                    put("manualISO", adjustments.manualISO)
                    put("manualExposureDurationSeconds", adjustments.manualExposureDurationSeconds)
                    put("whiteBalanceMode", adjustments.whiteBalanceMode.rawValue)
                    put("whiteBalanceTemperature", adjustments.whiteBalanceTemperature)
                    put("whiteBalanceTint", adjustments.whiteBalanceTint)
                    put("zoomFactor", adjustments.zoomFactor)
                    put("focusPreference", adjustments.focusPreference.rawValue)
                    put("manualFocusLensPosition", adjustments.manualFocusLensPosition)
                    put("video", buildJsonObject {
                        put("resolution", adjustments.video.resolution.rawValue)
                        put("preferredFramesPerSecond", adjustments.video.preferredFramesPerSecond)
                        put("stabilization", adjustments.video.stabilization.rawValue)
                        put("exposureBias", adjustments.video.exposureBias)
                        put("illuminationEnabled", adjustments.video.illuminationEnabled)
                    })
                })
            })
            // Only pin and guestWiFi are left out when null; the other offline gallery keys are
            // always written, and isEnabled, allowDownloads, localHost and port are required on
            // read.
            put("offlineGallery", buildJsonObject {
                put("isEnabled", value.offlineGallery.isEnabled)
                put("allowDownloads", value.offlineGallery.allowDownloads)
                put("privacy", value.offlineGallery.privacy.rawValue)
                value.offlineGallery.pin?.let { put("pin", it) }
                put("localHost", value.offlineGallery.localHost)
                put("port", value.offlineGallery.port)
                value.offlineGallery.guestWiFi?.let {
                    put("guestWiFi", buildJsonObject {
                        put("ssid", it.ssid)
                        put("password", it.password)
                        put("security", it.security.rawValue)
                    })
                }
            })
            // On read, an unknown syncStatus string throws through enumOrNull rather than falling
            // back to LOCAL.
            put("syncStatus", value.syncStatus.rawValue)
            value.stripLoopVideoEnabled?.let { put("stripLoopVideoEnabled", it) }
            value.stripLoopOverlayFileName?.let { put("stripLoopOverlayFileName", it) }
            // Opcional: solo se escribe cuando tiene valor.
            value.localPrintingEnabled?.let { put("localPrintingEnabled", it) }
            // autoPrintEnabled / autoPrintEnabledAt / cloudAutoSyncEnabled son
            // opcionales: solo se escriben cuando tienen valor.
            value.autoPrintEnabled?.let { put("autoPrintEnabled", it) }
            // Unlike createdAt, this instant is not truncated, so fractional seconds survive;
            // Instant.toString gives ISO-8601 text that Instant.parse in instantOrNull reads back.
            value.autoPrintEnabledAt?.let { put("autoPrintEnabledAt", it.toString()) }
            value.cloudAutoSyncEnabled?.let { put("cloudAutoSyncEnabled", it) }
            // smileAISettings, homeSettings and boomerangSettings are each written only when the
            // event has them; on read, an absent or non-object value yields null for each.
            value.smileAISettings?.let { ai ->
                put("smileAISettings", buildJsonObject {
                    put("isEnabled", ai.isEnabled)
                    put("styleSlug", ai.styleSlug)
                    put("useEventOverlay", ai.useEventOverlay)
                })
            }
            value.homeSettings?.let { home ->
                put("homeSettings", buildJsonObject {
                    put("photoEnabled", home.photoEnabled)
                    put("videoMessageEnabled", home.videoMessageEnabled)
                    put("signatureCamEnabled", home.signatureCamEnabled)
                    put("theme", home.theme.rawValue)
                    put("customAccent", home.customAccent.rawValue)
                    put("customBrandName", home.customBrandName)
                    home.customBackgroundFileName?.let { put("customBackgroundFileName", it) }
                    home.customLogoFileName?.let { put("customLogoFileName", it) }
                })
            }
            // The closing-video fields and file names inside boomerangSettings are written only
            // when set, so closingVideoDurationSeconds stays null after a round trip when it was
            // never given.
            value.boomerangSettings?.let { boomerang ->
                put("boomerangSettings", buildJsonObject {
                    put("isEnabled", boomerang.isEnabled)
                    put("countdownSeconds", boomerang.countdownSeconds)
                    put("recordingSeconds", boomerang.recordingSeconds)
                    put("playbackRate", boomerang.playbackRate)
                    put("speedPreset", boomerang.speedPreset.rawValue)
                    put("repeatCount", boomerang.repeatCount)
                    put("includeReverse", boomerang.includeReverse)
                    put("saveOriginalVideo", boomerang.saveOriginalVideo)
                    put("cameraPosition", boomerang.cameraPosition.rawValue)
                    put("outputQuality", boomerang.outputQuality.rawValue)
                    put("outputFrameRate", boomerang.outputFrameRate.rawValue)
                    boomerang.overlayFileName?.let { put("overlayFileName", it) }
                    put("musicEnabled", boomerang.musicEnabled)
                    boomerang.musicFileName?.let { put("musicFileName", it) }
                    put("musicVolume", boomerang.musicVolume)
                    put("motionTriggerEnabled", boomerang.motionTriggerEnabled)
                    put("engineVersion", boomerang.engineVersion.rawValue)
                    put("closingVideoEnabled", boomerang.closingVideoEnabled)
                    boomerang.closingAssetIdentifier?.let {
                        put("closingAssetIdentifier", it)
                    }
                    put("outroMode", boomerang.outroMode.rawValue)
                    boomerang.customClosingVideoFileName?.let {
                        put("customClosingVideoFileName", it)
                    }
                    boomerang.closingVideoDurationSeconds?.let {
                        put("closingVideoDurationSeconds", it)
                    }
                })
            }
            value.gallerySlug?.let { put("gallerySlug", it) }
        }
        // Encoding the finished tree through the delegate ties output to the JSON format; the
        // JsonElement serializer rejects encoders that are not Json encoders.
        encoder.encodeSerializableValue(delegate, json)
    }

    /**
     * Missing required keys and enum strings that fail to parse throw SerializationException;
     * optional keys fall back to defaults or null, so missing data and bad data are handled
     * differently.
     */
    override fun deserialize(decoder: Decoder): PhotoboothEvent {
        // Any failure while decoding the tree or viewing it as an object, such as a top-level
        // array, is rethrown as one SerializationException that keeps the original as its cause.
        val eventObject = try {
            decoder.decodeSerializableValue(delegate).jsonObject
        } catch (exception: Throwable) {
            throw SerializationException("Estructura de evento inválida", exception)
        }

        // Arguments are evaluated in order, so the first missing or invalid required value decides
        // which SerializationException message is thrown.
        return PhotoboothEvent(
            id = eventObject.requiredString("id"),
            name = eventObject.requiredString("name"),
            createdAt = eventObject.requiredInstant("createdAt"),
            // f28SelectedFormat tiene prioridad sobre selectedFormat.
            selectedFormat = eventObject.formatOrNull("f28SelectedFormat")
                ?: eventObject.formatOrNull("selectedFormat")
                ?: PhotoFormat.POSTAL,
            overlayFileName = eventObject.stringOrNull("overlayFileName"),
            templateId = eventObject.stringOrNull("templateID"),
            postalOrientation = eventObject.enumOrNull("postalOrientation", PostalOrientation::fromRaw)
                ?: PostalOrientation.VERTICAL,
            photoImageStyle = eventObject.enumOrNull("photoImageStyle", PhotoImageStyle::fromRaw)
                ?: PhotoImageStyle.COLOR,
            postalLandscapeOverlayFileName = eventObject.stringOrNull("postalLandscapeOverlayFileName"),
            postalLandscapeTemplateId = eventObject.stringOrNull("postalLandscapeTemplateID"),
            captureSettings = eventObject.requiredObject("captureSettings").let { captureObject ->
                CaptureSettings(
                    countdownSeconds = captureObject.requiredInt("countdownSeconds"),
                    pauseBetweenShotsSeconds = captureObject.requiredDouble("pauseBetweenShotsSeconds"),
                    numberOfShots = captureObject.requiredInt("numberOfShots"),
                    cameraPosition = captureObject.enumOrNull("cameraPosition", CameraPosition::fromRaw)
                        ?: throw SerializationException("captureSettings.cameraPosition ausente o inválida"),
                    photoHqEnabled = captureObject.booleanOrNull("photoHQEnabled") ?: true,
                    cameraAdjustments = captureObject.cameraAdjustmentsOrStandard()
                )
            },
            offlineGallery = eventObject.requiredObject("offlineGallery").let { offlineGalleryObject ->
                val guestWiFi = offlineGalleryObject["guestWiFi"]?.jsonObjectOrNull?.let {
                    // guestWiFi is optional as a whole: an absent or non-object value gives null,
                    // but once an object is present, ssid and password are required and a missing
                    // security falls back to NONE.
                    GuestWiFiSettings(
                        ssid = it.requiredString("ssid"),
                        password = it.requiredString("password"),
                        security = it.enumOrNull("security", GuestWiFiSecurity::fromRaw)
                            ?: GuestWiFiSecurity.NONE
                    )
                }
                // privacy defaults to PUBLIC_ACCESS only when absent or not a string; an unknown
                // privacy string throws through enumOrNull.
                OfflineGallerySettings(
                    isEnabled = offlineGalleryObject.requiredBoolean("isEnabled"),
                    allowDownloads = offlineGalleryObject.requiredBoolean("allowDownloads"),
                    privacy = offlineGalleryObject.enumOrNull("privacy", GalleryPrivacy::fromRaw)
                        ?: GalleryPrivacy.PUBLIC_ACCESS,
                    pin = offlineGalleryObject.stringOrNull("pin"),
                    localHost = offlineGalleryObject.requiredString("localHost"),
                    port = offlineGalleryObject.requiredInt("port"),
                    guestWiFi = guestWiFi
                )
            },
            syncStatus = eventObject.enumOrNull("syncStatus", GallerySyncStatus::fromRaw)
                ?: GallerySyncStatus.LOCAL,
            stripLoopVideoEnabled = eventObject.booleanOrNull("stripLoopVideoEnabled"),
            stripLoopOverlayFileName = eventObject.stringOrNull("stripLoopOverlayFileName"),
            localPrintingEnabled = eventObject.booleanOrNull("localPrintingEnabled"),
            autoPrintEnabled = eventObject.booleanOrNull("autoPrintEnabled"),
            autoPrintEnabledAt = eventObject.instantOrNull("autoPrintEnabledAt"),
            cloudAutoSyncEnabled = eventObject.booleanOrNull("cloudAutoSyncEnabled"),
            boomerangSettings = boomerangSettingsOrNull(eventObject),
            smileAISettings = smileAISettingsOrNull(eventObject),
            homeSettings = homeSettingsOrNull(eventObject),
            gallerySlug = eventObject.stringOrNull("gallerySlug")
        )
    }

    /**
     * Each missing flag falls back on its own, e.g. an object holding only theme keeps
     * photoEnabled and videoMessageEnabled true and signatureCamEnabled false. theme and
     * customAccent bypass enumOrNull, so a null from fromRaw becomes CORPORATE or BLUE instead of
     * an exception; a missing customBrandName becomes an empty string through orEmpty.
     */
    private fun homeSettingsOrNull(eventObject: JsonObject): SmileBoothHomeSettings? {
        val element = eventObject["homeSettings"] ?: return null
        val home = element.jsonObjectOrNull ?: return null
        return SmileBoothHomeSettings(
            photoEnabled = home.booleanOrNull("photoEnabled") ?: true,
            videoMessageEnabled = home.booleanOrNull("videoMessageEnabled") ?: true,
            signatureCamEnabled = home.booleanOrNull("signatureCamEnabled") ?: false,
            theme = SmileBoothHomeTheme.fromRaw(home.stringOrNull("theme"))
                ?: SmileBoothHomeTheme.CORPORATE,
            customAccent = SmileBoothHomeAccent.fromRaw(home.stringOrNull("customAccent"))
                ?: SmileBoothHomeAccent.BLUE,
            customBrandName = home.stringOrNull("customBrandName").orEmpty(),
            customBackgroundFileName = home.stringOrNull("customBackgroundFileName"),
            customLogoFileName = home.stringOrNull("customLogoFileName")
        )
    }

    /**
     * An empty smileAISettings object yields isEnabled false, an empty styleSlug and
     * useEventOverlay true.
     */
    private fun smileAISettingsOrNull(eventObject: JsonObject): SmileAIEventSettings? {
        val element = eventObject["smileAISettings"] ?: return null
        val ai = element.jsonObjectOrNull ?: return null
        return SmileAIEventSettings(
            isEnabled = ai.booleanOrNull("isEnabled") ?: false,
            styleSlug = ai.stringOrNull("styleSlug").orEmpty(),
            useEventOverlay = ai.booleanOrNull("useEventOverlay") ?: true
        )
    }

    /**
     * Every field has a default, so an empty boomerangSettings object gives enabled settings with
     * a 7.0 second recording, playback rate 1.0, one repeat, reverse on, front camera,
     * PREMIUM_1080P, FPS_30 and music volume 0.85. cameraPosition is the only enum here read
     * through enumOrNull, so an unrecognised camera string throws, while the other enums take
     * their defaults whenever fromRaw returns null.
     */
    private fun boomerangSettingsOrNull(eventObject: JsonObject): BoomerangSettings? {
        val element = eventObject["boomerangSettings"] ?: return null
        val boomerang = element.jsonObjectOrNull ?: return null
        return BoomerangSettings(
            isEnabled = boomerang.booleanOrNull("isEnabled") ?: true,
            countdownSeconds = boomerang.intOrNull("countdownSeconds") ?: BoomerangProfile.DEFAULT_COUNTDOWN_SECONDS,
            recordingSeconds = boomerang.doubleOrNull("recordingSeconds") ?: 7.0,
            playbackRate = boomerang.doubleOrNull("playbackRate") ?: 1.0,
            speedPreset = BoomerangSpeedPreset.fromRaw(boomerang.stringOrNull("speedPreset"))
                ?: BoomerangSpeedPreset.SMILE_EVENT,
            repeatCount = boomerang.intOrNull("repeatCount") ?: 1,
            includeReverse = boomerang.booleanOrNull("includeReverse") ?: true,
            saveOriginalVideo = boomerang.booleanOrNull("saveOriginalVideo") ?: false,
            cameraPosition = boomerang.enumOrNull("cameraPosition", CameraPosition::fromRaw)
                ?: CameraPosition.FRONT,
            outputQuality = BoomerangOutputQuality.fromRaw(
                boomerang.stringOrNull("outputQuality")
            ) ?: BoomerangOutputQuality.PREMIUM_1080P,
            outputFrameRate = BoomerangFrameRate.fromRaw(
                boomerang.intOrNull("outputFrameRate")
            ) ?: BoomerangFrameRate.FPS_30,
            overlayFileName = boomerang.stringOrNull("overlayFileName"),
            musicEnabled = boomerang.booleanOrNull("musicEnabled") ?: false,
            musicFileName = boomerang.stringOrNull("musicFileName"),
            musicVolume = boomerang.doubleOrNull("musicVolume") ?: 0.85,
            motionTriggerEnabled = boomerang.booleanOrNull("motionTriggerEnabled") ?: false,
            engineVersion = BoomerangEngineVersion.fromRaw(
                boomerang.stringOrNull("engineVersion")
            ) ?: BoomerangEngineVersion.SMILE360_V2,
            closingVideoEnabled = boomerang.booleanOrNull("closingVideoEnabled") ?: false,
            closingAssetIdentifier = boomerang.stringOrNull("closingAssetIdentifier"),
            outroMode = BoomerangOutroMode.fromRaw(
                boomerang.stringOrNull("outroMode")
            ) ?: BoomerangOutroMode.NONE,
            customClosingVideoFileName = boomerang.stringOrNull("customClosingVideoFileName"),
            closingVideoDurationSeconds = boomerang.doubleOrNull("closingVideoDurationSeconds")
        )
    }

    // Valores desconocidos caen en los valores por defecto en lugar de fallar.
    private fun JsonObject.cameraAdjustmentsOrStandard(): CameraAdjustmentSettings {
        // A missing cameraAdjustments key or a non-object value returns STANDARD as a whole, with
        // no field-by-field merge.
        val element = this["cameraAdjustments"] ?: return CameraAdjustmentSettings.STANDARD
        val values = element.jsonObjectOrNull ?: return CameraAdjustmentSettings.STANDARD
        // video may be null here; each video field then takes its default through the safe calls,
        // e.g. preferredFramesPerSecond becomes 30.
        val video = values["video"]?.jsonObjectOrNull
        return CameraAdjustmentSettings(
            controlMode = CameraControlMode.fromRaw(
                values.stringOrNull("controlMode")
            ) ?: CameraControlMode.AUTOMATIC,
            preset = CameraProPreset.fromRaw(values.stringOrNull("preset"))
                ?: CameraProPreset.AUTOMATIC,
            lensPreference = CameraLensPreference.fromRaw(
                values.stringOrNull("lensPreference")
            ) ?: CameraLensPreference.AUTOMATIC,
            exposureMode = CameraExposureMode.fromRaw(
                values.stringOrNull("exposureMode")
            ) ?: CameraExposureMode.AUTOMATIC,
            exposureBias = values.doubleOrNull("exposureBias") ?: 0.0,
            manualISO = values.doubleOrNull("manualISO") ?: 0.0,
            manualExposureDurationSeconds = values.doubleOrNull(
                "manualExposureDurationSeconds"
            ) ?: 0.0,
            whiteBalanceMode = CameraWhiteBalanceMode.fromRaw(
                values.stringOrNull("whiteBalanceMode")
            ) ?: CameraWhiteBalanceMode.AUTOMATIC,
            whiteBalanceTemperature = values.doubleOrNull("whiteBalanceTemperature") ?: 5000.0,
            whiteBalanceTint = values.doubleOrNull("whiteBalanceTint") ?: 0.0,
            zoomFactor = values.doubleOrNull("zoomFactor") ?: 1.0,
            focusPreference = CameraFocusPreference.fromRaw(
                values.stringOrNull("focusPreference")
            ) ?: CameraFocusPreference.AUTOMATIC,
            manualFocusLensPosition = values.doubleOrNull("manualFocusLensPosition") ?: 0.5,
            video = CameraVideoSettings(
                resolution = CameraVideoResolution.fromRaw(
                    video?.stringOrNull("resolution")
                ) ?: CameraVideoResolution.AUTOMATIC,
                preferredFramesPerSecond = video?.intOrNull(
                    "preferredFramesPerSecond"
                ) ?: 30,
                stabilization = CameraVideoStabilizationPreference.fromRaw(
                    video?.stringOrNull("stabilization")
                ) ?: CameraVideoStabilizationPreference.AUTOMATIC,
                exposureBias = video?.doubleOrNull("exposureBias") ?: 0.0,
                illuminationEnabled = video?.booleanOrNull("illuminationEnabled") ?: false
            )
        )
    }

    /**
     * A missing or non-string key returns null so the caller can try the next key. A string that
     * PhotoFormat.fromRaw rejects throws instead, so a bad f28SelectedFormat fails decoding rather
     * than falling back to selectedFormat.
     */
    private fun JsonObject.formatOrNull(key: String): PhotoFormat? =
        stringOrNull(key)?.let {
            PhotoFormat.fromRaw(it)
                ?: throw SerializationException("Formato fotográfico inválido: $it")
        }

    /**
     * Only JSON strings count, so a numeric id such as 42 reads as absent and throws the
     * missing-key error.
     */
    private fun JsonObject.requiredString(key: String): String =
        stringOrNull(key) ?: throw SerializationException("Clave requerida ausente: $key")

    /**
     * The missing-key exception from requiredString passes through unchanged; only a text that
     * Instant.parse cannot read is wrapped with the key name.
     */
    private fun JsonObject.requiredInstant(key: String): Instant =
        try {
            Instant.parse(requiredString(key))
        } catch (exception: DateTimeParseException) {
            throw SerializationException("Fecha inválida en $key", exception)
        }

    /**
     * A malformed timestamp is swallowed and treated as absent, whereas createdAt throws.
     */
    private fun JsonObject.instantOrNull(key: String): Instant? =
        stringOrNull(key)?.let { runCatching { Instant.parse(it) }.getOrNull() }

    /**
     * Returns null for a missing key, an object or array value, or a primitive that does not read
     * as an Int.
     */
    private fun JsonObject.intOrNull(key: String): Int? =
        this[key]?.jsonPrimitiveOrNull?.intOrNull

    private fun JsonObject.doubleOrNull(key: String): Double? =
        this[key]?.jsonPrimitiveOrNull?.doubleOrNull

    /**
     * Missing keys and unreadable values share one message, e.g. "numberOfShots": "three" is
     * reported as a missing key.
     */
    private fun JsonObject.requiredInt(key: String): Int =
        this[key]?.jsonPrimitiveOrNull?.intOrNull
            ?: throw SerializationException("Clave requerida ausente: $key")

    private fun JsonObject.requiredDouble(key: String): Double =
        this[key]?.jsonPrimitiveOrNull?.doubleOrNull
            ?: throw SerializationException("Clave requerida ausente: $key")

    private fun JsonObject.requiredBoolean(key: String): Boolean =
        this[key]?.jsonPrimitiveOrNull?.booleanOrNull
            ?: throw SerializationException("Clave requerida ausente: $key")

    /**
     * isString excludes JsonNull, numbers and booleans, so all of them read as absent; content
     * returns the string without its quotes.
     */
    private fun JsonObject.stringOrNull(key: String): String? =
        (this[key] as? JsonPrimitive)?.takeIf { it.isString }?.content

    /**
     * A missing key, a non-primitive value or a primitive that does not read as true or false all
     * give null, letting the caller apply its own default.
     */
    private fun JsonObject.booleanOrNull(key: String): Boolean? =
        this[key]?.jsonPrimitiveOrNull?.booleanOrNull

    /**
     * Separates absent from wrong: a missing or non-string value returns null so the caller's
     * default applies, while a string the parser returns null for throws with the raw text and the
     * key.
     */
    private fun <T : Enum<T>> JsonObject.enumOrNull(
        key: String,
        parser: (String) -> T?
    ): T? {
        val raw = stringOrNull(key) ?: return null
        return parser(raw) ?: throw SerializationException("Valor inválido '$raw' en $key")
    }

    /**
     * A present value that is not an object, such as an array or a string, throws the same
     * missing-key error as an absent one.
     */
    private fun JsonObject.requiredObject(key: String): JsonObject =
        this[key]?.jsonObjectOrNull
            ?: throw SerializationException("Clave requerida ausente: $key")

    /**
     * The jsonObject getter throws for any non-object element; runCatching turns that into null so
     * each caller can choose between a default and an error.
     */
    private val JsonElement.jsonObjectOrNull: JsonObject?
        get() = runCatching { jsonObject }.getOrNull()

    /**
     * JsonNull is a JsonPrimitive, so a JSON null passes this cast and is left to the typed
     * accessors, which yield null for it.
     */
    private val JsonElement.jsonPrimitiveOrNull: JsonPrimitive?
        get() = this as? JsonPrimitive
}
