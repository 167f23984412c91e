package com.britefen.note.paint.drawable

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.color
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.getAlphaAbs
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A shape made of straight segments between its points: a line (2 points), a triangle (3), a
 * rectangle (4) or the pentagram (10). A two-point line can be dashed or carry one or two arrow
 * heads. Stored after the Polygon fields as a ShapeToolInfo string followed by the points.
 */
open class ShapeTool : Polygon {
    constructor() : super()
    constructor(manager: PanelManager) : super(manager)

    override fun newInstance(manager: PanelManager): Material {
        return ShapeTool()
    }

    val points = ArrayList<PointF>()

    // Untransformed copy of the points, taken by the first rebuildPoints.
    var basePoints: ArrayList<PointF>? = null

    // Where the drag started; setLastPoint lays the points out between it and the finger.
    var startPoint: PointF? = null

    var dotted = false
    var closePath = false
    // 0 no arrow, 1 arrow at the last point, 2 arrows at both ends.
    var arrow = 0
    var square = false
    var isEqualTriangle = false

    override val isMark: Boolean
        get() = alpha < PanelConstants.FULL_ALPHA

    override fun setMarkBottom(b: Boolean) {
        isBottom = b
    }

    fun addPoint(x: Float, y: Float) {
        points.add(PointF(x, y))
    }

    fun pointSize(): Int {
        return points.size
    }

    fun getPoint(index: Int): PointF? {
        return points.getOrNull(index)
    }

    open fun setPoint(index: Int, x: Float, y: Float) {
        val p = points.getOrNull(index) ?: return
        p.x = x
        p.y = y
    }

    fun hasFillColor(): Boolean {
        return getFillColor() != Colors.TRANSPARENT
    }

    override fun setFirstPoint(x: Float, y: Float) {
        super.setFirstPoint(x, y)
        startPoint = PointF(x, y)
    }

    /**
     * Lays the points out on the box from startPoint to (x, y): a line joins the two, a triangle
     * and a rectangle fill the box, and the pentagram is inscribed in it.
     */
    override fun setLastPoint(x: Float, y: Float) {
        super.setLastPoint(x, y)
        val start = startPoint ?: return
        if (pointSize() == 2) {
            setPoint(0, start.x, start.y)
            setPoint(1, x, y)
            return
        }
        val l = minOf(start.x, x)
        val t = minOf(start.y, y)
        val r = maxOf(start.x, x)
        val b = maxOf(start.y, y)
        when (pointSize()) {
            3 -> {
                closePath = true
                if (isEqualTriangle) {
                    // The base is the box width and the apex sits above its middle.
                    setPoint(0, (l + r) / 2, b - (r - l) * sqrt(3f) / 2)
                    setPoint(1, l, b)
                    setPoint(2, r, b)
                } else {
                    // The right angle is at the bottom-left corner.
                    setPoint(0, l, t)
                    setPoint(1, l, b)
                    setPoint(2, r, b)
                }
            }

            4 -> {
                closePath = true
                setPoint(0, l, t)
                setPoint(1, r, t)
                setPoint(2, r, b)
                setPoint(3, l, b)
            }

            10 -> {
                // Outer and inner vertices alternate every 36 degrees from the top; the inner
                // radius is sin 18 / sin 126 of the outer one.
                val cx = (l + r) / 2
                val cy = (t + b) / 2
                val inner = (sin(PI / 10) / sin(PI * 7 / 10)).toFloat()
                for (i in 0 until 10) {
                    val k = if (i % 2 == 0) 1f else inner
                    val a = -PI / 2 + i * PI / 5
                    setPoint(i, cx + (r - l) / 2 * k * cos(a).toFloat(), cy + (b - t) / 2 * k * sin(a).toFloat())
                }
            }
        }
    }

    /**
     * Move matrix, then this shape's own offset and scale.
     */
    protected fun rectMatrix(): Matrix {
        val matrix = Matrix()
        val m2 = Matrix()
        matrix.postConcat(moveMatrix)
        m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(m2)
        return matrix
    }

    /**
     * The outline paint, stroke width mapped by matrix; dashes follow the mapped width.
     */
    open fun getPaint(matrix: Matrix): Paint {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.setColor(getColor())
        paint.alpha = getAlphaAbs(alpha)
        paint.style = PaintStyle.STROKE
        paint.strokeCap = if (square) StrokeCap.Butt else StrokeCap.Round
        paint.strokeJoin = StrokeJoin.Round
        paint.strokeWidth = matrix.mapRadius(getStrokeWidth())
        if (dotted) {
            val dash = paint.strokeWidth * 2
            paint.pathEffect = PathEffect.dashPathEffect(floatArrayOf(dash, dash * 1.5f), 0f)
        }
        return paint
    }

    /**
     * The segments through the points, closed when closePath is set; raw leaves them untransformed.
     */
    open fun getPath(raw: Boolean = false): Path {
        val path = Path()
        if (points.isEmpty()) return path
        path.moveTo(points.first().x, points.first().y)
        for (i in 1 until points.size) {
            path.lineTo(points[i].x, points[i].y)
        }
        if (closePath) path.close()
        if (!raw) path.transform(rectMatrix())
        return path
    }

    fun drawArrow(canvas: Canvas?, sx: Float, sy: Float, ex: Float, ey: Float, paint: Paint, shape: ShapeMatrix?): Rect {
        return drawAL(canvas, sx, sy, ex, ey, paint, shape)
    }

