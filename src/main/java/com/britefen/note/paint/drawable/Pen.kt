/*
 * Represents one freehand ink stroke as a list of points, turns those points into a drawable Path
 * through PathHelp, and keeps a rect for each point; the union of those rects is the stroke's
 * bound. The hit tests and drawing call checkBuild first. When built is false, as it is after
 * readObject or free, checkBuild rebuilds the path and rects under a lock on mInfo. Transforms map
 * the snapshot in mBasePoints through a matrix and replace mPoints, so each transform starts from
 * the stroke as it was before the first one. split_v2 cuts the stroke into new Pen pieces around
 * an erase area. writeObject and readObject store the info, points, times and optional link data
 * in a versioned binary layout.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.PointerEventType

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.postRotate
import com.britefen.note.paint.postScale
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.postTranslate
import com.britefen.note.paint.toRect
import com.britefen.note.paint.transform
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.misc.ByteBuffer
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathHelp
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.contains
import com.britefen.note.paint.utils.createFrom
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.synchronized_

import kotlin.math.min

/**
 * 画笔
 */
open class Pen(manager: PanelManager? = null) : Material(manager) {

    /**
     * Plain x/y holder. Pen itself stores its points as PenDataPoint.
     */
    class PenPoint {
        var x: Float = 0f
        var y: Float = 0f
    }

    /**
     * writeObject writes this first as the stream version. readObject compares the version it
     * reads against fixed thresholds to decide which fields follow.
     */
    val serialVersionUID = 20210812L
    /**
     * Built from mPoints by PathHelp. Readers take copies through Path.createFrom rather than
     * handing this instance out.
     */
    var mPath: Path? = null

    val MARKPEN_ALPHA = 120

    /**
     * Backing fields for startTime and endTime. readObject restores them only for newer stream
     * versions.
     */
    var _startTime: Int = 0
    var _endTime: Int = 0

    /**
     * 画笔信息
     */
    protected open var mInfo: PenInfo = PenInfo()

    /**
     * 绘制点的坐标
     */
    private var mPoints: MutableList<PenDataPoint>? = null
    /**
     * Filled once, on the first buildPath(matrix) call, with the points as they were then. Later
     * transforms map these points instead of the current ones.
     */
    var mBasePoints: MutableList<PenDataPoint>? = null // 变换前的点
    /**
     * Captured together with mBasePoints. Each transform sets the width to this value mapped
     * through the transform matrix.
     */
    protected var basePenStroke = 2f // 变换前的画笔大小
    /**
     * Cached union of the point rects. rect() treats an empty bound as not yet computed and
     * derives it again.
     */
    var mBound: Rect? = null

    @Suppress("MemberVisibilityCanBePrivate")
    private val pathRect = Rect()
    /**
     * False means mPath and the point rects are stale, so checkBuild rebuilds them before use.
     */
    open var built = true

    /**
     * When set, draw paints at full alpha instead of mInfo.alpha.
     */
    private var cover = false

    private var canCover = true

    /**
     * Runs before any secondary constructor body, so every Pen starts with an empty point list and
     * an empty bound.
     */
    init {
        init()
    }

    override fun getStrokeWidth(): Float = mInfo.width
    override fun setStrokeWidth(w: Float) {
            this.mInfo.width = w
        }

    override var alpha: Int
        get() = mInfo.alpha
        set(a) {
            this.mInfo.alpha = a
        }

    /**
     * Forces the alpha byte to opaque, so a stored color of 0x123456 is returned as 0xFF123456.
     * Transparency is carried separately in mInfo.alpha.
     */
    override fun getColor(): Int = mInfo.color or 0xff000000.toInt()
    override fun setColor(color: Int) {
            this.mInfo.color = color
        }

    open var startTime: Int
        get() = _startTime
        set(startTime) {
            _startTime = startTime
        }

    open var endTime: Int
        get() = _endTime
        set(endTime) {
            _endTime = endTime
        }

    /**
     * The setter copies the fields into the existing mInfo. It keeps the same instance, which
     * checkBuild also locks on.
     */
    open var penInfo: PenInfo
        get() = mInfo
        set(info) {
            mInfo.set(info)
        }

    override fun isCover(): Boolean = cover
    override fun setCover(c: Boolean) {
            cover = c
        }

    override var isCanCover: Boolean
        get() = canCover
        set(c) {
            canCover = c
        }

    override var isBottom: Boolean
        get() = mInfo.bottom
        set(b) {
            mInfo.bottom = b
        }

    override fun isRotatable(): Boolean = true

    override val isSupportNoteLink: Boolean
        get() = true

    open val pointCount: Int
        get() = if (mPoints != null) {
            mPoints!!.size
        } else 0

    open fun Pen() {
        init()
    }

    /**
     * Copies the given actions into the material's action list and the info into mInfo. init()
     * then replaces the point list and bound with fresh empty ones.
     */
    constructor(
        manager: PanelManager,
        info: PenInfo,
        actions: MutableList<Action>
    ) : this(manager) {
        this.getActions().clear()
        this.getActions().addAll(actions)
        mInfo.set(info)
        init()
    }

