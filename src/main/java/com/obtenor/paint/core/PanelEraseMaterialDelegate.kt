package com.obtenor.paint.core

import com.britefen.note.paint.action.EraseMaterialAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 *   橡皮擦擦除材料流程回调
 */
interface PanelEraseMaterialDelegate {

    /**
     *  擦除开始回调
     */
    fun onEraseStart(
        manager: PanelManager,
        action: EraseMaterialAction
    ): PluginResult

    /**
     *  擦除预处理回调，返回最终移除的材料列表
     */
    fun beforeUpErase(
        manager: PanelManager,
        action: EraseMaterialAction,
        layerIndex: Int,
        removingMap: Map<Int, List<Material>>
    ): Map<Int, MutableList<Material>>


    /**
     *  擦除动作回调
     */
    fun onUpErase(
        manager: PanelManager,
        action: EraseMaterialAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult


    /**
     *  撤销擦除动作回调
     */
    fun onEraseUndo(
        manager: PanelManager,
        action: EraseMaterialAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult

    /**
     *  重做擦除动作回调
     */
    fun onEraseRedo(
        manager: PanelManager,
        action: EraseMaterialAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult

    /**
     *  笔锋经过材料时的擦除查询回调
     */
    fun canErasedOnCrossing(
        manager: PanelManager,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): EraseState

    /**
     *  笔锋经过材料时的擦除回调
     */
    fun onCrossingErase(
        manager: PanelManager,
        action: EraseMaterialAction,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): PluginResult

    /**
     *  区域擦除查询回调
     */
    fun canErasedInRegion(
        manager: PanelManager,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): EraseState
}
