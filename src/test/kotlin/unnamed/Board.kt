package unnamed

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import java.io.File
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Drives MainActivity as a user would: touches, keys and the mouse wheel reach its window; the screen is read back as a Bitmap. */
object Board {
    lateinit var activity: Activity
    lateinit var home: File
    private var downTime = 0L

    /** A fresh working directory target/test-work/[name] (initNote keeps notes and settings beside user.dir), then MainActivity. */
    fun start(name: String, keep: Boolean = false): Activity {
        val work = File("target/test-work/$name").absoluteFile
        if (!keep) work.deleteRecursively()
        home = File(work, "home/board").apply { mkdirs() }
        System.setProperty("user.dir", home.path)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(300)
        return activity
    }

    /** Runs the main looper, waits [ms] for the board's own threads, and runs it again. */
    fun settle(ms: Long = 50) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ms > 0) Thread.sleep(ms)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun motion(action: Int, x: Float, y: Float, tool: Int, source: Int = InputDevice.SOURCE_TOUCHSCREEN, scroll: Float = 0f, meta: Int = 0): MotionEvent {
        val p = MotionEvent.PointerProperties().apply { id = 0; toolType = tool }
        val c = MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f; setAxisValue(MotionEvent.AXIS_VSCROLL, scroll) }
        return MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, 1, arrayOf(p), arrayOf(c), meta, 0, 1f, 1f, 0, 0, source, 0)
    }

    /** Press at the first point, move through the rest, release at the last: a stylus stroke by default. */
    fun drag(vararg points: Pair<Float, Float>, tool: Int = MotionEvent.TOOL_TYPE_STYLUS) {
        val decor = activity.window.decorView
        downTime = SystemClock.uptimeMillis()
        points.forEachIndexed { i, (x, y) ->
            val action = if (i == 0) MotionEvent.ACTION_DOWN else MotionEvent.ACTION_MOVE
            decor.dispatchTouchEvent(motion(action, x, y, tool))
            SystemClock.sleep(16)
            settle(0)
        }
        val (x, y) = points.last()
        decor.dispatchTouchEvent(motion(MotionEvent.ACTION_UP, x, y, tool))
        settle()
    }

    /** Two stylus pointers: the first pressed and held at [hold], the second pressed, moved along [path] and lifted, then the first lifted. */
    fun twoPointers(hold: Pair<Float, Float>, vararg path: Pair<Float, Float>) {
        val decor = activity.window.decorView
        downTime = SystemClock.uptimeMillis()
        val props = Array(2) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_STYLUS } }
        fun send(action: Int, count: Int, at: Pair<Float, Float>) {
            val coords = listOf(hold, at).take(count).map { (x, y) -> MotionEvent.PointerCoords().apply { this.x = x; this.y = y; pressure = 1f; size = 1f } }
            decor.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count, props.copyOf(count).requireNoNulls(), coords.toTypedArray(), 0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0))
            SystemClock.sleep(16)
            settle(0)
        }
        val second = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        send(MotionEvent.ACTION_DOWN, 1, hold)
        send(MotionEvent.ACTION_POINTER_DOWN or second, 2, path.first())
        path.drop(1).forEach { send(MotionEvent.ACTION_MOVE, 2, it) }
        send(MotionEvent.ACTION_POINTER_UP or second, 2, path.last())
        send(MotionEvent.ACTION_UP, 1, hold)
        settle()
    }

    /** Mouse wheel at (x, y); [ctrl] as if Ctrl were held. */
    fun scroll(x: Float, y: Float, amount: Float, ctrl: Boolean = false) {
        val meta = if (ctrl) KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON else 0
        activity.window.decorView.dispatchGenericMotionEvent(motion(MotionEvent.ACTION_SCROLL, x, y, MotionEvent.TOOL_TYPE_MOUSE, InputDevice.SOURCE_MOUSE, amount, meta))
        settle()
    }

    fun keyDown(code: Int, meta: Int = 0) { activity.window.decorView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta)); settle(0) }
    fun keyUp(code: Int, meta: Int = 0) { activity.window.decorView.dispatchKeyEvent(KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta)); settle(0) }
    fun press(code: Int) { keyDown(code); keyUp(code) }

    /** What the screen shows now, also saved as target/test-work/[png].png. */
    fun screen(png: String? = null): Bitmap {
        settle()
        val decor = activity.window.decorView
        val bmp = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bmp))
        if (png != null) File("target/test-work/$png.png").apply { parentFile.mkdirs() }.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return bmp
    }

    /** Pixels in the box that differ from the given colour. */
    fun inked(bmp: Bitmap, left: Int, top: Int, right: Int, bottom: Int, background: Int): Int {
        var n = 0
        for (x in left until right) for (y in top until bottom) if (bmp.getPixel(x, y) != background) n++
        return n
    }
}
