/*
 * Groups touch-point geometry helpers; autoShapeLineFactor is a mutable companion value, 0.8 by
 * default, shared by every caller.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF

class GraphUtils {

    companion object {
        var autoShapeLineFactor = 0.8f

        fun calculateRect(touchPoints: List<PointF>): Rect {
            return Rect()
        }

        fun pointsIsLine(points: List<PointF>, maxRatio: Float): Boolean {
            return false
        }
    }

    /**
     * Unlike the companion helpers, this one needs a GraphUtils instance.
     */
    fun recogniseShape(touchPoints: List<PointF>, penWidth: Float): Material? {
        return null;
    }

}
