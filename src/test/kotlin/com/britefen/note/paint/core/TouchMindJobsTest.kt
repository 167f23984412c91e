package com.britefen.note.paint.core

import android.graphics.Color
import android.view.KeyEvent
import com.britefen.note.paint.drawable.AreaSelector
import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** The mind-map helpers a plugin calls: an area selection made from two image points. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TouchMindJobsTest {
    @Test
    fun areaSelectionBuiltFromTwoPoints() {
        Board.start("TouchMindJobsTest")
        Board.press(KeyEvent.KEYCODE_Q)
        panelManager.touchEventManager.buildSelectActionViaPanelEvent(PointF(40f, 60f), PointF(140f, 200f), Status.area_select, 0x4400ff00)
        val selector = panelManager.areaSelectAction!!.areaSelector
        assertEquals(Rect(40f, 60f, 140f, 200f).toString(), selector.rect().toString())
        assertEquals(0x4400ff00, selector.individualColor)
        assertEquals(Status.area_select, panelManager.status)
        assertEquals(Mode.SELECTION, panelManager.mode)
        // The board outlives the test: its next touch would first dismiss this selection.
        panelManager.touchEventManager.releaseAreaSelectAction()
        panelManager.setStatus(Status.nc)
    }

    /** The area becomes a filled rectangle on the page, linked by note, page and material id; undo takes it away. */
    @Test
    fun areaSelectionBecomesALinkedRectangle() {
        Board.start("TouchMindJobsTest/shape")
        Board.press(KeyEvent.KEYCODE_Q)
        val tm = panelManager.touchEventManager
        tm.buildSelectActionViaPanelEvent(PointF(40f, 60f), PointF(140f, 200f), Status.area_select)
        val selector = panelManager.areaSelectAction!!.areaSelector
        tm.releaseAreaSelectAction()
        panelManager.setStatus(Status.nc)
        val page = panelManager.currentPage!!
        val sm = page.getShapeMatrix(panelManager)
        val x = panelManager.toScreenPosX(90f, sm).toInt()
        val y = panelManager.toScreenPosY(130f, sm).toInt()
        val board = Board.screen().getPixel(x, y)
        val (shape, link) = selector.toShapeToolsAndLinkInfo(Color.BLUE, 0.5f).single()
        assertEquals(listOf(shape), page.allMaterials)
        assertEquals(listOf(40f to 60f, 140f to 60f, 140f to 200f, 40f to 200f), shape.points.map { it.x to it.y })
        assertEquals(listOf(panelManager.getNoteInfo().id, page.getId(), shape.id.toString()), listOf(link.noteId, link.pageId, link.materialId.toString()))
        assertTrue(page.findMaterial(link.materialId) { m, _ -> assertEquals(shape, m) })
        val half = Board.screen("TouchMindJobsTest/shape").getPixel(x, y)
        assertTrue(Color.blue(half) > 200 && Color.red(half) in 60..200)
        panelManager.undo(false)
        assertEquals(listOf<Any>(), page.allMaterials.toList())
        assertEquals(board, Board.screen().getPixel(x, y))
        assertEquals(0, AreaSelector(panelManager).toShapeToolsAndLinkInfo(Color.BLUE, 0.5f).size)
    }
}
