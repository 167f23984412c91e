package com.obtenor.paint.core

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.utils.DragEvent

/**
 * 拖放事件
 */
interface PanelDragDropDelegate {
    /**
     * 拖放前回调, 插件负责检查, 类似手势拦截
     */
    fun beforeOnDrag(manager: PanelManager, event: DragEvent, handledByOther: Boolean): PluginResult

    /**
     * 拖放进行时回调, 插件负责接收事件, 类似手势分发
     */
    fun pendingOnDrag(
        manager: PanelManager,
        event: DragEvent,
        beforeResult: PluginResult,
        handledByOther: Boolean
    ): PluginResult
}
