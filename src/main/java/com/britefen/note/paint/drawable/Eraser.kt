package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.gson.PointF

/**
 * The eraser of one erase stroke: its size, its paint and the points it has passed.
 */
class Eraser(var width: Float, var height: Float, var paint: Paint?) {
    private val points = ArrayList<PointF>()

    fun addPoint(x: Float, y: Float) {
        points.add(PointF(x, y))
    }

    fun getLastPoint(): PointF? {
        return points.lastOrNull()
    }
}
