/*
 * Provides the abstract base for the shapes drawn on a note panel, plus a companion factory that
 * turns an integer shape code into a configured tool or solid-figure subclass. Each shape keeps a
 * first, last and third point in its own local coordinates, along with a stroke width and a fill
 * mode. draw runs the base drawing and then the subclass drawPolygon, while rect() hands off to
 * the subclass polygonRect; the rectangleRect, lineRect and triangleRect helpers are there for
 * subclasses to call. Each helper combines moveMatrix with the stored shapeMatrix offset and scale
 * before it maps points. writeObject and readObject must keep exactly the same field order,
 * including a matrix marker, alpha and an optional JSON link record, and the arrow helpers build
 * arrowhead triangles by rotating vectors.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.polygon.ConePolygon
import com.britefen.note.paint.drawable.polygon.CubePolygon
import com.britefen.note.paint.drawable.polygon.CylinderPolygon
import com.britefen.note.paint.drawable.polygon.FrustumPolygon
import com.britefen.note.paint.drawable.polygon.HalfSpherePolygon
import com.britefen.note.paint.drawable.polygon.PyramidPolygon
import com.britefen.note.paint.drawable.polygon.RhombusPolygon
import com.britefen.note.paint.drawable.polygon.SpherePolygon
import com.britefen.note.paint.drawable.polygon.SquareFrustumPolygon
import com.britefen.note.paint.drawable.polygon.TrapeziumPolygon
import com.britefen.note.paint.drawable.polygon.TriangularPrismPolygon
import com.britefen.note.paint.drawable.polygon.TriangularPyramidPolygon
import com.britefen.note.paint.drawable.shapes.AxisTool
import com.britefen.note.paint.drawable.shapes.EllipseTool
import com.britefen.note.paint.drawable.shapes.WaveTool
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.postRotate
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A subclass must implement drawPolygon and polygonRect, and it needs a public constructor that
 * takes a PanelManager, because newInstance looks that constructor up by reflection.
 */
