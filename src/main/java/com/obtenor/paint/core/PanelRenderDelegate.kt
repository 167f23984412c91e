package com.obtenor.paint.core

import androidx.compose.ui.graphics.Canvas

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager

// 画板渲染的插件
interface PanelRenderDelegate {
    //插件出口：普通重绘之后会调用此方法
    fun afterNormalRedraw(
        manager: PanelManager,
        canvas: Canvas,
        dirtyRect: Rect,
        startTime: Long
    )
}
