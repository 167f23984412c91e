/*
 * Draws a coordinate-system shape as two arrows. In cross mode, the default, they cross at the box
 * center; otherwise they meet at the lower-left corner. Both draw routines build the same matrix
 * from moveMatrix, the shape's own scale and offset, and the parent ShapeMatrix. They map each
 * axis endpoint through it and pass the pair to drawArrow. The mode also picks the bounds that hit
 * tests and region checks use: a circle around the first point in cross mode, and rectangleRect()
 * otherwise. rebuildPoints keeps the first set of points in basePoints, so each later matrix is
 * applied to that snapshot.
 */
package com.britefen.note.paint.drawable.shapes

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect

/**
 * 坐标系工具
 */
class AxisTool : ShapeTool {
    constructor() {}
    constructor(manager: PanelManager) : super(manager) {}

    //坐标系不可旋转
    override fun isRotatable(): Boolean {
        return false
    }

    override fun newInstance(manager: PanelManager): Material {
        return AxisTool(manager)
    }

    /**
     * Picks the mode. True draws crossed axes through the center via draw2; false draws axes from
     * the lower-left corner. It also picks which bounds rect() returns.
     */
    private var _cross = true //使用十字标

    var isCross: Boolean
        get() = _cross
        set(cross) {
            _cross = cross
        }

    //十字坐标系绘制
    fun draw2(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
        // At least two points are needed; with fewer, nothing is drawn.
        val points = ArrayList(points)
        if (points.size < 2) return

        //包含的所有app笔画的缩放
        val parentScaleX = shape.scaleX
        val parentScaleY = shape.scaleY
        //平移表达式：dv = pv * smx + so - sso
        //        dv = (pv + po - spo) * sx + so - sso
        val rm = Matrix()
        // A point passes through mtrans in this order: moveMatrix, then v*scale + offset of this
        // shape, then a multiply by the parent scale, then the parent offset is subtracted.
        val mtrans = Matrix()
        //移动变换
        mtrans.postConcat(moveMatrix)
        //app尺寸变换
        rm.reset()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mtrans.postConcat(rm)
        //包含的所有app笔画的缩放
        rm.reset()
        rm.setTranslate(-shape.offsetX, -shape.offsetY)
        rm.preScale(parentScaleX, parentScaleY)
        mtrans.postConcat(rm)


        val paint: Paint = getPaint(mtrans)
        // Scales the stroke width with the same transform as the axis endpoints.
        paint.strokeWidth = mtrans.mapRadius(getStrokeWidth())
        paint.strokeCap = StrokeCap.Round
        val color = getColor() //边框颜色
        getFillColor() //内部颜色

        paint.color = getColor(color)

        paint.style = PaintStyle.STROKE

        val p = Path()

        var rect = rect()

        val pp = floatArrayOf(0f, 0f)
        val centerX = rect.centerX
        val centerY = rect.centerY
        val left = rect.left
        val top = rect.top
        val bottom = rect.bottom
        val right = rect.right

        //水平轴
        pp[0] = left
        // The horizontal axis goes from the left edge to the right edge at centerY. Each endpoint
        // is mapped through mtrans on its own before drawing.
        pp[1] = centerY
        //应用矩阵
        mtrans.mapPoints(pp)
        var sx = pp[0]
        var sy = pp[1]
        pp[0] = right
        pp[1] = centerY
        //应用矩阵
        mtrans.mapPoints(pp)
        var ex = pp[0]
        var ey = pp[1]
        drawArrow(canvas, sx, sy, ex, ey, paint, shape)

        // The vertical axis is passed with the bottom as its start and the top as its end.
        pp[0] = centerX
        pp[1] = bottom
        mtrans.mapPoints(pp)
        sx = pp[0]
        sy = pp[1]
        pp[0] = centerX
        pp[1] = top
        mtrans.mapPoints(pp)
        ex = pp[0]
        ey = pp[1]
        drawArrow(canvas, sx, sy, ex, ey, paint, shape)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
        // Cross mode hands off to draw2 entirely; the rest of this method draws the corner mode.
        if (isCross) {
            draw2(canvas, shape, darken)
            return
        }

        val points = ArrayList(points)
        if (points.size < 2) return

        //包含的所有app笔画的缩放
        val parentScaleX = shape.scaleX
        val parentScaleY = shape.scaleY
        //平移表达式：dv = pv * smx + so - sso
        //        dv = (pv + po - spo) * sx + so - sso
        val rm = Matrix()
        val mtrans = Matrix()
        //移动变换
        mtrans.postConcat(moveMatrix)
        //app尺寸变换
        rm.reset()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mtrans.postConcat(rm)
        //包含的所有app笔画的缩放
        rm.reset()
        rm.setTranslate(-shape.offsetX, -shape.offsetY)
        rm.preScale(parentScaleX, parentScaleY)
        mtrans.postConcat(rm)


        val paint: Paint = getPaint(mtrans)
        paint.strokeWidth = mtrans.mapRadius(getStrokeWidth())
        paint.strokeCap = StrokeCap.Round
        val color = getColor() //边框颜色
        getFillColor() //内部颜色

        paint.color = getColor(color)

        paint.style = PaintStyle.STROKE

        val p = Path()

        var rect = rect()

        val pp = floatArrayOf(0f, 0f)
        val centerX = rect.centerX
        val centerY = rect.centerY
        val left = rect.left
        val top = rect.top
        val bottom = rect.bottom
        val right = rect.right
        //X轴：左下角到右下角
        pp[0] = left
        // The X axis runs along the bottom edge, from the left corner to the right corner.
        pp[1] = bottom
        //应用矩阵
        mtrans.mapPoints(pp)
        var sx = pp[0]
        var sy = pp[1]
        pp[0] = right
        pp[1] = bottom
        //应用矩阵
        mtrans.mapPoints(pp)
        var ex = pp[0]
        var ey = pp[1]
        drawArrow(canvas, sx, sy, ex, ey, paint, shape)

        // The Y axis starts at the same corner as the X axis, (left, bottom), and ends at (left,
        // top), so the two arrows form an L.
        pp[0] = left
        pp[1] = bottom
        mtrans.mapPoints(pp)
        sx = pp[0]
        sy = pp[1]
        pp[0] = left
        pp[1] = top
        mtrans.mapPoints(pp)
        ex = pp[0]
        ey = pp[1]
        drawArrow(canvas, sx, sy, ex, ey, paint, shape)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        // Draws without darkening.
        draw(canvas, shape, false)
    }

    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {
    }

