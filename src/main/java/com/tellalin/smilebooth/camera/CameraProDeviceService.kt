/*
 * Sorts the device's Camera2 cameras for one facing into lens classes by their 35 mm equivalent
 * focal length, and builds a CameraX selector for a requested lens. It also reports what the bound
 * camera can do and applies user settings to it. apply runs capabilities, then normalize, then
 * sets zoom and exposure compensation through CameraX, then sets Camera2 capture options built by
 * captureOptions. The only state kept is the CameraManager, so each lookup re-reads camera IDs and
 * characteristics. capabilities and apply read the CameraInfo of a camera that is already bound.
 * The remaining helpers turn video settings into a quality selector, a frame-rate range and a
 * stabilization flag.
 */
package com.tellalin.smilebooth.camera

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.RggbChannelVector
import android.util.Log
import android.util.Range
import android.util.Rational
import android.util.SizeF

import androidx.camera.camera2.interop.Camera2CameraControl
import androidx.camera.camera2.interop.Camera2CameraInfo
import androidx.camera.camera2.interop.CaptureRequestOptions
import androidx.camera.core.Camera
import androidx.camera.core.CameraInfo
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.video.Quality
import androidx.camera.video.QualitySelector

import com.tellalin.smilebooth.events.model.CameraAdjustmentSettings
import com.tellalin.smilebooth.events.model.CameraControlMode
import com.tellalin.smilebooth.events.model.CameraExposureMode
import com.tellalin.smilebooth.events.model.CameraFocusPreference
import com.tellalin.smilebooth.events.model.CameraLensPreference
import com.tellalin.smilebooth.events.model.CameraPosition
import com.tellalin.smilebooth.events.model.CameraProPreset
import com.tellalin.smilebooth.events.model.CameraVideoResolution
import com.tellalin.smilebooth.events.model.CameraVideoStabilizationPreference
import com.tellalin.smilebooth.events.model.CameraWhiteBalanceMode

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sqrt

class CameraProDeviceService(context: Context) {
    /**
     * This is the only field. descriptors reads the camera list through it on every call, so the
     * service never caches a camera list.
     */
    private val cameraManager = context.applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager

    /**
     * A position is listed only when at least one camera ID reports that facing. Cameras whose
     * facing is neither front nor back are dropped by descriptors, so they never appear here.
     */
    fun availablePositions(): Set<CameraPosition> = CameraPosition.entries.filter { descriptors(it).isNotEmpty() }.toSet()

    /**
     * The order is fixed, and AUTOMATIC is always included, even when the position has no cameras.
     * For example, a back position with wide and ultra-wide cameras gives [AUTOMATIC, ULTRA_WIDE,
     * WIDE].
     */
    fun availableLenses(position: CameraPosition): List<CameraLensPreference> {
        val available = descriptors(position).map { it.lens }.distinct().toSet()
        return listOf(
            CameraLensPreference.AUTOMATIC,
            CameraLensPreference.ULTRA_WIDE,
            CameraLensPreference.WIDE,
            CameraLensPreference.TELEPHOTO,
            CameraLensPreference.TRUE_DEPTH
        ).filter { it == CameraLensPreference.AUTOMATIC || it in available }
    }

    /**
     * Pins CameraX to the Camera2 ID of the descriptor chosen by selectDescriptor. It returns the
     * default front or back selector when no descriptor exists, or when the provider does not
     * offer that ID.
     */
    fun selectorFor(
        provider: ProcessCameraProvider,
        position: CameraPosition,
        preference: CameraLensPreference
    ): CameraSelector {
        val descriptor = selectDescriptor(position, preference) ?: return defaultSelector(position)
        val targetId = descriptor.cameraId
        val selector = CameraSelector.Builder()
            .addCameraFilter { infos -> infos.filter { cameraIdOrNull(it) == targetId } }
            .build()
        // Any exception from filtering counts as not available, which leads to the default
        // selector.
        val isAvailable = runCatching { selector.filter(provider.availableCameraInfos).isNotEmpty() }.getOrDefault(false)
        return if (isAvailable) selector else defaultSelector(position)
    }

