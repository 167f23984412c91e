/*
 * Declares the hooks a plugin implements around deleting materials. beforeDelete receives the
 * materials proposed for removal, grouped under Int keys, and returns the map to actually delete.
 * onDelete, onDeleteUndo and onDeleteRedo receive the removed map for doing, undoing and redoing a
 * DeleteAction, and each answers with a PluginResult.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.action.DeleteAction
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 * Input maps hold List values while beforeDelete must return MutableList values, so an
 * implementation cannot hand removingMap back as is; it must build mutable lists, for example with
 * toMutableList().
 */
interface PanelDeleteDelegate {
    /**
     * 删除材料之前, 插件负责检查删除的材料列表
     * 返回最终要删除的材料列表
     */
    fun beforeDelete(
        manager: PanelManager,
        action: DeleteAction,
        layerIndex: Int,
        removingMap: Map<Int, List<Material>>
    ): Map<Int, MutableList<Material>>

    /**
     * 删除材料回调
     */
    fun onDelete(
        manager: PanelManager,
        action: DeleteAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult

    /**
     * 撤销删除动作回调
     */
    fun onDeleteUndo(
        manager: PanelManager,
        action: DeleteAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult

    /**
     * 重做删除动作回调
     */
    fun onDeleteRedo(
        manager: PanelManager,
        action: DeleteAction,
        layerIndex: Int,
        removedMap: Map<Int, List<Material>>
    ): PluginResult
}