    override fun rect(): Rect {
        // Cross-mode bounds come from pathRect(); corner mode uses rectangleRect().
        if (!isCross) return rectangleRect()
        return pathRect()
    }

    //坐标系
    private fun pathRect(): Rect {
        // With fewer than two points the bounds are an empty Rect.
        if (points.size <= 1) return Rect()
        // Unlike the draw matrix, this applies only moveMatrix and this shape's own scale and
        // offset, with no parent ShapeMatrix.
        val mtrans = Matrix()
        val rm = Matrix()
        //移动变换
        mtrans.postConcat(moveMatrix)
        //app尺寸变换
        rm.reset()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mtrans.postConcat(rm)

        val rf = Rect()
        //第一个点
        val point = points.first()
        //半径
        val r: Float = Utils.pointDistance(point, points[1])
        rf.left = point.x - r
        rf.right = point.x + r

        rf.top = point.y - r
        rf.bottom = point.y + r


        rf.outset(getStrokeWidth()) //外扩线宽
        //应用矩阵
        mtrans.mapRect(rf)
        return rf
    }

    override fun isFillable(): Boolean {
        return false //坐标系不填充
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(dst: Rect): Boolean {
        //按矩形判断相交
        return PanelUtils.isRectImpact(dst, rect())
    }

    override fun intersectRegion(region: Path): Boolean {
        return super.intersectRegion(region)
    }

    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        // Works on a copy, so rectToScreenPos converts only that copy. The whole screen-space box
        // must lie inside region for a true result.
        var rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    /**
     * Never splits: it returns false and adds nothing to shapes.
     */
    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        return false
    }


    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        //闭合形状还需要判断端点与起始点的相交
        for (i in 1..pointSize()) {
            val p1 = points.getOrNull(i - 1) ?: continue
            val next = if(i == pointSize()) if (closePath) 0 else return false else i
            val p2 = points.getOrNull(next) ?: continue
            if (PanelUtils.isIntersectLine(x1, y1, x2, y2, p1.x, p1.y, p2.x, p2.y)) return true
        }
        return false
    }

    override fun rebuildPoints(matrix: Matrix) {
        // The first call snapshots the current points as basePoints. Later calls reuse that
        // snapshot, so each matrix is applied to the original points rather than stacking on
        // earlier results.
        if (basePoints == null) {
            basePoints = ArrayList()
            for (p in points) {
                basePoints!!.add(PointF(p))
            }
        }
        if (basePoints == null) return
        // points is rebuilt in place, with one mapped point for each base point.
        points.clear()
        val pp = floatArrayOf(0f, 0f)
        for (p in basePoints!!) {
            pp[0] = p.x
            pp[1] = p.y
            matrix.mapPoints(pp)
            points.add(PointF(pp[0], pp[1]))
        }
    }
}
