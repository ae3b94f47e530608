/*
 * Hosts the app's Compose UI: after super.onCreate has injected the activity, it shows the
 * navigation inside the Material theme.
 */
package net.selvalin.genyou

import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import net.selvalin.genyou.ui.navigation.PhotoAuthNavigation

class MainActivity : Hilt_MainActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                PhotoAuthNavigation()
            }
        }
    }
}
