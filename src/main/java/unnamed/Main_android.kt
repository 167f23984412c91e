/*
 * Android-side platform hooks: reports the platform name, exposes App as the root composable and
 * runs initNote before startup; the exit hook does nothing.
 */
package unnamed

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.AndroidPath
import androidx.compose.ui.graphics.Path

fun getPlatformName(): String {
    return "Android"
}

@Composable
fun MainView() = App()

/**
 * Throws unless the Compose Path wraps a native Android path.
 */
fun abc(){
    val p1 = Path()

    if (p1 is AndroidPath) {
        val internalPath = p1.internalPath
    } else {
        throw UnsupportedOperationException("Unable to obtain android.graphics.Path")
    }
}

fun beforeStartApp(){
    initNote()

}

fun beforeExitApp() {
}