    /**
     * Keeps the given path as mPath but starts with no points. Because built stays true,
     * checkBuild leaves this path in place until something clears built.
     */
    constructor(manager: PanelManager, path: Path, info: PenInfo) : this(manager) {
        mPath = path
        mInfo.set(info)
        init()
    }

    private fun init() {
        mBound = Rect()
        mPoints = mutableListOf()
    }

    /**
     * Returns a blank Pen tied to the given manager, without copying points or info.
     */
    override fun newInstance(manager: PanelManager): Material {
        return Pen(manager)
    }

    /**
     * Intersects the two infinite lines and accepts the crossing point only if it lies within both
     * segments' x and y ranges, with one unit of slack on each side. Parallel or collinear lines
     * give a zero determinant and count as not crossing. The cross products and the crossing
     * coordinates are truncated to whole numbers, so the test is only accurate to about one unit.
     */
    open fun isIntersection(
        line0sx: Float, line0sy: Float, line0ex: Float, line0ey: Float,
        line1sx: Float, line1sy: Float, line1ex: Float, line1ey: Float
    ): Boolean {
        var localResult = false
        val det = ((line0sx - line0ex) * (line1sy - line1ey)
                - (line0sy - line0ey) * (line1sx - line1ex)).toLong()
        if (det != 0L) {
            val cross0 = (line0sx * line0ey - line0sy * line0ex).toLong()
            val cross1 = (line1sx * line1ey - line1sy * line1ex).toLong()
            // This is the x of the crossing point of the two infinite lines. For (0,0)-(10,10)
            // against (0,10)-(10,0): the determinant is -200, cross0 is 0 and cross1
            // is -100, which gives x = 5. The y below is also 5.
            val crossX = ((cross0 * (line1sx - line1ex) - cross1 * (line0sx - line0ex))
                    / det).toInt()
            // crossX must fall inside both segments' x range widened by 1. crossY is computed only
            // when this holds.
            if (crossX + 1 >= min(line0sx, line0ex) && crossX - 1 <= Math.max(line0sx, line0ex)
                && crossX + 1 >= min(line1sx, line1ex) && crossX - 1 <= Math.max(line1sx, line1ex)
            ) {
                var crossY = 0
                crossY = ((cross0 * (line1sy - line1ey) - cross1 * (line0sy - line0ey))
                        / det).toInt()
                return (crossY + 1 >= min(line0sy, line0ey) && crossY - 1 <= Math.max(
                    line0sy,
                    line0ey
                )
                        && crossY + 1 >= min(line1sy, line1ey) && crossY - 1 <= Math.max(
                    line1sy,
                    line1ey
                ))
            }
            localResult = false
        } else {
            localResult = false
        }
        return localResult
    }

    /**
     * Same test as the Float overload, applied to integer coordinates.
     */
    open fun isIntersection(
        line0sx: Int, line0sy: Int, line0ex: Int, line0ey: Int,
        line1sx: Int, line1sy: Int, line1ex: Int, line1ey: Int
    ): Boolean {
        var localResult = false
        val det = ((line0sx - line0ex) * (line1sy - line1ey) - (line0sy - line0ey) * (line1sx - line1ex)).toLong()
        if (det != 0L) {
            val cross0 = (line0sx * line0ey - line0sy * line0ex).toLong()
            val cross1 = (line1sx * line1ey - line1sy * line1ex).toLong()
            val crossX = ((cross0 * (line1sx - line1ex) - cross1 * (line0sx - line0ex)) / det).toInt()
            if (crossX + 1 >= min(line0sx, line0ex) && crossX - 1 <= Math.max(line0sx, line0ex)
                && crossX + 1 >= min(line1sx, line1ex) && crossX - 1 <= Math.max(line1sx, line1ex)
            ) {
                var crossY = 0
                crossY = ((cross0 * (line1sy - line1ey) - cross1 * (line0sy - line0ey)) / det).toInt()
                return (crossY + 1 >= min(line0sy, line0ey) && crossY - 1 <= Math.max(
                    line0sy,
                    line0ey
                )
                        && crossY + 1 >= min(line1sy, line1ey) && crossY - 1 <= Math.max(
                    line1sy,
                    line1ey
                ))
            }
            localResult = false
        } else {
            localResult = false
        }
        return localResult
    }

