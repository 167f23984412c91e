/*
 * Holds the state of one layer action: the page, layer and index it targets, and paired before and
 * after lists of layer infos, materials and layers, plus the clean infos. Callers fill these
 * fields themselves. The two add methods append new LayerInfo objects that copy each source's
 * starts, ends, name, show flag and UUID, rather than storing the caller's objects.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PageInfo
import com.britefen.note.paint.misc.MaterialList
import com.obtenor.paint.core.PanelPagePageLayerDelegate

class LayerActionInfo {

    var page : Page? = null
    var layer: PageLayer? = null
    /**
     * Starts at -1 until a caller assigns an index.
     */
    var layerIndex = -1
    var layerInfo : PageInfo.LayerInfo? = null
    var layerInfos = mutableListOf<PageInfo.LayerInfo>()
    var loaded: Boolean = false

    val beforeLayerInfoList = ArrayList<PageInfo.LayerInfo>()
    val afterLayerInfoList = ArrayList<PageInfo.LayerInfo>()


    val beforeMaterials = MaterialList<Material>()
    val afterMaterials = MaterialList<Material>()

    val beforeLayers = ArrayList<PageLayer>()
    val AfterLayers = ArrayList<PageLayer>()

    val MindMapCleanInfos: ArrayList<PanelPagePageLayerDelegate.CleanInfo> = ArrayList()


    /**
     * Appends, never replaces, so calling it twice doubles the entries.
     */
    fun addBeforeLayerInfoList(layerInfos:MutableList<PageInfo.LayerInfo>) {
        layerInfos.forEach {
            val newInfo = PageInfo.LayerInfo()
            newInfo.starts.addAll(it.starts)
            newInfo.ends.addAll(it.ends)
            newInfo.name = it.name
            newInfo.show = it.show
            newInfo.layerUUID = it.layerUUID
            beforeLayerInfoList.add(newInfo)
        }
    }

    fun addAfterLayerInfoList(layerInfos:MutableList<PageInfo.LayerInfo>) {
        layerInfos.forEach {
            val newInfo = PageInfo.LayerInfo()
            newInfo.starts.addAll(it.starts)
            newInfo.ends.addAll(it.ends)
            newInfo.name = it.name
            newInfo.show = it.show
            newInfo.layerUUID = it.layerUUID
            afterLayerInfoList.add(newInfo)
        }
    }
}
