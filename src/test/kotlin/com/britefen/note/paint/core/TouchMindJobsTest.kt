package com.britefen.note.paint.core

import android.view.KeyEvent
import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.PointF
import org.junit.Assert.assertEquals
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
}