    /**
     * Returns true as soon as any stored point lies inside region after being converted to screen
     * coordinates through the panel manager. Only the points themselves are tested, not the
     * segments between them.
     */
    override fun intersectRegion(region: Path): Boolean {
        checkBuild()
        if (panelManager == null) return false
        if (mPath == null) return false
        if (mPoints == null) return false
        var pd: PenDataPoint?
        val points = FloatArray(2)
        val size = mPoints?.size ?: 0
        for (i in 0 until size) {
            pd = mPoints?.get(i)
            if (pd != null) {
                points[0] = panelManager!!.toScreenPosX(pd.x)
                points[1] = panelManager!!.toScreenPosY(pd.y)
                if (region.contains(points[0], points[1])) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Counts the stroke as enclosed when its screen-space points are inside region. A stroke with
     * more than 5 points may have up to 3 points outside. Example: 10 points with 3 outside gives
     * true, and with 4 outside gives false. A 5-point stroke fails on its first outside point, and
     * an empty stroke gives false.
     */
    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        checkBuild()
        if (mPath == null) return false
        if (mPoints == null) return false
        var pd: PenDataPoint?
        var x = 0f
        var y = 0f
        val size = mPoints?.size ?: 0
        var missPoint = if (size > 5) 3 else 0
        for (i in 0 until size) {
            pd = mPoints?.get(i)
            if (pd != null) {
                x = manager.toScreenPosX(pd.x).toFloat()
                y = manager.toScreenPosY(pd.y).toFloat()
                val contain = region.contains(x, y)
                if (!contain) {
                    if (missPoint == 0) {
                        return false
                    }
                    missPoint--
                }
            }
        }
        return size > 0
    }

    /**
     * Treats each pair of consecutive points as a segment and reports whether any of them crosses
     * (x1,y1)-(x2,y2). Coordinates are compared as stored, with no screen conversion. Fewer than
     * two points gives false.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        checkBuild()
        if (mPoints == null) return false
        var pd = mPoints?.getOrNull(0) ?: return false
        val size = mPoints?.size ?: 0
        var xx1 = x1
        var yy1 = y1
        var xx2 = x2
        var yy2 = y2
        if (size < 2) return false
        var lx = pd.x
        var ly = pd.y
        for (i in 1 until size) {
            pd = mPoints?.getOrNull(i) ?: return false
            if (isIntersection(lx, ly, pd.x, pd.y, xx1, yy1, xx2, yy2)) return true
            lx = pd.x
            ly = pd.y
        }
        return false
    }

    /**
     * The lock on mInfo keeps two callers from rebuilding at once. buildPathAll sets built back to
     * true.
     */
    private fun checkBuild() {
        synchronized_(mInfo) {
            if (!built) {
                buildPathAll(true)
            }
        }
    }

    /**
     * True when this stroke's bound, as returned by rect(), lies inside rect.
     */
    override fun containInRect(rect: Rect): Boolean {
        checkBuild()
        return rect.contains(rect())
    }

    /**
     * 以r1,r2所围成的区域作为交集找出所有的笔迹
     */
    @Throws(Exception::class)
    open fun split_v2(rect1: Rect, rect2: Rect, pens: MutableList<Material>): Boolean {
        // Cuts the stroke where it passes through the area formed by rect1 and rect2, and adds the
        // surviving pieces to pens as new Pens. Both rects are first widened by a third of the
        // stroke width, truncated to an int: width 9 widens by 3 and width 2 by 0. Points whose
        // rect misses the area are copied as they are. Every other segment is sampled once per
        // unit of its length, and a sample inside the area closes the current piece. Returns true
        // if any segment was sampled, even when no piece was produced.
        checkBuild()
        var split = false
        if (panelManager == null) return false
        // The first piece keeps a copy of this stroke's actions. Pieces started after a cut get an
        // empty action list.
        var pen = Pen(panelManager!!, mInfo, ArrayList(getActions()))
        val msw = (mInfo.width / 3).toInt()
        val r1 = Rect(rect1)
        val r2 = Rect(rect2)
        PanelUtils.rectAddWidth(r1, msw.toFloat())
        PanelUtils.rectAddWidth(r2, msw.toFloat())
        if (mPoints == null) return false
        val size = mPoints!!.size
        if (size <= 0) {
            return false
        }
        var last = FloatArray(2)
        var linea = 0f
        var distance = 0f
        val r3 = Rect()
        r3.union(r1)
        r3.union(r2)
        // A sample counts as inside when it falls in the region built from r1 and r2, or in r3,
        // the rectangle enclosing both.
        val region = PanelUtils.rectToRegion(r1, r2)
        var path: Path? = null
        val pm = PathMeasure()
        val points = mPoints ?: return false
        if (points.size < 1) return false
        val firstPdp = points[0]
        // The first point goes into the first piece without being tested against the area.
        // addPoint skips it if it has no rect.
        pen.addPoint(firstPdp)
        var pd: PenDataPoint
        for (i in 1 until size) {
            pd = points.getOrNull(i) ?: continue
            val pdRect = pd.rect ?: continue
            if (!PanelUtils.isRectIntersectRegion(pdRect, region) && pd.rect?.intersect(r3) == null) {
                // An empty piece gets a fresh point with an empty rect. A non-empty piece shares
                // the original point object, rect included.
                if (pen.pointCount == 0) pen.addPoint(pd.x, pd.y, Rect(), null) else pen.addPoint(pd)
                continue
            }
            path = Path()
            if (i >= 1) {
                val tmpPd = points[i - 1]
                path.moveTo(tmpPd.x, tmpPd.y)
                path.lineTo(pd.x, pd.y)
            }
            pm.setPath(path, false)
            split = true
            // The length is truncated. A segment shorter than one unit produces no samples, so
            // nothing from it is added.
            val length = pm.length.toInt()
            var cut = false
            for (p in 0 until length) {
                val point = pm.getPosition(p.toFloat())
                if (region.contains(point.x, point.y) || r3.contains(point.x, point.y)) {
                    if (pen.pointCount == 0) {
                        continue
                    }
                    cut = true
                    val pen1: Pen
                    // If the very first sample of the first segment hits the area while the piece
                    // holds only the start point, that point is discarded instead of emitting a
                    // one-point piece.
                    if (pen.pointCount == 1 && p == 0 && i == 1) {
                        pen1 = Pen(panelManager!!, mInfo, ArrayList())
                    } else {
                        // Otherwise the hit position ends the current piece. The piece gets its
                        // path built and its bound emptied so rect() recomputes it, and a new
                        // empty piece follows.
                        pen.addPoint(point.x, point.y, Rect(), null)
                        pen.buildPathAll(false)
                        pen.mBound?.setEmpty()
                        pens.add(pen)
                        pen1 = Pen(panelManager!!, mInfo, ArrayList())
                    }
                    pen = pen1
                } else {
                    // The last sample of an outside segment appends the segment's real end point.
                    if (p >= length - 1) {
                        pen.addPoint(pd.x, pd.y, Rect(), null)
                    } else if (cut || pen.pointCount == 0) {
                        cut = false
                        val lpd = points[i - 1]
                        pen.addPoint(point.x, point.y, Rect(), null)
                        linea = lpd.x - point.x
                        val last1 = pm.getPosition(pm.length)
                        distance = last1.x - lpd.x
                        if (linea > 0 && distance > 0 || linea < 0 && distance < 0) {
                            pen.addPoint(pd.x, pd.y, Rect(), null)
                        }
                    }
                }
            }
        }
        // A trailing piece with only one point is dropped.
        if (pen.pointCount > 1) {
            pen.buildPathAll(false)
            pen.mBound?.setEmpty()
            pens.add(pen)
        }
        return split
    }

    open fun split(r1: Rect?, r2: Rect?, pens: MutableList<Pen>): Boolean {
        var split = false
        return false
    }

    /**
     * Rebuilds mPath and every point's rect from a copy of mPoints taken under a lock on that
     * list. PathHelp receives the first point as a down event, the last as up and the rest as
     * moves; a one-point stroke gets only a down. Every point gets a new rect. Each point but the
     * first is filled by pointsToRect with padding of half the stroke width, truncated, plus 3:
     * width 5 gives 2 + 3 = 5. The first point's rect stays empty. mBound becomes the union of the
     * rects, and built is set true.
     */
    open fun buildPathAll(force: Boolean) {
        if (mBound == null) {
            mBound = Rect()
        }
        val source = mPoints ?: return
        synchronized_(source) {
            // The copy shares the PenDataPoint objects, so the rects assigned below land on the
            // points in mPoints.
            val points = ArrayList(source)
            val ai = points.size
            val rect = mBound!!
            rect.setEmpty()
            val help = PathHelp(getStrokeWidth())
            var action = PointerEventType.Unknown
            var pointData: PenDataPoint?
            if (points.isNotEmpty()) {
                for (i in 0 until ai) {
                    pointData = points.getOrNull(i) ?: continue
                    action = if (i == 0) {
                        PanelEvent.ACTION_DOWN
                    } else if (i == ai - 1) {
                        PanelEvent.ACTION_UP
                    } else {
                        PanelEvent.ACTION_MOVE
                    }
                    help.onTouch(pointData.x, pointData.y, action)
                    if (force && pointData.rect == null || true) {
                        pointData.rect = Rect()
                        if (i != 0) {
                            help.pointsToRect(pointData.rect!!, (getStrokeWidth().toInt() / 2 + 3).toFloat())
                        }
                    }
                    mBound!!.union(pointData.rect!!)
                }
            }
            mPath = help.getPath()
            built = true
        }
    }

    /**
     * Returns a copy, so callers can transform it without changing mPath.
     */
    open fun getPath(shape: ShapeMatrix): Path {
        return if (mPath != null) Path.createFrom(mPath!!) else Path()
    }

    /**
     * Rebuilds mPath from mPoints with the same down, move and up sequence as buildPathAll. Unlike
     * buildPathAll, it leaves mBound empty and does not touch the point rects or built.
     */
    open fun buildPath() {
        if (mPoints == null) return
        val ai = mPoints!!.size
        if (mBound == null) {
            mBound = Rect()
        }
        mBound!!.setEmpty()
        val help = PathHelp(getStrokeWidth())
        var pointData: PenDataPoint
        var action = PointerEventType.Unknown
        for (i in 0 until ai) {
            pointData = mPoints!![i]
            action = if (i == 0) {
                PanelEvent.ACTION_DOWN
            } else if (i == ai - 1) {
                PanelEvent.ACTION_UP
            } else {
                PanelEvent.ACTION_MOVE
            }
            help.onTouch(pointData.x, pointData.y, action)
        }

        mPath = help.getPath()
    }

    /**
     * Points without a rect are dropped. An accepted point's rect is merged into mBound.
     */
    open fun addPoint(pd: PenDataPoint) {
        if (pd.rect == null) return

        if (mPoints == null) {
            mPoints = mutableListOf()
        }
        mPoints?.add(pd)
        if (mBound == null) {
            mBound = Rect()
        }
        pd.rect?.let {
            mBound?.union(it)
        }
    }

    /**
     * Wraps the coordinates in a new PenDataPoint with rect r. The bound grows only when mBound
     * already exists.
     */
    open fun addPoint(x: Float, y: Float, r: Rect, p: Path?) {
        if (mPoints == null) {
            mPoints = mutableListOf()
        }
        val point = PenDataPoint()
        point.x = x
        point.y = y
        point.rect = r
        mPoints?.add(point)
        mBound?.union(r)
    }

    open fun createPenInfo(width: Float, color: Int, alpha: Int, angle: Int): PenInfo {
        val info = PenInfo()
        info.width = width
        info.color = color
        info.alpha = alpha
        info.angle = angle
        return info
    }

    open fun checkBuildPath() {
        checkBuild()
    }

    /**
     * Draws a copy of mPath mapped from page to view coordinates. Scaling about the bound's
     * top-left and then translating puts each x at x * scaleX - offsetX, and each y likewise.
     * Example: with scaleX 2, offsetX 10 and left 20, left maps to 30 and x 30 maps to 50. Nothing
     * is drawn when there is no path, no manager or no paint.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix, paint: Paint?) {
        checkBuild()
        if (mPath != null) {
        } else {
            return
        }
        val pa = Path.createFrom(mPath!!)
        if (panelManager == null) return
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val offsetX = shape.offsetX
        val offsetY = shape.offsetY
        val matrix = Matrix()
        if (paint == null) return
        var rectF: Rect
        val rectF2 = Rect()
        rectF = rect()
        rectF2.left = rectF.left * scaleX - rectF.left - offsetX
        rectF2.top = rectF.top * scaleY - rectF.top - offsetY
        matrix.setTranslate(rectF2.left, rectF2.top)
        matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)
        pa.transform(matrix)

        // The stroke width goes through the same matrix, so lines thicken with zoom.
        paint.strokeWidth = matrix.mapRadius(mInfo.width)
        paint.color = getColor(mInfo.color)

        if (isCover()) {
            paint.alpha = getAlphaAbs(PanelConstants.FULL_ALPHA)
        } else {
            paint.alpha = getAlphaAbs(mInfo.alpha)
        }

        // Selection styling is applied after the normal color and alpha, so it can override them.
        if (isSelected()) {
            Material.setSelectedPaint(panelManager!!.context, paint, getColor())
        }

        canvas.drawPath(pa, paint)
    }

    /**
     * Uses a new Paint built from mInfo by the companion getPaint.
     */
    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        val p = Companion.getPaint(mInfo)
        draw(canvas, shape, p)
    }

    /**
     * Rectangle overlap test between dst and this stroke's bound, after any pending rebuild.
     */
    override fun intersect(dst: Rect): Boolean {
        checkBuild()
        return PanelUtils.isRectImpact(dst, rect())
    }

    /**
     * Returns a copy of the stroke's bound. A single point yields a rect from newRect, sized by
     * the stroke width, at that point. Otherwise a non-empty mBound is returned; failing that, a
     * rebuild is tried. As a last resort the point rects are unioned and the result is stored back
     * into mBound. An empty stroke gives an empty rect.
     */
    override fun rect(): Rect {
        if (pointCount == 1) {
            val cp = mPoints?.get(0) ?: return Rect()
            return PanelUtils.newRect(cp.x, cp.y, getStrokeWidth(), getStrokeWidth())
        }
        if (mBound != null && !mBound!!.isEmpty) {
            return Rect(mBound)
        }
        checkBuild()
        if (mBound == null) {
            mBound = Rect()
        }
        if (!mBound!!.isEmpty) {
            return Rect(mBound)
        }
        val rect = Rect()
        mPoints?.let {
            for (pointData in it) {
                if (pointData?.rect != null) rect.union(pointData.rect!!)
            }
        }

        if (mBound != null) mBound!!.set(rect)

        return rect
    }

    override fun transform(matrix: Matrix) {}
    /**
     * Works on a copy of matrix(). It post-applies the shape's scale, then its offset, then a
     * rotation by angle. The rotation turns around the center of rotateRect, or around the current
     * bound's center when rotateRect is null. The points are then rebuilt from the base snapshot.
     */
    override fun transform(shapeMatrix: ShapeMatrix) {
        val matrix = Matrix()
        matrix.setMatrix(this.matrix())
        matrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        val rotationRect = shapeMatrix.rotateRect ?: Rect(rect())
        matrix.postRotate(shapeMatrix.angle, rotationRect.centerX, rotationRect.centerY)
        buildPath(matrix)
    }

    /**
     * Same composition as transform(shapeMatrix), applied directly to the matrix returned by
     * matrix() without copying it.
     */
    override fun doTransform(shapeMatrix: ShapeMatrix) {
        val matrix = this.matrix()
        matrix.postScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        val rotationRect = shapeMatrix.rotateRect ?: Rect(rect())
        matrix.postRotate(shapeMatrix.angle, rotationRect.centerX, rotationRect.centerY)

        buildPath(matrix)
    }

    /**
     * Post-applies the negative offset, then the reciprocal scale (scale 2 becomes 0.5), then the
     * negative angle, in that order. It then rebuilds from the base points. A zero scale would
     * produce an infinite factor.
     */
    override fun undoTransform(shapeMatrix: ShapeMatrix) {
        val matrix = this.matrix()

        matrix.postTranslate(-shapeMatrix.offsetX, -shapeMatrix.offsetY)

        val scale_x = 1.0f / shapeMatrix.scaleX
        val scale_y = 1.0f / shapeMatrix.scaleY
        matrix.postScale(scale_x, scale_y)

        val rotationRect = shapeMatrix.rotateRect ?: Rect(rect())
        matrix.postRotate(-shapeMatrix.angle, rotationRect.centerX, rotationRect.centerY)

        buildPath(matrix)
    }

    /**
     * Writes the built path's bounds into rect. rect is left untouched when there is no path, and
     * the result is true either way.
     */
    open fun computeBounds(rect: Rect): Boolean {
        checkBuild()
        mPath?.let {
            rect.set(it.getBounds().toRect())
        }
        return true
    }

    /**
     * Maps every base point through matrix into a new list, rebuilding the path, the point rects
     * and mBound along the way. It then swaps the new list into mPoints. On the first call,
     * mBasePoints and basePenStroke are captured from the current points and width, so later calls
     * map that snapshot rather than compounding earlier results.
     */
    open fun buildPath(matrix: Matrix) {
        checkBuild()
        var pd: PenDataPoint
        val src = FloatArray(2)
        var x1 = 0f
        var y1 = 0f
        var action = PointerEventType.Unknown
        var index = 0
        var x2 = 0f
        var y2 = 0f
        var pointData: PenDataPoint

        val points: MutableList<PenDataPoint> = mutableListOf()

        if (mPoints == null) mPoints = mutableListOf()
        if (mBasePoints == null) {
            mBasePoints = mutableListOf()
            mPoints?.let {
                mBasePoints!!.addAll(it)
            }

            basePenStroke = getStrokeWidth()
        }

        val size = mBasePoints!!.size

        if (mBound != null) mBound!!.setEmpty()

        var ax = FloatArray(1)

        var help: PathHelp

        ax[0] = matrix.mapRadius(basePenStroke)

        help = PathHelp(ax[0])

        // The width is set before the loop so the rect padding below uses the transformed width.
        mInfo.width = ax[0]

        for (x in 0..size - 1) { //   0 ~ size-1
            index = x

            pd = PenDataPoint()
            pointData = mBasePoints!![index]

            x1 = pointData.x
            y1 = pointData.y

            src[0] = x1
            src[1] = y1

            matrix.mapPoints(src)

            x2 = src[0]
            y2 = src[1]

            pd.x = x2
            pd.y = y2

            action = if (index == 0) {
                PanelEvent.ACTION_DOWN
            } else if (index == size - 1) {
                PanelEvent.ACTION_UP
            } else {
                PanelEvent.ACTION_MOVE
            }

            help.onTouch(pd.x, pd.y, action)

            pd.rect = Rect()
            if (index != 0) {
                help.pointsToRect(pd.rect!!, (getStrokeWidth().toInt() / 2 + 3).toFloat())
            }

            if (mBound != null) mBound!!.union(pd.rect!!)

            points.add(pd)
        }

        // The reference is replaced while holding the old list's lock, so the swap waits for
        // buildPathAll or writeObject while they copy that list.
        mPoints?.let {
            synchronized_(it) {
                mPoints = points
            }
        }

        mPath = help.getPath()
    }

    /**
     * Writes, in order: the version int, mInfo as JSON with its id set from this material, the
     * point count, and the x and y of each point. Then come startTime, endTime and the bottom flag
     * as 1 or 0. Last is either the note-link flag followed by the link JSON, or 0. Points are
     * copied under the list's lock. Points at exactly (0,0) are only logged here; readObject drops
     * them when loading.
     */
    override fun writeObject(out: NoteOutput): Boolean {

        checkBuild()

        Utils.writeToStream(serialVersionUID.toInt(), out)

        mInfo.id = id

        val str = Utils.gsonToString(mInfo)

        Utils.writeOutputStreamString(out, str)

        var pointsCopy: MutableList<PenDataPoint>? = null
        val size: Int

        mPoints?.let {
            synchronized_(it) {
                pointsCopy = ArrayList(it)
            }
        }

        size = pointsCopy!!.size

        Utils.writeToStream(size, out)

        for (pointData in pointsCopy!!) {
            if (pointData == null) continue
            if (Utils.isFloatEqual(0f, pointData.x) && Utils.isFloatEqual(0f, pointData.y)) {
                XLog.dbg("WRITE: ZERO")
            }
            Utils.writeToStream(pointData.x, out)
            Utils.writeToStream(pointData.y, out)
        }

        Utils.writeToStream(startTime, out)
        Utils.writeToStream(endTime, out)

        Utils.writeToStream(if (mInfo.bottom) 1 else 0, out)

        val hasNoteLink = (getNoteMaterialInfo() != null)
        Utils.writeToStream(if (hasNoteLink) Material.noteLinkFlag() else 0, out)

        if (hasNoteLink) {
            val newStr = Utils.gsonToString(getNoteMaterialInfo())
            Utils.writeOutputStreamString(out, newStr)
        }

        return true
    }

    /**
     * Reads either the legacy layout or the JSON layout written by writeObject, then the note-link
     * flag that both layouts share. The legacy layout applies for versions below 20200000 and
     * holds the id, packed ARGB, width, count and points. built is cleared so the first use
     * rebuilds the path and point rects. Returns false for a legacy stroke with no points.
     */
    @Throws(Exception::class)
    override fun readObject(noteInput: NoteInput): Boolean {

        var pd: PenDataPoint
        var size = 0
        val buf = ByteArray(4)
        var penId = 0
        var argb = 0
        var ver = 0

        ver = Utils.readInputStreamInt(noteInput, buf)

        built = false

        if (ver < 20200000) {
            penId = Utils.readInputStreamInt(noteInput, buf)
            argb = Utils.readInputStreamInt(noteInput, buf)
            // The top byte of argb becomes alpha and the low 24 bits become the color. For
            // example, 0x80FF0000 gives alpha 128 and color 0xFF0000.
            mInfo.alpha = (argb and 0xff000000.toInt()) ushr 24
            mInfo.color = argb and 0xffffff
            mInfo.width = Utils.readInputStreamFloat(noteInput, buf)
            mInfo.id = penId
            size = Utils.readInputStreamInt(noteInput, buf)
            if (size > 0) {
                if (mPoints != null) mPoints!!.clear()
                mBound = Rect()
                mPoints?.let {
                    for (x1 in 0..size - 1) {
                        pd = PenDataPoint()
                        pd.x = Utils.readInputStreamFloat(noteInput, buf)
                        pd.y = Utils.readInputStreamFloat(noteInput, buf)
                        it.add(pd)
                    }
                }
            } else {
                XLog.error("Pen: base datas")
                return false
            }
        } else {
            var infoJson = ""
            infoJson = Utils.readInputStreamString(noteInput)
            val data = Utils.stringToGson(infoJson, PenInfo())
            data?.let {
                mInfo.set(it)
            }

            // The material id is taken from the stored info.
            id = mInfo.id

            if (mPoints != null) mPoints!!.clear()
            size = Utils.readInputStreamInt(noteInput, buf)
            // The point count is capped at 200000.
            if (size > 200000)
                size = 200000

            if (mBound == null) {
                mBound = Rect()
            }

            // The remaining fixed-size data is read in one block. It holds 8 bytes per point, plus
            // 8 for the two times when the version is at least 20210115, plus 4 for the bottom
            // flag when it is at least 20210812. Three points at the newest version need 24 + 8 +
            // 4 = 36 bytes.
            var length = 8 * size
            if (ver >= 20210115) {
                length += 8
            }

            if (ver >= 20210812) {
                length += 4
            }

            val longs = ByteArray(length)
            noteInput.read(longs)

            var left = 0f
            var top = 0f
            var right = 0f
            var bottom = 0f

            val byteBuffer = ByteBuffer.wrap(longs)

            val list = mPoints ?: return false
            for (x in 0..size - 1) {
                pd = PenDataPoint()
                pd.x = byteBuffer.float
                pd.y = byteBuffer.float
                // Points at exactly (0,0) are left out of the list but still count toward the
                // bound below.
                if (!Utils.isFloatEqual(pd.x, 0f) || !Utils.isFloatEqual(pd.y, 0f)) {
                    list.add(pd)
                } else {
                    XLog.dbg(" ZERO: ${pd.x}, ${pd.y} ($x)")
                }

                // Unless isImmediate(), a min/max bound over the raw coordinates is tracked and
                // later truncated to ints. Otherwise mBound keeps its previous value.
                if (!isImmediate()) {
                    if (x == 0) {
                        left = pd.x
                        right = left
                        top = pd.y
                        bottom = top
                    } else {
                        if (pd.x < left) {
                            left = pd.x
                        } else if (pd.x > right) {
                            right = pd.x
                        }
                        if (pd.y < top) {
                            top = pd.y
                        } else if (pd.y > bottom) {
                            bottom = pd.y
                        }
                    }
                }
            }

            if (!isImmediate()) {
                mBound = Rect(left.toInt(), top.toInt(), right.toInt(), bottom.toInt())
            }

            if (ver >= 20210115) {
                startTime = byteBuffer.int
                endTime = byteBuffer.int
            }
            if (ver >= 20210812) {
                mInfo.bottom = byteBuffer.int == 1
            }
        }

        // 增加material链接属性
        val typeFlag = Utils.readInputStreamInt(noteInput, buf)
        // A failure while reading or parsing the link JSON is logged, and the stroke still loads.
        if (typeFlag == Material.noteLinkFlag()) {
            try {
                val data = Utils.readInputStreamString(noteInput)
                val obj = Utils.stringToGson(data, NoteMaterialInfo())
                obj?.let {
                    _noteMaterialInfo = obj
                }
            } catch (e: Exception) {
                XLog.error("${getName()} no links info")
            }
        }

        return true
    }

    /**
     * Out-of-range indices give null. Otherwise it returns a new PointF rather than the stored
     * point.
     */
    open fun getPoint(index: Int): PointF? {
        mPoints ?: return null
        if (index < 0 || index >= mPoints!!.size) return null
        val p = mPoints!![index]
        return PointF(p.x, p.y)
    }

    /**
     * Empties both point lists and clears built, so a later checkBuild rebuilds an empty path.
     */
    override fun free() {
        super.free()
        mPoints?.clear()
        mBasePoints?.clear()
        built = false
    }

    open fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {
    }

    companion object {
        /**
         * Adds the plain points without rects, then lets buildPathAll(true) compute the path, the
         * point rects and the bound.
         */
        fun createPen(
            context: Context, manager: PanelManager, info: PenInfo,
            points: List<PointF>, actions: ArrayList<Action>
        ): Pen {
            val pen = Pen(manager, info, actions)
            val size = points.size

            pen.mBound = Rect()

            for (i in 0 until size) {
                val p = points.getOrNull(i) ?: continue
                p.let {
                    pen.mPoints?.add(PenDataPoint(it.x, it.y))
                }
            }

            pen.buildPathAll(true)
            return pen
        }

        /**
         * Uses the same page-to-view mapping as the instance draw, so x becomes x * scaleX -
         * offsetX. Here the pivot is the path's own bounds, and drawing uses a copy of paint. In
         * laser mode the path is drawn three times at the paint's unscaled width: once in the
         * paint's color, then in two fixed colors, each pass over the previous one. Otherwise the
         * width is multiplied by scaleX.
         */
        fun draw(
            canvas: Canvas,
            shape: ShapeMatrix,
            path: Path,
            paint: Paint,
            laser: Boolean
        ) {
            val pa = Path.createFrom(path)
            val scaleX = shape.scaleX
            val scaleY = shape.scaleY
            val offsetX = shape.offsetX
            val offsetY = shape.offsetY
            val matrix = Matrix()
            val p = createPaint(paint)

            var rectF = Rect()
            val rectF2 = Rect()
            rectF = pa.getBounds().toRect()
            rectF2.left = rectF.left * scaleX - rectF.left - offsetX
            rectF2.top = rectF.top * scaleY - rectF.top - offsetY

            matrix.setTranslate(rectF2.left, rectF2.top)

            matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)

            pa.transform(matrix)
            if (laser) {
                p.strokeWidth
                p.isAntiAlias = true
                canvas.drawPath(pa, p)
                p.color = getColor(-1)
                canvas.drawPath(pa, p)
                p.color = getColor(-256)
                canvas.drawPath(pa, p)
            } else {
                p.strokeWidth = scaleX * p.strokeWidth
                canvas.drawPath(pa, p)
            }
        }

        /**
         * Same as the non-laser branch of draw: maps a copy of path, scales the copied paint's
         * width by scaleX, and draws once.
         */
        fun drawPath(
            canvas: Canvas,
            shape: ShapeMatrix,
            path: Path,
            paint: Paint
        ) {
            val pa = Path.createFrom(path)
            val scaleX = shape.scaleX
            val scaleY = shape.scaleY
            val offsetX = shape.offsetX
            val offsetY = shape.offsetY
            val matrix = Matrix()
            val p = createPaint(paint)

            var rectF = Rect()
            val rectF2 = Rect()
            rectF = pa.getBounds().toRect()
            rectF2.left = rectF.left * scaleX - rectF.left - offsetX
            rectF2.top = rectF.top * scaleY - rectF.top - offsetY

            matrix.setTranslate(rectF2.left, rectF2.top)

            matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)

            pa.transform(matrix)

            p.strokeWidth = scaleX * p.strokeWidth
            canvas.drawPath(pa, p)
        }

