/*
 * Checks that PanelPluginManager calls registered touch and delete plugins while the board handles
 * a stroke or a delete, and that the board follows what they return. Each test starts its own
 * board, presses Q, draws with stroke() and registers one plugin. Registration is held by
 * PanelPluginManager itself, not by the board, so each test unregisters its plugin in a finally
 * block; otherwise the plugin would keep answering in later tests.
 */
package com.obtenor.paint.core

import android.view.KeyEvent
import com.britefen.note.paint.action.DeleteAction
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** Plugins handed to PanelPluginManager are called where the board consults them, and their answers are obeyed. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PluginJobsTest {
    /**
     * Read anew on each access, so it always gives the current page's current layer as it stands
     * after the latest stroke.
     */
    private val layer get() = panelManager.currentPage!!.getCurrentLayerMaterials()

    /**
     * Draws a four-point stylus drag that falls 40 px from y. Strokes at 150 and 230 span y 150 to
     * 190 and y 230 to 270, so they don't overlap.
     */
    private fun stroke(y: Float) = Board.drag(60f to y, 100f to y + 20, 140f to y + 30, 180f to y + 40)

    @Test
    fun touchPluginTakesOrWatchesTheStroke() {
        Board.start("PluginJobsTest/touch")
        Board.press(KeyEvent.KEYCODE_Q)
        // The plugin captures this variable, so changing it between strokes changes the plugin's
        // verdict without registering it again.
        var answer = PluginResultType.pending
        val pending = mutableListOf<PluginResultType>()
        val plugin = object : PanelTouchDelegate {
            override fun beforeOnTouch(manager: PanelManager, event: PanelEvent, handledByOther: Boolean) = PluginResult(answer)
            override fun filterCardEvtnt(manager: PanelManager, point: PointF) = false
            override fun afterOnTouch(manager: PanelManager, event: PanelEvent) {}
            override fun pendingOnTouch(manager: PanelManager, event: PanelEvent, beforeResult: PluginResult, handledByOther: Boolean): PluginResult {
                // Records the verdict that beforeOnTouch gave for the same event.
                pending.add(beforeResult.type)
                return PluginResult()
            }
        }
        PanelPluginManager.registerPanelTouchDelegate(plugin)
        try {
            stroke(150f)
            // With a pending verdict the board still draws the stroke, and pendingOnTouch sees at
            // least two of its events, each one marked pending.
            assertEquals(1, layer.size)
            val watched = pending.size
            assertTrue(watched >= 2 && pending.all { it == PluginResultType.pending })
            // With a handled verdict the board adds no material (the layer stays at 1), and
            // pendingOnTouch is not called at all, so the count stays at watched.
            answer = PluginResultType.handled
            stroke(230f)
            assertEquals(1, layer.size)
            assertEquals(watched, pending.size)
        } finally {
            PanelPluginManager.unregisterPanelTouchDelegate(plugin)
        }
    }

    @Test
    fun deletePluginKeepsWhatItWithholds() {
        Board.start("PluginJobsTest/delete")
        Board.press(KeyEvent.KEYCODE_Q)
        stroke(150f)
        val pen = layer.single()
        val removed = mutableListOf<Map<Int, List<Material>>>()
        val plugin = object : PanelDeleteDelegate {
            // Returns the removal map with the pen filtered out by identity, so the delete goes
            // ahead without it.
            override fun beforeDelete(manager: PanelManager, action: DeleteAction, layerIndex: Int, removingMap: Map<Int, List<Material>>) =
                removingMap.mapValues { it.value.filter { m -> m !== pen }.toMutableList() }
            override fun onDelete(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) =
                PluginResult().also { removed.add(removedMap) }
            override fun onDeleteUndo(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) = PluginResult()
            override fun onDeleteRedo(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) = PluginResult()
        }
        PanelPluginManager.registerDeleteDelegate(plugin)
        try {
            assertTrue(panelManager.selectionManager.selectAll())
            // Select-all and delete both report success, yet the pen stays on the layer.
            assertTrue(panelManager.selectionManager.selectedDelete(false))
            assertEquals(listOf(pen), layer.toList())
            // onDelete is called once and receives only what was really removed: layer 0 with an
            // empty list.
            assertEquals(listOf(mapOf(0 to emptyList<Material>())), removed)
        } finally {
            PanelPluginManager.unregisterDeleteDelegate(plugin)
        }
    }
}
