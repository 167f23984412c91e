/*
 * Starts the app through beforeStartApp, then shows MainView with Compose; beforeExitApp runs
 * before the activity's own onDestroy teardown.
 */
package unnamed

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        beforeStartApp()
        setContent { MainView() }
    }

    override fun onDestroy() {
        beforeExitApp()
        super.onDestroy()
    }
}