    /**
     * darken draws with BlendMode.Darken, as marks drawn under other content are.
     */
    open fun draw(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
        if (pointSize() < 2) return
        val matrix = rectMatrix()
        val m2 = Matrix()
        m2.setTranslate(-shape.offsetX, -shape.offsetY)
        m2.preScale(shape.scaleX, shape.scaleY)
        matrix.postConcat(m2)
        val paint = getPaint(matrix)
        if (darken) paint.blendMode = androidx.compose.ui.graphics.BlendMode.Darken
        if (isSelected()) setSelectedPaint(panelManager?.context, paint, getColor())

        if (arrow != 0 && pointSize() == 2) {
            val pp = floatArrayOf(points[0].x, points[0].y, points[1].x, points[1].y)
            matrix.mapPoints(pp)
            // The heads are filled triangles; the shaft keeps the stroke.
            paint.style = PaintStyle.FILL_AND_STROKE
            if (arrow == 2) drawBothAL(canvas, pp[0], pp[1], pp[2], pp[3], paint, shape)
            else drawAL(canvas, pp[0], pp[1], pp[2], pp[3], paint, shape)
            return
        }

        val path = getPath(true)
        path.transform(matrix)
        val p2 = createPaint(paint)
        val fillColor = getFillColor()
        if (closePath && fillColor != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL
            paint.pathEffect = null
            // The shape's alpha replaces the fill's top byte.
            paint.color = (alpha shl 24 or (fillColor and 0xffffff)).color
            canvas.drawPath(path, paint)
        }
        canvas.drawPath(path, p2)
    }

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        draw(canvas, shape, false)
    }

    /**
     * Bounds of the points outset by the stroke width, with the arrow heads measured in, mapped to
     * the page.
     */
    override fun polygonRect(): Rect {
        if (points.isEmpty()) return Rect()
        val rf = Rect(points[0].x, points[0].y, points[0].x, points[0].y)
        for (p in points) rf.union(p.x, p.y)
        if (arrow != 0 && pointSize() == 2) {
            val paint = Paint()
            paint.strokeWidth = width
            val a = points[0]
            val b = points[1]
            rf.union(if (arrow == 2) drawBothAL(null, a.x, a.y, b.x, b.y, paint, null) else drawAL(null, a.x, a.y, b.x, b.y, paint, null))
        }
        rf.outset(getStrokeWidth())
        rectMatrix().mapRect(rf)
        return rf
    }

    /**
     * The first call copies the points as a base; later calls map from that base, so repeated
     * transforms don't compound.
     */
    override fun rebuildPoints(matrix: Matrix) {
        if (basePoints == null) {
            basePoints = ArrayList()
            for (p in points) basePoints!!.add(PointF(p))
        }
        points.clear()
        val pp = floatArrayOf(0f, 0f)
        for (p in basePoints!!) {
            pp[0] = p.x
            pp[1] = p.y
            matrix.mapPoints(pp)
            points.add(PointF(pp[0], pp[1]))
        }
    }

    /**
     * Samples the outline every 2 units into a pen stroke and lets the pen split it.
     */
    open fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
        val panelManager = this.panelManager ?: return false
        if (pointSize() < 2) return false
        val r3 = Rect(rect1)
        r3.union(rect2)
        PanelUtils.rectAddWidth(r3, getStrokeWidth() / 3)
        val r = rect()
        if (!r.contains(r3) && !r3.contains(r) && !Rect.intersects(r, r3)) return false
        val ps = ArrayList<PointF>()
        val pm = PathMeasure()
        pm.setPath(getPath(), false)
        val length = pm.length
        var d = 0f
        while (d <= length) {
            val o = pm.getPosition(d)
            ps.add(PointF(o.x, o.y))
            d += 2f
        }
        val info = PenInfo()
        info.color = getColor()
        info.width = getStrokeWidth() * GraphUtils.autoShapeLineFactor
        info.alpha = alpha
        val actions = ArrayList<Action>()
        actions.add(com.britefen.note.paint.action.PenAction())
        val pen = Pen.createPen(panelManager.context, panelManager, info, ps, actions)
        return pen.split_v2(rect1, rect2, shapes)
    }

    override fun writeObject(out: NoteOutput): Boolean {
        super.writeObject(out)
        val info = ShapeToolInfo()
        info.width = width
        info.color = getColor()
        info.fillColor = getFillColor()
        info.dotted = dotted
        info.closePath = closePath
        info.alpha = alpha
        info.pointSize = pointSize()
        info.square = square
        info.bottom = isBottom
        info.arrow = arrow
        Utils.writeOutputStreamString(out, Utils.gsonToString(info))
        for (p in points) {
            Utils.writeToStream(p.x, out)
            Utils.writeToStream(p.y, out)
        }
        return true
    }

    override fun readObject(`in`: NoteInput): Boolean {
        super.readObject(`in`)
        val info = Utils.stringToGson(Utils.readInputStreamString(`in`), ShapeToolInfo())
        dotted = info.dotted
        closePath = info.closePath
        square = info.square
        isBottom = info.bottom
        arrow = info.arrow
        val buf = ByteArray(4)
        points.clear()
        for (i in 0 until info.pointSize) {
            val x = Utils.readInputStreamFloat(`in`, buf)
            points.add(PointF(x, Utils.readInputStreamFloat(`in`, buf)))
        }
        return true
    }
}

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
