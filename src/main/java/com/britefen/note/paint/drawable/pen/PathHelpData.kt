/*
 * Mutable scratch state for building a stroke path: coordinates, previous angle and index, turn
 * points, and each segment's upper and lower points.
 */
package com.britefen.note.paint.drawable.pen

import com.britefen.note.paint.gson.PointF

class PathHelpData {
    var cx = 0f
    var cy = 0f

    /**
     * 触摸点的中点
     */
    var midx = 0f
    var midy = 0f
    var sx = 0f
    var sy = 0f
    var mX = 0f
    var mY = 0f

    /**
     * 上一个角度
     */
    var lastAngle: Float = Float.NaN
    var lastIndex = 0
    var checkTruen = true
    var turnPoints: MutableList<ControllerPoint>? = null

    /**
     * 每一个线段的高点
     */
    var upPoints: MutableList<PointF> = ArrayList()

    /**
     * 每一个线段的低点
     */
    var downPoints: MutableList<PointF> = ArrayList()
}
