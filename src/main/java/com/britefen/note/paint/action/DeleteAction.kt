/*
 * Undo and redo for a deletion whose page, layer and before and after material lists come from the
 * inherited erase state. Undo sets the layer back to its before list and redo to its after list.
 * Each then passes the materials the deletion removed, keyed by page index, to each delegate from
 * PanelPluginManager.getDeleteDelegates(). doAction and onTouch do nothing, so the action only
 * takes effect through undo and redo.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.obtenor.paint.core.PanelPluginManager

class DeleteAction : EraseAction() {

    override fun doAction(manager: PanelManager, `object`: Material) {
        //do nothing here.
    }

    override fun undo(manager: PanelManager): Rect {
        // Without a page nothing is restored and no delegate is called; a missing layer alone
        // still lets the delegates run.
        val currentPage = page ?: return Rect()
        currentPage.setDirty(true)
        // The snapshot is copied before the layer is cleared, so the restore still works if the
        // snapshot and the layer's list are the same object.
        val tmp = ArrayList<Material>(beforeMaterials)
        layer?.apply {
            materials.clear()
            materials.addAll(tmp)
        }
        handlePluginsForUndo(manager)
        return Rect()
    }

    private fun handlePluginsForUndo(manager: PanelManager) {
        val removedMap = calcRemovedMap(manager.pageIndexOf(page), beforeMaterials, afterMaterials)
        for (deleteDelegate in PanelPluginManager.getDeleteDelegates()) {
            deleteDelegate.onDeleteUndo(manager, this, layerIndex, removedMap)
        }
    }

    override fun redo(manager: PanelManager): Rect {
        val currentPage = page ?: return Rect()
        currentPage.setDirty(true)
        val tmp = ArrayList<Material>(afterMaterials)
        layer?.let {
            it.materials.clear()
            it.materials.addAll(tmp)
        }
        handlePluginsForRedo(manager)
        return Rect()
    }

    private fun handlePluginsForRedo(manager: PanelManager) {
        val removedMap = calcRemovedMap(manager.pageIndexOf(page), beforeMaterials, afterMaterials)
        for (deleteDelegate in PanelPluginManager.getDeleteDelegates()) {
            deleteDelegate.onDeleteRedo(manager, this, layerIndex, removedMap)
        }
    }

    /**
     * The removed materials are the before list minus every element equal to one in the after
     * list. For example, before [A, B, C] and after [B] give {page: [A, C]}. Undo and redo pass
     * the same map.
     */
    private fun calcRemovedMap(pageIndex: Int, beforeList: List<Material>, afterList: List<Material>): MutableMap<Int, MutableList<Material>> {
        val before = ArrayList<Material>(beforeList)
        before.removeAll(afterList)

        val removedMap = HashMap<Int, MutableList<Material>>()
        removedMap[pageIndex] = ArrayList<Material>(before)
        return removedMap
    }

    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        return false
    }

    companion object {

        private const val serialVersionUID = 20171229L
    }
}
