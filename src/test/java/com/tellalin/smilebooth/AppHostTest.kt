/*
 * Runs under Robolectric to check that the app's string and brand drawable resolve, and that an
 * overlay passes through staging, commit under an event id and reload with its pixel size
 * unchanged.
 */
package com.tellalin.smilebooth

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tellalin.smilebooth.events.model.PhotoFormat
import com.tellalin.smilebooth.events.model.PostalOrientation
import com.tellalin.smilebooth.overlay.OverlayStorageService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The plain Application class is configured, so the app's own Application subclass is not created
 * for this test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppHostTest {
    @Test
    fun appResourcesAndFilesResolveInsideTheHost() {
        val context = ApplicationProvider.getApplicationContext<Application>()
        assertEquals("SmileBooth", context.getString(R.string.app_name))
        assertNotNull(context.getDrawable(R.drawable.smilebooth_brand_icon))

        val overlays = OverlayStorageService(context)
        val staged = overlays.createBuiltInTestOverlay(PhotoFormat.POSTAL, PostalOrientation.VERTICAL)
        val committed = overlays.commitStagedOverlay(staged.fileName, "evento-1")
        val bitmap = overlays.loadCommittedBitmap(committed)
        // If loadCommittedBitmap returns null, both size checks fail, because null never equals
        // the staged size.
        assertEquals(staged.pixelWidth, bitmap?.width)
        assertEquals(staged.pixelHeight, bitmap?.height)
    }
}
