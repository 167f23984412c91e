/*
 * Changes the width of one text material as an undoable step. doAction and redo apply afterWidth,
 * and undo applies beforeWidth. Both go through setWidth, which returns the area to redraw.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.TextMaterial

internal class MultiTextWidthAction : Action() {

    var text: TextMaterial? = null
    var afterWidth: Float = 0.toFloat()
    var beforeWidth: Float = 0.toFloat()

    override fun doAction(manager: PanelManager, material: Material) {
        redo(manager)
    }

    override fun undo(manager: PanelManager): Rect {
        return setWidth(beforeWidth)
    }

    override fun redo(manager: PanelManager): Rect {
        return setWidth(afterWidth)
    }

    /**
     * The returned area covers the text before and after the change.
     */
    private fun setWidth(width: Float): Rect {
        val rect = Rect()
        // With no text, no width changes and the rect is returned with no area added.
        val t = text ?: return rect
        rect.union(t.rect())
        t.textWidth = width
        rect.union(t.rect())
        return rect
    }
}
