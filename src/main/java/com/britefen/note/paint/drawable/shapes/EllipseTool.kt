/*
 * Models an ellipse as three control points and turns them into a drawable oval path, bounds, hit
 * tests and a split into pen strokes. points[0] is the centre, points[1] sits on the centre row at
 * the horizontal radius, and points[2] sits on the centre column at the vertical radius.
 * setLastPoint and setPoint edit those points, ovalRect reads the radii back as a box, and
 * getPath, pathRect and draw all put that box through the move matrix and then the shape's own
 * scale and offset. rebuildPoints keeps a first snapshot in basePoints so each later transform
 * starts from that snapshot.
 */
package com.britefen.note.paint.drawable.shapes

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.transform
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.PenInfo
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.addOval
import com.britefen.note.paint.utils.contains
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor

import kotlin.math.abs

/**
 * Ellipse shape tool that cannot be rotated and can be filled; both constructors defer to
 * ShapeTool.
 */
class  EllipseTool : ShapeTool {

    constructor() : super()
    constructor(manager: PanelManager) : super(manager)
    override fun newInstance(manager: PanelManager): Material {
        return EllipseTool(manager)
    }

    override fun isRotatable(): Boolean {
        return false
    }

    /**
     * Only records the drag anchor; the three control points are filled in later by setLastPoint
     * once they exist.
     */
    override fun setFirstPoint(x: Float, y: Float) {
        startPoint = PointF(x, y)
    }

    override fun setLastPoint(x: Float, y: Float) {
        // Does nothing unless exactly three control points are present, so an ellipse whose points
        // are not set up yet ignores the drag.
        if (pointSize() != 3) {
            return
        }
        val start = startPoint ?: return
        val first = points.first()
        //椭圆的点形状为：
        //  third
        //first　　hor
        val hor = points[1]
        val third = points[2]

        // Orders the drag box from the anchor to (x, y) so that left <= right and top <= bottom
        // whichever way the pointer moved.
        var l = start.x
        var t = start.y
        var r = x
        var b = y
        if (x < start.x) {
            l = x
            r = start.x
        }
        if (y < start.y) {
            t = y
            b = start.y
        }
        //判断差值
        val rect = Rect(l, t, r, b)
        val diffValue = Utils.dpiTopixel(panelManager?.context, 4f)

        val centerX = rect.centerX
        val centerY = rect.centerY
        // Snaps to a circle when width and height differ by less than 4 dp in pixels, using the
        // mean of the two sides as the diameter; for example a 100 by 98 box gives add = 49.5, so
        // the circle is 99 wide around the same centre.
        if (abs(rect.width - rect.height) < diffValue) {
            val add = (rect.width + rect.height) / 4
            rect.left = centerX - add
            rect.right = centerX + add
            rect.top = centerY - add
            rect.bottom = centerY + add
        }

        //写回坐标
        first.x = rect.centerX
        first.y = rect.centerY
        hor.x = rect.right
        hor.y = rect.centerY
        third.y = rect.top
        third.x = rect.centerX
    }

    /**
     * Moving the centre (index 0) drags the other two points along its row and column so the radii
     * stay axis-aligned; index 1 changes only the horizontal radius, index 2 only the vertical
     * one, and any other index is ignored.
     */
    override fun setPoint(index: Int, x: Float, y: Float) {
        when (index) {
            0 -> {
                //first
                val first = points.first()
                first.x = x
                first.y = y

                //同步hor的y值
                val hor = points[1]
                hor.y = y
                //同步third的x值
                val third = points[2]
                third.x = x
            }
            1 -> {
                //hor
                val hor = points[1]
                hor.x = x
            }
            2 -> {
                //third
                val third = points[2]
                third.y = y
            }
            else -> {

            }
        }
    }

    /**
     * Rebuilds the bounding box from the radii as absolute distances, so a handle dragged past the
     * centre still gives a positive size; first (50,50), hor (80,50), third (50,30) give radii 30
     * and 20 and the box 20..80 by 30..70. Gives an empty Rect when there are not exactly three
     * points.
     */
    private val ovalRect: Rect
        get() {
            if (pointSize() != 3) {
                return Rect()
            }
            val first = points.first()
            //椭圆的点形状为：
            //  third
            //first　　hor
            val hor = points[1]
            val third = points[2]
            val rect = Rect()
            val diffX = abs(hor.x - first.x)
            val diffY = abs(third.y - first.y)
            rect.left = first.x - diffX
            rect.right = first.x + diffX
            rect.top = first.y - diffY
            rect.bottom = first.y + diffY

            return rect
        }

