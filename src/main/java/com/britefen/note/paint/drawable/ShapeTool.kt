package com.britefen.note.paint.drawable

import androidx.compose.ui.geometry.Offset
import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.PointF

fun Rect.contains(p: PointF) : Boolean {
    return contains(p.x, p.y)
}

/**
 * Sorts the two points so that left <= right and top <= bottom. For example, (5,2) and (1,8) give
 * left 1, right 5, top 2 and bottom 8.
 */
fun Rect.twoPoints(p0: PointF, p1: PointF) {
    if (p0.x < p1.x) {
        left   = p0.x
        right  = p1.x
    } else {
        left   = p1.x
        right  = p0.x
    }

    if (p0.y < p1.y) {
        top = p0.y
        bottom = p1.y
    } else {
        top = p1.y
        bottom = p0.y
    }
}

/**
 * Any index other than 0 returns y.
 */
fun Offset.get(index: Int) : Float {
    return if (index == 0) x else y
}
