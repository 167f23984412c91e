/*
 * Declares plugin hooks for materials that move to another page. beforeCheckMaterialsChangePage
 * receives MaterialInfo entries and returns the entries to check. onMaterialsChangePage receives
 * the entries moving to toPage and also returns a MaterialInfo list.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material

/**
 * 笔记手写面板, 材料落到超出界限范围
 */
interface PanelOverPagesDelegate {
    /**
     * 换页检查之前接口
     * 插件可以修改这个列表, 以决定最后执行的换页
     */
    fun beforeCheckMaterialsChangePage(
        manager: PanelManager,
        materialsToCheck: List<MaterialInfo>
    ): List<MaterialInfo>

    /**
     * 换页回调
     * [materialsToChangePage] 中的材料落到了 [toPage]
     */
    fun onMaterialsChangePage(
        manager: PanelManager,
        materialsToChangePage: List<MaterialInfo>,
        toPage: Page
    ): List<MaterialInfo>

    /**
     * Pairs a material with a Page and a layer index; as a data class, equality compares all
     * three, so one material under two pages gives two distinct entries.
     */
    data class MaterialInfo(val material: Material, val page: Page, val layerIndex: Int)
}
