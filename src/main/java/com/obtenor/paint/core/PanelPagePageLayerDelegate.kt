/*
 * Declares plugin hooks around clearing one layer of a page. beforePageLayerClean receives the
 * page, layerIdx and CleanInfo entries and returns the entries to clear. The do and undo callbacks
 * receive the page, a RemoveLayerAction and CleanInfo entries, returning a PluginResult.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.action.RemoveLayerAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 * 图层清理流程
 */
interface PanelPagePageLayerDelegate {
    /**
     * 清空图层之前
     */
    fun beforePageLayerClean(
        manager: PanelManager,
        page: Page,
        layerIdx: Int,
        cleanInfos: List<CleanInfo>
    ): List<CleanInfo>

    /**
     * 清空图层动作回调
     */
    fun onCleanLayerActionDo(
        manager: PanelManager,
        page: Page,
        action: RemoveLayerAction,
        cleanInfos: List<CleanInfo>
    ): PluginResult

    /**
     * 撤销清空图层动作回调
     */
    fun onCleanLayerActionUndo(
        manager: PanelManager,
        page: Page,
        action: RemoveLayerAction,
        cleanInfos: List<CleanInfo>
    ): PluginResult

    /**
     * Each entry carries its own layerIndex, and nothing in the type forces it to equal the
     * layerIdx given to beforePageLayerClean.
     */
    data class CleanInfo(val layerIndex: Int, val material: Material)
}
