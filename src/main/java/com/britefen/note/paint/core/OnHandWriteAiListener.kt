package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText

/**
 * 手写输入AI监听器
 */
interface OnHandWriteAiListener {

    /**
     * 手写内容上传
     * @param panelManager  页面管理器
     * @param materials     手写内容材料
     * @param text          文本
     */
    fun onUpload(panelManager: PanelManager, materials: List<Material>, text: String)

    /**
     * 手写内容更新
     * @param manager  页面管理器
     * @param text     文本
     */
    fun onTextStringChanged(manager: PanelManager, text: MultiText)

    /**
     * 手写内容更新
     * @param text  文本
     * @param page  页面
     */
    fun onTextChanged(text: MultiText?, page: Page?)

    /**
     * 更新手写板
     */
    fun onUpdatePanel()
}
