/*
 * Changes the fill colour of a set of materials as an undoable step. setup stores each material's
 * current fill colour at the same position as the material. Undo puts those colours back one by
 * one, and redo and doAction apply the single new colour to each material.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 * 填充颜色修改
 */
internal class FillColorChangeAction : ColorChangeAction {
    constructor() {
    }

    constructor(manager: PanelManager) {
        panelManager = manager
    }

    override fun setup(lists: List<Material>, color: Int) {
        for (l in lists) {
            beforeColors.add(l.getFillColor())
        }
        afterColor = color
        materials.addAll(lists)
    }

    override fun doAction(manager: PanelManager, material: Material) {
        redo(manager)
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }
        val r = Rect()
        // The two lists are parallel; if their sizes differ, no material is changed and the rect
        // comes back without any area added.
        if (beforeColors.size != materials.size)
            return r

        for (i in 0 until materials.size) {
            val m = materials.getOrNull(i)
            val color = beforeColors.getOrNull(i)
            if (m != null) {
                if (color != null) {
                    m.setFillColor(color)
                    // The returned area is the union of the bounds of every material whose colour
                    // was set.
                    r.union(m.rect())
                }
            }
        }
        return r
    }

    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }
        val r = Rect()
        if (beforeColors.size != materials.size)
            return r
        val color = afterColor
        for (i in 0 until materials.size) {
            val m = materials.getOrNull(i)
            if (m != null) {
                m.setFillColor(color)
                r.union(m.rect())
            }
        }
        return r
    }

    override fun linkMaterial(lists: List<Material>) {
        //do nothing
    }
}
