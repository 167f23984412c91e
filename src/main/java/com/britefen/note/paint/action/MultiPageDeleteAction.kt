/*
 * Deletes a set of materials from one layer. addMaterials sets up the deletion: it records the
 * page and layer and replaces any materials given earlier. Redo removes every element equal to one
 * of them from the layer. Undo appends them back at the end of the layer's list, not at their old
 * positions.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PageLayer
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

internal class MultiPageDeleteAction : EraseAction() {

    fun addMaterials(page: Page, layer: PageLayer, materials: List<Material>) {
        this.page = page
        this.layer = layer
        this.materials.run {
            clear()
            addAll(materials)
        }
    }

    override fun doAction(manager: PanelManager, `object`: Material) {
        // do nothing here.
    }

    override fun undo(manager: PanelManager): Rect {
        layer?.materials?.addAll(materials)
        return Rect()
    }

    override fun redo(manager: PanelManager): Rect {
        layer?.materials?.removeAll(materials)
        return Rect()
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    companion object {

        private const val serialVersionUID = 20171229L
    }

}
