/*
 * Hosts the Compose UI and feeds it the data URI of each intent that reaches the activity.
 * onCreate seeds a state flow from the launching intent and hands it to AppRoot, with the
 * repository from the application object. onNewIntent overwrites the same flow, so AppRoot sees
 * later links without the activity being recreated.
 */
package com.prirelia.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import com.prirelia.app.ui.AppRoot
import com.prirelia.app.ui.theme.PrireLiaTheme
import com.prirelia.app.ui.theme.AppBackground
import kotlinx.coroutines.flow.MutableStateFlow

class MainActivity : ComponentActivity() {
    /**
     * An empty string stands for no link; orEmpty below maps a missing intent or data URI to it.
     */
    private val incomingLink = MutableStateFlow("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        incomingLink.value = intent?.dataString.orEmpty()
        setContent {
            PrireLiaTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = AppBackground) {
                    AppRoot(
                        repository = XqfApplication.instance.repository,
                        incomingLink = incomingLink,
                    )
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later reads of intent in line with the link just
        // published.
        setIntent(intent)
        incomingLink.value = intent.dataString.orEmpty()
    }
}
