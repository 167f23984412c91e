/*
 * Undo record for a layer removal that may span several pages, with one LayerActionInfo per page
 * holding its layer state before and after. Undo restores the before state, then lets each
 * page-layer clean delegate undo its own part. Redo restores the after state. Both return an empty
 * rect.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.LayerActionInfo
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.restoreLayers
import com.obtenor.paint.core.PanelPluginManager
import com.britefen.note.paint.drawable.Material

class RemoveLayerAction(material:Material?) : Action(material) {
    val list: MutableList<LayerActionInfo> = mutableListOf()

    override fun undo(manager: PanelManager): Rect {
        for (info in list) {
            // Entries without a page are skipped.
            val page = info.page ?: continue
            page.restoreLayers(info.beforeLayerInfoList, info.beforeLayers, info.beforeMaterials)
            for (delegate in PanelPluginManager.getPageLayerCleanDelegates()) {
                delegate.onCleanLayerActionUndo(manager, page, this, info.MindMapCleanInfos)
            }
        }
        return Rect()
    }

    override fun redo(manager: PanelManager): Rect {
        list.forEach { it.page?.restoreLayers(it.afterLayerInfoList, it.AfterLayers, it.afterMaterials) }
        return Rect()
    }
}
