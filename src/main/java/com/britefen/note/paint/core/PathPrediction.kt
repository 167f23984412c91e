/*
 * Groups path-prediction hooks with a companion of geometry helpers. The instance methods return
 * fixed values: both target coordinates are 0, and canPrediction and isHasPrediction are false.
 * onTouch, clearPoints and setRefreshRate have empty bodies. The companion's calPoints builds a
 * closed outline around a line segment. Three angleBetween2Lines overloads return, in degrees, the
 * angle at a middle point, each taking its points in a different form.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.gson.PointF
import kotlin.math.acos
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class PathPrediction {

    fun onTouch(manager: PanelManager, event: PanelEvent) {
    }

    fun getTargetX(): Float {
        return 0F
    }

    fun getTargetY(): Float {
        return 0F
    }

    fun clearPoints() {

    }

    fun canPrediction(): Boolean {
        return false
    }

    fun isHasPrediction(): Boolean {
        return false
    }

    var predictionFactor: Float = 1F

    var noSelf = false

    companion object {

        fun setRefreshRate(rate: Float) {

        }

        /**
         * Offsets each end perpendicular to the segment's direction: half of width at the begin
         * point and half of extract at the end point. Returns five points, the last repeating the
         * first to close the outline. Example: begin (0,0), end (10,0), width 4, extract 2 gives
         * angle 0 and the points (0,-2), (0,2), (10,1), (10,-1), (0,-2).
         */
        fun calPoints(beginX: Float, beginY: Float, endX: Float, endY: Float, width: Float, extract: Float): MutableList<PointF> {
            val angle = atan2(endY - beginY, endX - beginX)
            val t2sina1 = width / 2 * sin(angle)
            val t2cosa1 = width / 2 * cos(angle)

            val t2sina2 = extract / 2 * sin(angle)
            val t2cosa2 = extract / 2 * cos(angle)
            val points = mutableListOf<PointF>()
            points.add(PointF(beginX + t2sina1, beginY - t2cosa1))
            points.add(PointF(beginX - t2sina1, beginY + t2cosa1))
            points.add(PointF(endX - t2sina2, endY + t2cosa2))
            points.add(PointF(endX + t2sina2, endY - t2cosa2))
            points.add(PointF(beginX + t2sina1, beginY - t2cosa1))
            return points
        }

        /**
         * Angle at p1 between the rays to p0 and to p2, from acos of the dot product divided by
         * both lengths, converted to degrees, so the result lies in 0 to 180. Example: p0 (1,0),
         * p1 (0,0), p2 (0,1) gives dot 0 and 90. A zero-length ray makes the divisor zero and the
         * result NaN.
         */
        fun angleBetween2Lines(
            p0x: Float,
            p0y: Float,
            p1x: Float,
            p1y: Float,
            p2x: Float,
            p2y: Float
        ): Float {
            val x1 = p0x - p1x
            val y1 = p0y - p1y
            val x2 = p2x - p1x
            val y2 = p2y - p1y
            val dot = x1 * x2 + y1 * y2
            val angle = acos(dot / (sqrt(x1 * x1 + y1 * y1) * sqrt(x2 * x2 + y2 * y2)))
            return com.britefen.note.paint.utils.Math.toDegrees(angle)
        }


        /**
         * Same computation as the coordinate overload, reading x and y from ControllerPoint
         * values.
         */
        fun angleBetween2LinesC(
            p0: ControllerPoint,
            p1: ControllerPoint,
            p2: ControllerPoint
        ): Float {
            val x1 = p0.x - p1.x
            val y1 = p0.y - p1.y
            val x2 = p2.x - p1.x
            val y2 = p2.y - p1.y
            val dot = x1 * x2 + y1 * y2
            val angle = acos(dot / (sqrt(x1 * x1 + y1 * y1) * sqrt(x2 * x2 + y2 * y2)))
            return com.britefen.note.paint.utils.Math.toDegrees(angle)
        }

        /**
         * The same angle computation again, reading x and y from PointF values.
         */
        fun angleBetween2Lines(
            p0: PointF,
            p1: PointF,
            p2: PointF
        ): Float {
            val x1 = p0.x - p1.x
            val y1 = p0.y - p1.y
            val x2 = p2.x - p1.x
            val y2 = p2.y - p1.y
            val dot = x1 * x2 + y1 * y2
            val angle = acos(dot / (sqrt(x1 * x1 + y1 * y1) * sqrt(x2 * x2 + y2 * y2)))
            return com.britefen.note.paint.utils.Math.toDegrees(angle)
        }
    }
}
