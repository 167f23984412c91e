package com.obtenor.paint.core

import com.britefen.note.paint.action.DeleteAction
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.undo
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
    private val layer get() = panelManager.currentPage!!.getCurrentLayerMaterials()

    private fun stroke(y: Float) = Board.drag(60f to y, 100f to y + 20, 140f to y + 30, 180f to y + 40)

    @Test
    fun touchPluginTakesOrWatchesTheStroke() {
        Board.start("PluginJobsTest/touch")
        var answer = PluginResultType.handled
        val pending = mutableListOf<PluginResultType>()
        val plugin = object : PanelTouchDelegate {
            override fun beforeOnTouch(manager: PanelManager, event: PanelEvent, handledByOther: Boolean) = PluginResult(answer)
            override fun filterCardEvtnt(manager: PanelManager, point: PointF) = false
            override fun afterOnTouch(manager: PanelManager, event: PanelEvent) {}
            override fun pendingOnTouch(manager: PanelManager, event: PanelEvent, beforeResult: PluginResult, handledByOther: Boolean): PluginResult {
                pending.add(beforeResult.type)
                return PluginResult()
            }
        }
        PanelPluginManager.registerPanelTouchDelegate(plugin)
        try {
            stroke(150f)
            assertEquals(0, layer.size)
            assertTrue(pending.isEmpty())
            answer = PluginResultType.pending
            stroke(150f)
            assertEquals(1, layer.size)
            assertTrue(pending.size >= 2 && pending.all { it == PluginResultType.pending })
        } finally {
            PanelPluginManager.unregisterPanelTouchDelegate(plugin)
        }
    }

    @Test
    fun deletePluginChoosesWhatGoes() {
        Board.start("PluginJobsTest/delete")
        stroke(150f)
        stroke(230f)
        val (keep, drop) = layer.toList()
        val calls = mutableListOf<String>()
        val plugin = object : PanelDeleteDelegate {
            override fun beforeDelete(manager: PanelManager, action: DeleteAction, layerIndex: Int, removingMap: Map<Int, List<Material>>) =
                removingMap.mapValues { it.value.filter { m -> m !== keep }.toMutableList() }
            override fun onDelete(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) =
                PluginResult().also { calls.add("delete ${removedMap.values.flatten() == listOf(drop)}") }
            override fun onDeleteUndo(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) =
                PluginResult().also { calls.add("undo ${removedMap.values.flatten() == listOf(drop)}") }
            override fun onDeleteRedo(manager: PanelManager, action: DeleteAction, layerIndex: Int, removedMap: Map<Int, List<Material>>) = PluginResult()
        }
        PanelPluginManager.registerDeleteDelegate(plugin)
        try {
            assertTrue(panelManager.selectionManager.selectAll())
            panelManager.selectionManager.selectedDelete(false)
            assertEquals(listOf(keep), layer.toList())
            panelManager.undo(false)
            assertEquals(2, layer.size)
            assertEquals(listOf("delete true", "undo true"), calls)
        } finally {
            PanelPluginManager.unregisterDeleteDelegate(plugin)
        }
    }
}
