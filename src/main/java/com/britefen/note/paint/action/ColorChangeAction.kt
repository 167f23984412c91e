/*
 * Recolors a list of materials as an undoable step. setup records each material's current color
 * next to it along with the target color. redo and doAction paint the target color on every
 * material, and undo restores each recorded color by index.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

open class ColorChangeAction : Action {

    var beforeColors = ArrayList<Int>()

    var afterColor = 0

    constructor(): super()

    constructor(manager: PanelManager): super() {
        panelManager = manager;
    }

    /**
     * Colors are read before materials are appended, so each index in beforeColors matches a
     * material only while both lists grow together.
     */
    open fun setup(lists: List<Material>, color: Int) {
        lists.forEach {
            beforeColors.add(it.getColor())
        }
        afterColor = color
        this.materials.addAll(lists)
    }

    override fun doAction(manager: PanelManager, material: Material) {
        this.redo(manager)
    }

    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        var r = Rect()
        // When the two lists differ in length, no color changes and an empty rect is returned;
        // redo does the same.
        if (beforeColors.size != materials.size) {
            return r
        }

        // The returned rect unions the bounds of every recolored material, for the caller to
        // redraw.
        materials.forEachIndexed { index, it ->
            val color = beforeColors.getOrNull(index)
            if (color != null) {
                it.setColor(color)
                r.union(it.rect())
            }

        }

        return r
    }

    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        var r = Rect()
        if (beforeColors.size != materials.size) {
            return r
        }

        val color = afterColor
        materials.forEach {
            it.setColor(color)
            r.union(it.rect())
        }

        return r
    }

    override fun linkMaterial(lists: List<Material>) {

    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {

        return false
    }
}
