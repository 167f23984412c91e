/*
 * Runs the shared board through pen, laser, text-style, text, image and page-link jobs under
 * Robolectric with native graphics. Each test starts the board, then acts through panelManager,
 * Board's drag and settle helpers, or FunPenAction events. It checks the current layer's material
 * count, pixels of board screenshots, undo, and what a saved and reopened note gives back. The
 * @After hook resets every pen and mode setting a test may change, because panelManager is carried
 * from one test to the next. reopen saves the note, leaves it for a new note, comes back, and
 * reloads the current page from its page file.
 */
package com.britefen.note.paint

import android.graphics.Bitmap
import android.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PanelObjects
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.TouchEvent
import com.britefen.note.paint.core.createPageLink
import com.britefen.note.paint.core.handleClickMaterial
import com.britefen.note.paint.core.insertImage
import com.britefen.note.paint.core.insertText
import com.britefen.note.paint.core.undo
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.MarkPen
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.pen.MarkFunPen
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.utils.PanelConstants
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PenTextImageLinkJobsTest {
    /**
     * The materials of the current page's current layer. It throws if no page is current. Tests
     * take its size before and after an action to count what was added.
     */
    private fun materials() = panelManager.currentPage!!.getCurrentLayerMaterials()

    /** The board object outlives a test (and a test class): its pen and mode are put back. */
    @After
    fun putPenBack() {
        // Resets every field a test here changes, including the text colour set in
        // insertTextShowsItAndUndoes, so one test's pen does not draw in the next.
        panelManager.penType = PenType.TYPE_STEEL_PEN
        panelManager.strokeAlpha = PanelConstants.FULL_ALPHA
        panelManager.setPenColor(Color.BLACK)
        panelManager.setPenWidth(10f)
        panelManager.noteUserData.textInfo.color = Color.BLACK
        panelManager.setMode(Mode.PAINT)
    }

    /** Red-dominant pixels in the box: the colour the tests draw with. */
    private fun reddish(bmp: Bitmap, l: Int, t: Int, r: Int, b: Int): Int {
        // Counts over the half-open box [l, r) by [t, b), so a 100 by 80 box gives at most 8000.
        // Opaque red passes and white fails on green. A translucent red over white passes only
        // while green and blue stay under 200.
        var n = 0
        for (x in l until r) for (y in t until b) {
            val c = bmp.getPixel(x, y)
            if (Color.red(c) > 200 && Color.green(c) < 200 && Color.blue(c) < 200) n++
        }
        return n
    }

    @Test
    fun highlighterStrokeIsTranslucentAndUndoes_laserLineFadesUnstored() {
        Board.start("PenTextImageLinkJobsTest")
        panelManager.penType = PenType.TYPE_NITE_WRITER
        panelManager.strokeAlpha = MarkPen.defaultAlpha
        panelManager.setPenColor(Color.RED)
        panelManager.setPenWidth(20f)
        val before = materials().size
        Board.drag(40f to 200f, 100f to 200f, 160f to 200f, 220f to 200f, 280f to 200f)
        val pen = materials().last() as Pen
        assertEquals(before + 1, materials().size)
        // The stroke keeps alpha 120, which comes from the strokeAlpha set above. The
        // half-transparent colour is what the pixel check below relies on.
        assertEquals(120, pen.alpha)
        val px = Board.screen("PenTextImageLinkJobsTest/highlighter").getPixel(160, 200)
        // translucent red over the white page: red stays, green and blue only drop halfway
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) in 60..200)
        // undo(false) takes the stroke away again, so the count is back to before and the brush is
        // counted from the same base.
        panelManager.undo(false)
        assertEquals(before, materials().size)

        // the brush is a steel pen of fixed width, opaque
        panelManager.penType = PenType.TYPE_BRUSH
        panelManager.strokeAlpha = PanelConstants.FULL_ALPHA
        // Drawn at y 250, off the highlighter's row at 200, so the pixel read at (160, 250) can
        // only come from this stroke.
        Board.drag(40f to 250f, 100f to 250f, 160f to 250f, 220f to 250f, 280f to 250f)
        assertEquals(before + 1, materials().size)
        // An exact match with opaque red shows the brush stroke is not blended with the white
        // page.
        assertEquals(Color.RED, Board.screen("PenTextImageLinkJobsTest/brush").getPixel(160, 250))
        panelManager.undo(false)

        panelManager.penType = PenType.TYPE_LASER_LINE
        assertTrue(panelManager.usingLaserPen())
        Board.drag(40f to 300f, 160f to 300f, 280f to 300f)
        // The laser line adds no material, so the count stays at before.
        assertEquals(before, materials().size)
        assertTrue(panelManager.laserAlpha > 0)
        // each fading step is a message handled on the main thread
        var steps = 0
        // Settles for up to 400 steps of 20 ms before giving up. If the fade did not finish, the
        // assertion below shows the alpha that is left.
        while (panelManager.laserAlpha > 0 && steps++ < 400) Board.settle(20)
        assertTrue("${panelManager.laserAlpha}", panelManager.laserAlpha <= 0)
    }

    @Test
    fun laserPenStrokeShowsThenFadesUnstored() {
        Board.start("PenTextImageLinkJobsTest")
        panelManager.penType = PenType.TYPE_LASER
        val before = materials().size
        // The page pixel at the stroke's middle, read before drawing, so it can be compared with
        // the screen after the fade.
        val page = Board.screen("PenTextImageLinkJobsTest/laser").getPixel(160, 300)
        Board.drag(40f to 300f, 160f to 300f, 280f to 300f)
        assertEquals(before, materials().size)
        // the laser is drawn yellow over the page while it fades
        val px = Board.screen("PenTextImageLinkJobsTest/laser").getPixel(160, 300)
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) > 200 && Color.blue(px) < 100)
        var steps = 0
        while (panelManager.laserAlpha > 0 && steps++ < 400) Board.settle(20)
        // After the fade the pixel equals the one read before the stroke, so no trace of the laser
        // stays on the page.
        assertEquals(page, Board.screen("PenTextImageLinkJobsTest/laser").getPixel(160, 300))
    }

    @Test
    fun selectedTextBoldItalicUnderlineFont_eachUndoes() {
        Board.start("PenTextImageLinkJobsTest")
        // insertText returns the new material, which is cast here to the MultiText it is expected
        // to be.
        val text = panelManager.insertText("Style", 38f, 60f, 300f, false, true, true) as MultiText
        val sm = panelManager.selectionManager
        assertTrue(sm.selectAll()) // a text is picked like any material in the view
        assertTrue(sm.selectedMaterials.contains(text))
        // Four separate style changes. Exactly four undos below restore all of them, so each
        // change must be recorded as its own undo step.
        sm.setTextBold(true); sm.setTextItalic(true); sm.setTextUnderline(true); sm.setTextFont("serif")
        assertEquals(listOf(true, true, true, "serif"), listOf(text.isTextBold, text.isTextItalic, text.isTextUnderline, text.textFont))
        repeat(4) { panelManager.undo(false) }
        // The defaults again: not bold, not italic, not underlined, and an empty font name.
        assertEquals(listOf(false, false, false, ""), listOf(text.isTextBold, text.isTextItalic, text.isTextUnderline, text.textFont))
    }

    /**
     * Builds a one-pointer stylus event at full pressure. downTime stays at 1000, the Press's
     * eventTime, while t moves forward 20 ms per Move below.
     */
    private fun event(type: PointerEventType, x: Float, y: Float, t: Long) = PanelEvent().apply {
        this.type = type
        downTime = 1000L
        eventTime = t
        touchEvents.add(TouchEvent().also { it.type = type; it.x = x; it.y = y; it.pressure = 1f; it.pointerType = PointerType.Stylus })
    }

    @Test
    fun markPenStrokeThroughFunPenAction() {
        Board.start("PenTextImageLinkJobsTest")
        panelManager.penType = PenType.TYPE_NITE_WRITER
        panelManager.strokeAlpha = MarkPen.defaultAlpha
        panelManager.setPenColor(Color.RED)
        panelManager.setPenWidth(20f)
        val action = FunPenAction(null)
        // A Press at x 40, ten Moves 24 px apart reaching x 280 (40 + 10 * 24), and a Release at
        // 1300 ms: one horizontal 240 px line at y 250.
        action.onTouch(panelManager, event(PointerEventType.Press, 40f, 250f, 1000L))
        for (i in 1..10) action.onTouch(panelManager, event(PointerEventType.Move, 40f + i * 24, 250f, 1000L + i * 20))
        action.onTouch(panelManager, event(PointerEventType.Release, 280f, 250f, 1300L))
        // Lets queued main-thread work run before the layer is read.
        Board.settle()
        val fun_ = materials().last() as MarkFunPen
        assertTrue(fun_.getPen() is MarkPen)
        val r = fun_.rect()
        // A 240 px line drawn 20 wide should give a box more than 200 wide and at least 20 tall.
        assertTrue("$r", r.width > 200 && r.height >= 20)
        val px = Board.screen("PenTextImageLinkJobsTest/markpen").getPixel(160, 250)
        assertTrue(Integer.toHexString(px), Color.red(px) > 200 && Color.green(px) in 60..200)

        // stored and read back (as every pen is read: a steel pen inside) with its points and alpha
        val back = reopen().filterIsInstance<MarkFunPen>().single()
        // After reloading, the point count and alpha must match the stroke as drawn.
        assertEquals(fun_.pointCount, back.pointCount)
        assertEquals(MarkPen.defaultAlpha, back.alpha)
    }

    /** Saves the note, opens another and this one again: the current page's materials as read. */
    private fun reopen(): List<com.britefen.note.paint.drawable.Material> {
        // The path is taken before the note is left, so the same note can be opened again.
        val path = panelManager.getNotePath()
        assertTrue(panelManager.noteFileManager.saveNote())
        val other = panelManager.noteFileManager.newNote(NoteInfo.NoteType.infinite, PanelManager.NOTE_FILE_DIR, null, true)!!
        // Switching to a fresh note first means the next restoreNote has to come back to path from
        // another note.
        assertTrue(panelManager.noteFileManager.restoreNote(other.notePath, ""))
        assertTrue(panelManager.noteFileManager.restoreNote(path, ""))
        return panelManager.currentPage!!.also { it.load(it.pagePath) }.allMaterials
    }

    @Test
    fun insertTextShowsItAndUndoes() {
        Board.start("PenTextImageLinkJobsTest")
        val before = materials().size
        panelManager.setMode(Mode.DRAW_TEXT) // the host's text tool: the pen does not draw, the host inserts
        Board.drag(40f to 200f, 160f to 200f, 280f to 200f)
        // In DRAW_TEXT mode the drag adds no material.
        assertEquals(before, materials().size)
        // Red text colour, so reddish can find the inserted text in the screenshot.
        panelManager.noteUserData.textInfo.color = Color.RED
        val text = panelManager.insertText("Hello", 38f, 60f, 300f, false, true, true) as MultiText
        assertEquals("Hello", text.content)
        assertTrue(materials().contains(text))
        // rectToScreenPos turns r into screen pixels so it can index the screenshot. The box must
        // be over 40 by 20.
        val r = Rect(text.rect()).also { panelManager.rectToScreenPos(it) }
        assertTrue("$r", r.width > 40 && r.height > 20)
        val shot = Board.screen("PenTextImageLinkJobsTest/text")
        // More than 50 red pixels inside the text's screen box show the text was drawn there.
        assertTrue(reddish(shot, r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()) > 50)
        panelManager.undo(false)
        assertFalse(materials().contains(text))
        assertEquals(before, materials().size)

        // a stored text comes back with its words, style and place
        val kept = panelManager.insertText("Kept", 38f, 60f, 100f, false, true, true) as MultiText
        // Bold is set on the material after it was inserted, so the reload has to carry this later
        // change.
        kept.isTextBold = true
        val back = reopen().filterIsInstance<MultiText>().single()
        assertEquals("Kept", back.content)
        assertTrue(back.isTextBold)
        // The boxes are compared through toString, so an exact float match is not required beyond
        // what the text shows.
        assertEquals(kept.rect().toString(), back.rect().toString())
    }

    @Test
    fun insertImageFromFileShowsItAndUndoes() {
        Board.start("PenTextImageLinkJobsTest")
        // The source image is a 100 by 80 PNG of solid red, written under target/test-work.
        val file = File("target/test-work/PenTextImageLinkJobsTest/red.png").absoluteFile
        val bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val before = materials().size
        // toImagePosX and toImagePosY turn screen point (100, 100) into image coordinates, so the
        // image's top-left lands at screen (100, 100).
        assertTrue(panelManager.insertImage(file.path, false, panelManager.toImagePosX(100f), panelManager.toImagePosY(100f)))
        val image = materials().last() as Image
        assertEquals(100f, image.width)
        assertEquals(80f, image.height)
        val shot = Board.screen("PenTextImageLinkJobsTest/image")
        // All 8000 pixels of the 100 by 80 box at (100, 100) are red, so the image is drawn at its
        // own size in that place.
        assertEquals(100 * 80, reddish(shot, 100, 100, 200, 180))
        panelManager.undo(false)
        assertEquals(before, materials().size)

        // stored images (from a file, from a bitmap) are kept in the note's resources and come back
        panelManager.insertImage(file.path, false, panelManager.toImagePosX(100f), panelManager.toImagePosY(100f))
        // A second image, inserted from an in-memory bitmap at screen y 250.
        panelManager.insertImage(bmp.asImageBitmap(), false, panelManager.toImagePosX(100f), panelManager.toImagePosY(250f), null, false)
        // The source file is deleted before reopening, so the first image can only come back from
        // what the note stored.
        file.delete()
        val back = reopen().filterIsInstance<Image>()
        val onScreen = back.map { Rect(it.rect()).also { r -> panelManager.rectToScreenPos(r) }.toString() }
        // The expected screen boxes: 100..200 by 100..180, and 100..200 by 250..330, each 80 tall.
        assertEquals(listOf(Rect(100f, 100f, 200f, 180f).toString(), Rect(100f, 250f, 200f, 330f).toString()), onScreen)
        val shot2 = Board.screen()
        // 2 * 8000 red pixels: both reloaded images are drawn in full.
        assertEquals(2 * 100 * 80, reddish(shot2, 100, 100, 200, 180) + reddish(shot2, 100, 250, 200, 330))
    }

    @Test
    fun pageLinkPastedAndClickedJumpsBack() {
        Board.start("PenTextImageLinkJobsTest")
        val pm = panelManager
        // Creates a link to page 0. It is pasted on page 1 after that page is added and made
        // current.
        assertTrue(pm.createPageLink(0))
        pm.pageManager.addPageToNote(Page(pm), -1, pm.note)
        pm.setCurrentPageIndex(1)
        assertEquals(1, pm.getCurrentPageIndex())
        assertTrue(pm.pasteLink())
        val link = materials().last() as MultiText
        assertTrue(link.linker)
        // The pasted MultiText is a linker whose pageId is page 0's id.
        assertEquals(pm.getPage(0)!!.getId(), link.linkInfo!!.pageId)
        val r = Rect(link.rect()).also { pm.rectToScreenPos(it) }
        // A click at the centre of the link's screen box must be handled as a click on a material.
        assertTrue(pm.handleClickMaterial(r.centerX, r.centerY))
        // Settles for 300 ms so the jump to the linked page can finish before the index is
        // checked.
        Board.settle(300)
        assertEquals(0, pm.getCurrentPageIndex())
    }

    @Test
    fun everyRegisteredMaterialMakesItsOwnKind() {
        Board.start("PenTextImageLinkJobsTest")
        // For each registered name and prototype, newInstance must make the prototype's own class.
        // The name serves as the failure message.
        for ((name, proto) in PanelObjects.sMaterialsMaps) {
            assertEquals(name, proto::class, proto.newInstance(panelManager)::class)
        }
    }
}
