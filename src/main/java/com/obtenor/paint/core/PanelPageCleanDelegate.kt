/*
 * Declares plugin hooks around clearing a page. beforePageClean receives the page and its
 * CleanInfo entries and returns the list to clear. onCleanActionDo and onCleanActionUndo receive a
 * CleanAction with CleanInfo entries and return a PluginResult; no redo hook is declared.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.action.CleanAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 * 页面清理相关
 */
interface PanelPageCleanDelegate {
    /**
     * 清空页面之前回调
     */
    fun beforePageClean(
        manager: PanelManager,
        page: Page,
        cleanInfos: List<CleanInfo>
    ): List<CleanInfo>

    /**
     * 清空页面动作回调
     */
    fun onCleanActionDo(
        manager: PanelManager,
        action: CleanAction,
        cleanInfos: List<CleanInfo>
    ): PluginResult


    /**
     * 撤销清空页面动作回调
     */
    fun onCleanActionUndo(
        manager: PanelManager,
        action: CleanAction,
        cleanInfos: List<CleanInfo>
    ): PluginResult

    /**
     * This nested type is distinct from PanelPagePageLayerDelegate.CleanInfo despite identical
     * fields, so lists cannot pass between the two interfaces without conversion.
     */
    data class CleanInfo(val layerIndex: Int, val material: Material)
}
