/*
 * Undoes and redoes a layer merge across pages. Each LayerActionInfo in list holds one page's
 * layer info, layers and materials from before and after the merge, and undo or redo hands the
 * matching set to restoreLayers; entries without a page are skipped.
 */
package com.britefen.note.paint.action

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.LayerActionInfo
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.restoreLayers
import com.britefen.note.paint.drawable.Material

class MergeLayerAction(material: Material?) : Action(material) {
    val list: MutableList<LayerActionInfo> = ArrayList()

    var mergeForwardIndex: Int = -1

    override fun undo(manager: PanelManager): Rect {
        list.forEach { it.page?.restoreLayers(it.beforeLayerInfoList, it.beforeLayers, it.beforeMaterials) }
        return Rect()
    }

    override fun redo(manager: PanelManager): Rect {
        list.forEach { it.page?.restoreLayers(it.afterLayerInfoList, it.AfterLayers, it.afterMaterials) }
        return Rect()
    }
}
