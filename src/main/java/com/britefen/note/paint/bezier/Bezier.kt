/*
 * Builds a chain of quadratic curve segments from successive pen points, each carrying a width,
 * and samples positions and widths along the current segment. Calls go init with the first two
 * points, then addNode for each further point, then end for the last segment. Each step moves the
 * old destination to the source and derives the new control and destination from the stored next
 * point. Positions follow the quadratic Bézier formula while width is interpolated linearly,
 * getters hand out clones, and after free every accessor except getNextControl throws.
 */
package com.britefen.note.paint.bezier

import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.formats

class Bezier {

    /**
     * mSource is the segment start, mControl its control, mDestination its end, and mNextControl
     * the latest input point waiting for the next node.
     */
    private var mControl: Point?
    private var mDestination: Point?
    private var mNextControl: Point?
    private var mSource: Point?
    var length = 0

    constructor() {
        mControl = Point()
        mDestination = Point()
        mNextControl = Point()
        mSource = Point()
    }

    fun free() {
        mControl = null
        mDestination = null
        mNextControl = null
        mSource = null
    }

    fun clone(): Bezier {
        val bezier = Bezier()
        bezier.mControl = mControl?.clone()
        bezier.mDestination = mDestination?.clone()
        bezier.mNextControl = mNextControl?.clone()
        bezier.mSource = mSource?.clone()
        return bezier
    }

    fun init(last: ControllerPoint, cur: ControllerPoint) {
        init(last.x, last.y, last.width, cur.x, cur.y, cur.width)
    }

    fun init(lastx: Float, lasty: Float, lastWidth: Float,
             x: Float, y: Float, width: Float) {
        mSource?.apply { set(lastx, lasty, lastWidth) }

        // Destination sits about 53% of the way toward cur rather than at the midpoint; for lastx
        // 0 and x 3, xmid is 1.6 and the control x is about 0.853.
        val xmid = getMid(lastx, x)
        val ymid = getMid(lasty, y)
        val wmid = getMid(lastWidth, width)

        mDestination?.apply { set(xmid, ymid, wmid) }
        mControl?.apply { set(getMid(lastx, xmid), getMid(lasty, ymid), getMid(lastWidth, wmid)) }
        mNextControl?.apply { set(x, y, width) }
    }

    fun addNode(cur: ControllerPoint) {
        addNode(cur.x, cur.y, cur.width)
    }

    fun addNode(x: Float, y: Float, width: Float) {
        if (mDestination != null && mNextControl != null) {
            // Source continues from the previous end and the previous raw point becomes the
            // control, so consecutive segments join at the shared destination.
            mSource?.apply { set(mDestination!!) }
            mControl?.apply { set(mNextControl!!) }
            mDestination?.apply { set(getMid(mNextControl!!.x, x), getMid(mNextControl!!.y, y), getMid(mNextControl!!.width, width)) }
        }
        mNextControl?.apply { set(x, y, width) }
    }

    fun end() {
        mDestination?.let { mSource?.apply { set(it) } }

        // Control is placed from mNextControl toward the new source, and the final segment ends
        // exactly on the last input point.
        if (mNextControl != null && mSource != null) {
            val x = getMid(mNextControl!!.x, mSource!!.x)
            val y = getMid(mNextControl!!.y, mSource!!.y)
            val w = getMid(mNextControl!!.width, mSource!!.width)

            mControl?.apply { set(x, y, w) }
            mDestination?.apply { set(mNextControl!!) }
        }
    }

    fun getPoint(t: Float): ControllerPoint {
        var t = t
        // A t of 0 is sampled at 0.01 instead.
        if (Utils.isFloatEqual(t, 0.0f)) {
            t = 0.01f
        }

        val point = ControllerPoint()
        point.set(getX(t), getY(t), getW(t))
        return point

    }

    private fun getX(t: Float): Float {
        // Only getX guards against freed points and yields 0; getY and getW dereference directly.
        if (mSource != null && mControl != null && mDestination != null) {
            return getValue(mSource!!.x, mControl!!.x, mDestination!!.x, t)
        }

        return 0.0f
    }

    private fun getY(t: Float): Float {
        return getValue(mSource!!.y, mControl!!.y, mDestination!!.y, t)
    }

    fun getPointWidth(t: Float): Float {
        return getWidth(mSource!!.width, mDestination!!.width, t)
    }

    private fun getW(t: Float): Float {
        // Width ignores the control point: with widths 2 and 4, t 0.5 gives 3.
        return getWidth(mSource!!.width, mDestination!!.width, t)
    }

    fun getSource(): Point {
        return mSource!!.clone()
    }

    fun setSource(point: Point) {
        mSource!!.set(point.x, point.y, point.width)
    }

    fun getControl(): Point {
        return mControl!!.clone()
    }

    fun getNext(): Point {
        return mNextControl!!.clone()
    }

    fun getNextControl(): ControllerPoint {
        val p = ControllerPoint()

        mNextControl?.apply {
            p.x = x
            p.y = y
            p.width = width
        }

        return p
    }

    fun getDestination(): Point {
        return mDestination!!.clone()
    }

    inner class Point {

        var x = 0.0f
        var y = 0.0f
        var width = 0.0f

        fun set(x: Float, y: Float, width: Float) {
            this.x = x
            this.y = y
            this.width = width
        }

        fun set(p: Point) {
            this.x = p.x
            this.y = p.y
            this.width = p.width
        }

        fun clone(): Point {
            val p = Point()
            p.x = x
            p.y = y
            p.width = width
            return p
        }

        override fun toString(): String {
            // Prints x and y to two decimals; width is not shown.
            return String.formats("(%.02f, %.02f)", x, y)
        }
    }

    companion object {

        private fun getMid(x1: Float, x2: Float): Float {
            val c = x2 - x1
            return x1 + 1.6f * c / 3
        }

        private fun getValue(p0: Float, p1: Float, p2: Float, t: Float): Float {
            // Quadratic Bézier weights; at t 0.5 they are 0.25, 0.5 and 0.25.
            return (1 - t) * (1 - t) * p0 + 2 * (1 - t) * t * p1 + t * t * p2
        }

        fun getWidth(w0: Float, w1: Float, t: Float): Float {
            return w0 + (w1 - w0) * t
        }

        /**
         * The three overloads compute the same quadratic formula for x and y only; the width of
         * the returned ControllerPoint is not set here.
         */
        fun CalculateBezierPointForQuadratic(t: Float, p0: Bezier.Point, p1: Bezier.Point, p2: Bezier.Point): ControllerPoint {
            val point = ControllerPoint()

            val temp = (1 - t)
            point.x = temp * temp * p0.x + 2 * t * temp * p1.x + t * t * p2.x
            point.y = temp * temp * p0.y + 2 * t * temp * p1.y + t * t * p2.y
            return point
        }

        fun CalculateBezierPointForQuadratic(t: Float, p0: ControllerPoint, p1: ControllerPoint, p2: ControllerPoint): ControllerPoint {
            val point = ControllerPoint()

            val temp = (1 - t)
            point.x = temp * temp * p0.x + 2 * t * temp * p1.x + t * t * p2.x
            point.y = temp * temp * p0.y + 2 * t * temp * p1.y + t * t * p2.y
            return point
        }

        fun CalculateBezierPointForQuadratic(t: Float, p0: PointF, p1: PointF, p2: PointF): PointF {
            val point = PointF()

            val temp = (1 - t)
            point.x = temp * temp * p0.x + 2 * t * temp * p1.x + t * t * p2.x
            point.y = temp * temp * p0.y + 2 * t * temp * p1.y + t * t * p2.y
            return point
        }
    }
}
