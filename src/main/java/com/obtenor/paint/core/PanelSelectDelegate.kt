package com.obtenor.paint.core

import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material

// 画板选中动作的插件
interface PanelSelectDelegate {

    // 校验material选中类型
    fun canSelectedOnCrossing(
        manager: PanelManager,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): SelectState

    // 校验material选中类型
    fun canSelectedInRegion(
        manager: PanelManager,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): SelectState

    // 选中material前执行
    fun beforeSelectedUp(
        manager: PanelManager,
        materials: List<Material>
    ): List<Material>

    // 选中material后执行
    fun afterSelectedUp(
        manager: PanelManager,
        materials: List<Material>
    ): PluginResult

    // 修改material前执行
    fun beforeSelectedModified(
        manager: PanelManager,
        materials: List<Material>,
        mode: ModifyMode
    ): PluginResult

    // 修改material过程中执行
    fun onSelectedModifying(
        manager: PanelManager,
        materials: List<Material>,
        shapeMatrix: ShapeMatrix,
        mode: ModifyMode
    ): PluginResult

    // 修改material后执行
    fun afterSelectedModified(
        manager: PanelManager,
        materials: List<Material>,
        mode: ModifyMode
    ): PluginResult

    // 用户取消Material选择
    fun afterSelectedRelease(
        manager: PanelManager
    ): PluginResult

    //插件入口：根据选中的material计算出对应的卡片
    fun calcSelectedCardInMapAllCard(
        manager: PanelManager,
        materials: List<Material>
    ): List<Material>

    //修改材质的模式类型：文本框可以单独对宽度修改
    data class ModifyMode(
        val isTextWidth: Boolean = false,
        val isMove: Boolean = false,
        val isScale: Boolean = false
    )
}
