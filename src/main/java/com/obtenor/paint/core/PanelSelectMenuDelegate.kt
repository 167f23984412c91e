/*
 * Declares the hooks for a panel's selection menu: one adjusts the initial item list, and the
 * other two return a PluginResult that reports how the step went.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.PanelManager

interface PanelSelectMenuDelegate {
    /**
     * Receives the default item list and returns the list to use, so an implementation can add,
     * remove or reorder entries.
     */
    fun initMenuItems(menuItemsInfo: List<MenuItemInfo>): List<MenuItemInfo>
    fun beforeMenuShow(
        manager: PanelManager,
        stateOfMenuItems: Map<Any, MenuItemShowState>
    ): PluginResult

    fun onMenuItemClick(
        manager: PanelManager,
        key: Any,
        handledByOther: Boolean
    ): PluginResult
}
