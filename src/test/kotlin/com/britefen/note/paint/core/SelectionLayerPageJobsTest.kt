package com.britefen.note.paint.core

import android.graphics.Bitmap
import android.graphics.Color
import android.view.KeyEvent
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.utils.saveBitmapToPng
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** Selection actions, layers, pages, backgrounds and previews on the note the program made. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectionLayerPageJobsTest {
    /** The started board with one stroke across (100,100)-(250,200). */
    private fun boardWithStroke(): PanelManager {
        Board.start("SelectionLayerPageJobsTest")
        panelManager.setMode(Mode.PAINT) // the board object outlives a test
        panelManager.penType = PenType.TYPE_STEEL_PEN
        Board.drag(100f to 100f, 150f to 120f, 200f to 160f, 250f to 200f)
        assertEquals(1, panelManager.materials.size)
        return panelManager
    }

    /** Later tests expect the board as it starts: painting, with no note's page to copy. */
    @After
    fun backToStart() {
        panelManager.setMode(Mode.PAINT)
        // a new note's first page takes its style and layers from the page shown now
        panelManager.setNote(Note())
        panelManager.isSinglePageView = true
    }

    /** Layer and merge jobs run on a thread of their own and hold busy meanwhile. */
    private fun idle(pm: PanelManager) {
        Board.settle(200)
        var n = 0
        while (pm.busy && n++ < 50) Board.settle(100)
    }

    /** Ink over the stroke once [done] holds for it, the screen being drawn by another thread. */
    private fun inkUntil(done: (Int) -> Boolean): Int {
        var n = 0
        while (true) {
            val s = Board.screen("SelectionLayerPageJobsTest/layer")
            val ink = Board.inked(s, 95, 95, 255, 205, s.getPixel(318, 468))
            if (done(ink) || n++ > 50) return ink
        }
    }

    @Test
    fun selectionMovesScalesRecoloursDeletesPastes_eachUndoes() {
        val pm = boardWithStroke()
        val sm = pm.selectionManager
        val pen = pm.materials[0]
        val left = pen.rect().left
        assertTrue(sm.selectAll())
        // a stylus drag inside the selection moves it
        Board.drag(170f to 150f, 200f to 180f, 240f to 220f, 270f to 250f)
        assertEquals(left + 100, pen.rect().left, 1f)
        pm.undo(false)
        assertEquals(left, pen.rect().left, 1f)
        // a drag of the bottom-right handle, placed when the selection is drawn, scales it
        val width = pen.rect().width
        sm.selectAll()
        val r = sm.selectedRect
        pm.reDraw()
        Board.drag(r.right + 1 to r.bottom + 1, r.right + 20 to r.bottom + 20, r.right + 41 to r.bottom + 41)
        assertTrue(pen.rect().width > width + 20)
        pm.undo(false)
        assertEquals(width, pen.rect().width, 1f)

        val colour = pen.getColor()
        sm.selectAll()
        sm.selectedSetPaintColor(false, Color.GREEN, true)
        assertEquals(Color.GREEN, pen.getColor())
        pm.undo(false)
        assertEquals(colour, pen.getColor())

        sm.selectAll()
        sm.selectedDelete(false)
        assertTrue(pm.materials.isEmpty())
        pm.undo(false)
        assertEquals(listOf(pen), pm.materials)

        sm.selectAll()
        sm.newSelectedCopy()
        sm.doPaste(false, true)
        assertEquals(2, pm.materials.size)
        assertEquals(pm.materials[1], sm.selectedMaterials.single())
        pm.undo(false)
        assertEquals(listOf(pen), pm.materials)

        // fill colour and alpha reach shapes: a rectangle drawn after keys Q, W
        pm.setSubMode(0)
        Board.press(KeyEvent.KEYCODE_Q)
        Board.press(KeyEvent.KEYCODE_W)
        Board.drag(60f to 300f, 120f to 360f, 200f to 420f)
        val shape = pm.materials.last()
        sm.setSelectedMaterials(listOf(pen, shape))
        sm.selectedSetFillColor(false, Color.YELLOW, true)
        pm.setAlphaToSelection(90)
        assertEquals(listOf(Color.YELLOW, 90, 255), listOf(shape.getFillColor(), shape.alpha, pen.alpha))
        pm.undo(false)
        assertTrue(shape.getFillColor() != Color.YELLOW)
    }

    @Test
    fun selectedImageTurnsWithTwoPointers_undoes() {
        Board.start("SelectionLayerPageJobsTest")
        val bmp = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        panelManager.insertImage(bmp.asImageBitmap(), false, panelManager.toImagePosX(100f), panelManager.toImagePosY(100f), null, false)
        val image = panelManager.materials.last()
        assertTrue(panelManager.selectionManager.selectAll())
        // the first pointer held at the image's centre, the second turned about it by 30 degrees
        val turn = listOf(90, 80, 70, 60).map { Math.toRadians(it.toDouble()) }.map { 150f + 60f * Math.cos(it).toFloat() to 140f + 60f * Math.sin(it).toFloat() }
        Board.twoPointers(150f to 140f, *turn.toTypedArray())
        Board.screen("SelectionLayerPageJobsTest/turned")
        // a 100x80 box turned by 30 degrees is bounded by 126.6x119.3 around the same centre
        val r = Rect(image.rect()).also { panelManager.rectToScreenPos(it) }
        assertEquals(listOf(127, 119, 150, 140, -30), listOf(r.width, r.height, r.centerX, r.centerY, image.angle).map { Math.round(it) })
        // the release commits the move held still, then the turn: two undos restore the box
        repeat(2) { panelManager.undo(false) }
        assertEquals(100f, image.rect().width, 0.5f)
        assertEquals(80f, image.rect().height, 0.5f)
        assertEquals(0f, image.angle)
        // redo turns it again about the same centre
        repeat(2) { panelManager.redo(false) }
        val again = Rect(image.rect()).also { panelManager.rectToScreenPos(it) }
        assertEquals(listOf(127, 119, 150, 140, -30), listOf(again.width, again.height, again.centerX, again.centerY, image.angle).map { Math.round(it) })
    }

    @Test
    fun layersAddSwitchHideRenameMergeDelete_mergeAndDeleteUndo() {
        val pm = boardWithStroke()
        val page = pm.currentPage!!
        page.addNewLayer()
        pm.setCurrentLayerIndex(1)
        assertEquals(1, pm.getCurrentLayerIndex())
        assertTrue(pm.materials.isEmpty())

        val shown = inkUntil { true }
        pm.showLayer(false, 0); idle(pm)
        assertEquals(false, page.getPageInfo().layerInfos[0].show)
        val hidden = inkUntil { it < shown / 2 }
        assertTrue("$hidden of $shown", hidden < shown / 2)
        pm.showLayer(true, 0); idle(pm)
        assertTrue(inkUntil { it > shown * 0.9 } > shown * 0.9)
        pm.editLayerName("top", 1); idle(pm)
        assertEquals("top", page.getPageInfo().layerInfos[1].name)

        pm.mergeLayers(arrayListOf(0, 1)); idle(pm)
        assertEquals(listOf(1), page.getAllLayers().map { it.materials.size })
        pm.undo(false)
        assertEquals(listOf(1, 0), page.getAllLayers().map { it.materials.size })

        pm.deleteLayers(arrayListOf(1)); idle(pm)
        assertEquals(listOf("图层1"), page.getAllLayers().map { it.name })
        pm.undo(false)
        assertEquals(listOf("图层1", "top"), page.getAllLayers().map { it.name })
    }

    @Test
    fun pagesAddGoToOrientDeleteAndFree_deleteUndoes() {
        val pm = boardWithStroke()
        val first = pm.currentPage!!
        val added = Page(pm)
        pm.pageManager.addPageToNote(added, -1, pm.note)
        assertEquals(2, pm.pageCount())
        assertEquals(1, pm.pageManager.setPage(1))
        assertTrue(pm.currentPage === added)
        assertTrue(pm.materials.isEmpty())
        pm.backgroundManager.setPageOrientation(NoteInfo.PageOrientation.landscape)
        assertTrue(added.getPageInfo().width > added.getPageInfo().height)

        pm.pageManager.setPage(0)
        assertTrue(pm.currentPage === first)
        pm.selectionManager.selectAll()
        pm.selectionManager.deleteMultiPageMaterialsAction(true)
        assertTrue(pm.materials.isEmpty())
        pm.undo(false)
        assertEquals(1, pm.materials.size)

        // once saved, a page two away is unloaded, and loads again from its file
        pm.pageManager.addPageToNote(Page(pm), -1, pm.note)
        pm.saveCurrentNote()
        pm.pageManager.setPage(2)
        pm.pageManager.freeAwayPages()
        assertTrue(!first.isLoaded() && first.allMaterials.isEmpty() && added.isLoaded())
        assertTrue(first.load(first.pagePath))
        assertEquals(1, first.allMaterials.size)
    }

    @Test
    fun backgroundColourGridImageTemplate_appliedToAllPages() {
        val pm = boardWithStroke()
        val bm = pm.backgroundManager
        val other = Page(pm)
        pm.pageManager.addPageToNote(other, -1, pm.note)
        val pink = 0xffffe0e0.toInt()
        bm.setBackgroundColor(pink, BackgroundType.grid.ordinal, 20, true, false, false); idle(pm)
        assertEquals(pink, Board.screen("SelectionLayerPageJobsTest/background").getPixel(318, 468))
        bm.applyThisBackgroundToAllPages()
        assertEquals(pink, other.backgroundColor())
        assertEquals(BackgroundType.grid.ordinal, other.backgroundMode())

        val png = File(Board.home, "blue.png")
        val blue = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
        png.outputStream().use { blue.compress(Bitmap.CompressFormat.PNG, 100, it) }
        assertTrue(bm.setPageBackgroundImage(png.path, other))
        assertTrue(other.isImage() && File(other.getImageBackgroundPath()).exists())
        pm.saveCurrentNote()
        assertTrue(bm.setPageBackgroundTemplate(other, pm.getNotePath()))
        assertTrue(other.isCustom())
        assertNotNull(other.customBackgroundPage)
    }

    @Test
    fun previewsOfPageAndNote_drawnAndSavedAsPng() {
        val pm = boardWithStroke()
        val page = pm.currentPage!!
        val preview = pm.getPagePreview(page, 0, null, 200, 150)!!.asAndroidBitmap()
        assertTrue(Board.inked(preview, 0, 0, 200, 150, page.backgroundColor()) > 0)
        val png = File(Board.home, "preview.png")
        saveBitmapToPng(preview.asImageBitmap(), png.path)
        assertTrue(png.length() > 0)

        val canvasBitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)
        assertTrue(pm.drawPageToCanvas(page, androidx.compose.ui.graphics.Canvas(canvasBitmap.asImageBitmap()), 100, 100))
        assertTrue(Board.inked(canvasBitmap, 0, 0, 100, 100, page.backgroundColor()) > 0)

        pm.saveCurrentNote()
        assertEquals(200, pm.getNotePreview(pm.getNotePath(), null, 200, 150, 1000, 750)?.width)
    }

    /** The whole board as its view draws it; the test window shows only its top-left corner. */
    private fun board(pm: PanelManager): Bitmap {
        Board.settle(300)
        val b = Bitmap.createBitmap(pm.width, pm.height, Bitmap.Config.ARGB_8888)
        pm.updateScreen(androidx.compose.ui.graphics.Canvas(b.asImageBitmap()), null)
        return b
    }

    @Test
    fun limitedNoteShowsFixedPage_continuousViewShowsNextPage() {
        Board.start("SelectionLayerPageJobsTest")
        val pm = panelManager
        val fm = pm.noteFileManager
        assertTrue(fm.restoreNote(fm.newNote(NoteInfo.NoteType.limited, PanelManager.NOTE_FILE_DIR, null, true)!!.notePath, ""))
        pm.pageManager.addPageToNote(Page(pm), -1, pm.note)
        pm.resetBoard(false)
        // the page, fitted to the board's height, stands in the middle; beside it is no paper
        val fixed = board(pm)
        assertEquals(pm.currentPage!!.backgroundColor(), fixed.getPixel(pm.width / 2, pm.height / 2))
        assertTrue(fixed.getPixel(5, 5) != fixed.getPixel(pm.width / 2, pm.height / 2))
        // in the continuous view the next page follows below the first as the wheel scrolls down
        val pink = 0xffffe0e0.toInt()
        pm.getPage(1)!!.setPageBackgroundColor(pink)
        pm.isSinglePageView = false
        repeat(10) { Board.scroll(150f, 200f, -20f) }
        assertEquals(pink, board(pm).getPixel(pm.width / 2, pm.height - 80))
    }
}
