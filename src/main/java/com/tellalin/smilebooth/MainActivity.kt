/*
 * Hosts the Compose UI: the activity draws edge to edge and shows SmileBoothApp inside
 * SmileBoothTheme.
 */
package com.tellalin.smilebooth

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import com.tellalin.smilebooth.ui.SmileBoothApp
import com.tellalin.smilebooth.ui.theme.SmileBoothTheme

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent { SmileBoothTheme { SmileBoothApp() } }
    }
}
