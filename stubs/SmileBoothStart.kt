/*
 * The start command's host (README, "Start"): Robolectric stands in for the device and runs the app as
 * Android does — SmileBoothApplication, then MainActivity — with every stand-in of stubs/ running on
 * loopback ports and the settings pointing the app at them. It prints the texts that the first screen
 * shows and writes a PNG picture of it (path: -Dsmilebooth.startPng, default app/target/start.png).
 * Not a test: surefire runs it only when named, `mvn -B -q test -Dtest=SmileBoothStart`.
 */
package com.tellalin.smilebooth.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import com.tellalin.smilebooth.MainActivity
import java.io.File
import java.nio.file.Files
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [LanServiceDiscoveryStandIn::class])
class SmileBoothStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    companion object {
        private lateinit var cloud: CloudStandIn
        private lateinit var assistant: PrintAssistantStandIn

        // Robolectric builds SmileBoothApplication, and with it AppContainer, before the test method
        // runs, so the stand-ins and the settings that point the app at them come first.
        @BeforeClass
        @JvmStatic
        fun startStandIns() {
            AndroidKeyStoreStandIn.install()
            cloud = CloudStandIn()
            AccountStandIn.install(cloud, mapOf("demo@smilebooth.test" to "smile-demo"))
            LicenceStandIn.install(cloud)
            val smileAI = SmileAIStandIn(cloud)
            AutoSyncStandIn(cloud, smileAI.devices, Files.createTempDirectory("autosync").toFile())
            cloud.start()
            assistant = PrintAssistantStandIn(Files.createTempDirectory("print-jobs").toFile()).start()
            System.setProperty("smilebooth.cloudBaseUrl", cloud.baseUrl)
            System.setProperty("smilebooth.cameraEngine", CameraDeviceStandIn::class.java.name)
            println("Stand-ins: cloud ${cloud.baseUrl}, print assistant http://127.0.0.1:${assistant.port}, camera ${CameraDeviceStandIn::class.java.simpleName}")
        }
    }

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()

        println("First screen:")
        texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).forEach { println("  $it") }

        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File(System.getProperty("smilebooth.startPng") ?: "target/start.png").absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture: $png")

        assistant.close()
        cloud.close()
    }

    private fun texts(node: SemanticsNode): List<String> =
        (node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()) +
            node.children.flatMap(::texts)
}
