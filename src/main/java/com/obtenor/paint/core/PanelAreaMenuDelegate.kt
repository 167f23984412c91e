package com.obtenor.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager

/**
 * Area menu hooks: initMenuItems returns the list to use. onMenuItemClick receives the selected
 * rectangle, and handledByOther reports whether another delegate already acted.
 */
interface PanelAreaMenuDelegate {

    /**
     * 初始化菜单项
     *
     * @param menuItemsInfo 可以添加要显示的菜单项，删除要隐藏的菜单项
     */
    fun initMenuItems(menuItemsInfo: MutableList<MenuItemInfo>):MutableList<MenuItemInfo>

    /**
     * 菜单显示之前触发，可以决定菜单项的显示/隐藏状态
     *
     * @param stateOfMenuItems 菜单项的初始状态。可修改每项的显示状态。
     */
    fun beforeMenuShow(manager: PanelManager, stateOfMenuItems: MutableMap<Any, MenuItemShowState>): PluginResult

    /**
     * 某项菜单点击后触发。
     *
     * @param selectRect 选中的区域。
     * @param handledByOther 此菜单项是否被其他代理处理了
     */
    fun onMenuItemClick(manager: PanelManager, key: Any, selectRect: Rect, handledByOther:Boolean): PluginResult
}
