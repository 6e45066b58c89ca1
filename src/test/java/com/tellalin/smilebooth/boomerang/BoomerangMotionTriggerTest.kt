/*
 * Feeds fake linear-acceleration events to rememberBoomerangMotionTrigger under Robolectric,
 * moving the shadow clock between them. It checks the UI state the trigger reports and how many
 * times onTrigger runs. In this sequence the trigger arms after still readings a second apart. One
 * spike gives MOVEMENT_DETECTED and then fades without firing. Movement held for 200 ms fires
 * once, after which the state is DISABLED and later movement is ignored.
 */
package com.tellalin.smilebooth.boomerang

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.ui.boomerang.BoomerangMotionUiState
import com.tellalin.smilebooth.ui.boomerang.rememberBoomerangMotionTrigger
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BoomerangMotionTriggerTest {
    /**
     * Not annotated as a rule itself; the chain below runs it only after the host activity has
     * been registered.
     */
    private val compose = createComposeRule()

    // The compose rule hosts a plain ComponentActivity, which the app manifest does not declare.
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            val context = ApplicationProvider.getApplicationContext<Context>()
            shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        }
    }).around(compose)

    private val sensorManager = ApplicationProvider.getApplicationContext<Context>()
        .getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val linear = ShadowSensor.newInstance(Sensor.TYPE_LINEAR_ACCELERATION)

    private fun send(acceleration: Float, afterMillis: Long = 0L) {
        // The clock moves before the event is built, so its timestamp carries the simulated gap.
        if (afterMillis > 0L) ShadowSystemClock.advanceBy(Duration.ofMillis(afterMillis))
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEventBuilder.newBuilder()
                .setSensor(linear)
                .setValues(floatArrayOf(acceleration, 0f, 0f))
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build(),
        )
        // Lets recomposition publish the trigger's new state before the test reads state or
        // triggers.
        compose.waitForIdle()
    }

    @Test
    fun firesOnceAfterSustainedMovementAndNotOnASingleSpike() {
        // Added before composition starts, so the sensor exists when the trigger first looks it
        // up.
        shadowOf(sensorManager).addSensor(linear)
        var triggers = 0
        var state = BoomerangMotionUiState.DISABLED
        compose.setContent {
            // Reassigned on every recomposition, so state always holds the value from the latest
            // composition.
            state = rememberBoomerangMotionTrigger(enabled = true, active = true, onTrigger = { triggers++ })
        }
        compose.waitForIdle()
        assertEquals(BoomerangMotionUiState.ARMING, state)

        send(0f)
        // Two still readings 1000 ms apart move the trigger from ARMING to ARMED.
        send(0f, afterMillis = 1_000L)
        assertEquals(BoomerangMotionUiState.ARMED, state)

        // A single spike followed by stillness starts confirmation but never triggers.
        send(3f, afterMillis = 50L)
        assertEquals(BoomerangMotionUiState.MOVEMENT_DETECTED, state)
        send(0f, afterMillis = 50L)
        send(0f, afterMillis = 500L)
        assertEquals(0, triggers)

        // Movement held for 200 ms triggers once; later movement is ignored.
        send(2f, afterMillis = 50L)
        send(2f, afterMillis = 100L)
        assertEquals(0, triggers)
        // Readings at +50, +100 and +100 ms put this one 200 ms after the first 2f reading; the
        // one 100 ms in did not fire.
        send(2f, afterMillis = 100L)
        assertEquals(1, triggers)
        assertEquals(BoomerangMotionUiState.DISABLED, state)
        // Two more readings 300 ms apart leave the count at one.
        send(2f, afterMillis = 300L)
        send(2f, afterMillis = 300L)
        assertEquals(1, triggers)
    }
}
