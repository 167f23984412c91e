/*
 * Reduces a list of points to the smallest axis-aligned Rect that holds them all, seeding all four
 * edges from the first point and then widening one edge per axis for each later point.
 */
package com.britefen.note.paint.ocr

import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.PointF

class OcrManager {

    companion object {
        fun pointsToRect(points: List<PointF>): Rect {
            // With an empty list no edge is set, so the result is whatever a fresh Rect holds.
            val textRect = Rect()
            // 设置rect初始大小等于第一个坐标点
            points.firstOrNull()?.let {
                textRect.apply {
                    left = it.x
                    right = it.x
                    top = it.y
                    bottom = it.y
                }
            }
            // 依次计算点的坐标大小，调整rect四边的像素位置
            var i = 1
            // Starts at index 1 because the first point already set every edge; for (3,5), (1,8),
            // (4,2) the rect ends as left 1, right 4, top 2, bottom 8.
            while (i < points.size) {
                points.getOrNull(i)?.let {
                    when {
                        it.x < textRect.left -> textRect.left = it.x
                        it.x > textRect.right -> textRect.right = it.x
                    }
                    when {
                        it.y < textRect.top -> textRect.top = it.y
                        it.y > textRect.bottom -> textRect.bottom = it.y
                    }
                }
                i++
            }
            return textRect
        }
    }
}
