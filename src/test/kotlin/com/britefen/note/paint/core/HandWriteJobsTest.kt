/*
 * Checks two ways handwriting becomes text on the shared board. In the first, selected strokes are
 * converted with a string given by the caller. In the second, strokes are recognized on their own
 * after a writing pause, with HandWriteRecognizer.text as the result. Both tests press Q and draw
 * the same four-point stroke. Both check that a single undo brings back the Pen.
 */
package com.britefen.note.paint.core

import android.view.KeyEvent
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Text
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import unnamed.Board
import unnamed.panelManager

/** Handwriting becomes text: a selection converted with the caller's text, and strokes recognized after writing pauses. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HandWriteJobsTest {
    /**
     * toList takes a snapshot, so a value read before a change does not follow later edits to the
     * layer.
     */
    private val layer get() = panelManager.currentPage!!.getCurrentLayerMaterials().toList()

    private fun stroke() = Board.drag(60f to 150f, 100f to 180f, 140f to 200f, 180f to 220f)

    @Test
    fun selectedStrokesBecomeTextUndoably() {
        Board.start("HandWriteJobsTest/selected")
        Board.press(KeyEvent.KEYCODE_Q)
        stroke()
        val pen = layer.single()
        assertTrue(panelManager.selectionManager.selectAll())
        assertTrue(panelManager.selectionManager.convertSelectedToText("hello"))
        assertEquals("hello", (layer.single() as Text).content)
        panelManager.undo(false)
        // Undo restores the very Pen taken before the conversion, as the only material.
        assertEquals(listOf(pen), layer)
    }

    @Test
    fun writingPauseRecognizesStrokes() {
        Board.start("HandWriteJobsTest/recognize")
        Board.press(KeyEvent.KEYCODE_Q)
        val heard = mutableListOf<String>()
        panelManager.handWriteAi.onHandWriteAiListener = object : OnHandWriteAiListener {
            override fun onUpload(panelManager: PanelManager, materials: List<Material>, text: String) { heard.add("upload ${materials.size} $text") }
            override fun onTextStringChanged(manager: PanelManager, text: MultiText) {}
            override fun onTextChanged(text: MultiText?, page: Page?) { heard.add("text ${page === panelManager.currentPage}") }
            override fun onUpdatePanel() {}
        }
        // Auto conversion and a fixed recognizer result are set only for this test. The finally
        // block clears both, and the listener, because the board is shared.
        panelManager.isAutoCovertToText = true
        HandWriteRecognizer.text = "hello"
        try {
            stroke()
            assertTrue(layer.single() is Pen)
            // 1200 ms of settling is long enough for the pause-triggered recognition to finish.
            Board.settle(1200)
            assertTrue(layer.single() === panelManager.handWriteAi.lastAiText)
            assertEquals("hello", panelManager.handWriteAi.lastAiText!!.content)
            // The listener hears the upload of the one stroke with its text first, then the text
            // change on the current page.
            assertEquals(listOf("upload 1 hello", "text true"), heard)
            panelManager.undo(false)
            assertTrue(layer.single() is Pen)
        } finally {
            panelManager.isAutoCovertToText = false
            HandWriteRecognizer.text = ""
            panelManager.handWriteAi.onHandWriteAiListener = null
        }
    }
}
