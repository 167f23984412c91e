/*
 * Drives MainActivity through Board and checks each board job by its effect on the screen or on
 * panelManager: starting, drawing, selecting with Ctrl, erasing with Shift and Alt, stepping shape
 * kinds with W, undo with A and redo with B, panning and zooming with the wheel, and saving pages.
 * start(name) gives each test its own working directory, presses Q and returns the ink count
 * before any drawing; dragDrawsStroke expects that count to be 0. ink() counts dark pixels in a
 * box from x 20 up to right and from y top up to 300. stroke() lies inside that box, so most
 * assertions compare ink counts before and after a key or a drag.
 */
package unnamed

import android.graphics.Color
import android.view.KeyEvent
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.drawable.shapes.EllipseTool
import com.britefen.note.paint.storage.SharedPreferences
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The jobs MainActivity's board offers, each driven as a user would. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BoardJobsTest {
    /** Dark (ink) pixels in the drawing area; the ruled lines are light. */
    private fun ink(png: String? = null, top: Int = 100, right: Int = 300): Int {
        val bmp = Board.screen(png)
        var n = 0
        // A pixel counts when red plus green is below 200. Black gives 0 and counts; a light grey
        // of 220,220 gives 440 and is skipped. Blue is ignored, so dark blue ink counts too.
        for (x in 20 until right) for (y in top until 300) if (Color.red(bmp.getPixel(x, y)) + Color.green(bmp.getPixel(x, y)) < 200) n++
        return n
    }

    private fun start(name: String): Int {
        Board.start("BoardJobsTest/$name")
        Board.press(KeyEvent.KEYCODE_Q)
        return ink()
    }

    /**
     * Spans x 60 to 220 and y 150 to 240, inside the default ink box.
     */
    private fun stroke() = Board.drag(60f to 150f, 100f to 180f, 140f to 200f, 180f to 220f, 220f to 240f)

    @Test
    fun startCreatesAndRemembersNote() {
        start("start")
        // The lastNote preference holds the path of the note the board opened.
        val note = File(SharedPreferences("note").getString("lastNote", ""))
        assertTrue(note.path.endsWith(".ncc") && note.isFile)
        assertEquals(note.path, panelManager.getNotePath())
        assertEquals(Mode.PAINT, panelManager.mode)
        val board = Board.screen()
        // Compares every pixel in column 5 with the pixel at (5, 5); any difference means lines
        // are drawn down the page.
        assertTrue(Board.inked(board, 5, 0, 6, board.height, board.getPixel(5, 5)) > 0) // its ruled lines
    }

    @Test
    fun dragDrawsStroke() {
        assertEquals(0, start("draw"))
        stroke()
        assertTrue(ink() > 100)
        // This stroke stays at y 280 to 290, and the box checked next starts at y 270 and stops at
        // x 180, beyond the first stroke's lowest point at y 240.
        Board.drag(60f to 280f, 140f to 285f, 220f to 290f) // the next stroke draws too, from its press
        assertTrue(ink("BoardJobsTest/draw", top = 270, right = 180) > 100)
    }

    @Test
    fun ctrlDragSelectsAndKeepsSelection() {
        start("select")
        stroke()
        val plain = Board.screen()
        val ctrl = KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON
        Board.keyDown(KeyEvent.KEYCODE_CTRL_LEFT, ctrl)
        // Pressing Ctrl alone switches the mode, before any drag.
        assertEquals(Mode.SELECTION, panelManager.mode)
        // The lasso ends one pixel from where it started, so it closes around the whole stroke.
        Board.drag(30f to 120f, 260f to 120f, 260f to 280f, 30f to 280f, 30f to 121f)
        Board.keyUp(KeyEvent.KEYCODE_CTRL_LEFT)
        assertTrue(panelManager.isSelected)
        assertEquals(Mode.SELECTION, panelManager.mode)
        val shown = Board.screen("BoardJobsTest/select")
        // More than 100 pixels differ from the plain screen, which shows that the selection is
        // drawn.
        assertTrue((0 until shown.width).sumOf { x -> (0 until shown.height).count { y -> shown.getPixel(x, y) != plain.getPixel(x, y) } } > 100)
        Board.keyDown(KeyEvent.KEYCODE_CTRL_LEFT, ctrl)
        Board.drag(100f to 300f, 100f to 210f, 100f to 120f) // a drag across a stroke selects it too
        Board.keyUp(KeyEvent.KEYCODE_CTRL_LEFT)
        assertEquals(1, panelManager.getSelectedMaterials().size)
    }

    @Test
    fun shiftRemovesStrokeAltRubsOutPart() {
        start("erase")
        stroke()
        val drawn = ink()
        Board.keyDown(KeyEvent.KEYCODE_SHIFT_LEFT, KeyEvent.META_SHIFT_ON or KeyEvent.META_SHIFT_LEFT_ON)
        // A vertical drag at x 140 crosses the stroke at (140, 200).
        Board.drag(140f to 150f, 140f to 250f)
        Board.keyUp(KeyEvent.KEYCODE_SHIFT_LEFT)
        // Shift removed the whole stroke, and the mode returns to PAINT once the key is up.
        assertEquals(0, ink())
        assertEquals(Mode.PAINT, panelManager.mode)
        stroke()
        Board.keyDown(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON)
        Board.drag(140f to 150f, 140f to 250f)
        Board.keyUp(KeyEvent.KEYCODE_ALT_LEFT)
        val rubbed = ink()
        // The second stroke follows the same path as the first, so its count matches drawn. Alt
        // removes only the crossed part, leaving between 1 and drawn minus 1 pixels.
        assertTrue("$drawn -> $rubbed", rubbed in 1 until drawn)
        assertEquals(Mode.PAINT, panelManager.mode)
    }

    @Test
    fun altRubsOutAWholeStroke_undoBringsItBack() {
        start("eraseWhole")
        Board.drag(120f to 190f, 125f to 195f, 130f to 200f) // short enough to lie inside the eraser
        val drawn = ink()
        assertTrue(drawn > 0)
        Board.keyDown(KeyEvent.KEYCODE_ALT_LEFT, KeyEvent.META_ALT_ON or KeyEvent.META_ALT_LEFT_ON)
        // The eraser runs down x 125, the middle of the short stroke.
        Board.drag(125f to 150f, 125f to 250f)
        Board.keyUp(KeyEvent.KEYCODE_ALT_LEFT)
        assertEquals(0, ink())
        Board.press(KeyEvent.KEYCODE_A)
        // A brings the stroke back to within 5% of its earlier ink count.
        assertEquals(drawn.toFloat(), ink().toFloat(), drawn * 0.05f)
    }

    @Test
    fun wStepsShapeKindsAndEachKindDraws() {
        start("shape")
        Board.press(KeyEvent.KEYCODE_W)
        assertEquals(Mode.DRAW_SHAPE, panelManager.mode)
        panelManager.setSubMode(0)
        // From sub-mode 0, W moves on to sub-mode 1, the ellipse kind drawn next.
        Board.press(KeyEvent.KEYCODE_W)
        assertEquals(1, panelManager.getSubMode())
        // This drag covers a box 140 wide and 120 high, which gives an ellipse; the next covers
        // 100 by 100, which gives a circle.
        Board.drag(80f to 140f, 150f to 200f, 220f to 260f)
        assertTrue(panelManager.materials.last() is EllipseTool)
        assertTrue(ink("BoardJobsTest/shape") > 100)
        Board.drag(80f to 140f, 130f to 190f, 180f to 240f) // as wide as high: a circle
        assertTrue(panelManager.materials.last() is CircleTool)
        panelManager.setSubMode(Polygon.WAVE)
        // From the wave kind, W wraps around to sub-mode 0.
        Board.press(KeyEvent.KEYCODE_W)
        assertEquals(0, panelManager.getSubMode())
        for (kind in 0 until Polygon.MAX_POLYGON) {
            panelManager.setSubMode(kind)
            Board.press(KeyEvent.KEYCODE_Q)
            Board.press(KeyEvent.KEYCODE_W) // the Bezier kind leaves its curve selected
            val count = panelManager.materials.size
            // For each kind, the start point moves 8 px right and the middle point 4 px right, and
            // each drag must add at least one material.
            Board.drag(40f + kind * 8 to 120f, 120f + kind * 4 to 200f, 200f to 280f)
            assertTrue("kind $kind", panelManager.materials.size > count)
        }
    }

    @Test
    fun aUndoesBRedoes() {
        start("undo")
        stroke()
        val drawn = ink()
        Board.press(KeyEvent.KEYCODE_A)
        assertEquals(0, ink())
        Board.press(KeyEvent.KEYCODE_B)
        assertEquals(drawn.toFloat(), ink().toFloat(), drawn * 0.02f)
    }

    @Test
    fun wheelPansAndCtrlWheelZooms() {
        start("wheel")
        val y = panelManager.shapeMatrix.offsetY
        Board.scroll(150f, 200f, 2f)
        // A wheel amount of 2 moves offsetY by 6, which is 3 per unit of wheel.
        assertEquals(6f, Math.abs(panelManager.shapeMatrix.offsetY - y), 0.01f)
        val under = panelManager.toImagePosX(150f)
        Board.keyDown(KeyEvent.KEYCODE_CTRL_LEFT, KeyEvent.META_CTRL_ON or KeyEvent.META_CTRL_LEFT_ON)
        // Thirty Ctrl-wheel steps of -1 end at a scale of 5. The image x under screen x 150 stays
        // the same, so the zoom keeps the point under the cursor in place.
        repeat(30) { Board.scroll(150f, 200f, -1f, ctrl = true) }
        Board.keyUp(KeyEvent.KEYCODE_CTRL_LEFT)
        assertEquals(5f, panelManager.scale, 0.001f)
        assertEquals(under, panelManager.toImagePosX(150f), 0.01f)
    }

    @Test
    fun everyStrokeIsSaved() {
        start("autosave")
        // The .ncc holds the note's info; its pages go to <note>__res__/*.p beside it.
        val res = File(panelManager.getNotePath().removeSuffix(".ncc") + "__res__")
        // Sums the bytes of every page file under the note's resource folder.
        fun saved() = res.walk().filter { it.name.endsWith(".p") }.sumOf { it.length() }
        stroke()
        val one = saved()
        stroke()
        // The saved total grows after each stroke with no explicit save, so the pages are written
        // as each stroke ends.
        assertTrue("$one -> ${saved()}", saved() > one)
    }
}