    /**
     * Describes the bound camera by looking up its Camera2 ID. When that ID is not among the
     * descriptors, it falls back to the automatic pick for requestedPosition.
     */
    fun capabilities(camera: Camera, requestedPosition: CameraPosition): CameraControlCapabilities {
        val info = camera.cameraInfo
        val descriptorId = cameraIdOrNull(info)
        val descriptor = descriptorId?.let { descriptorForId(it) }
            ?: selectDescriptor(requestedPosition, CameraLensPreference.AUTOMATIC)
        val characteristics = descriptor?.characteristics
        val lenses = availableLenses(requestedPosition)
        // Characteristics are missing only when no descriptor was found for the position. In that
        // case only lenses, name, zoom and flash are filled in, and every other field keeps its
        // constructor default.
        if (characteristics == null) {
            val zoom = info.zoomState.value
            return CameraControlCapabilities(
                availableLenses = lenses,
                activeLens = descriptor?.lens ?: CameraLensPreference.AUTOMATIC,
                deviceName = descriptor?.cameraId?.let { "Cámara $it" } ?: "Cámara Android",
                minimumZoomFactor = zoom?.minZoomRatio?.toDouble() ?: 1.0,
                maximumZoomFactor = zoom?.maxZoomRatio?.toDouble() ?: 1.0,
                supportsVideoIllumination = info.hasFlashUnit()
            )
        }

        val exposureState = info.exposureState
        // A zero denominator gives a step of 0.0, which collapses the bias range below to 0. For
        // example, a step of 1/6 with an index range of -12..12 gives -2.0..+2.0 EV.
        val exposureStep = exposureState.exposureCompensationStep.toDoubleSafe()
        val exposureRange = exposureState.exposureCompensationRange
        val isoRange: Range<Int>? = characteristics.get(CameraCharacteristics.SENSOR_INFO_SENSITIVITY_RANGE)
        val durationRange: Range<Long>? = characteristics.get(CameraCharacteristics.SENSOR_INFO_EXPOSURE_TIME_RANGE)
        val minimumFocusDistance = characteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
        val focusModes = characteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toSet().orEmpty()
        val awbModes = characteristics.get(CameraCharacteristics.CONTROL_AWB_AVAILABLE_MODES)?.toSet().orEmpty()
        val stabilizationModes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.toSet().orEmpty()
        val zoom = info.zoomState.value
        // A failure in the quality query counts as no qualities, which leaves AUTOMATIC as the
        // only resolution.
        val qualities = runCatching { QualitySelector.getSupportedQualities(info) }.getOrDefault(emptyList())
        val supportedResolutions = buildList {
            add(CameraVideoResolution.AUTOMATIC)
            if (Quality.SD in qualities) add(CameraVideoResolution.SD)
            if (Quality.HD in qualities) add(CameraVideoResolution.HD)
            if (Quality.FHD in qualities) add(CameraVideoResolution.FHD)
            if (Quality.UHD in qualities) add(CameraVideoResolution.UHD)
        }.distinct()
        val supportedFrameRates = supportedFrameRates(characteristics)

        return CameraControlCapabilities(
            availableLenses = lenses,
            activeLens = descriptor?.lens ?: CameraLensPreference.AUTOMATIC,
            deviceName = descriptor?.let { "Cámara ${it.cameraId} · ${it.lens.title}" } ?: "Cámara Android",
            minimumExposureBias = exposureRange.lower * exposureStep,
            maximumExposureBias = exposureStep * exposureRange.upper,
            supportsExposureLock = characteristics.get(CameraCharacteristics.CONTROL_AE_LOCK_AVAILABLE) == true,
            supportsManualExposure = isoRange != null && durationRange != null &&
                characteristics.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL) != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY,
            minimumISO = isoRange?.lower?.toDouble() ?: 0.0,
            maximumISO = isoRange?.upper?.toDouble() ?: 0.0,
            currentISO = if (isoRange != null) (isoRange.lower + isoRange.upper) / 2.0 else 0.0,
            minimumExposureDurationSeconds = durationRange?.lower?.let { it.toDouble() / 1_000_000_000.0 } ?: 0.0,
            maximumExposureDurationSeconds = durationRange?.upper?.let { it.toDouble() / 1_000_000_000.0 } ?: 0.0,
            currentExposureDurationSeconds = 1.0 / 60.0,
            minimumZoomFactor = zoom?.minZoomRatio?.toDouble() ?: 1.0,
            maximumZoomFactor = zoom?.maxZoomRatio?.toDouble()
                ?: characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM)?.toDouble()
                ?: 1.0,
            supportsWhiteBalanceLock = characteristics.get(CameraCharacteristics.CONTROL_AWB_LOCK_AVAILABLE) == true,
            supportsManualWhiteBalance = awbModes.contains(CameraCharacteristics.CONTROL_AWB_MODE_OFF),
            supportsManualFocus = minimumFocusDistance > 0f,
            supportsFocusLock = minimumFocusDistance > 0f,
            currentFocusLensPosition = 0.5,
            supportedVideoResolutions = supportedResolutions.ifEmpty { listOf(CameraVideoResolution.AUTOMATIC) },
            supportedVideoFrameRates = supportedFrameRates.ifEmpty { listOf(30) },
            supportsVideoStabilization = CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON in stabilizationModes,
            supportsVideoIllumination = info.hasFlashUnit()
        )
    }

    /**
     * The steps run in order: capabilities, normalize, zoom, EV (skipped in manual exposure),
     * Camera2 options. Each step's failure is only logged, and the rest still run. The caller gets
     * back the clamped settings and the capabilities, so its UI can show the values that were
     * actually applied.
     */
    fun apply(
        camera: Camera,
        requested: CameraAdjustmentSettings,
        requestedPosition: CameraPosition,
        captureKind: CameraProCaptureKind
    ): CameraProApplicationResult {
        val baseCapabilities = capabilities(camera, requestedPosition)
        val normalized = normalize(requested, baseCapabilities, captureKind)
        // The zoom factor has already been clamped by normalize into the capabilities' zoom range.
        runCatching { camera.cameraControl.setZoomRatio(normalized.zoomFactor.toFloat()) }
            .onFailure { Log.w(TAG, "zoom fallback: ${it.message}") }

        // normalize has already turned MANUAL into AUTOMATIC when manual exposure is unsupported
        // or the control mode is AUTOMATIC. So this is true only when manual exposure will really
        // be requested.
        val manualMode = normalized.controlMode == CameraControlMode.PRO &&
            normalized.exposureMode == CameraExposureMode.MANUAL
        val effectiveEvBias = if (captureKind == CameraProCaptureKind.VIDEO) {
            normalized.video.exposureBias
        } else {
            normalized.exposureBias
        }
        // In manual exposure, AE is turned off, so exposure compensation would have no effect and
        // is not sent.
        if (!manualMode) {
            val step = camera.cameraInfo.exposureState.exposureCompensationStep.toDoubleSafe()
            val range = camera.cameraInfo.exposureState.exposureCompensationRange
            if (step > 0.0 && range.lower <= range.upper) {
                // The index is truncated toward zero and then clamped. For example, 0.7 EV with a
                // step of 1/3 gives 2.1, so index 2 (about 0.667 EV). -0.7 EV gives index -2.
                val index = (effectiveEvBias / step).toInt().coerceIn(range.lower, range.upper)
                runCatching { camera.cameraControl.setExposureCompensationIndex(index) }
                    .onFailure { Log.w(TAG, "EV fallback: ${it.message}") }
            }
        }

        val activeCameraInfo = camera.cameraInfo
        val activeId = cameraIdOrNull(activeCameraInfo)
        // The descriptor is looked up by ID here with no position fallback. If it is missing,
        // captureOptions gets null characteristics, and its autofocus branch ends at AF_MODE_OFF.
        val descriptor = activeId?.let { descriptorForId(it) }
        val characteristics = descriptor?.characteristics
        val options = captureOptions(normalized, baseCapabilities, characteristics, captureKind)
        // Setting capture request options first clears any options set before. So the empty
        // options returned outside PRO mode remove earlier PRO overrides.
        runCatching {
            Camera2CameraControl.from(camera.cameraControl).setCaptureRequestOptions(options)
        }.onFailure { Log.w(TAG, "Camera2 interop fallback: ${it.message}") }

        // Locale.US makes the numbers in the log always use a dot as the decimal separator.
        Log.i(
            TAG,
            "apply kind=${captureKind.name} camera=${requestedPosition.name} lens=${baseCapabilities.activeLens.name} " +
                "mode=${normalized.controlMode.name} preset=${normalized.preset.name} " +
                "photoEv=${"%.2f".format(Locale.US, normalized.exposureBias)} " +
                "videoEv=${"%.2f".format(Locale.US, normalized.video.exposureBias)} " +
                "effectiveEv=${"%.2f".format(Locale.US, effectiveEvBias)} " +
                "zoom=${"%.2f".format(Locale.US, normalized.zoomFactor)} " +
                "video=${normalized.video.resolution.name}/${normalized.video.preferredFramesPerSecond}fps/" +
                "${normalized.video.stabilization.name}/light=${normalized.video.illuminationEnabled}"
        )
        return CameraProApplicationResult(normalized, baseCapabilities)
    }

    /**
     * Does not touch the camera. It clamps every requested value to the capabilities. The lens
     * check runs first because an unavailable lens also resets zoom to 1.0 before zoom is clamped.
     */
    fun normalize(
        requested: CameraAdjustmentSettings,
        caps: CameraControlCapabilities,
        captureKind: CameraProCaptureKind
    ): CameraAdjustmentSettings {
        // A lens that is not available becomes AUTOMATIC with zoom reset to 1.0, because a zoom
        // chosen for another lens may not make sense.
        val lensNormalized = if (requested.lensPreference in caps.availableLenses) {
            requested
        } else {
            requested.copy(lensPreference = CameraLensPreference.AUTOMATIC, zoomFactor = 1.0)
        }
        // For example, 3.0 with a range of -2..2 gives 2.0. NaN becomes 0.0. Inverted or
        // non-finite bounds return 0.0 unclamped.
        val exposureBias = lensNormalized.exposureBias.coerceInSafe(caps.minimumExposureBias, caps.maximumExposureBias, 0.0)
        val zoom = lensNormalized.zoomFactor.coerceInSafe(caps.minimumZoomFactor, caps.maximumZoomFactor, 1.0)
        var settings = lensNormalized.copy(
            exposureBias = exposureBias,
            manualISO = if (caps.supportsManualExposure) {
                (lensNormalized.manualISO.takeIf { it > 0.0 } ?: caps.currentISO)
                    .coerceInSafe(caps.minimumISO, caps.maximumISO, caps.currentISO)
            } else {
                0.0
            },
            whiteBalanceTemperature = lensNormalized.whiteBalanceTemperature.coerceIn(
                caps.minimumWhiteBalanceTemperature,
                caps.maximumWhiteBalanceTemperature
            ),
            whiteBalanceTint = lensNormalized.whiteBalanceTint.coerceIn(
                caps.minimumWhiteBalanceTint,
                caps.maximumWhiteBalanceTint
            ),
            zoomFactor = zoom,
            manualFocusLensPosition = lensNormalized.manualFocusLensPosition.coerceIn(0.0, 1.0),
            video = lensNormalized.video.copy(exposureBias = lensNormalized.video.exposureBias.coerceInSafe(caps.minimumExposureBias, caps.maximumExposureBias, 0.0))
        )
        // For video, a shutter time longer than one frame is not allowed. For example, at 30 fps
        // the limit is 1/30 ≈ 0.0333 s even if the sensor allows 0.5 s. This uses the requested
        // fps, before nearestFrameRate snaps it.
        val maxExposure = if (captureKind == CameraProCaptureKind.VIDEO && settings.video.preferredFramesPerSecond > 0) {
            minOf(caps.maximumExposureDurationSeconds, 1.0 / settings.video.preferredFramesPerSecond)
        } else {
            caps.maximumExposureDurationSeconds
        }
        settings = settings.copy(
            manualExposureDurationSeconds = if (caps.supportsManualExposure) {
                (settings.manualExposureDurationSeconds.takeIf { it > 0.0 } ?: caps.currentExposureDurationSeconds)
                    .coerceInSafe(caps.minimumExposureDurationSeconds, maxExposure, 1.0 / 60.0)
            } else {
                0.0
            }
        )
        // AUTOMATIC control mode forces every sub-mode to automatic. Lens, zoom, EV and video
        // options are still kept.
        if (settings.controlMode == CameraControlMode.AUTOMATIC) {
            settings = settings.copy(
                preset = CameraProPreset.AUTOMATIC,
                exposureMode = CameraExposureMode.AUTOMATIC,
                whiteBalanceMode = CameraWhiteBalanceMode.AUTOMATIC,
                focusPreference = CameraFocusPreference.AUTOMATIC
            )
        } else {
            // Each LOCKED or MANUAL choice that the device cannot do drops to AUTOMATIC on its
            // own. For example, manual white balance on a device without AWB_MODE_OFF becomes
            // AUTOMATIC, while the exposure and focus choices stay.
            if (settings.exposureMode == CameraExposureMode.LOCKED && !caps.supportsExposureLock) {
                settings = settings.copy(exposureMode = CameraExposureMode.AUTOMATIC)
            }
            if (settings.exposureMode == CameraExposureMode.MANUAL && !caps.supportsManualExposure) {
                settings = settings.copy(exposureMode = CameraExposureMode.AUTOMATIC)
            }
            if (settings.whiteBalanceMode == CameraWhiteBalanceMode.LOCKED && !caps.supportsWhiteBalanceLock) {
                settings = settings.copy(whiteBalanceMode = CameraWhiteBalanceMode.AUTOMATIC)
            }
            if (settings.whiteBalanceMode == CameraWhiteBalanceMode.MANUAL && !caps.supportsManualWhiteBalance) {
                settings = settings.copy(whiteBalanceMode = CameraWhiteBalanceMode.AUTOMATIC)
            }
            if (settings.focusPreference == CameraFocusPreference.LOCKED && !caps.supportsFocusLock) {
                settings = settings.copy(focusPreference = CameraFocusPreference.AUTOMATIC)
            }
            if (settings.focusPreference == CameraFocusPreference.MANUAL && !caps.supportsManualFocus) {
                settings = settings.copy(focusPreference = CameraFocusPreference.AUTOMATIC)
            }
        }

        // AUTOMATIC is always in the supported list, so this fallback always names a supported
        // value.
        val resolution = if (settings.video.resolution in caps.supportedVideoResolutions) {
            settings.video.resolution
        } else {
            CameraVideoResolution.AUTOMATIC
        }
        // Ties go to the entry listed first. For example, 45 with [30, 60] gives 30, and 50 gives
        // 60.
        val fps = nearestFrameRate(settings.video.preferredFramesPerSecond, caps.supportedVideoFrameRates)
        // OFF is always kept. Any other choice survives only if the Camera2 stabilization mode ON
        // is available.
        val stabilization = if (settings.video.stabilization == CameraVideoStabilizationPreference.OFF) {
            CameraVideoStabilizationPreference.OFF
        } else if (caps.supportsVideoStabilization) {
            settings.video.stabilization
        } else {
            CameraVideoStabilizationPreference.OFF
        }
        return settings.copy(
            video = settings.video.copy(
                resolution = resolution,
                preferredFramesPerSecond = fps,
                stabilization = stabilization,
                illuminationEnabled = settings.video.illuminationEnabled && caps.supportsVideoIllumination
            )
        )
    }

    /**
     * Returns the torch state that was actually requested. Without a flash unit it is false,
     * whatever the caller asked for.
     */
    fun applyVideoIllumination(camera: Camera, enabled: Boolean): Boolean {
        val shouldEnableTorch = enabled && camera.cameraInfo.hasFlashUnit()
        runCatching { camera.cameraControl.enableTorch(shouldEnableTorch) }
            .onFailure { Log.w(TAG, "video illumination fallback: ${it.message}") }
        Log.i(TAG, "video-light requested=$enabled effective=$shouldEnableTorch")
        return shouldEnableTorch
    }

    /**
     * The list is ordered from best to worst, and CameraX uses the first quality the camera
     * supports. AUTOMATIC starts at FHD, so UHD is chosen only when it is asked for directly.
     */
    fun qualitySelector(settings: CameraAdjustmentSettings): QualitySelector {
        val ordered = when (settings.video.resolution) {
            CameraVideoResolution.UHD -> listOf(Quality.UHD, Quality.FHD, Quality.HD, Quality.SD)
            CameraVideoResolution.FHD, CameraVideoResolution.AUTOMATIC -> listOf(Quality.FHD, Quality.HD, Quality.SD)
            CameraVideoResolution.HD -> listOf(Quality.HD, Quality.SD)
            CameraVideoResolution.SD -> listOf(Quality.SD)
        }
        return QualitySelector.fromOrderedList(ordered)
    }

    /**
     * The camera is resolved from the position and lens preference, not from a bound camera. The
     * result is null when there is no descriptor or no AE range contains the snapped fps.
     */
    fun targetFrameRateRange(position: CameraPosition, settings: CameraAdjustmentSettings): Range<Int>? {
        val descriptor = selectDescriptor(position, settings.lensPreference) ?: return null
        val characteristics = descriptor.characteristics ?: return null
        // The fps is snapped to 30 or 60 first, so the range search always looks for one of those
        // two rates.
        val fps = nearestFrameRate(settings.video.preferredFramesPerSecond, supportedFrameRates(characteristics))
        return targetFpsRange(characteristics, fps)
    }

    /**
     * Repeats the stabilization check from normalize, but against the descriptor chosen for the
     * lens preference.
     */
    fun videoStabilizationEnabled(position: CameraPosition, settings: CameraAdjustmentSettings): Boolean {
        if (settings.video.stabilization == CameraVideoStabilizationPreference.OFF) return false
        val descriptor = selectDescriptor(position, settings.lensPreference) ?: return false
        val characteristics = descriptor.characteristics ?: return false
        val modes = characteristics.get(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES)?.toSet().orEmpty()
        return CameraCharacteristics.CONTROL_VIDEO_STABILIZATION_MODE_ON in modes
    }

    /**
     * Returns empty options outside PRO mode. apply still sends them, which clears earlier Camera2
     * overrides.
     */
    private fun captureOptions(
        settings: CameraAdjustmentSettings,
        caps: CameraControlCapabilities,
        chars: CameraCharacteristics?,
        captureKind: CameraProCaptureKind
    ): CaptureRequestOptions {
        val builder = CaptureRequestOptions.Builder()
        if (settings.controlMode != CameraControlMode.PRO) return builder.build()

        // AUTOMATIC turns the AE lock off only where the lock exists, so an AE_LOCK key is not
        // sent to devices without one.
        when (settings.exposureMode) {
            CameraExposureMode.AUTOMATIC -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
                if (caps.supportsExposureLock) {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, false)
                }
            }
            CameraExposureMode.LOCKED -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_ON
                )
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AE_LOCK, true)
            }
            // The ISO is truncated to an integer. The duration is converted to nanoseconds and
            // truncated. For example, 1/60 s gives 16_666_666 ns.
            CameraExposureMode.MANUAL -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AE_MODE,
                    CaptureRequest.CONTROL_AE_MODE_OFF
                )
                builder.setCaptureRequestOption(
                    CaptureRequest.SENSOR_SENSITIVITY,
                    settings.manualISO.toInt()
                )
                builder.setCaptureRequestOption(
                    CaptureRequest.SENSOR_EXPOSURE_TIME,
                    (settings.manualExposureDurationSeconds * 1_000_000_000.0).toLong()
                )
            }
        }

        when (settings.whiteBalanceMode) {
            CameraWhiteBalanceMode.AUTOMATIC -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO
                )
                if (caps.supportsWhiteBalanceLock) {
                    builder.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, false)
                }
            }
            CameraWhiteBalanceMode.LOCKED -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_AUTO
                )
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AWB_LOCK, true)
            }
            // With AWB off, the gains from kelvinTintToGains set the color balance, using the fast
            // color-correction mode.
            CameraWhiteBalanceMode.MANUAL -> {
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AWB_MODE,
                    CaptureRequest.CONTROL_AWB_MODE_OFF
                )
                builder.setCaptureRequestOption(
                    CaptureRequest.COLOR_CORRECTION_MODE,
                    CaptureRequest.COLOR_CORRECTION_MODE_FAST
                )
                builder.setCaptureRequestOption(
                    CaptureRequest.COLOR_CORRECTION_GAINS,
                    kelvinTintToGains(settings.whiteBalanceTemperature, settings.whiteBalanceTint)
                )
            }
        }

        // Null characteristics give an empty set, so autofocus falls through to OFF.
        val supportedFocusModes: Set<Int> = chars?.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES)?.toSet().orEmpty()
        when (settings.focusPreference) {
            // LOCKED uses the same continuous or auto AF mode as AUTOMATIC in this builder.
            CameraFocusPreference.AUTOMATIC, CameraFocusPreference.LOCKED -> {
                val preferred = if (captureKind == CameraProCaptureKind.VIDEO) {
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO
                } else {
                    CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_PICTURE
                }
                // The order is the continuous mode for the capture kind, then AF_MODE_AUTO, then
                // OFF when neither is listed.
                val afMode = when {
                    preferred in supportedFocusModes -> preferred
                    CameraCharacteristics.CONTROL_AF_MODE_AUTO in supportedFocusModes -> CameraCharacteristics.CONTROL_AF_MODE_AUTO
                    else -> CameraCharacteristics.CONTROL_AF_MODE_OFF
                }
                builder.setCaptureRequestOption(CaptureRequest.CONTROL_AF_MODE, afMode)
            }
            CameraFocusPreference.MANUAL -> {
                // In Camera2, focus distance is in diopters, where 0 means infinity and the
                // minimum focus distance is the closest point. So position 0 means infinity, and
                // position 1 means closest. For example, a minimum of 10 diopters at position 0.5
                // requests 5.0 diopters, which is 20 cm.
                val minimumFocusDistance = chars?.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE) ?: 0f
                builder.setCaptureRequestOption(
                    CaptureRequest.CONTROL_AF_MODE,
                    CaptureRequest.CONTROL_AF_MODE_OFF
                )
                builder.setCaptureRequestOption(
                    CaptureRequest.LENS_FOCUS_DISTANCE,
                    (minimumFocusDistance * settings.manualFocusLensPosition.toFloat()).coerceAtLeast(0f)
                )
            }
        }
        return builder.build()
    }

    /**
     * Rebuilt on every call. IDs whose characteristics throw, whose facing is not front or back,
     * or whose facing differs from the position are skipped. Sorting is by equivalent focal
     * length, ascending, and NaN compares as greatest, so those descriptors come last.
     */
    private fun descriptors(position: CameraPosition): List<AndroidCameraDescriptor> =
        cameraManager.cameraIdList.mapNotNull { cameraId ->
            val characteristics = runCatching { cameraManager.getCameraCharacteristics(cameraId) }.getOrNull()
                ?: return@mapNotNull null
            val facing = when (characteristics.get(CameraCharacteristics.LENS_FACING)) {
                CameraCharacteristics.LENS_FACING_FRONT -> CameraPosition.FRONT
                CameraCharacteristics.LENS_FACING_BACK -> CameraPosition.BACK
                else -> null
            } ?: return@mapNotNull null
            if (facing != position) return@mapNotNull null
            val equivalent = equivalentFocalLength(characteristics)
            AndroidCameraDescriptor(
                cameraId = cameraId,
                position = facing,
                lens = classifyLens(characteristics, facing, equivalent),
                equivalentFocalLengthMm = equivalent,
                characteristics = characteristics
            )
        }.sortedBy { it.equivalentFocalLengthMm }

    /**
     * Searches front cameras, then back cameras, lazily. It stops at the first ID that matches,
     * but still builds the whole list for a position before checking it.
     */
    private fun descriptorForId(id: String): AndroidCameraDescriptor? =
        listOf(CameraPosition.FRONT, CameraPosition.BACK)
            .asSequence()
            .flatMap { descriptors(it).asSequence() }
            .firstOrNull { it.cameraId == id }

    /**
     * A lens preference that matches picks the match with the shortest focal length, because of
     * the sort. Otherwise the order is WIDE, then TRUE_DEPTH, then ULTRA_WIDE, then TELEPHOTO.
     */
    private fun selectDescriptor(position: CameraPosition, preference: CameraLensPreference): AndroidCameraDescriptor? {
        val available = descriptors(position)
        if (available.isEmpty()) return null
        if (preference != CameraLensPreference.AUTOMATIC) {
            available.firstOrNull { it.lens == preference }?.let { return it }
        }
        return available.firstOrNull { it.lens == CameraLensPreference.WIDE }
            ?: available.firstOrNull { it.lens == CameraLensPreference.TRUE_DEPTH }
            ?: available.firstOrNull { it.lens == CameraLensPreference.ULTRA_WIDE }
            ?: available.firstOrNull { it.lens == CameraLensPreference.TELEPHOTO }
            ?: available.first()
    }

    private fun defaultSelector(position: CameraPosition): CameraSelector =
        if (position == CameraPosition.FRONT) CameraSelector.DEFAULT_FRONT_CAMERA else CameraSelector.DEFAULT_BACK_CAMERA

    private fun classifyLens(
        chars: CameraCharacteristics,
        position: CameraPosition,
        equivalent: Double
    ): CameraLensPreference {
        val capabilities: Set<Int> = chars.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)?.toSet().orEmpty()
        // A front camera with depth output is TRUE_DEPTH whatever its focal length.
        if (position == CameraPosition.FRONT &&
            CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_DEPTH_OUTPUT in capabilities
        ) {
            return CameraLensPreference.TRUE_DEPTH
        }
        return when {
            // Below 24 mm is ULTRA_WIDE and above 50 mm is TELEPHOTO. NaN or infinity counts as
            // WIDE. For example, 13 mm gives ULTRA_WIDE and 77 mm gives TELEPHOTO.
            equivalent.isFinite() && equivalent < 24.0 -> CameraLensPreference.ULTRA_WIDE
            equivalent.isFinite() && equivalent > 50.0 -> CameraLensPreference.TELEPHOTO
            else -> CameraLensPreference.WIDE
        }
    }

    // Distancia focal equivalente a 35 mm; NaN si faltan datos del sensor o de la lente.
    private fun equivalentFocalLength(chars: CameraCharacteristics): Double {
        // When the lens lists several focal lengths, the shortest is used. For example, 4.38 mm on
        // a 6.17×4.55 mm sensor (diagonal about 7.67 mm) gives about 24.7 mm, which is WIDE.
        val focal = chars.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS)?.minOrNull()?.toDouble() ?: return Double.NaN
        val sensor = chars.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return Double.NaN
        // A sensor size of 0×0 makes this infinite, and classifyLens then treats it as WIDE.
        return focal * FULL_FRAME_DIAGONAL_MM / diagonalMm(sensor)
    }

    private fun diagonalMm(size: SizeF): Double = sqrt(size.width.toDouble().pow(2) + size.height.toDouble().pow(2))

    private fun supportedFrameRates(chars: CameraCharacteristics): List<Int> {
        val ranges = chars.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES).orEmpty()
        // Only 30 and 60 are candidates, and each is kept when any AE target range contains it.
        // For example, the ranges [15,30] and [60,60] give [30, 60], while [15,30] alone gives
        // [30].
        return listOf(30, 60).filter { target -> ranges.any { target in it.lower..it.upper } }
    }

    // Prefiere el rango más estrecho que contenga los fps y, a igualdad, el de menor máximo.
    private fun targetFpsRange(chars: CameraCharacteristics?, fps: Int): Range<Int>? =
        chars?.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.filter { fps in it.lower..it.upper }
            ?.minWithOrNull(compareBy<Range<Int>> { it.upper - it.lower }.thenBy { it.upper })

    /**
     * An empty list gives 30.
     */
    private fun nearestFrameRate(requested: Int, supported: List<Int>): Int =
        supported.minByOrNull { kotlin.math.abs(it - requested) } ?: 30

    /**
     * The result is null when the CameraInfo has no Camera2 ID or reading it throws.
     */
    private fun cameraIdOrNull(info: CameraInfo): String? =
        runCatching { Camera2CameraInfo.from(info).cameraId }.getOrNull()

    /**
     * A zero denominator gives 0.0 instead of a division error. apply then skips exposure
     * compensation.
     */
    private fun Rational.toDoubleSafe(): Double =
        if (denominator == 0) 0.0 else numerator.toDouble() / denominator.toDouble()

    /**
     * Inverted or non-finite bounds return the fallback unclamped. A non-finite value is replaced
     * by the fallback and then clamped. For example, NaN with bounds 100..3200 and fallback 1650
     * gives 1650, and 5000 gives 3200.
     */
    private fun Double.coerceInSafe(minimum: Double, maximum: Double, fallback: Double): Double =
        if (!minimum.isFinite() || !maximum.isFinite() || maximum < minimum) {
            fallback
        } else {
            (if (isFinite()) this else fallback).coerceIn(minimum, maximum)
        }

    // Aproxima el color de cuerpo negro de la temperatura y lo convierte en ganancias relativas al verde.
    private fun kelvinTintToGains(kelvin: Double, tint: Double): RggbChannelVector {
        // The temperature is clamped to 2000–10000 K and then divided by 100. For example, 5500 K
        // gives 55, which leads to red 255, green about 237.5 and blue about 222.3.
        val temperature = kelvin.coerceIn(2_000.0, 10_000.0) / 100.0
        val red = if (temperature <= 66.0) 255.0 else 329.698727446 * (temperature - 60.0).pow(-0.1332047592)
        val green = if (temperature <= 66.0) {
            99.4708025861 * ln(temperature) - 161.1195681661
        } else {
            288.1221695283 * (temperature - 60.0).pow(-0.0755148492)
        }
        val blue = when {
            temperature >= 66.0 -> 255.0
            temperature <= 19.0 -> 1.0
            else -> 138.5177312231 * ln(temperature - 10.0) - 305.0447927307
        }
        // Each channel is kept in 1..255, so the divisions below never divide by zero.
        val redGain = red.coerceIn(1.0, 255.0)
        val greenGain = green.coerceIn(1.0, 255.0)
        val blueGain = blue.coerceIn(1.0, 255.0)
        // The tint is clamped to ±150 and mapped to ±0.25. A tint of +150 raises the red gain by
        // 25%, lowers the blue gain by 25%, and shrinks the green divisor by 5%.
        val tintFactor = (tint.coerceIn(-150.0, 150.0) / 150.0) * 0.25
        val tintedGreenGain = max(1.0, greenGain * (1.0 - abs(tintFactor) * 0.2))
        // The order is red, even green, odd green, blue. Both greens stay at 1, so the red and
        // blue values are gains relative to green. For example, 5500 K with tint 0 gives about
        // 1.074 for red and 0.936 for blue, each clamped to 0.1..8.
        return RggbChannelVector(
            (redGain / tintedGreenGain * (1.0 + tintFactor)).coerceIn(0.1, 8.0).toFloat(),
            1f,
            1f,
            (blueGain / tintedGreenGain * (1.0 - tintFactor)).coerceIn(0.1, 8.0).toFloat()
        )
    }

    companion object {
        private const val TAG = "SmileCameraPro"
        /**
         * This is the diagonal of a 36×24 mm frame: the square root of 1296 + 576 is about 43.266.
         */
        private const val FULL_FRAME_DIAGONAL_MM = 43.266
    }
}
