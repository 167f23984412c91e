/*
 * Describes a page's width as a fixed width, a base width and left and right extends. Each extend
 * test counts only values above 0.01 as present, so tiny float leftovers count as no extend.
 */
package com.britefen.note.paint.core

class PageWidthInfo(
    val fixedWidth: Float,
    val baseWidth: Float,
    val hasExtend: Boolean, val rightExtend: Float,
    val leftExtend: Float)
{
    val checkValue = 0.01f

    // 判断当前extend是否有效
    fun isValidExtend(value: Float): Boolean {
        return value > checkValue
    }

    // 判断右侧和左侧是否都有extend
    fun hasBothExtend(): Boolean {
        return rightExtend > checkValue && leftExtend > checkValue
    }

    // 判断左侧是否有extend
    fun hasLeftExtend(): Boolean {
        return leftExtend > checkValue
    }

    // 判断右侧是否有extend
    fun hasRightExtend(): Boolean {
        return rightExtend > checkValue
    }
}
