/*
 * Holds a 2D drawing offset and reports whether either component is non-zero.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils

/**
 * 图像偏移变量，区分offsetX,offsetY与实际绘制时候的x,y
 **/
class PanelOffset(var x: Float = 0F, var y: Float = 0F) {
    fun hasOffset(): Boolean {
        return !Utils.isZero(x) || !Utils.isZero(y)
    }
}