    /**
     * Returns an empty path without three points; with raw = true the oval stays in point
     * coordinates, which draw relies on so it can apply its own larger matrix.
     */
    override fun getPath(raw: Boolean): Path {
        //通过三个点绘制椭圆
        //first
        //hor
        //third
        val path = Path()
        if (pointSize() != 3) {
            return path
        }
        val rect = ovalRect
        path.addOval(rect, PathDirection.CCW)
        if (raw) {
            return path
        }

        //如果是已经移动过则应用移动
        val m2 = Matrix()
        val matrix = Matrix()
        //应用移动矩阵
        // The move matrix comes first, then the shape's own scale and offset; pathRect builds the
        // same chain, so both must change together.
        matrix.postConcat(moveMatrix)
        //应用缩放矩阵
        m2.reset()
        val sm = shapeMatrix
        // setTranslate then preScale scales a point first and then offsets it, so a point p
        // becomes offset + scale * p.
        m2.setTranslate(
            sm.offsetX,
            sm.offsetY
        )
        m2.preScale(sm.scaleX, sm.scaleY)
        matrix.postConcat(m2)
        path.transform(matrix)

        return path
    }

    /**
     * Builds one matrix from point space to the target: first the move matrix, then this shape's
     * scale and offset, then the target's scale with its offset subtracted.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (pointSize() != 3) {
            return
        }
        //目标的比例
        val tW = shape.scaleX
        val tH = shape.scaleY

        val m2 = Matrix()
        //获取移动矩阵
        val mm = moveMatrix
        val matrix = Matrix()
        matrix.postConcat(mm)

        //应用本形状的偏移和缩放
        m2.reset()
        val sm = shapeMatrix
        m2.setTranslate(
            sm.offsetX,
            sm.offsetY
        )
        m2.preScale(sm.scaleX, sm.scaleY)
        matrix.postConcat(m2)

        //应用目标的反向偏移和缩放
        m2.reset()
        // Mirrors the shape step in reverse, so a point already placed on the page ends up at tW *
        // p - shape.offset.
        m2.setTranslate(-shape.offsetX, -shape.offsetY)
        m2.preScale(tW, tH)    //预缩放当前looper缩放值
        matrix.postConcat(m2)
        //创建画笔
        val paint = getPaint(matrix)

        //获取原始路径并应用矩阵
        val path = getPath(true)
        path.transform(matrix)
        //设置笔宽
        paint.strokeWidth = matrix.mapRadius(getStrokeWidth())


        //提前处理颜色
        val color = this.getColor()
        //获取填充
        val fill = getFillColor()

        //如果已经选中则增加蒙版
        if (isSelected()) {
            setSelectedPaint(panelManager?.context, paint, color)
        }
        // The stroke paint is copied before the fill settings below change paint, so it keeps the
        // stroke style and any selection look.
        val p2 = createPaint(paint)
        //是否需要填充颜色
        if (fill != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL
            // The fill keeps the RGB of the fill colour but takes its top alpha byte from the
            // material's alpha.
            paint.color = getColor(fill and 0x00ffffff or (alpha shl 24))
            canvas.drawPath(path, paint)
        }
        //绘制线条
        if (color != Colors.TRANSPARENT) {
            // The outline is drawn after the fill so it stays on top, and at full alpha.
            p2.alpha = getAlphaAbs(PanelConstants.FULL_ALPHA)
            canvas.drawPath(path, p2)
        }

        //正在编辑中的状态才绘制
        if (isBuilding) {
            val rf = rect()
            val dif = Utils.dpiTopixel(panelManager?.context, 1f)
            //宽高接近时才绘制中心十字虚线
            if (abs(rf.width - rf.height) >= dif) {
                return
            }

            val dashLength = 2
            paint.color = getColor(color)
            paint.alpha = getAlphaAbs(170)
            paint.style = PaintStyle.STROKE
            paint.strokeWidth = Utils.dpiTopixel(panelManager?.context, 1f)
            val DASH_MARGIN = 1.5f
            val xD = dashLength
            val yD = dashLength * DASH_MARGIN
            // Dash pattern of 2 units drawn and 3 units gap (2 * 1.5), started at phase 1.
            val intervals = floatArrayOf(
                xD.toFloat(),  //虚线宽度
                yD,  //虚线间距
                xD.toFloat(),
                yD
            )
            val phase = 1f
            val effect = PathEffect.dashPathEffect(
                intervals, phase
            )
            paint.pathEffect = effect
            //绘制中心十字虚线
            val p = Path()
            val x0 = (rf.centerX)
            val y0 = (rf.centerY)
            val l = (rf.left)
            val t = (rf.top)
            val b = (rf.bottom)
            val r = (rf.right)

            // One horizontal and one vertical segment through the centre, each spanning the full
            // width or height of the bounds.
            p.moveTo(l, y0)
            p.lineTo(r, y0)
            p.moveTo(x0, t)
            p.lineTo(x0, b)

            p.transform(matrix)
            canvas.drawPath(p, paint)
        }
    }

    override fun drawToPdf(
        canvas: PdfContentByte,
        height: Float,
        shape: ShapeMatrix,
        page: Page
    ) {

    }


    /**
     * 得到现在最新的rect
     */
    override fun rect(): Rect {
        return pathRect()
    }

