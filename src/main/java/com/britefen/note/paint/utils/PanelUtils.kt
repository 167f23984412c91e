/*
 * Collects geometry and file helpers in a companion object for the paint code. They build, pad and
 * swap the note's Rect, test a line against a rectangle and a segment against a segment, and
 * hit-test a screen point by mapping it into page image space and picking a material from the
 * current layer. Several rect helpers change the Rect they receive and return that same Rect, so
 * shared instances see the change. The companion's three device flags are the only state it keeps;
 * updateStreamNumber rewrites a 4-byte int inside a file in place.
 */
package com.britefen.note.paint.utils

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.toRect
import kotlin.math.ln
import kotlin.math.max

class PanelUtils {
    companion object {

        /**
         * Flags on the companion, shared by all callers; isXiaomiDevice and isSamSungDevice can be
         * set from anywhere, while isHonorDevice can be written only inside this companion.
         */
        var isXiaomiDevice = false
        var isHonorDevice = false
            private set
        var isSamSungDevice = false
        fun test() {

        }

        fun cleanCanvas(canvas: Canvas?) {
            if (canvas == null) {
                return
            }
            canvas!!.clean()
        }

        fun isRectImpact(r1: Rect, r2: Rect): Boolean {
            return if (Rect.intersects(r1, r2) || r1.contains(r2) || r2.contains(r1)) true else false
        }

        /**
         * Grows r1 by width on all four sides in place and returns the same instance, e.g.
         * (0,0,10,10) with width 2 becomes (-2,-2,12,12); a negative width shrinks it.
         */
        fun rectAddWidth(r1: Rect, width: Float): Rect {
            r1.left = r1.left - width
            r1.top = r1.top - width
            r1.right = r1.right + width
            r1.bottom = r1.bottom + width
            return r1
        }

        /**
         * Returns the material to select at point on the current layer of page pageIndex, or null
         * when the page or layer is missing, the layer is hidden, or nothing is hit.
         */
        fun findSelected(manager: PanelManager, pageIndex: Int, point: PointF): Material? {
            val page = manager.getPage(pageIndex) ?: return null
            var result: Material? = null
            var selected: Material? = null
            val points = FloatArray(2)
            // Converting through the page's shape matrix means the test below runs in image
            // coordinates rather than screen coordinates.
            points[0] = manager.toImagePosX(point.x, page.getShapeMatrix(manager))
            points[1] = manager.toImagePosY(point.y, page.getShapeMatrix(manager))
            val layer = page.getCurrentLayer() ?: return null
            var m: Material
            if (layer.show) {
                // Scans a snapshot copy, so changes to layer.materials during the loop do not
                // shift the indices.
                val materials: MutableList<Material> = ArrayList(layer.materials)
                val count = materials.size
                // Topmost material first; pens and polygons only win if nothing else is hit
                for (i in count - 1 downTo 0) {
                    m = materials[i]
                    if (m.isSelected() || !manager.canBeSelected(m, false) || !m.isValid()) {
                        continue
                    }
                    if (m.inMaterial(points[0], points[1])) {
                        if (m is Pen
                                || m is Polygon
                        ) {
                            // This does not break: a later pen or polygon with a lower index that
                            // is also hit replaces this one, so the hit pen or polygon with the
                            // smallest index is kept.
                            selected = m
                        } else {
                            result = m
                            break
                        }
                    }
                }
            }
            // Any other hit material wins over a pen or polygon, even one with a higher index.
            if (result != null) {
                return result
            }
            if (selected != null) {
                return selected
            }
            return null
        }

        /**
         * Orders the corners so that left <= right and top <= bottom, e.g. (5,8,1,2) gives
         * (1,2,5,8); a new Rect is returned each time.
         */
        fun buildRect(x1: Float, y1: Float, x2: Float, y2: Float): Rect {
            var tmp: Float
            var x1 = x1
            var y1 = y1
            var x2 = x2
            var y2 = y2
            val r = Rect()
            if (x1 > x2) {
                tmp = x1
                x1 = x2
                x2 = tmp
            }
            if (y1 > y2) {
                tmp = y1
                y1 = y2
                y2 = tmp
            }
            r.set(x1, y1, x2, y2)
            return r
        }

        /**
         * Bounding box of all points. Two or fewer points yield a freshly constructed Rect. For
         * example, (1,4),(3,0),(2,6) gives left 1, top 0, right 3, bottom 6.
         */
        fun pointsToRect(points: List<PointF>): Rect {
            val rect = Rect()
            if (points.size <= 2) {
                return rect
            }
            val first = points[0]
            rect.right = first.x
            rect.left = rect.right
            rect.bottom = first.y
            rect.top = rect.bottom
            for (p in points) {
                if (p.x < rect.left) rect.left = p.x
                if (p.x > rect.right) rect.right = p.x
                if (p.y > rect.bottom) rect.bottom = p.y
                if (p.y < rect.top) rect.top = p.y
            }
            return rect
        }

        /**
         * Bounding rect of three points, expanded by padding on every side.
         */
        fun pointsToRect(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float, rect: Rect, padding: Float): Unit {
            // Writes into rect instead of allocating; e.g. x values 4,1,6 and y values 2,5,3 with
            // padding 2 give left -1, right 8, top 0, bottom 7.
            val mStrokeWidth = padding
            if (x1 <= x2) {
                rect.left = x1
                rect.right = x2
            } else {
                rect.left = x2
                rect.right = x1
            }
            if (x3 <= rect.left) rect.left = x3
            if (x3 >= rect.right) rect.right = x3
            if (y1 <= y2) {
                rect.top = y1
                rect.bottom = y2
            } else {
                rect.top = y2
                rect.bottom = y1
            }
            if (y3 <= rect.top) rect.top = y3
            if (y3 >= rect.bottom) rect.bottom = y3
            rect.left -= mStrokeWidth
            rect.right += mStrokeWidth
            rect.top -= mStrokeWidth
            rect.bottom += mStrokeWidth
        }

        fun getBrushWidth(penWidth: Float, velocity: Float, i: Int): Float {
            return penWidth
        }

        fun newRect(centerX: Float, centerY: Float, width: Float, height: Float): Rect {
            // Half extents are clamped to at least 1, so the result is never smaller than 2 by 2;
            // e.g. width 0.5 gives left centerX-1 and right centerX+1.
            val w = max(width / 2, 1f)
            val h = max(height / 2, 1f)
            return Rect(centerX - w, centerY - h, centerX + w, centerY + h)
        }

        fun regionContainsRect(region: Path, rect: Rect): Boolean {
            // Compares against the path's bounding box, so a rect inside the bounds but outside a
            // non-rectangular path still returns true.
            return region.getBounds().toRect().contains(rect)
        }


        /**
         * Scales penWidth by (k - ln 1.5 / ln(v/max)) / 2, with k = 1 when max < 20 and 1.3
         * otherwise. For penWidth 10, v 3 and max 10: ln 0.3 ≈ -1.204, the ratio ≈ -0.337, and the
         * width ≈ 10 × 1.337 × 0.5 ≈ 6.68. When v equals max the log is 0 and the Float division
         * makes the result infinite.
         */
        fun getPenWidth(penWidth: Float, v: Float, max: Int): Float {
            return if (max < 20) {
                penWidth * (1f - (ln(1.5f) / ln(v / max))) * 0.5f
            } else {
                penWidth * (1.3f - (ln(1.5f) / ln(v / max))) * 0.5f
            }
        }

        fun rect2RectF(rect: Rect): Rect {
            return Rect(rect)
        }

        fun rectF2Rect(rectF: Rect): Rect {
            return Rect(rectF)
        }

        /**
         * Whether the segment (linePointX1, linePointY1)-(linePointX2, linePointY2) intersects the
         * rectangle given by two opposite corners.
         */
        fun isLineIntersectRectangle(
            linePointX1: Float,
            linePointY1: Float,
            linePointX2: Float,
            linePointY2: Float,
            rectangleLeftTopX: Float,
            rectangleLeftTopY: Float,
            rectangleRightBottomX: Float,
            rectangleRightBottomY: Float
        ): Boolean {
            var rectangleLeftTopX = rectangleLeftTopX
            var rectangleLeftTopY = rectangleLeftTopY
            var rectangleRightBottomX = rectangleRightBottomX
            var rectangleRightBottomY = rectangleRightBottomY

            // Line equation coefficients
            val lineHeight = linePointY1 - linePointY2
            val lineWidth = linePointX2 - linePointX1

            // Side of the line each corner lies on
            val t1 = lineHeight * rectangleLeftTopX + lineWidth * rectangleLeftTopY
            val t2 = lineHeight * rectangleRightBottomX + lineWidth * rectangleRightBottomY
            val t3 = lineHeight * rectangleLeftTopX + lineWidth * rectangleRightBottomY
            val t4 = lineHeight * rectangleRightBottomX + lineWidth * rectangleLeftTopY
            // With a = lineHeight and b = lineWidth, a*x + b*y + c is zero on the infinite line
            // through both endpoints, and its sign tells which side a point lies on.
            val c = linePointX1 * linePointY2 - linePointX2 * linePointY1

            var flag1: Boolean
            val flag2: Boolean
            val flag3: Boolean
            val flag4: Boolean
            // Opposite signs for the left-top and right-bottom corners mean the line passes
            // between them; >= and <= let a corner lying exactly on the line count.
            flag1 = t1 + c >= 0
            flag2 = t2 + c <= 0
            flag3 = t1 + c <= 0
            flag4 = t2 + c >= 0

            // The line separates one of the diagonal corner pairs
            var lt_rb = false
            var rt_lb = false
            lt_rb = flag1 && flag2 || flag3 && flag4
            // Same test for the other diagonal: segment (0,0)-(10,10) against corners (4,3) and
            // (6,5) gives t3 + c = 10 and t4 + c = -30, so this pair straddles the line.
            rt_lb = t3 + c >= 0 && t4 + c <= 0 || t3 + c <= 0 && t4 + c >= 0
            if (lt_rb || rt_lb) {
                // Normalize corners, then reject segments lying fully on one side of the rectangle
                if (rectangleLeftTopX > rectangleRightBottomX) {
                    val temp = rectangleLeftTopX
                    rectangleLeftTopX = rectangleRightBottomX
                    rectangleRightBottomX = temp
                }
                // After this swap rectangleLeftTopY holds the larger y and rectangleRightBottomY
                // the smaller one, which is what the above and below checks expect.
                if (rectangleLeftTopY < rectangleRightBottomY) {
                    val temp1 = rectangleLeftTopY
                    rectangleLeftTopY = rectangleRightBottomY
                    rectangleRightBottomY = temp1
                }
                // So far this only shows that the infinite line crosses the rect; false is
                // returned when both endpoints lie beyond the same edge. In the example above, x
                // 0..10 and y 0..10 overlap 4..6 and 3..5, so the result is true.
                if (linePointX1 < rectangleLeftTopX && linePointX2 < rectangleLeftTopX) {
                    flag1 = false
                    return flag1
                } else if (linePointX1 > rectangleRightBottomX && linePointX2 > rectangleRightBottomX) {
                    flag1 = false
                    return flag1
                } else if (linePointY1 > rectangleLeftTopY && linePointY2 > rectangleLeftTopY) {
                    flag1 = false
                    return flag1
                } else if (linePointY1 < rectangleRightBottomY && linePointY2 < rectangleRightBottomY) {
                    flag1 = false
                    return flag1
                }
                flag1 = true
            } else {
                flag1 = false
            }
            return flag1
        }
        /**
         * Passes rect.left/top and rect.right/bottom as the two opposite corners, with the segment
         * running from p0 to p1.
         */
        fun isLineIntersectRect(p0: ControllerPoint, p1: ControllerPoint, rect: Rect): Boolean {
            return isLineIntersectRectangle(p0.x, p0.y, p1.x, p1.y, rect.left, rect.top, rect.right, rect.bottom)
        }

        fun getTotalUseMemory(context: Context): Float {
            return 1200F
        }

        fun startTime(s: String) {
        }

        fun flagTime(s: String) {

        }


        /**
         * Writes r expanded by padding into rf and returns rf, leaving r untouched; e.g. r
         * (0,0,10,10) with padding 1 gives (-1,-1,11,11).
         */
        fun rectToRectF(r: Rect, rf: Rect, padding: Float): Rect {
            rf.set(r.left - padding, r.top - padding, r.right + padding, r.bottom + padding)
            return rf
        }

        fun rectFtoRect(rf: Rect, r: Rect, padding: Float): Rect {
            r.set(rf.left - padding, rf.top - padding, rf.right + padding, rf.bottom + padding)
            return r
        }


        fun exchangeRect(r1: Rect, r2: Rect) {
            val r = Rect(r2)
            r2.set(r1)
            r1.set(r)
        }

        /**
         * Builds a closed path spanning the two rects.
         */
        fun rectToRegion(r1: Rect, r2: Rect): Path {
            // Both inputs may be swapped in place, so the caller's r1 and r2 can come back
            // exchanged; afterwards r1.left <= r2.left.
            if (r1.left > r2.left) exchangeRect(r1, r2)
            val bound = Rect()
            val region = Path()
            // Equal left edges: the rects are ordered by top and joined as a quadrilateral from
            // r1's top edge down to r2's bottom.
            if (r1.left == r2.left) {
                if (r1.top > r2.top) exchangeRect(r1, r2)
                region.moveTo(r1.left, r1.top)
                region.lineTo(r1.right, r1.top)
                region.lineTo(r2.right, r2.bottom)
                region.lineTo(r1.left, r2.bottom)
                region.close()
            } else {
                if (r1.top == r2.top) {
                    region.moveTo(r1.left, r1.top)
                    region.lineTo(r2.right, r2.top)
                    region.lineTo(r2.right, r2.bottom)
                    region.lineTo(r1.left, r1.bottom)
                    region.close()
                } else {
                    // Different tops give a six-point stepped outline; e.g. r1 (0,10,4,14) and r2
                    // (2,0,6,4) trace (0,14),(0,10),(2,0),(6,0),(6,4),(4,14).
                    if (r1.top > r2.top) {
                        region.moveTo(r1.left, r1.bottom)
                        region.lineTo(r1.left, r1.top)
                        region.lineTo(r2.left, r2.top)
                        region.lineTo(r2.right, r2.top)
                        region.lineTo(r2.right, r2.bottom)
                        region.lineTo(r1.right, r1.bottom)
                        region.close()
                    } else {
                        region.moveTo(r1.left, r1.bottom)
                        region.lineTo(r1.left, r1.top)
                        region.lineTo(r1.right, r1.top)
                        region.lineTo(r2.right, r2.top)
                        region.lineTo(r2.right, r2.bottom)
                        region.lineTo(r2.left, r2.bottom)
                        region.close()
                    }
                }
            }
            bound.union(r1)
            bound.union(r2)
            return region
        }

        fun dumpBriefMemory2(context: Context?) {

        }

        fun isRectIntersectRegion(rect: Rect, region: Path): Boolean {
            // True as soon as region.contains accepts one of the four corners; a rect with every
            // corner rejected returns false even if its edges cross the path.
            return (region.contains(rect.left, rect.top) || region.contains(rect.right, rect.top)
                    || region.contains(rect.right, rect.bottom) || region.contains(rect.left, rect.bottom))
        }

        fun isRectFImpact(r1: Rect, r2: Rect): Boolean {
            return if (Rect.intersects(r1, r2) || r1.contains(r2) || r2.contains(r1)) true else false
        }

        fun rectFAddWidth(rectF: Rect, margin: Float) {
            rectF.outset(margin)
        }

        /** Length of the input: the end offset for StreamUtils.streamCopyRadFile. */
        fun getlen(input: NoteInput): Long {
            return input.length()
        }

        /** Bytes written so far: the offset of the next byte. */
        fun getlen(out: NoteOutput): Long {
            return out.size().toLong()
        }

        /**
         * Replaces the 4-byte int at offset in file by update(old value); old is 0 past the end.
         * Returns false on an I/O error.
         */
        fun updateStreamNumber(file: File, offset: Long, update: (Int) -> Int): Boolean {
            try {
                java.io.RandomAccessFile(file.absolutePath, "rw").use { raf ->
                val bytes = ByteArray(4)
                var old = 0
                // The old value is read only when all four bytes exist; otherwise old stays 0 and
                // the write below overwrites or extends the file.
                if (raf.length() >= offset + 4) {
                    raf.seek(offset)
                    raf.readFully(bytes)
                    old = Utils.byteArrayToInt(bytes)
                }
                // Seeks again because readFully moved the position forward four bytes; without it
                // the new value would land after the old one.
                raf.seek(offset)
                raf.write(Utils.intToByteArray(update(old)))
                }
                return true
            } catch (e: Exception) {
                XLog.error("updateStreamNumber", e)
                return false
            }
        }

        /**
         * Compares byte by byte; arrays of different lengths are unequal, and two empty arrays are
         * equal.
         */
        fun compareBytes(a: ByteArray, b: ByteArray): Boolean {
            if (a.size != b.size) {
                return false
            } else {
                for (i in a.indices) {
                    if (a[i] != b[i]) {
                        return false
                    }
                }
                return true
            }
        }

        /**
         * True when p1 and p2 lie on opposite sides of the line through q1-q2 (fTemp1 > 0) and q1
         * and q2 lie on opposite sides of the line through p1-p2 (fTemp2 > 0).
         */
        fun isIntersectLine(p1x: Float, p1y: Float, p2x: Float, p2y: Float, q1x: Float, q1y: Float, q2x: Float, q2y: Float): Boolean {
            val V1 = Vectorf3D()
            val V2 = Vectorf3D()
            val N1 = Vectorf3D()
            val N2 = Vectorf3D()

            V1!!.x = p1x - q1x
            V1!!.y = p1y - q1y
            V1!!.z = 0f

            V2!!.x = q2x - q1x
            V2!!.y = q2y - q1y
            V2!!.z = 0f

            // With z = 0 only N.z is nonzero, so each cross product reduces to the 2D cross value
            // and the dot product to the product of two such values.
            N1!!.x = V1!!.y * V2!!.z - V1!!.z * V2!!.y
            N1!!.y = V1!!.z * V2!!.x - V1!!.x * V2!!.z
            N1!!.z = V1!!.x * V2!!.y - V1!!.y * V2!!.x

            V1!!.x = p2x - q1x
            V1!!.y = p2y - q1y
            V1!!.z = 0f

            N2!!.x = V2!!.y * V1!!.z - V2!!.z * V1!!.y
            N2!!.y = V2!!.z * V1!!.x - V2!!.x * V1!!.z
            N2!!.z = V2!!.x * V1!!.y - V2!!.y * V1!!.x

            val fTemp1 = N1!!.x * N2!!.x + N1!!.y * N2!!.y + N1!!.z * N2!!.z

            V1!!.x = q1x - p1x
            V1!!.y = q1y - p1y
            V1!!.z = 0f

            V2!!.x = p2x - p1x
            V2!!.y = p2y - p1y
            V2!!.z = 0f

            N1!!.x = V1!!.y * V2!!.z - V1!!.z * V2!!.y
            N1!!.y = V1!!.z * V2!!.x - V1!!.x * V2!!.z
            N1!!.z = V1!!.x * V2!!.y - V1!!.y * V2!!.x

            V1!!.x = q2x - p1x
            V1!!.y = q2y - p1y
            V1!!.z = 0f

            N2!!.x = V2!!.y * V1!!.z - V2!!.z * V1!!.y
            N2!!.y = V2!!.z * V1!!.x - V2!!.x * V1!!.z
            N2!!.z = V2!!.x * V1!!.y - V2!!.y * V1!!.x

            val fTemp2 = N1!!.x * N2!!.x + N1!!.y * N2!!.y + N1!!.z * N2!!.z

            // Requiring at least 0.001 makes touching or collinear segments return false; e.g.
            // (0,0)-(2,2) against (0,2)-(2,0) gives fTemp1 = fTemp2 = 16, so the result is true.
            var c_EPSILON = 0.001f
            return if ((fTemp1 >= c_EPSILON) && (fTemp2 >= c_EPSILON)) true else false
        }
    }
}
