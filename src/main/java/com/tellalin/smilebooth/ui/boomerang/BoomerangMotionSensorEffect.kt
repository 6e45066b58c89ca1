/*
 * Turns device motion into a one-shot boomerang trigger for Compose UI. Each sensor event adds its
 * reading to the latest acceleration or rotation value, feeds both values to a remembered trigger
 * state machine, and maps the machine's decision onto the returned UI state. A DisposableEffect
 * keyed on context, enabled and active rebuilds the listener whenever these change. The machine is
 * reset both on setup and on dispose, so readings never carry across runs.
 */
package com.tellalin.smilebooth.ui.boomerang

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.tellalin.smilebooth.boomerang.BoomerangMotionDecision
import com.tellalin.smilebooth.boomerang.BoomerangMotionSample
import com.tellalin.smilebooth.boomerang.BoomerangMotionTriggerStateMachine
import kotlin.math.abs
import kotlin.math.sqrt

@Composable
fun rememberBoomerangMotionTrigger(
    enabled: Boolean,
    active: Boolean,
    onTrigger: () -> Unit
): BoomerangMotionUiState {
    val context = LocalContext.current
    // Read through this delegate so the listener, built once per effect run, calls the newest
    // onTrigger without re-registering sensors.
    val latestOnTrigger by rememberUpdatedState(onTrigger)
    val triggerMachine = remember { BoomerangMotionTriggerStateMachine() }
    val uiState = remember { mutableStateOf(BoomerangMotionUiState.DISABLED) }

    DisposableEffect(context, enabled, active) {
        triggerMachine.reset()

        if (!enabled) {
            uiState.value = BoomerangMotionUiState.DISABLED

            return@DisposableEffect onDispose {
                triggerMachine.reset()
            }
        }

        // Enabled but not active shows ARMING without registering any sensor.
        if (!active) {
            uiState.value = BoomerangMotionUiState.ARMING

            return@DisposableEffect onDispose {
                triggerMachine.reset()
            }
        }

        val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val linearAcceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)
        // The raw accelerometer is used only when no linear-acceleration sensor exists; the
        // gyroscope is looked up independently, so either may be null.
        val accelerometer = linearAcceleration ?: sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)

        if (accelerometer == null && gyroscope == null) {
            uiState.value = BoomerangMotionUiState.UNAVAILABLE

            return@DisposableEffect onDispose {
                triggerMachine.reset()
            }
        }

        // Each event updates one channel, and the sample pairs it with the other channel's last
        // reading, which stays 0 until that sensor reports.
        var latestAcceleration = 0f
        var latestRotation = 0f
        var triggered = false

        val listener = object : SensorEventListener {
            override fun onSensorChanged(event: SensorEvent) {
                // Events delivered after a trigger are dropped, so onTrigger fires at most once
                // per effect run.
                if (triggered) return

                when (event.sensor.type) {
                    // We prefer TYPE_LINEAR_ACCELERATION to remove gravity on devices
                    // that expose it. Raw accelerometer fallbacks remove gravity by
                    // subtracting 1 g from the vector magnitude.
                    Sensor.TYPE_ACCELEROMETER -> {
                        if (linearAcceleration == null) {
                            // For example, a reading of (0, 0, 11.81) has magnitude 11.81 and
                            // gives about 2.0 after subtracting gravity; abs turns a free-fall
                            // reading of 0 into about 9.81.
                            latestAcceleration = abs(event.values.magnitude() - SensorManager.GRAVITY_EARTH)
                        }
                    }

                    Sensor.TYPE_LINEAR_ACCELERATION -> {
                        latestAcceleration = event.values.magnitude()
                    }

                    Sensor.TYPE_GYROSCOPE -> {
                        latestRotation = event.values.magnitude()
                    }
                }

                when (
                    triggerMachine.update(
                        BoomerangMotionSample(
                            linearAcceleration = latestAcceleration,
                            angularVelocity = latestRotation,
                            timestampMillis = SystemClock.elapsedRealtime()
                        )
                    )
                ) {
                    BoomerangMotionDecision.Armed -> uiState.value = BoomerangMotionUiState.ARMED
                    BoomerangMotionDecision.MovementDetected -> {
                        uiState.value = BoomerangMotionUiState.MOVEMENT_DETECTED
                    }
                    BoomerangMotionDecision.Trigger -> {
                        // Set the flag first so later callbacks return early; the UI shows
                        // DISABLED until the effect restarts.
                        triggered = true
                        sensorManager.unregisterListener(this)
                        uiState.value = BoomerangMotionUiState.DISABLED
                        latestOnTrigger()
                    }
                    BoomerangMotionDecision.None -> Unit
                }
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) = Unit
        }

        val accelerometerRegistered = accelerometer?.let {
            sensorManager.registerListener(
                listener,
                it,
                SensorManager.SENSOR_DELAY_GAME
            )
        } ?: false
        val gyroscopeRegistered = gyroscope?.let {
            sensorManager.registerListener(
                listener,
                it,
                SensorManager.SENSOR_DELAY_GAME
            )
        } ?: false

        // registerListener can return false, so ARMING requires at least one sensor to have
        // registered.
        uiState.value = if (accelerometerRegistered || gyroscopeRegistered) {
            BoomerangMotionUiState.ARMING
        } else {
            BoomerangMotionUiState.UNAVAILABLE
        }

        onDispose {
            sensorManager.unregisterListener(listener)
            triggerMachine.reset()
        }
    }

    return uiState.value
}

/**
 * Euclidean length of the first three values; the array must hold at least three elements.
 */
private fun FloatArray.magnitude(): Float {
    val x = this[0]
    val y = this[1]
    val z = this[2]
    return sqrt(x * x + y * y + z * z)
}
