package com.britefen.note.paint.core

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SelectionLayerPageJobsTest {
    @Test
    fun explore() {
        Board.start("SelectionLayerPageJobsTest")
        val pm = panelManager
        println("EXP pages=${pm.getCurrentPages().size} idx=${pm.getCurrentPageIndex()} page=${pm.currentPage} w=${pm.width} h=${pm.height} mode=${pm.mode}")
        Board.drag(100f to 100f, 150f to 120f, 200f to 160f, 250f to 200f)
        println("EXP after drag: materials=${pm.materials.size} layerMs=${pm.currentPage?.getCurrentLayerMaterials()?.size}")
        pm.selectionManager.selectAll()
        println("EXP selected=${pm.selectionManager.selectedMaterials.size} rect=${pm.selectionManager.selectedRect}")
    }
}
