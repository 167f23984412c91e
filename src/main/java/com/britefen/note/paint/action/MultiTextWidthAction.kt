package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.TextMaterial

/**
 * Holds one text material with its width before and after a change; callers fill in these fields.
 */
internal class MultiTextWidthAction : Action() {

    var text: TextMaterial? = null
    var afterWidth: Float = 0.toFloat()
    var beforeWidth: Float = 0.toFloat()

    override fun doAction(manager: PanelManager, material: Material) {
        TODO("Not yet implemented")
    }

    override fun undo(manager: PanelManager): Rect {
        TODO("Not yet implemented")
    }

    override fun redo(manager: PanelManager): Rect {
        TODO("Not yet implemented")
    }
}
