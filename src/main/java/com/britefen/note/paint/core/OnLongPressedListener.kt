package com.britefen.note.paint.core

/**
 * 长压事件监听
 */
interface OnLongPressedListener {
    /**
     * 长按手势事件
     */
    fun onLongPressed(event: PanelEvent): Boolean
}
