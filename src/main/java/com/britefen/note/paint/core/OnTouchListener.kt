package com.britefen.note.paint.core

/**
 * 触摸监听
 */
interface OnTouchListener {
    /**
     * 触摸事件
     * @param manager [PanelManager]
     * @param event [PanelEvent]
     */
    fun onTouchListener(manager: PanelManager, event: PanelEvent)
}
