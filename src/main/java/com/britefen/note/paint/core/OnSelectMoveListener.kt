package com.britefen.note.paint.core

import com.britefen.note.paint.Rect

/**
 * 选中管理器移动监听器
 */
interface OnSelectMoveListener {

    /**
     * 显示内容菜单
     */
    fun onContentMenu(x: Float, y: Float)

    /**
     * 隐藏内容菜单
     */
    fun hideContentMenu()

    /**
     * 窗口的移动
     * @param rect 选中管理器的矩形
     */
    fun onSelectMove(rect: Rect?)

    /**
     * 选中按下
     */
    fun onSelectDown()

    /**
     * 选中释放
     * @param rect 选中管理器的矩形
     */
    fun onSelectRelease(rect: Rect?)

    /**
     * 选中区域
     * @param rect              选中管理器的矩形
     */
    fun onSelectArea(rect: Rect?)

    /**
     * 选中文本
     * @param rect          选中区域
     * @param text          文本
     * @param changed       是否改变
     */
    fun onSelectText(rect: Rect, text: String, changed: Boolean)
}
