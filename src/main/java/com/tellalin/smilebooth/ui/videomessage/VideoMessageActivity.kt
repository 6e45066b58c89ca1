package com.tellalin.smilebooth.ui.videomessage

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.tellalin.smilebooth.ui.theme.SmileBoothTheme
import com.tellalin.smilebooth.videomessage.VideoMessageMode

/**
 * Host para las pantallas de video mensaje.
 *
 * La activity toma el modo desde el extra [EXTRA_MODE]; cualquier valor
 * distinto de "signature" usa el modo clásico. El composable
 * [VideoMessageScreen] maneja toda la UI.
 */
class VideoMessageActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing intent or extra yields null, which falls through to CLASSIC like any unknown
        // value.
        val modeStr = intent?.getStringExtra(EXTRA_MODE)
        val mode = if (modeStr == "signature") VideoMessageMode.SIGNATURE_CAM
        else VideoMessageMode.CLASSIC

        setContent {
            SmileBoothTheme {
                VideoMessageScreen(mode = mode, onFinish = { finish() })
            }
        }
    }

    companion object {
        /**
         * Callers must put exactly "signature" under this key to get SIGNATURE_CAM.
         */
        const val EXTRA_MODE = "smilebooth.videoMessageMode"
    }
}