    /**
     * Uses the same move-then-shape matrix chain as the non-raw getPath, so the bounds match the
     * drawn path apart from stroke width.
     */
    private fun pathRect(): Rect {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        //应用缩放矩阵
        m2.reset()
        val sm = shapeMatrix
        m2.setTranslate(
            sm.offsetX,
            sm.offsetY
        )
        m2.preScale(sm.scaleX, sm.scaleY)
        matrix.postConcat(m2)

        val rf = ovalRect
        matrix.mapRect(rf)
        return rf
    }


    override fun isFillable(): Boolean {
        return true
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    /**
     * Compares the transformed bounds, not the oval outline, so a rectangle that touches only a
     * corner of the box still counts.
     */
    override fun intersect(dst: Rect): Boolean {
        return PanelUtils.isRectImpact(dst, rect())
    }

    override fun intersectRegion(region: Path): Boolean {
        return super.intersectRegion(region)
    }

    /**
     * Works on a copy of the bounds, so the screen-position conversion does not touch the rect
     * returned by rect().
     */
    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        val r = Rect(rect())
        manager.rectToScreenPos(r)
        return PanelUtils.regionContainsRect(region, r)
    }

    /**
     * True only when exactly one end of the segment lies inside the untransformed oval; a segment
     * from the centre to a point outside crosses it, and one with both ends inside or both outside
     * does not.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val path = Path()
        val rect = ovalRect
        path.addOval(rect, PathDirection.CCW)
        val region = path

        val inStart = region.contains(x1, y1)
        val inEnd = region.contains(x2, y2)
        return inStart != inEnd
    }

    /**
     * The first call copies the current points into basePoints, and every call rebuilds points by
     * mapping that copy, so successive matrices replace each other instead of stacking up.
     */
    override fun rebuildPoints(matrix: Matrix) {
        if (basePoints == null) {
            basePoints = ArrayList()
            for (p in this.points) {
                basePoints!!.add(PointF(p))
            }
        }
        if (basePoints == null) {
            return
        }
        points.clear()
        var pp = floatArrayOf(0f, 0f)
        for (p in basePoints!!) {
            pp[0] = p.x
            pp[1] = p.y
            matrix.mapPoints(pp)
            points.add(PointF(pp[0], pp[1]))
        }
    }

    /**
     * Returns false when there is no manager or the control points are incomplete; otherwise the
     * result comes from the pen split.
     */
    override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        val panelManager = this.panelManager
        if (panelManager == null) {
            return false
        }
        if (pointSize() != 3) {
            return false
        }
        var needRemove = false

        // Widens both cut rectangles by a third of the stroke width, then takes their union as the
        // area to test against the ellipse bounds.
        val msw = getStrokeWidth() / 3

        val r1 = Rect(rect1)
        val r2 = Rect(rect2)
        PanelUtils.rectAddWidth(r1, msw)
        PanelUtils.rectAddWidth(r2, msw)

        val r3 = Rect()
        r3.union(r1)
        r3.union(r2)

        val r = rect()

        val color = this.getColor()
        val fillColor = this.getFillColor()
        // Runs the split only when the cut area and the ellipse bounds contain or overlap each
        // other.
        if (r.contains(r3)
            || r3.contains(r)
            || r.intersect(r3) != null
        ) {
            //沿路径每隔2个单位取点
            val ps = ArrayList<PointF>()
            val pm = PathMeasure()
            pm.setPath(getPath(false), false)
            val len = pm.length
            val point = floatArrayOf(0f, 0f)
            // Samples the transformed outline every 2 units of arc length, so an outline 10 units
            // long gives samples at 0, 2, 4, 6 and 8.
            for (i in 0..(len - 1).toInt() step 2) {
                val pos = point
                val offset = pm.getPosition(i.toFloat())
                pos[0] = offset.x
                pos[1] = offset.y
                ps.add(PointF(pos[0], pos[1]))
            }
            // The samples become a pen stroke with the ellipse's outline colour, alpha and scaled
            // stroke width, and Pen.split_v2 decides whether the cut applies and adds the pieces
            // to shapes.
            val baseWidth = getStrokeWidth() * (GraphUtils.autoShapeLineFactor - 0f)
            val info = PenInfo()
            info.color = color
            info.width = baseWidth
            info.alpha = alpha

            val actions = ArrayList<Action>()
            val action = PenAction()
            actions.add(action)

            val pen: Pen = Pen.createPen(
                panelManager!!.context, panelManager,
                info, ps, actions
            )
            needRemove = pen.split_v2(rect1, rect2, shapes)
        }
        return needRemove
    }
}
