package com.britefen.note.paint.core

/**
 * 连接事件监听器
 */
interface OnLinkListener {

    /**
     * 连接事件
     */
    fun onLinkEvent(has: Boolean)
}