abstract class Polygon : ShapeMaterial {
    companion object {
        /**
         * These codes are the inputs to createPolygon and run from 0 to 24; MAX_POLYGON is one
         * past the last code.
         */
        const val RECTANGLE = 0        // 矩形
        const val CIRCLE = 1            // 圆形
        const val EQUILATERAL_TRIANGLE = 2    // 等边三角形
        const val RIGHT_TRIANGLE = 3        // 直角三角形
        const val LINE = 4                // 直线
        const val DASH_LINE = 5            // 虚线 Dash
        const val ARROW_LINE = 6    // 单箭头线
        const val BOTH_ARROW_LINE = 7    // 双箭头线
        const val SPHERE = 8    // 球体
        const val HALF_SPHERE = 9    // 半球体
        const val CYLINDER = 10        // 圆柱体
        const val FRUSTUM = 11        // 圆台
        const val CONE = 12            // 圆锥
        const val CUBE = 13            // 正方体
        const val SQUARE_FRUSTUM = 14        // 棱台
        const val TRIANGULAR_PRISM = 15        // 三棱柱
        const val TRIANGULAR_PYRAMID = 16        // 三棱锥
        const val PYRAMID = 17            // 四棱锥
        const val TRAPEZIUM = 18    // 梯形
        const val RHOMBUS = 19    // 菱形
        const val PENTAGRAM = 20    // 五角星
        const val BEZIER = 21           //B 贝塞尔线
        const val CROSS_AXIS = 22        // 十字坐标轴
        const val L_AXIS = 23            // L型坐标轴
        const val WAVE = 24            // 波浪型
        const val MAX_POLYGON = 25

        /**
         * ARROW_HEIGHT is the arrowhead length along the shaft and ARROW_HALT is its half-width
         * across it, both in dp before drawAL and drawBothAL scale them; LINE_WIDTH is the minimum
         * box span and the padding used by twoPointRect.
         */
        const val ARROW_HEIGHT = 11.0f
        const val ARROW_HALT = 5.0f
        const val LINE_WIDTH = 4.0f

        /**
         * The tool branches add placeholder points at the origin, and the number added sets the
         * vertex count: four for rectangles, three for the circle, triangles and Bezier, two for
         * lines, axes and wave, and ten for the pentagram. Solid figures are built with no points.
         * Any code without a branch, including MAX_POLYGON and negative values, falls to else and
         * gets the same four-point ShapeTool as RECTANGLE.
         */
        fun createPolygon(manager: PanelManager, type: Int): Polygon {
            return when (type) {
                RECTANGLE -> {
                    with(ShapeTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                CIRCLE -> {
                    with(EllipseTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                // Both triangle codes share one builder, and isEqualTriangle is true only for
                // EQUILATERAL_TRIANGLE.
                EQUILATERAL_TRIANGLE, RIGHT_TRIANGLE -> {
                    with(ShapeTool(manager)) {
                        isEqualTriangle = type == EQUILATERAL_TRIANGLE
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                LINE -> {
                    with(ShapeTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                DASH_LINE -> {
                    with(ShapeTool(manager)) {
                        dotted = true
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                ARROW_LINE -> {
                    with(ShapeTool(manager)) {
                        arrow = 1 // 单箭头
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                BOTH_ARROW_LINE -> {
                    with(ShapeTool(manager)) {
                        arrow = 2 // 双箭头
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                SPHERE -> {
                    SpherePolygon(manager)
                }

                HALF_SPHERE -> {
                    HalfSpherePolygon(manager)
                }

                CYLINDER -> {
                    CylinderPolygon(manager)
                }

                FRUSTUM -> {
                    FrustumPolygon(manager)
                }

                CONE -> {
                    ConePolygon(manager)
                }

                CUBE -> {
                    CubePolygon(manager)
                }

                SQUARE_FRUSTUM -> {
                    SquareFrustumPolygon(manager)
                }

                TRIANGULAR_PRISM -> {
                    TriangularPrismPolygon(manager)
                }

                TRIANGULAR_PYRAMID -> {
                    TriangularPyramidPolygon(manager)
                }

                PYRAMID -> {
                    PyramidPolygon(manager)
                }

                TRAPEZIUM -> {
                    TrapeziumPolygon(manager)
                }

                RHOMBUS -> {
                    RhombusPolygon(manager)
                }

                PENTAGRAM -> {
                    with(ShapeTool(manager)) {
                        // Ten placeholder vertices are added, and closePath joins the last vertex
                        // back to the first.
                        for (i in 0 until 10) this.addPoint(0f, 0f)
                        closePath = true
                        this
                    }
                }

                BEZIER -> {
                    with(BezierTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        // This `return` leaves createPolygon directly, which gives the same result
                        // as the branches that end by yielding `this`.
                        return this
                    }
                }

                CROSS_AXIS -> {
                    with(AxisTool(manager)) {
                        isCross = true
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                L_AXIS -> {
                    with(AxisTool(manager)) {
                        isCross = false
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                WAVE -> {
                    with(WaveTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }

                else -> {
                    // Fallback for unknown codes: a four-point ShapeTool, the same shape RECTANGLE
                    // produces.
                    with(ShapeTool(manager)) {
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        addPoint(0f, 0f)
                        this
                    }
                }
            }
        }

        /**
         * Takes the component-wise minimum and maximum of the three points with no padding. For
         * example, (0,5), (4,1) and (2,9) give left 0, top 1, right 4, bottom 9.
         */
        fun threePointRect(p1: PointF, p2: PointF, p3: PointF): Rect {
            var left = p1.x
            if (p2.x < left) left = p2.x
            if (p3.x < left) left = p3.x
            var top = p1.y
            if (p2.y < top) top = p2.y
            if (p3.y < top) top = p3.y
            var right = p1.x
            if (p2.x > right) right = p2.x
            if (p3.x > right) right = p3.x
            var bottom = p1.y
            if (p2.y > bottom) bottom = p2.y
            if (p3.y > bottom) bottom = p3.y
            return Rect(left, top, right, bottom)
        }

        /**
         * Works like threePointRect for two points, but also pads degenerate spans. For example,
         * the horizontal line (0,10)-(20,10) has height 0, which is below 4, so top becomes 7 and
         * bottom 13 before the LINE_WIDTH padding is added.
         */
        fun twoPointRect(p1: PointF, p2: PointF): Rect {
            var left = p1.x
            if (p2.x < left) left = p2.x
            var top = p1.y
            if (p2.y < top) top = p2.y
            var right = p1.x
            if (p2.x > right) right = p2.x
            var bottom = p1.y
            if (p2.y > bottom) bottom = p2.y
            // A span narrower than LINE_WIDTH grows by 3 on each side, so horizontal and vertical
            // lines still get a box with area that can be hit.
            if (right - left < LINE_WIDTH) {
                left -= 3f
                right += 3f
            }
            if (bottom - top < LINE_WIDTH) {
                top -= 3f
                bottom += 3f
            }
            var rect = Rect(left, top, right, bottom)
            // The value rectAddWidth returns is not used, and `rect` itself is returned, so only
            // changes that call makes to `rect` in place reach the caller.
            PanelUtils.rectAddWidth(rect, LINE_WIDTH)
            return rect
        }
    }

    /**
     * The copy receives the given manager and nothing else from this shape, so its points, width
     * and mode keep their defaults. getConstructor finds only public constructors.
     */
    override fun newInstance(manager: PanelManager): Material {
        // Polygon is abstract: the copy is the same subclass, made through its (PanelManager)
        // constructor
        return this::class.java.getConstructor(PanelManager::class.java).newInstance(manager)
    }

    /**
     * Uses the runtime subclass's simple name, so a CubePolygon reports "CubePolygon"; toString
     * turns a null simpleName into the text "null".
     */
    override fun getName(): String {
            return this::class.simpleName.toString()
        }

    constructor() : super()
    constructor(manager: PanelManager?) : super(manager)

    /**
     * Stroke width in shape-local units. prepareDraw maps it through the view matrix, and the
     * arrow, bounds and serialization code all read it.
     */
    open var width: Float = 2.0f

    override fun getStrokeWidth(): Float = width
    override fun setStrokeWidth(value: Float) {
            width = value
        }

    /**
     * In prepareDraw, 0 selects a filled paint and any other value selects a stroked outline.
     */
    var mode: Int = 0

    // 正图

    val first: PointF
        get() = mFirst

    /**
     * These accessors return the live PointF objects, not copies, so a caller that mutates one
     * reshapes the polygon.
     */
    val last: PointF
        get() = mLast

    val third: PointF
        get() = mThird

    val firstPoint: PointF
        get() = mFirst

    val lastPoint: PointF
        get() = mLast

    /**
     * Writes into the existing mFirst instead of replacing it, so references taken earlier through
     * first or firstPoint still track the point.
     */
    open fun setFirstPoint(x: Float, y: Float) {
        mFirst.x = x
        mFirst.y = y
    }

    open fun setLastPoint(x: Float, y: Float) {
        mLast.x = x
        mLast.y = y
    }

    /**
     * Shape-local vertices. writeObject stores only mFirst and mLast; mThird is not persisted.
     */
    protected var mFirst = PointF()
    protected var mLast = PointF()
    protected var mThird = PointF()

    /**
     * Written to and read back from the stream; outside code can read it, but only this class and
     * its subclasses can set it.
     */
    var type: Int = 0
        protected set

    /**
     * Starts true, and readObject sets it to false for every shape loaded from a stream.
     */
    var isBuilding: Boolean = true

    abstract fun drawPolygon(canvas: Canvas, shape: ShapeMatrix)
    abstract fun polygonRect(): Rect

    /**
     * The base draw runs first, so the polygon geometry is painted over whatever super.draw
     * paints.
     */
    override fun draw(
        canvas: Canvas,
        shape: ShapeMatrix
    ) {
        super.draw(canvas, shape)
        drawPolygon(canvas, shape)
    }

    /// PDF 输出 -------------------------------------------------------------------------------------------------------

    protected fun setupPdfContentByteDotted(
        canvas: PdfContentByte
    ) {
        val margin = 2.0f
        width
    }

    protected fun initPdfContentByte(canvas: PdfContentByte, height: Float, shape: ShapeMatrix) {
    }

    /**
     * The default writes nothing, so a subclass without an override adds no PDF content for this
     * shape.
     */
    open fun drawPolygonToPdf(
        canvas: PdfContentByte,
        height: Float,
        shape: ShapeMatrix
    ) {

    }

    /**
     * The page argument is not used; output goes entirely through drawPolygonToPdf.
     */
    open fun drawToPdf(
        canvas: PdfContentByte,
        height: Float,
        shape: ShapeMatrix,
        page: Page
    ) {
        drawPolygonToPdf(canvas, height, shape)
    }

    /**
     * Builds a local-to-screen matrix in two steps. rm applies the shape's own scale and then its
     * offset, and postConcat follows that with the view's scale and negated offset. Reading the
     * calls by their pre/post names: with shape scale 2 and offset 10, and view scale 0.5 and
     * offset 3, local x=4 becomes 0.5*(8+10)-3 = 6. The matrix only sizes the stroke here; the
     * canvas is not transformed.
     */
    protected fun prepareDraw(canvas: Canvas, shape: ShapeMatrix): Paint {
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val rm = Matrix()
        val mShapeMatrix = shapeMatrix

        rm.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        rm.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)

        val rm2 = Matrix()
        rm2.setTranslate(
            -shape.offsetX, -shape.offsetY
        )
        rm2.preScale(scaleX, scaleY)

        rm.postConcat(rm2)

        val p: Paint = Paint()   //创建画笔
        p.setAntiAlias(true)     //设置抗锯齿
        p.strokeCap = StrokeCap.Round
        // mapRadius scales the width by the combined factor, so width 2 stays 2 when the shape
        // scale of 2 meets a view scale of 0.5.
        val w = rm.mapRadius(width)
        p.strokeWidth = w  //设置画笔线条的宽度
        p.setColor(getColor())
        if (mode == 0) {
            p.style = PaintingStyle.Fill
        } else {
            p.style = PaintingStyle.Stroke    //设置空心
        }
        return p
    }

    /**
     * Tests the segment against the four edges of rect() and returns at the first hit. A segment
     * lying wholly inside the box touches no edge, so it returns false.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val rf = rect()
        var cross =
            PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.top, rf.left, rf.bottom)
        if (cross) return cross
        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.top, rf.right, rf.top)
        if (cross) return cross
        cross =
            PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.right, rf.top, rf.right, rf.bottom)
        if (cross) return cross
        cross =
            PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.bottom, rf.right, rf.bottom)
        return cross
    }

    /**
     * Overlap is judged only on the bounding rectangle, not on the actual outline.
     */
    override fun intersect(dst: Rect): Boolean {
        return PanelUtils.isRectImpact(dst, rect())
    }

    // 底图
    protected var baseFirst: PointF? = null
    /**
     * The base points are the snapshot rebuildPoints takes on its first call. Each later rebuild
     * maps from these originals, so successive matrices replace each other instead of compounding.
     */
    protected var baseLast: PointF? = null
    protected var baseThird: PointF? = null

    /**
     * Bounds the current three points, not the base snapshot, after applying moveMatrix and then
     * the shapeMatrix scale and offset; no stroke padding is added.
     */
    protected fun baseRect(): Rect {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.reset()
        val mShapeMatrix = shapeMatrix
        m2.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        m2.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        matrix.postConcat(m2)

        val r: Rect = threePointRect(mFirst, mLast, mThird)
        val rf1 = Rect()
        PanelUtils.rectToRectF(r, rf1, 0f)
        matrix.mapRect(rf1)
        return PanelUtils.rectFtoRect(rf1, Rect(), 0f)
    }
    /**
     * The first call copies the current points as the base. Every call then sets mFirst, mLast and
     * mThird to the base points mapped by the given matrix, so passing the identity restores the
     * original geometry.
     */
    open fun rebuildPoints(matrix: Matrix) {
        if (baseFirst == null) {
            baseFirst = PointF(mFirst)
            baseLast = PointF(mLast)
            baseThird = PointF(mThird)
        }

        // These locals give non-null views of the protected snapshot fields for the mapping below.
        val srcFirst = baseFirst ?: return
        val srcLast = baseLast ?: return
        val srcThird = baseThird ?: return

        // 将底点进行矩阵变换
        val pp = FloatArray(2)

        pp[0] = srcFirst.x
        pp[1] = srcFirst.y
        matrix.mapPoints(pp)

        mFirst.x = pp[0]
        mFirst.y = pp[1]

        pp[0] = srcLast.x
        pp[1] = srcLast.y
        matrix.mapPoints(pp)

        mLast.x = pp[0]
        mLast.y = pp[1]

        pp[0] = srcThird.x
        pp[1] = srcThird.y
        matrix.mapPoints(pp)

        mThird.x = pp[0]
        mThird.y = pp[1]
    }

    /**
     * Matrix transforms are ignored here; callers that move a polygon go through the ShapeMatrix
     * overload or rebuildPoints.
     */
    override fun transform(matrix: Matrix) {

    }

    override fun transform(shapeMatrix: ShapeMatrix) {
        // The new offset and scale are passed to shapeMatrix.set, and prepareDraw and the rect
        // helpers read them from there.
        this.shapeMatrix.set(shapeMatrix)
    }

    /**
     * Maps the axis box between mFirst and mLast and passes a stroke-based margin to rectFtoRect.
     * For example, width 2 with a combined scale of 2 turns offset 3 into 6, and the margin passed
     * is 3. Without a panel manager the offset is not scaled.
     */
    protected open fun rectangleRect(): Rect {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.reset()
        val mShapeMatrix = shapeMatrix
        m2.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        m2.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        matrix.postConcat(m2)

        val rf1 = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        matrix.mapRect(rf1)

        val rm = Rect()
        var offset = width + 1
        panelManager?.let {
            offset = matrix.mapRadius(offset)
        }
        return PanelUtils.rectFtoRect(rf1, rm, offset / 2)
    }

    /**
     * Bounds a two-point shape using twoPointRect's padded box mapped to view space. The fixed
     * margin of 3 is divided by the manager scale, so at scale 2 it becomes 1.5.
     */
    protected fun lineRect(): Rect {

        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.reset()
        val mShapeMatrix = shapeMatrix
        m2.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        m2.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        matrix.postConcat(m2)

        val r = twoPointRect(mFirst, mLast)
        val rf1 = Rect()
        PanelUtils.rectToRectF(r, rf1, 0f)
        matrix.mapRect(rf1)

        val rm = Rect()
        var offset = 3.0f

        panelManager?.let {
            offset /= it.scale
        }
        return PanelUtils.rectFtoRect(rf1, rm, offset)
    }

    /**
     * Maps the three points, finds the centre of their box, and post-rotates the matrix by `angle`
     * about that centre. It then maps the original local points again through the rotated matrix
     * and bounds the result.
     */
    protected fun triangleRect(): Rect {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.reset()
        val mShapeMatrix = shapeMatrix
        m2.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        m2.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        matrix.postConcat(m2)

        val p1: FloatArray = FloatArray(2)
        val p2: FloatArray = FloatArray(2)
        val p3: FloatArray = FloatArray(2)

        p1[0] = mFirst.x
        p1[1] = mFirst.y
        p2[0] = mLast.x
        p2[1] = mLast.y
        p3[0] = mThird.x
        p3[1] = mThird.y

        matrix.mapPoints(p1)
        matrix.mapPoints(p2)
        matrix.mapPoints(p3)

        var pf1 = PointF(p1[0], p1[1])
        var pf2 = PointF(p2[0], p2[1])
        var pf3 = PointF(p3[0], p3[1])

        var r = threePointRect(pf1, pf2, pf3)
        val cx = r.left + r.width / 2
        val cy = r.top + r.height / 2
        // The rotation has to come after the first mapping because its pivot is the mapped box
        // centre; reloading the points from local values below makes the rotation apply once, not
        // on top of the earlier mapping.
        matrix.postRotate(angle, cx, cy)

        p1[0] = mFirst.x
        p1[1] = mFirst.y
        p2[0] = mLast.x
        p2[1] = mLast.y
        p3[0] = mThird.x
        p3[1] = mThird.y

        matrix.mapPoints(p1)
        matrix.mapPoints(p2)
        matrix.mapPoints(p3)

        pf1 = PointF(p1[0], p1[1])
        pf2 = PointF(p2[0], p2[1])
        pf3 = PointF(p3[0], p3[1])
        r = threePointRect(pf1, pf2, pf3)

        var offset = 3

        panelManager?.let {
            // Integer arithmetic: 3/scale is truncated, so scale 2 gives 1 and scale 4 gives 0.
            offset = (offset / it.scale).toInt()
        }
        // The width is truncated before doubling. For example, width 2.7 with an offset of 1 pads
        // by 2*2+1 = 5.
        return PanelUtils.rectAddWidth(r, (width.toInt() * 2 + offset).toFloat())
    }

    override fun rect(): Rect {
        return polygonRect()
    }

    /**
     * Stream layout, which readObject mirrors: super fields, then first x,y and last x,y as
     * truncated ints, mode, stroke colour, fill colour, float width, type, the matrix marker, the
     * move matrix, alpha, a link flag or 0, and the JSON link string only when the flag is set.
     */
    override fun writeObject(out: NoteOutput): Boolean {
        super.writeObject(out)

        // mFirst is non-null, so this block always runs. Coordinates lose their fractional part,
        // so 3.7 is stored as 3.
        mFirst?.let {
            out.write(Utils.intToByteArray(it.x.toInt()))
            out.write(Utils.intToByteArray(it.y.toInt()))

        }
        mLast?.let {
            out.write(Utils.intToByteArray(it.x.toInt()))
            out.write(Utils.intToByteArray(it.y.toInt()))
        }

        out.write(Utils.intToByteArray(mode))
        val c = getColor()
        val fc = getFillColor()
        out.write(Utils.intToByteArray(c))
        out.write(Utils.intToByteArray(fc))
        out.write(Utils.floatToByte(width))
        Utils.writeToStream(type, out)
        // readObject looks for this marker to know that a move matrix and an alpha follow, instead
        // of a count of ShapeMatrix records.
        out.write(Utils.intToByteArray(0x0000007b)) //标记有matrix坐标
        saveMoveMatrix(out)
        Utils.writeToStream(alpha, out)
        // Writes noteLinkFlag() when link info exists and 0 otherwise; readObject compares the
        // value it reads against noteLinkFlag().
        Utils.writeToStream(if (_noteMaterialInfo != null) noteLinkFlag() else 0, out)

        if (_noteMaterialInfo != null) {
            val obj = _noteMaterialInfo
            val format = Json { }
            val s = obj?.let {
                format.encodeToString(NoteMaterialInfo.serializer().nullable, it)
            } ?: ""

            Utils.writeOutputStreamString(out, s)
        }

        return true
    }

    /**
     * Reads the fields in writeObject's order. Points come back as whole numbers, and loading
     * marks the shape as no longer building.
     */
    override fun readObject(`in`: NoteInput): Boolean {
        super.readObject(`in`)

        val rbs = ByteArray(4)
        mFirst?.x = Utils.readInputStreamInt(`in`, rbs).toFloat()
        mFirst?.y = Utils.readInputStreamInt(`in`, rbs).toFloat()
        mLast?.x = Utils.readInputStreamInt(`in`, rbs).toFloat()
        mLast?.y = Utils.readInputStreamInt(`in`, rbs).toFloat()
        mode = Utils.readInputStreamInt(`in`, rbs)
        setColor(Utils.readInputStreamInt(`in`, rbs))
        setFillColor(Utils.readInputStreamInt(`in`, rbs))
        this.width = Utils.readInputStreamFloat(`in`, rbs)
        type = Utils.readInputStreamInt(`in`, rbs)
        isBuilding = false
        // d picks the layout. Both -1 and the marker read a move matrix, and only the marker also
        // reads an alpha. Any other value is a count of ShapeMatrix records appended to
        // getShapeMatrixs(): for example, 2 reads two records, and 0 or a negative count reads
        // none.
        val d = Utils.readInputStreamInt(`in`, rbs)

        when (d) {
            -1, 0x0000007b -> {
                setMoveMatrix(`in`)
                if (d == 0x0000007b) {
                    var a = Utils.readInputStreamInt(`in`, rbs)
                    // Alpha is clamped to the range 0 to FULL_ALPHA, so out-of-range stored values
                    // cannot reach drawing.
                    if (a > PanelConstants.FULL_ALPHA)
                        a = PanelConstants.FULL_ALPHA
                    if (a < 0)
                        a = 0
                    alpha = a
                }
            }

            else -> {
                val mShapeMatrixs = getShapeMatrixs()
                var sm: ShapeMatrix? = null
                for (i in 0 until d) {
                    sm = ShapeMatrix()
                    sm.readObject(`in`)
                    mShapeMatrixs.add(sm)
                }
            }
        }
        // Runs after every branch, so the move matrix is reset however it was loaded.
        resetMoveMatrix()
        // 增加链接信息
        try {
            val hasLinks = Utils.readInputStreamInt(`in`, rbs)
            if (hasLinks == noteLinkFlag()) {
                val content = Utils.readInputStreamString(`in`)

                val format = Json {}
                _noteMaterialInfo = format.decodeFromString(NoteMaterialInfo.serializer(), content)

            } else if (hasLinks != 0) {
                `in`.seek(`in`.position - 4)
            }
        } catch (e: Exception) {
            XLog.error("steel pen no links info")
        }

        return true
    }

    override val isSupportNoteLink: Boolean
        get() = true

    /**
     * The head size is H along the shaft and L across it. It is converted from dp to pixels and
     * scaled by width/4, then by strokeWidth/width. For example, at density 1 with width and
     * strokeWidth both 4, H=11 and L=5, which gives a half-angle of atan(5/11) and barbs about
     * 12.08 long.
     */
    fun drawAL(
        canvas: Canvas?,
        sx: Float,
        sy: Float,
        ex: Float,
        ey: Float,
        paint: Paint,
        shape: ShapeMatrix?
    ): Rect {
        var ex = ex
        var ey = ey
        var H = ARROW_HEIGHT
        var L = ARROW_HALT
        panelManager?.let {
            H = Utils.dpiTopixel(it.context, H)
            L = Utils.dpiTopixel(it.context, L)
            H *= (width / 4)
            L *= (width / 4)
        }

        L = (L * paint.strokeWidth) / width
        H = (H * paint.strokeWidth) / width

        val points = ArrayList<PointF>()

        var x3 = 0f // 箭头两个点
        var y3 = 0f
        var x4 = 0f
        var y4 = 0f

        val awrad = atan(L / H) // 箭头半角
        val arraow_len = sqrt(L * L + H * H) // 箭头的长度
        // Rotating the shaft direction by plus and minus the half-angle and normalising to the
        // barb length gives vectors from the tip to each barb; subtracting them from the tip gives
        // the barb points.
        val arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len)
        val arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arraow_len)
        val x_3 = ex - arrXY_1[0] // (x3,y3)是第一端点
        val y_3 = ey - arrXY_1[1]
        val x_4 = ex - arrXY_2[0]  // (x4,y4)是第二端点
        val y_4 = ey - arrXY_2[1]

        x3 = x_3
        y3 = y_3
        x4 = x_4
        y4 = y_4

        val remain = 1 - width * 4 / Utils.pointDistance(sx, sy, ex, ey)
        val bx = ex
        val by = ey
        // 线段终点收回到箭头底边中点
        if (!x_3.isNaN() && !x_4.isNaN() && !y_3.isNaN() && !y_4.isNaN()) {
            ex = (x3 + x4) / 2
            ey = (y3 + y4) / 2
        }

        // 画三角形
        if (canvas != null) {
            // The shaft stops at the midpoint of the head's base, so its round cap does not stick
            // out past the tip.
            canvas.drawLine(sx, sy, ex, ey, paint)

            val triangle = androidx.compose.ui.graphics.Path()
            triangle.moveTo(bx, by)
            triangle.lineTo(x3, y3)
            triangle.lineTo(x4, y4)
            triangle.close()
            canvas.drawPath(triangle, paint)
        }

        // The returned bounds cover the start, the shortened end, the tip and both barbs; with a
        // null canvas the method only measures.
        points.add(PointF(sx, sy))
        points.add(PointF(ex, ey))
        points.add(PointF(bx, by))
        points.add(PointF(x3, y3))
        points.add(PointF(x4, y4))

        return PanelUtils.pointsToRect(points)
    }

    // 根据垂直点坐标及斜率求交
    private fun verticalIntersection(x1: Float, y1: Float, x2: Float, y2: Float, tx: Float, ty: Float): PointF {
        // Returns the foot of the perpendicular from (tx,ty) onto the line through the two points.
        // For example, the line through (0,0) and (1,1) with target (2,0) gives (1,1). The slope
        // divides by zero for vertical or horizontal lines.
        val k = (y1 - y2) / (x1 - x2)
        val x = (ty - y1 + k * x1 + tx / k) / (k + 1 / k)
        val y = y1 + k * (x - x1)
        return PointF(x, y)
    }

    ///
    /// 箭头的一部分，采用向量旋转得到箭头端点
    /// @param px 程序中坐标点的X的长度 或斜边长度
    /// @param py 程序中坐标点的Y的长度 或垂边长度
    /// @param ang 旋转的角度
    /// @param isChLen 是否改变长度
    /// @param  newLen 改变的新长度
    ///
    /// @return  点P绕O点逆时钟旋转Ang后度对应点的坐标 ,它的长度为newLen；isChLen为false时返回(0,0)
    fun rotateVec(px: Float, py: Float, ang: Float, isChLen: Boolean, newLen: Float): FloatArray {
        // Rotates counter-clockwise, then rescales to newLen. For example, (1,0) rotated by π/2
        // with newLen 5 gives (0,5); a zero-length input gives NaN.
        val rotated = FloatArray(2)
        // 矢量旋转函数，将(px,py)按逆时针方向旋转ang角度
        var vx = px * cos(ang) - py * sin(ang)
        var vy = px * sin(ang) + py * cos(ang)
        if (isChLen) {
            val d = sqrt(vx * vx + vy * vy)
            vx = vx / d * newLen
            vy = vy / d * newLen
            rotated[0] = vx
            rotated[1] = vy
        }
        return rotated
    }

    /**
     * Uses the same sizing as drawAL but draws a head at each end. The shaft joins the midpoints
     * of the two heads' bases and is drawn after both heads. The returned bounds cover the six
     * head points.
     */
    fun drawBothAL(
        canvas: Canvas?,
        sx: Float,
        sy: Float,
        ex: Float,
        ey: Float,
        paint: Paint,
        shape: ShapeMatrix?
    ): Rect {
        var H = ARROW_HEIGHT
        var L = ARROW_HALT
        panelManager?.let {
            H = Utils.dpiTopixel(it.context, H)
            L = Utils.dpiTopixel(it.context, L)
            H *= width / 4
            L *= width / 4
        }

        L = (L * paint.strokeWidth) / width
        H = (H * paint.strokeWidth) / width

        var x3 = 0f  // 箭头两个点
        var y3 = 0f
        var x4 = 0f
        var y4 = 0f

        val awrad = atan(L / H) // 箭头半角
        val arraow_len = sqrt(L * L + H * H) // 箭头的长度

        var arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len)
        var arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arraow_len)

        var x_3 = ex - arrXY_1[0] // (x3,y3)是第一端点
        var y_3 = ey - arrXY_1[1] // (x3,y3)是第一端点
        var x_4 = ex - arrXY_2[0] // (x4,y4)是第二端点
        var y_4 = ey - arrXY_2[1] // (x4,y4)是第二端点

        x3 = x_3
        y3 = y_3
        x4 = x_4
        y4 = y_4


        // 画箭头
        var triangle = androidx.compose.ui.graphics.Path()
        triangle.moveTo(ex, ey)
        triangle.lineTo(x3, y3)
        triangle.lineTo(x4, y4)
        // The end head's base midpoint is saved here, before x3, y3, x4 and y4 are overwritten for
        // the start head.
        val lex = (x3 + x4) / 2
        val ley = (y3 + y4) / 2
        triangle.close()
        val points = ArrayList<PointF>()
        points.add(PointF(ex, ey))
        points.add(PointF(x3, y3))
        points.add(PointF(x4, y4))

        if (canvas != null) canvas.drawPath(triangle, paint)

        arrXY_1 = rotateVec(sx - ex, sy - ey, awrad, true, arraow_len)
        arrXY_2 = rotateVec(sx - ex, sy - ey, -awrad, true, arraow_len)

        x_3 = sx - arrXY_1[0] // (x3,y3)是第一端点
        y_3 = sy - arrXY_1[1] // (x3,y3)是第一端点
        x_4 = sx - arrXY_2[0] // (x4,y4)是第二端点
        y_4 = sy - arrXY_2[1] // (x4,y4)是第二端点

        x3 = x_3
        y3 = y_3
        x4 = x_4
        y4 = y_4


        // 画箭头
        triangle = androidx.compose.ui.graphics.Path()
        triangle.moveTo(sx, sy)
        triangle.lineTo(x3, y3)
        triangle.lineTo(x4, y4)
        triangle.close()

        points.add(PointF(sx, sy))
        points.add(PointF(x3, y3))
        points.add(PointF(x4, y4))

        if (canvas != null) canvas.drawPath(triangle, paint)

        val lsx = (x3 + x4) / 2
        val lsy = (y3 + y4) / 2

        if (canvas != null) canvas.drawLine(lsx, lsy, lex, ley, paint)

        return PanelUtils.pointsToRect(points)
    }


    /**
     * Converts a copy of the bounds to screen coordinates and asks whether the lasso region
     * contains the whole box.
     */
    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    /**
     * Polygons report that they cannot be rotated but can be filled; mode then chooses between
     * fill and stroke in prepareDraw.
     */
    override fun isRotatable(): Boolean {
        return false
    }

    override fun isFillable(): Boolean {
        return true
    }
}
