/*
 * Mirrors the selection menu hooks for a text selection, each returning a PluginResult.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.PanelManager

interface PanelTextSelectMenuDelegate {
    fun initMenuItems(menuItemsInfo: List<MenuItemInfo>): List<MenuItemInfo>
    fun beforeMenuShow(
        manager: PanelManager,
        stateOfMenuItems: Map<Any, MenuItemShowState>
    ): PluginResult

    /**
     * Differs from the plain selection click by also passing selectString, the selected text, to
     * act on.
     */
    fun onMenuItemClick(
        manager: PanelManager,
        key: Any,
        selectString: String,
        handledByOther: Boolean
    ): PluginResult
}