        /**
         * Resets paint through PenAction.initPaint and fills it from info. Round caps and joins
         * are set only when PaintView is not in accelerated mode. Unlike the one-argument version,
         * the color is passed without forcing an opaque alpha byte.
         */
        fun getPaint(info: PenInfo, paint: Paint): Paint? {
            PenAction.initPaint(paint)
            paint.color = getColor(info.color)
            paint.strokeWidth = info.width
            paint.alpha = getAlphaAbs(info.alpha)
            paint.isAntiAlias = true
            if (!PaintView.isAccelerate()) {
                paint.strokeCap = StrokeCap.Round
                paint.strokeJoin = StrokeJoin.Round
            }
            return paint
        }

        /**
         * 生成画笔
         */
        fun getPaint(info: PenInfo): Paint {
            // Always creates a new Paint with round caps and joins. The color's alpha byte is
            // forced opaque, so transparency comes from info.alpha alone.
            val paint = Paint()
            PenAction.initPaint(paint)
            paint.color = getColor(info.color or 0xff000000.toInt())

            paint.strokeWidth = info.width
            paint.alpha = getAlphaAbs(info.alpha)
            paint.isAntiAlias = true
            paint.strokeCap = StrokeCap.Round
            paint.strokeJoin = StrokeJoin.Round
            return paint
        }
    }
}
