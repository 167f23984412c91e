package unnamed

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The README's start command: MainActivity as Android starts it; the screen goes to target/screen.png. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartBoard {
    @Test
    fun start() {
        Board.start("StartBoard", keep = true)
        Board.screen("../screen")
        println("screen: ${File("target/screen.png").absolutePath}")
    }
}
