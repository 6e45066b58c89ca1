/*
 * Checks that a BoomerangViewModel made through its Factory, with null as the second argument,
 * ends with camera status Unavailable on a Robolectric host. Once that status is reached,
 * startBoomerang puts captureState into a Failed state with the "La cámara todavía no está lista."
 * message.
 */
package com.tellalin.smilebooth.ui.boomerang

import android.os.Looper
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.SmileBoothApplication
import com.tellalin.smilebooth.boomerang.BoomerangCaptureState
import com.tellalin.smilebooth.camera.CameraRuntimeStatus
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BoomerangViewModelTest {
    @Test
    fun endsUnavailableAndRefusesToStartWhenTheHostHasNoCamera() {
        val app = ApplicationProvider.getApplicationContext<SmileBoothApplication>()
        val viewModel = BoomerangViewModel.Factory(app, null).create(BoomerangViewModel::class.java)
        // A minimal lifecycle owner held in RESUMED, so anything startEngine ties to the lifecycle
        // is active immediately.
        val owner = object : LifecycleOwner {
            val registry = LifecycleRegistry(this).apply { currentState = Lifecycle.State.RESUMED }
            override val lifecycle: Lifecycle get() = registry
        }

        // CameraX starts on the Robolectric host but finds no camera, so the engine reports it unavailable.
        viewModel.startEngine(owner)
        // The event reload runs on the IO dispatcher before the engine starts.
        for (attempt in 0 until 100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (viewModel.cameraStatus.value == CameraRuntimeStatus.Unavailable) break
            Thread.sleep(20)
        }
        assertEquals(CameraRuntimeStatus.Unavailable, viewModel.cameraStatus.value)

        viewModel.startBoomerang()
        // Idles the main looper so any main-thread work queued by startBoomerang runs before
        // captureState is checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(BoomerangCaptureState.Failed("La cámara todavía no está lista."), viewModel.captureState.value)
    }
}
