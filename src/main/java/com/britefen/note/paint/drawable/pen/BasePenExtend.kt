/*
 * Turns pointer events into a variable-width ink stroke, kept as a list of ControllerPoints, and
 * draws it step by step onto a panel's working canvas. onTouchEvent normalises each event's action
 * and routes it to onDownEvent, onMoveEvent or onUpEvent. Those pass points through a Bezier (in
 * onMove and onUp) into mHWPointList, while getVelWidth and calWidth set each point's width from
 * pressure, velocity or distance from the first point. Subclasses do the actual rendering through
 * drawPen, drawBetween, drawLine and generalBezierPoints. A SteelPenBuildHelp, a PaintingData and
 * a VelocityTracker hold per-stroke state between calls, and saveState/restoreState snapshot the
 * Bezier so that closely spaced move events can be skipped and later rolled back. On each move the
 * clipped area is cleaned and every in-progress pen is redrawn, optionally mirrored onto a second
 * panel, with a predicted extension line drawn past the last point.
 */
package com.britefen.note.paint.drawable.pen

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.input.pointer.util.VelocityTracker
import androidx.compose.ui.unit.Velocity
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.bezier.Bezier
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PathPrediction
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.drawable.FunPen
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.pow
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathHelp
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.addMovement
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.computeBounds
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.drawCircle
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor
import kotlin.math.pow

abstract class BasePenExtend : BasePen {
    constructor() : super()

    /**
     * The manager is stored in BasePen's panelManager, which is the same value that mPanelManager
     * reads and writes.
     */
    constructor(manager: PanelManager) : super() {
        panelManager = manager
    }

    /**
     * Holds the points of the stroke being built, in image coordinates. onDownEvent clears it and
     * adds the first point, and onMove and onUp append to it. draw uses its size to choose between
     * a single dot and drawPen.
     */
    var mHWPointList: ArrayList<ControllerPoint>? = ArrayList()

    /**
     * The last point handed to the Bezier. onMove starts a new curve from it while the list holds
     * fewer than two points. onTouchEvent measures pl, the straight distance to the new point,
     * from it.
     */
    var mLastPoint: ControllerPoint? = null

    /**
     * The curve builder for the current stroke. onUp frees it and sets it to null, so onTouchEvent
     * or onDownEvent must create a new one before the next stroke.
     */
    var mBezier: Bezier? = null

    protected var mContext: Context? = null

    private var is4k: Boolean = false

    /**
     * Evaluated once when the object is built. Because is4k is declared above and starts false,
     * the value comes from PaintView.isAccelerate().
     */
    val sNeedEdge: Boolean = if (is4k) true else PaintView.isAccelerate()

    val sFillPathType: PaintingStyle = PaintingStyle.Fill

    /**
     * An alias for BasePen's panelManager, so reading or writing either name reaches the same
     * value.
     */
    protected var mPanelManager: PanelManager?
        get() = panelManager
        set(manager) {
            panelManager = manager
        }

    /**
     * Passing -1 for both coordinates makes the full getVelWidth treat the distance from the first
     * point as radius + 1 on non-pad devices.
     */
    private fun getVelWidth(index: Int, size: Int, event: PanelEvent): Float {
        return getVelWidth(index, size, -1f, -1f, event)
    }

    /**
     * Any alpha other than full opacity counts as a marker pen, and onMoveEvent draws no
     * prediction line for such pens.
     */
    open fun isMarkPen(): Boolean {
        return alpha != PanelConstants.FULL_ALPHA
    }

    /**
     * When a subclass returns true, getVelWidth returns twice the stroke width once the
     * fixed-width and first-points cases have been passed.
     */
    open fun isNiteWriter(): Boolean {
        return false
    }

    override fun getColor(): Int = mInfo!!.color

    /**
     * Reads come from mInfo, while writes are passed to BasePen's alpha setter.
     */
    override var alpha: Int
        get() = mInfo!!.alpha
        set(a) {
            super.alpha = a
        }

    /**
     * This is an ordinary method that shares the class name, not a constructor. It only sets the
     * context and panel manager when it is called.
     */
    open fun BasePenExtend(context: Context?, panelManager: PanelManager?) {
        mContext = context
        mPanelManager = panelManager
    }

    /**
     * With is4k false this is 8. getVelWidth's brush branch passes twice this value, 16, to
     * PanelUtils.getBrushWidth.
     */
    val MAX_VELOCITY = if (is4k) 16 else 8

    private val FILTER_MOVE_COUNT = 4

    /**
     * Holds the event time of the last down or drawn move. onMoveEvent compares new events against
     * it with a threshold of 12, and the up branches with a threshold of 10.
     */
    private var lastEventTime: Long = 0

    /**
     * The snapshot taken by saveState. restoreState puts a clone back and clears both saved
     * fields, so a snapshot is restored at most once.
     */
    private var saveBezier: Bezier? = null

    private var saveLastPoint: ControllerPoint? = null

    /**
     * Negative until the first move, when it becomes 80 dp converted to pixels. A change in screen
     * delta larger than this lets a move through the small-movement filter.
     */
    private var maxDelta: Float = -1f

    private var huaweiMPen2: Boolean = false

    private var isXiaoMiPen: Boolean = false

    /**
     * Created lazily on the first touch and fed every event. releaseVelocityTracker only resets
     * it, so the same tracker serves later strokes.
     */
    private var mVelocityTracker: VelocityTracker? = null

    override var built: Boolean = true

    protected abstract fun drawPen(canvas: Canvas, shapeMatrix: ShapeMatrix)

    protected abstract fun drawBetween(
        canvas: Canvas,
        start: Int,
        end: Int,
        paint: Paint,
        shapeMatrix: ShapeMatrix
    ): Rect

    protected abstract fun drawLine(
        canvas: Canvas?,
        from: Int,
        to: Int,
        shape: ShapeMatrix,
        penWidth: Float
    ): Rect

    protected abstract fun generalBezierPoints(curDis: Float, point: ControllerPoint?)

    protected abstract fun generalBezierPoints(event: PanelEvent, index: Int, w0: Float, w1: Float)

    /**
     * Writes the stored width directly; getStrokeWidth later halves it.
     */
    override fun setPenWidth(width: Float) {
        mInfo!!.width = width
    }

    override fun containInRect(rect: Rect): Boolean {
        return false
    }

    /**
     * Returns half the stored width, with a floor: width 4 gives 2, while any width of 0.09 or
     * less gives 0.1 instead of a near-zero half.
     */
    override fun getStrokeWidth(): Float {
            if (mInfo!!.width <= 0.09f) {
                return 0.1f //防止显示为0
            }
            return mInfo!!.width / 2
        }

    /**
     * Each read reconfigures the paint from FunPen.getPaint with this pen's colour and alpha, a
     * 1-pixel round-capped, round-joined stroke and anti-aliasing. The prediction code then
     * changes its width and style.
     */
    open val paint: Paint
        get() {
            val p = FunPen.getPaint()
            p.color = getColor(mInfo!!.color)
            p.alpha = getAlphaAbs(mInfo!!.alpha)
            p.isAntiAlias = true
            p.strokeWidth = 1f
            p.strokeCap = StrokeCap.Round
            p.strokeJoin = StrokeJoin.Round
            return p
        }

    /**
     * Returns a square of half-size point.width around the point, with the half-size raised to 1
     * when smaller. A point at (10, 10) with width 0.4 gives Rect(9, 9, 11, 11).
     */
    open fun getPointRect(point: ControllerPoint, scale: Float): Rect {
        val rw = point.width
        var w = rw
        val x = point.x
        val y = point.y
        if (w < 1) w = 1f
        return Rect((x - w).toInt(), (y - w).toInt(), (x + w).toInt(), (y + w).toInt())
    }

    /**
     * Fills a circle at the point's screen position, with a radius equal to the point width scaled
     * by shapeMatrix.scaleX. It returns the image-space rectangle from getPointRect.
     */
    open fun drawFirstPoint(
        canvas: Canvas,
        p: Paint,
        point: ControllerPoint,
        shapeMatrix: ShapeMatrix
    ): Rect? {
        val paint = createPaint(p)
        paint.style = PaintingStyle.Fill
        val rw = point.width
        val w = rw * shapeMatrix.scaleX
        val r = getPointRect(point, shapeMatrix.scaleX)
        val x = mPanelManager!!.toScreenPosX(point.x)
        val y = mPanelManager!!.toScreenPosY(point.y)
        canvas.drawCircle(x, y, w, paint)
        return r
    }

    /**
     * A one-point stroke is drawn as a dot using the panel manager's own shape matrix. Any other
     * size, including an empty list, goes to the subclass's drawPen with the matrix passed in.
     */
    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        if (mHWPointList == null) return
        val size = mHWPointList!!.size
        if (size == 1) {
            val p = this.paint
            val cp = mHWPointList!![0]
            this.drawFirstPoint(canvas, p, cp, mPanelManager!!.shapeMatrix)
        } else {
            this.drawPen(canvas, shapeMatrix)
        }
    }

    /**
     * Lazily creates the Bezier, last point, build helper, velocity tracker and painting data, so
     * a pen can take a first event from any state. It then dispatches on a normalised action.
     */
    override fun onTouchEvent(panelManager: PanelManager, event: PanelEvent, index: Int): Rect? {
        if (mBezier == null) mBezier = Bezier()
        if (mLastPoint == null) mLastPoint = ControllerPoint(0f, 0f)
        if (buildHelp == null) buildHelp = SteelPenBuildHelp()
        if (buildHelp == null) return null
        val buildHelp = this.buildHelp!!
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker()
        }
        val canvas = panelManager.getWorkingCanvas()
        if (mVelocityTracker != null) {
            mVelocityTracker!!.addMovement(event)
        }
        val rect = Rect()
        var action = event.type
        // An event whose action belongs to another pointer is treated as a move for this pointer.
        if (index != event.actionIndex) {
            action = PanelEvent.ACTION_MOVE
        }

        //此处拦截了不符合顺序的down和up事件

        if (!buildHelp.mDownFlag) {
            // Until a down has been accepted, whatever arrives starts the stroke, so a stray move
            // or up begins with onDownEvent.
            action = PanelEvent.ACTION_DOWN
        } else if (action == PanelEvent.ACTION_DOWN || action == PanelEvent.ACTION_POINTER_DOWN) {
            //此处拦截到的down事件，都是已经拦截过down的多余事件

            action = PanelEvent.ACTION_MOVE
        }

        if (buildHelp.pathPrediction == null) {
            buildHelp.pathPrediction = PathPrediction()
        }

        if (buildHelp.pathHelp == null) {
            buildHelp.pathHelp = PathHelp(2.0f)
        }

        if (paintingData == null) paintingData = PaintingData()

        // Clears any saved snapshot, zeroes the move count and records the time that the first
        // move is compared against.
        if (action == PanelEvent.ACTION_DOWN) {
            //上一个点清空
            saveLastPoint = null
            saveBezier = null
            restoreState()
            buildHelp.moveCount = 0
            lastEventTime = event.eventTime
            handwriting = true
            if (buildHelp.pathPrediction != null) buildHelp.pathPrediction!!.noSelf = false
            if (buildHelp.pathPrediction != null) buildHelp.pathPrediction!!.onTouch(
                panelManager,
                event
            )
            buildHelp.pathHelp?.onTouch(event)
            buildHelp.mDownFlag = true
            // The pen width in screen pixels sets the prediction factor: above 20 gives 0.7, above
            // 8 gives 0.8, and anything else gives 1. For example, 25 gives 0.7 and 10 gives 0.8.
            val screenWidth = panelManager.toScreenWidth(panelManager.getPenWidth())
            if (screenWidth > 20) {
                buildHelp.pathPrediction?.predictionFactor = 0.7f
            } else if (screenWidth > 8) {
                buildHelp.pathPrediction?.predictionFactor = 0.8f
            } else {
                buildHelp.pathPrediction?.predictionFactor = 1f
            }
            val me = createMotionElement(event, mPanelManager!!.shapeMatrix, index)
            val pressure = event.getPressure()
            val toolType = event.getToolType(event.actionIndex)
            // Without acceleration, only a stylus reporting positive pressure counts as a pressure
            // tool. With acceleration, any pressure at or below 0.999 counts, so a device
            // reporting a constant 1.0 is treated as having no pressure.
            if (!PaintView.isAccelerate()) {
                if (toolType == PanelEvent.TOOL_TYPE_STYLUS && event.getPressure(event.actionIndex) > 0) {
                    paintingData!!.isPressureTool = true
                } else {
                    paintingData!!.isPressureTool = false
                }
            } else if (pressure <= 0.999f) {
                paintingData!!.isPressureTool = true
            } else {
                paintingData!!.isPressureTool = false
            }

            paintingData!!.lastDelta = 0f
            var width = 0f
            // The first width is the velocity width, scaled by 0.3 unless the pen is fixed width.
            // If that exceeds twice the stroke width it drops to half the stroke width, so stroke
            // width 2 with a computed 5 gives 1.
            width =
                this.getVelWidth(index, mHWPointList!!.size, event) * if (isFixWidth()) 1f else 0.3f
            if (width > getStrokeWidth() * 2) {
                width = getStrokeWidth() / 2
            }
            // With no working canvas, no first point is recorded and an empty rect is returned.
            if (canvas != null) {
                rect.set(onDownEvent(canvas, me.x, me.y, width, true))
            }
            return rect
        } else if (action == PanelEvent.ACTION_POINTER_DOWN) {
            lastEventTime = event.eventTime
            handwriting = true
            if (buildHelp.pathPrediction != null) buildHelp.pathPrediction!!.noSelf = false
            if (buildHelp.pathPrediction != null) buildHelp.pathPrediction!!.onTouch(
                panelManager,
                event
            )
            buildHelp.pathHelp?.onTouch(event)
            buildHelp.mDownFlag = true
            val screenWidth = panelManager.toScreenWidth(panelManager.getPenWidth())
            if (screenWidth > 20) {
                buildHelp.pathPrediction?.predictionFactor = 0.7f
            } else if (screenWidth > 8) {
                buildHelp.pathPrediction?.predictionFactor = 0.8f
            } else {
                buildHelp.pathPrediction?.predictionFactor = 1f
            }
            val me = createMotionElement(event, mPanelManager!!.shapeMatrix, index)
            val pressure = event.getPressure()
            val toolType = event.getToolType(event.actionIndex)
            if (!PaintView.isAccelerate()) {
                if (toolType == PanelEvent.TOOL_TYPE_STYLUS && event.getPressure(event.actionIndex) > 0) {
                    paintingData!!.isPressureTool = true
                } else {
                    paintingData!!.isPressureTool = false
                }
            } else if (pressure <= 0.999f) {
                paintingData!!.isPressureTool = true
            } else {
                paintingData!!.isPressureTool = false
            }
            paintingData!!.lastDelta = 0f
            var width = 0f
            width =
                this.getVelWidth(index, mHWPointList!!.size, event) * if (isFixWidth()) 1f else 0.3f
            if (width > getStrokeWidth() * 2) {
                width = getStrokeWidth() / 2
            }
            if (canvas != null) {
                rect.set(onDownEvent(canvas, me.x, me.y, width, true))
            }
            return rect
        } else if (action == PanelEvent.ACTION_MOVE) {
            // The screen distance from the last recorded position drives both filters below. That
            // position stays at the down point until onMoveEvent first runs.
            val thisx = mPanelManager!!.toImagePosX(event.getX(index))
            val thisy = mPanelManager!!.toImagePosY(event.getY(index))
            var delta = Utils.pointDistance(
                thisx,
                thisy,
                buildHelp.mLastX,
                buildHelp.mLastY
            )
            delta = mPanelManager!!.toScreenWidth(delta)
            if (mHWPointList == null) {
                mHWPointList = ArrayList()
            }
            val pSize = mHWPointList!!.size
            val me = createMotionElement(event, mPanelManager!!.shapeMatrix, index)

            val velwidth = getVelWidth(index, mHWPointList!!.size, me.x, me.y, event)
            // For a variable-width steel pen driven by a single stylus pointer, the first few
            // moves are dropped while they stay within 0.4 of the current width in screen pixels.
            // Returning early leaves mLastX, mLastY and lastDelta unchanged, so the distance keeps
            // growing from the same point until it passes the limit.
            if (!isFixWidth() && event.pointerCount == 1 && PanelManager.isStylusEvent(event)
                && panelManager.penType == PenType.TYPE_STEEL_PEN
            ) {
                mPanelManager!!.toScreenWidth(1f)
                val dw = mPanelManager!!.toScreenWidth(velwidth) * 0.4f
                if (pSize <= 3
                    && delta < dw
                ) {
                    return Rect()
                }
            }

            // Computed once per pen object, from the panel manager's context.
            if (maxDelta < 0) maxDelta =
                Utils.dpiTopixel(
                    mPanelManager!!.context, 80f
                )
            // A move is processed when it travels more than 0.03 screen pixels, or when its delta
            // differs from the previous one by more than maxDelta. lastDelta is updated either
            // way.
            if ((delta > 0.03 || Math.abs(
                    delta - paintingData!!.lastDelta
                ) > maxDelta)
            ) {
                // pl, the image-space distance from the last Bezier point, is passed as the
                // distance argument.
                val deltaX = me.x - mLastPoint!!.x
                val deltaY = me.y - mLastPoint!!.y
                val pl = Math.hypot(
                    deltaX.toDouble(),
                    deltaY.toDouble()
                ).toFloat()
                if (canvas != null) {
                    rect.set(
                        onMoveEvent(
                            canvas,
                            me.x,
                            me.y,
                            velwidth,
                            pl,
                            true,
                            event,
                            index
                        )
                    )
                }
            }
            paintingData!!.lastDelta = delta
            return rect
        } else if (action == PanelEvent.ACTION_UP) {
            // The working canvas is released first; onUpEvent then draws the final segment onto
            // the panel manager's main canvas.
            mPanelManager!!.releaseWorkingCanvas()
            if (mHWPointList!!.size >= 1) {
                val current = event.eventTime
                val off = current - lastEventTime
                //高刷新率屏幕上抬笔与上一事件间隔过短时，恢复保存的状态
                if (mPanelManager!!.refreshRate > 90 && !PanelUtils.isSamSungDevice && off < 10) {
                    restoreState()
                }
                val me = createMotionElement(event, mPanelManager!!.shapeMatrix, index)
                val deltaX = me.x - mLastPoint!!.x
                val deltaY = me.y - mLastPoint!!.y
                val pl = Math.hypot(
                    deltaX.toDouble(),
                    deltaY.toDouble()
                ).toFloat()
                // The final width is 0.3 of the stroke width by default, or 0.3 of the pressure
                // width for a stylus. For a fixed-width pen it is the full pressure width, which
                // overrides both.
                var w = 0.3f * getStrokeWidth()

                if (event.getToolType(index) == PanelEvent.TOOL_TYPE_STYLUS) w =
                    calWidth(event.getPressure(index), getStrokeWidth()) * 0.3f

                if (isFixWidth()) w = calWidth(event.getPressure(index), getStrokeWidth())
                rect.set(
                    onUpEvent(
                        mPanelManager!!.canvas, me.x, me.y, w, pl, true
                    )
                )
            } else {
                rect.setEmpty()
            }
            // In a room, a stroke that ended with a single point also gets sendUpEvent called with
            // zeros.
            if (mPanelManager!!.isInRoom()) {
                if (mHWPointList?.size == 1) {
                    sendUpEvent(0f, 0f, 0f, 0f)
                }
            }
            // Dropping the predictor makes the next stroke build a fresh one, and the tracker is
            // reset rather than discarded.
            buildHelp.pathPrediction = null
            releaseVelocityTracker()
            return rect
        } else if (action == PanelEvent.ACTION_POINTER_UP) {
            // Works like the up branch but keeps the working canvas held.
            if (mHWPointList!!.size >= 1) {
                val current = event.eventTime
                val off = current - lastEventTime
                //高刷新率屏幕上抬笔与上一事件间隔过短时，恢复保存的状态
                if (mPanelManager!!.refreshRate > 90 && !PanelUtils.isSamSungDevice && off < 10) {
                    restoreState()
                }
                val me = createMotionElement(event, mPanelManager!!.shapeMatrix, index)
                val deltaX = me.x - mLastPoint!!.x
                val deltaY = me.y - mLastPoint!!.y
                val pl = Math.hypot(
                    deltaX.toDouble(),
                    deltaY.toDouble()
                ).toFloat()
                var w = 0.3f * getStrokeWidth()

                if (event.getToolType(index) == PanelEvent.TOOL_TYPE_STYLUS) w =
                    calWidth(event.getPressure(index), getStrokeWidth()) * 0.3f

                if (isFixWidth()) w = calWidth(event.getPressure(index), getStrokeWidth())
                rect.set(
                    onUpEvent(
                        mPanelManager!!.canvas, me.x, me.y, w, pl, true
                    )
                )
            } else {
                rect.setEmpty()
            }
            if (mPanelManager!!.isInRoom()) {
                if (mHWPointList?.size == 1) {
                    sendUpEvent(0f, 0f, 0f, 0f)
                }
            }
            buildHelp.pathPrediction = null
            releaseVelocityTracker()
            return rect
        }
        // Actions other than the five handled above fall through to BasePen.
        return super.onTouchEvent(panelManager, event, index)
    }

    /**
     * Ends the stroke at the last recorded move position, with 0.3 of the stroke width and zero
     * distance. Without a build helper nothing is drawn.
     */
    override fun onUpEvent(canvas: Canvas, net: Boolean): Rect {
        val buildHelp = this.buildHelp ?: return Rect()
        return onUpEvent(canvas, buildHelp.mLastX, buildHelp.mLastY, 0.3f * getStrokeWidth(), 0f, net)
    }

    override fun onUpEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect {
        var ex = x
        var ey = y
        var width = width
        handwriting = false
        var rect: Rect? = null
        val pList = mHWPointList ?: return Rect()
        val buildHelp = this.buildHelp ?: return Rect()

        var last: ControllerPoint? = null
        val size = pList.size
        if (size > 2) {
            last = pList[size - 1]
        }

        if (buildHelp.pathPrediction != null) {
            //抬笔点接近预测点时，以预测点作为终点
            if (buildHelp.pathPrediction?.isHasPrediction() == true) {
                val ncx = mPanelManager!!.toImagePosX(buildHelp.pathPrediction!!.getTargetX())
                val ncy = mPanelManager!!.toImagePosY(buildHelp.pathPrediction!!.getTargetY())
                // Snapping is measured in image units: a predicted target 4 units away replaces
                // the end point, while one 6 or more away does not.
                val dis = Utils.pointDistance(ncx, ncy, ex, ey)
                if (dis < 6) {
                    ex = ncx
                    ey = ncy
                }
            }
            // Prediction points are cleared in either case, so the next stroke starts without
            // them.
            buildHelp.pathPrediction?.clearPoints()
        }
        if (buildHelp.pathHelp != null) {
            buildHelp.pathHelp = null
        }
        // If the predicted target had NaN coordinates, the real up position is used instead.
        if (ex.isNaN()) ex = x
        if (ey.isNaN()) ey = y
        // With at least two points, non-fixed widths are cut to 40% with a floor of 0.2 before
        // onUp builds the tail. For example, 1.5 becomes 0.6 and 0.3 becomes 0.2.
        if (pList.size > 1) {
            if (!this.isFixWidth()) {
                width *= 0.4f
                if (width < 0.2f) {
                    width = 0.2f
                }
            }
            rect = this.onUp(canvas, ex, ey, width, distance)
        } else {
            // A single-point stroke adds nothing and only reports a square of the stroke width
            // around the point, which was already drawn as a dot on down.
            val p = pList[pList.size - 1]
            val w = getStrokeWidth()
            rect = Rect((p.x - w).toInt(), (p.y - w).toInt(), (p.x + w).toInt(), (p.y + w).toInt())
        }
        relinkPoints(true)
        // sendUpEvent receives the up position as given, not the snapped one.
        if (net && mPanelManager!!.isInRoom()) {
            sendUpEvent(x, y, width, distance)
        }
        return rect
    }

    /**
     * Returns 0.4 for any width unless a subclass overrides it.
     */
    open fun getFirstRadius(penWidth: Float): Float {
        return 0.4f
    }

    /**
     * Widths below 5 give half, below 8 give 60%, and anything else gives 70%. So 4 gives 2, 6
     * gives 3.6 and 10 gives 7.
     */
    open fun getFirstPointWidth(penWidth: Float): Float {
        if (penWidth < 5) {
            return penWidth * 0.5f
        } else if (penWidth < 8) {
            return penWidth * 0.6f
        }
        return penWidth * 0.7f
    }

    /**
     * Computes the width for a new point, trying cases in order. A fixed-width pen uses pressure
     * alone, and the first three points get a fixed fraction. A steel pen without speed curves
     * uses pressure, and everything else falls back to velocity.
     */
    override fun getVelWidth(index: Int, size: Int, x: Float, y: Float, event: PanelEvent): Float {
        val penWidth = getStrokeWidth()
        var pressure = event.getPressure(index)
        if (isFixWidth()) {
            return calWidth(pressure, penWidth)
        }
        // For early points on a phone, the result is always 10% of the stroke width. On a pad it
        // is 50% only when pressure reads exactly 1 or near 0; otherwise the later rules apply.
        if (size <= 3) {
            if (!PaintView.isPad()) {
                return penWidth * 0.1f
            } else if (Utils.isFloatEqual(1f, pressure)
                || pressure < 0.001
            ) {
                return penWidth * 0.5f
            }
        }
        if (isNiteWriter()) {
            return (getStrokeWidth() * 2)
        }

        if (isFixWidth()) {
            return ((getStrokeWidth() / 2))
        }

        var useSpeedForPenCurve = false
        //index 是实际手指的第index根手指
        //size是 画过的点数目，不是绘画的笔画数

        if (mPanelManager != null) {
            useSpeedForPenCurve = mPanelManager!!.noteUserData.useSpeedForPenCurve
        }

        // For a steel pen with pressure, pressure is raised to at least 0.05 for pointer indices 0
        // and 1. A result over twice the stroke width is cut to half the width for indices below
        // 4, or to the full width otherwise.
        if (!useSpeedForPenCurve && getType() == PenType.TYPE_STEEL_PEN) {
            if (paintingData!!.isPressureTool) {
                if (index <= 1 && pressure < 0.05) pressure = 0.05f
                var pp = calWidth(pressure, penWidth)
                if (index < 4) {
                    if (pp > penWidth * 2) pp = penWidth / 2
                } else {
                    if (pp > penWidth * 2) pp = penWidth
                }
                return pp
            }
        }

        // Takes the velocity magnitude from the tracker, never below 4. With no tracker both
        // components are 0, which gives 4.
        val v = mVelocityTracker?.calculateVelocity()
        val velocityX = v?.x ?: 0f
        val velocityY = v?.y ?: 0f
        var velocity =
            Math.sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toFloat()
        if (velocity < 4) velocity = 4f

        // On a pad, velocity is mapped to (12 - v) / 12 and run through a logistic-style curve. So
        // v = 4 gives about 1.80 times the width, and v = 12 gives about 0.89 times.
        if (PaintView.isPad()) {
            velocity = (12f - velocity) / 12f
            var curveWidth = 1.2f / (0.28f + Math.E.pow(-(velocity + 1) * 2.0)) - 2.0f

            curveWidth *= penWidth.toDouble()

            return curveWidth.toFloat()
        } else {
            // On a phone, near the first point the width depends only on the stroke width, and the
            // near radius grows with speed: wd = radius * 2.5 * v / 6. With stroke width 4, radius
            // is 2 and wd at v = 4 is about 3.33, so a point 3 away returns 4 * 0.7 = 2.8.
            val mStartPoint = mHWPointList!![0]
            val pw = penWidth
            var mdis = 0f
            val radius = getFirstPointWidth(getStrokeWidth())

            // Negative coordinates, as passed by the three-argument overload, set the distance to
            // radius + 1.
            if (x < 0 || y < 0) {
                mdis = radius + 1
            } else {
                mdis = Math.hypot(
                    (x - mStartPoint.x).toDouble(), (y - mStartPoint.y).toDouble()
                ).toFloat()
            }

            val wd = radius * 2.5f * velocity / 6
            if (mdis < wd) {
                if (pw < 3.1) {
                    return pw * 0.5f
                } else if (pw < 5) {
                    return pw * 0.7f
                } else {
                    return radius * 1.0f
                }
            } else if (getType() == PenType.TYPE_BRUSH) {
                return Math.abs(
                    (PanelUtils.getBrushWidth(
                        pw,
                        velocity,
                        MAX_VELOCITY * 2
                    ))
                ) * 2.5f
            } else {
                // Other pens subtract the speed-based width from 1.6 times the stroke width and
                // take the absolute value, with a floor of width / 2.2.
                val vel = velocity - (if (is4k) 2.0f else 1.0f)
                var w = PanelUtils.getPenWidth(pw, vel, if (is4k) 24 else 12)
                XLog.dbg("w: " + w)
                w = (pw * 1.6f - w)

                w = Math.abs(w)
                if (w < pw / 2.2f) w = pw / 2.2f
                return w
            }
        }
    }

    /**
     * Maps pressure to width using the user's pressure sensitivity. Fixed-width pens and a curve
     * below 0.002 return 1.5 times the width at once.
     */
    fun calWidth(pressure: Float, penWidth: Float): Float {
        var pp: Float

        //赋值笔刷压力曲线
        var curve = mPanelManager!!.noteUserData.pressureSensitivity
        if (isFixWidth() || curve < 0.002) {
            return penWidth * 1.5f
        }
        // On a pad, pressure below 0.03 gives 10% of the width. Otherwise the curve is clamped to
        // 0..1, values above 0.8 are scaled by 1.3, and the result sets both the slope and the
        // offset of a logistic. With curve 0.5 and pressure 0.5 the logistic gives about 0.934,
        // which times 1.15 is about 1.07 times the width.
        if (PaintView.isPad()) {
            if (pressure < 0.03) {
                return penWidth * 0.1f
            }

            if (curve < 0) curve = 0f
            else if (curve > 1) curve = 1f
            if (curve > 0.8) curve = (curve * 1.3).toFloat()
            val scaleFactor = (2.5 + 0.9 * curve).toFloat()
            var scaleOffset = 0.2f + curve * 0.9f

            val speedoff = 0.0f
            scaleOffset -= 0.3f
            val max = 5.0f
            pp =
                (max / (1.2f + Math.E.pow(-(-(1.0 * scaleOffset) + pressure * scaleFactor) * 2f))).toFloat() / 4.1f
            XLog.dbg("   P: " + pressure + ", " + pp)
            val mScaleFactor = (1.0f + 0.3 * curve).toFloat()
            pp = speedoff + pp * penWidth * mScaleFactor
            val speedDt = mPanelManager!!.noteUserData.speedSensitivity
            // With speed sensitivity on and pressure above 0.1, faster strokes thin the line by
            // 0.4 * speed width * sensitivity * pressure, but never below 10% of the width.
            if (pressure > 0.1 && speedDt > 0.005) {
                var vm: Velocity? = null
                if (mVelocityTracker != null) {
                    vm = mVelocityTracker!!.calculateVelocity()
                }
                vm = vm ?: Velocity.Zero
                val velocityX = vm.x
                val velocityY = vm.y
                var velocity =
                    Math.sqrt((velocityX * velocityX + velocityY * velocityY).toDouble()).toFloat()
                if (velocity < 4) velocity = 4f
                val w = PanelUtils.getPenWidth(
                    penWidth,
                    velocity,
                    if (is4k) 24 else 12
                )
                pp -= (w * 0.4 * speedDt * pressure).toFloat()
            }

            if (pp < penWidth * 0.1) pp = penWidth * 0.1f
        } else {
            pp = (2.5f /
                    (1f + Math.E.pow(-(-0.8 + pressure * 2) * 2.0f))).toFloat()
            pp = (pp * penWidth * 2)
        }
        return pp
    }

    /**
     * Feeds the point into the Bezier, starting a new curve from mLastPoint while fewer than two
     * points exist. It then asks the subclass to generate sampled points from a separate copy of
     * the point, and records curPoint as mLastPoint.
     */
    open fun onMove(
        curPoint: ControllerPoint, x: Float,
        y: Float, width: Float, curDis: Float, event: PanelEvent?,
        index: Int
    ): ControllerPoint {
        val pSize = mHWPointList!!.size
        if (pSize < 2) {
            curPoint.width = width
            mBezier!!.init(mLastPoint!!, curPoint)
        } else {
            curPoint.width = width
            mBezier!!.addNode(curPoint)
        }

        var np: ControllerPoint? = null
        //只有一个点时，在首点与当前点的中点补一个点
        if (mHWPointList!!.size == 1) {
            val p = mHWPointList!![0]
            val nx = (p.x + x) / 2
            val ny = (p.y + y) / 2
            np = ControllerPoint(nx, ny)
            // For example, a first point of width 2 and a current width of 4 give the midpoint a
            // width of 3.
            np.width = (p.width + curPoint.width) / 2
            mHWPointList!!.add(np)
        }
        np = ControllerPoint(x, y)
        np.width = curPoint.width
        generalBezierPoints(curDis, np)

        mLastPoint = curPoint
        return curPoint
    }

    /**
     * A per-stroke helper shared by the event methods. It holds the down flag, last position,
     * current point index, last redraw area, predictor, path helper and move count.
     */
    var buildHelp: SteelPenBuildHelp? = null

    /**
     * True from a down until onUpEvent runs.
     */
    var handwriting: Boolean = false

    /**
     * Appends the stroke's tail from the last stored point to (x, y) and draws only the new part.
     * The distance argument is replaced by a fresh measurement from the last point.
     */
    open fun onUp(canvas: Canvas, x: Float, y: Float, width: Float, curDis: Float): Rect {
        var curDis = curDis

        val rect = Rect()

        val pList = mHWPointList
        if (pList == null) return rect
        if (mBezier == null) return rect
        var lastIndex = pList.size - 1
        if (lastIndex < 1) return rect
        val lastPoint = pList[lastIndex]

        val mCurPoint = ControllerPoint(x, y)
        curDis = Utils.pointDistanceC(lastPoint, mCurPoint)

        // A fixed-width stroke of at least four points drops its last point when the up lands
        // within 1 of it, and then measures from the point before.
        if (lastIndex >= 3 && isFixWidth() && curDis < 1) {
            pList.removeAt(lastIndex)
            lastIndex--
            curDis = Utils.pointDistanceC(mCurPoint, pList[lastIndex])
        }

        val cmWidth = getStrokeWidth()
        mCurPoint.width = width
        mBezier!!.addNode(mCurPoint)

        //按与上一点的距离决定贝塞尔取点步长
        var per = 0f
        // For example, a distance of 1 gives step 1, a single sample at t = 0, and 3 gives 0.5,
        // two samples. A distance of 20 gives 0.35, or 0.28 for stroke widths above 5.9, and 40
        // gives 0.2, or 0.14.
        if (curDis < 2) {
            per = 1f
        } else if (curDis < 5) {
            per = 0.5f
        } else if (curDis < 10) {
            per = (1 / (curDis / 5))
        } else if (curDis < 30) {
            per = (1 / (curDis / 7))
            if (cmWidth > 5.9f) per *= 0.8f
        } else {
            var ex = 1 / (curDis / 8)
            if (cmWidth > 5.9f) ex *= 0.7f
            per = ex
        }

        mBezier!!.end()

        var tx = Float.NaN
        var ty = Float.NaN

        // On a pad, the finished curve is sampled from t = 0 up to but not including 1, skipping
        // any sample within 0.1 of the previous kept one on both axes. On other devices only the
        // up point itself is appended.
        if (PaintView.isPad() && pList.size > 1) {
            var t = 0f
            while (t < 1f) {
                val p = mBezier!!.getPoint(t)
                if ((Math.abs(tx - p.x) < 0.1f
                            && Math.abs(ty - p.y) < 0.1f
                            && !(tx.isNaN() || ty.isNaN()))
                ) {
                    t += per
                    continue
                }
                tx = p.x
                ty = p.y
                pList.add(p)
                t += per
            }
        } else {
            val cp = ControllerPoint(x, y)
            cp.width = width

            pList.add(cp)
        }

        // A short final hop, between 1 and 4, halves the previous point's width.
        if (curDis > 1 && curDis < 4) lastPoint.width = lastPoint.width / 2

        val mCurrentPointIndex = lastIndex
        buildHelp?.mCurrentPointIndex = mCurrentPointIndex

        lastIndex = pList.size - 1
        // Only the points added after the old last index are drawn.
        rect.set(this.drawBetween(canvas, mCurrentPointIndex, lastIndex, paint, mPanelManager!!.shapeMatrix))
        mCurPoint.setRect(Rect(rect))
        // The Bezier is freed and dropped, and onTouchEvent or onDownEvent creates the next one.
        mBezier!!.free()
        mBezier = null
        return rect
    }

    override fun relinkPoints(release: Boolean) {
    }

    private fun sendUpEvent(x: Float, y: Float, width: Float, distance: Float) {
    }

    /**
     * Clones the Bezier but keeps a reference to the same last point. This base version always
     * returns false, which onMoveEvent uses to keep the event skipped.
     */
    open fun saveState(): Boolean {
        if (mBezier != null) saveBezier = mBezier!!.clone()
        if (mLastPoint != null) saveLastPoint =
            mLastPoint

        return false
    }

    /**
     * Restores at most once: a clone of the snapshot is installed and both saved fields are
     * cleared. With no snapshot nothing changes.
     */
    open fun restoreState() {

        if (saveBezier != null) mBezier = saveBezier!!.clone()
        if (saveLastPoint != null) mLastPoint =
            saveLastPoint

        saveBezier = null
        saveLastPoint = null
    }

    /**
     * Adds one point and redraws the affected area. It returns the image-space rect of the new
     * segment, grown by half the stroke width times the scale, and a null event returns an empty
     * rect at once.
     */
    override fun onMoveEvent(
        canvas: Canvas, x: Float,
        y: Float, width: Float, distance: Float,
        net: Boolean,
        event: PanelEvent?,
        index: Int
    ): Rect {
        val buildHelp = this.buildHelp ?: return Rect()
        val pList = mHWPointList ?: return Rect()
        val pm = mPanelManager ?: return Rect()
        if (event == null) return Rect()
        // Marks where this move's points begin, so drawBetween below starts one point before them.
        buildHelp.mCurrentPointIndex = pList.size
        val action = event.actionMasked
        if (buildHelp.pathPrediction == null) {
            buildHelp.pathPrediction = PathPrediction()
        }
        // The predictor learns only from single-pointer moves; a second pointer clears it.
        if (event.pointerCount == 1) {
            buildHelp.pathPrediction?.onTouch(pm, event)
        } else {
            buildHelp.pathPrediction?.clearPoints()
        }

        val current = event.eventTime
        var skip = false
        val off = current - lastEventTime
        var saved = false

        //高刷新率屏幕上移动事件间隔过短时，保存状态并跳过本次绘制
        if (pm.refreshRate > 90 && !PanelUtils.isSamSungDevice && off < 12 && (action == PanelEvent.ACTION_MOVE)
            && event.eventTime - event.downTime > 33
        ) {
            // The base saveState returns false, so saved stays false and the event stays skipped.
            // A subclass returning true would still draw the event after taking the snapshot.
            saved = saveState()
            skip = true
        }
        if (!skip) {
            //当前点角度与前2个点有大转向时
            var angle = 180f
            //累计加了大于10点
            if (pList.size > 10 && buildHelp._mCurrentPointIndex > 5) {
                val cp = pList[buildHelp._mCurrentPointIndex - 2]
                angle = PathPrediction.angleBetween2Lines(
                    PointF(cp.x, cp.y), PointF(mLastPoint!!.x, mLastPoint!!.y),
                    PointF(x, y)
                )
            }
            // Unless a turn below 15 was measured, any snapshot from a skipped event is rolled
            // back before this point is added. With ten or fewer points the angle stays at 180, so
            // the rollback always happens.
            if (Math.abs(angle) >= 15f) {
                restoreState()
            }

            // Only drawn moves advance lastEventTime, so a run of skipped events is measured from
            // the last drawn one.
            lastEventTime = current
        }
        if (saved) {
            skip = false
        }

        var rect: Rect
        var cp: ControllerPoint? = null
        val curPoint = ControllerPoint(x, y)
        if (!skip) {
            cp = this.onMove(curPoint, x, y, width, distance, event, index)
            // Draws from the point before this move's first new point to the end of the list. An
            // empty result is replaced with a square of the stroke width around (x, y).
            val idt = if (buildHelp.mCurrentPointIndex > 0) buildHelp.mCurrentPointIndex - 1 else 0
            rect = this.drawBetween(canvas, idt, pList.size - 1, paint, pm.shapeMatrix)
            if ((rect.isEmpty)) {
                val wx = getStrokeWidth()
                rect.set(x - wx, y - wx, x + wx, y + wx)
            }
            cp.setRect(Rect(rect))
        } else rect = Rect()
        // The last position is updated even for skipped events, so the next move's delta in
        // onTouchEvent is measured from here.
        buildHelp.mLastX = x
        buildHelp.mLastY = y

        val thisRect = Rect()
        thisRect.set(rect)

        // conRect is the screen-space copy that sets the redraw area; rect stays in image space
        // for the return value.
        val conRect = Rect(rect)
        pm.rectToScreenPos(conRect)

        if (!skip) {
            relinkPoints(false)
        }

        canvas.save()
        var tx = if ((buildHelp.pathPrediction != null)) buildHelp.pathPrediction!!.getTargetX() else 0f
        var ty = if ((buildHelp.pathPrediction != null)) buildHelp.pathPrediction!!.getTargetY() else 0f
        val cp2 = pList[pList.size - 1]

        // Without a prediction the target becomes the current screen point, so the redraw area
        // always covers where the line or its extension ends.
        if (buildHelp.pathPrediction != null && !buildHelp.pathPrediction!!.isHasPrediction()) {
            tx = pm.toScreenPosX(x)
            ty = pm.toScreenPosY(y)
        }
        conRect.union(tx, ty)
        val vr = Rect(conRect)

        // The previous event's area is added so that pixels drawn last time, such as an old
        // prediction line, fall inside the cleaned region.
        val mLastRect = buildHelp.mLastRect
        if (mLastRect != null) {
            conRect.union(mLastRect)
            rect.union(mLastRect)
        }

        // The area is widened by 20 dp and clipped. clean is then called inside that clip, before
        // every pen from FunPenAction.getPaintingPens redraws itself.
        PanelUtils.rectAddWidth(
            conRect,
            (Utils.dpiTopixel(mContext, 20f))
        )
        val clipRect = Rect(conRect)
        canvas.clipRect(clipRect)

        val clp = Paint()
        clp.blendMode = BlendMode.Clear
        canvas.clean()

        for (p in FunPenAction.getPaintingPens()) {
            p.draw(canvas, pm.shapeMatrix)
        }

        //同步绘制到另一个面板
        val opm = pm.otherPanelManager
        // Mirroring uses the page match found on down. The screen rect is mapped back to image
        // space, then into the other panel's screen space with the stored matrix. It is cleared
        // with a Clear blend paint and redrawn only when it meets that panel's bounds.
        if (paintingData!!.drawOtherPanelManager && opm != null) {
            if (paintingData!!.drawOtherShapeMatrix != null) {
                val imageRect = Rect(conRect)
                pm.rectToImagePos(imageRect)
                val rp = pm.currentPage
                if (rp != null) {
                    val shapeMatrix = paintingData!!.drawOtherShapeMatrix
                    opm.rectToScreenPos(imageRect, shapeMatrix)
                    val canvasRect = Rect(0, 0, opm.width, opm.height)
                    if (Rect.intersects(canvasRect, imageRect) || canvasRect.contains(imageRect)) {
                        val canvas2 = opm.mWorkingCanvas
                        if (canvas2 != null) {
                            canvas2.save()
                            canvas2.clipRect(imageRect)
                            canvas2.drawRect(imageRect, clp)
                            for (p in FunPenAction.getPaintingPens()) {
                                p.draw(canvas2, shapeMatrix!!)
                            }
                            canvas2.restore()
                        }
                        opm.drawScreen()
                    }
                }
            }
        }

        //绘制预测的延长线
        val size = pList.size
        // The extension is a quadratic curve in screen space. It runs from the point two before
        // the last, bends through the current point to the predicted target, is sampled at t = 0,
        // 0.2, ..., 1.0 and is stroked at 1.1 times the last point's width.
        if (!isMarkPen() && buildHelp.pathPrediction != null) {
            if (buildHelp.pathPrediction!!.canPrediction() && size > 20 && event.pointerCount == 1 && buildHelp.pathHelp != null) {
                val pn = paint
                pn.strokeWidth = pm.toScreenWidth(cp2.width * 1.1f)
                pn.style = PaintingStyle.Stroke
                var fi = size - 3
                val li = size - 1
                val lp = pList[li]
                if (fi < 0) fi = 0
                val fp = pList[fi]

                val fx = pm.toScreenPosX(fp.x)
                val fy = pm.toScreenPosY(fp.y)
                buildHelp.pathHelp?.onTouch(fx, fy, PanelEvent.ACTION_DOWN)

                val cx = pm.toScreenPosX(x)
                val cy = pm.toScreenPosY(y)
                buildHelp.pathHelp?.midFactor = 0.5f

                val path = Path()
                val bzp = PointF(fx, fy)
                val czp = PointF(cx, cy)
                val tzp = PointF(tx, ty)
                path.moveTo(fx, fy)
                var ii = 0.0f
                while (ii < 1.01f) {
                    val bzpe = Bezier.CalculateBezierPointForQuadratic(
                        ii,
                        bzp,
                        czp,
                        tzp,
                    )
                    path.lineTo(bzpe.x, bzpe.y)
                    ii += 0.2f
                }
                canvas.drawPath(path, pn)

                // For a skipped event only the extension line was drawn. The returned rect becomes
                // the line's bounds outset by half the stroke width, and the remembered area
                // covers it plus the previous area.
                if (skip) {
                    val pathRect = Rect()
                    path.computeBounds(pathRect, true)
                    rect = pathRect.outset(getStrokeWidth() / 2.0f)
                    vr.set(rect)
                    val lastRect = buildHelp.mLastRect
                    if (lastRect != null) {
                        vr.union(lastRect)
                    }
                }
            }
        }

        // This is only updated when a rect already exists; this method never creates mLastRect.
        buildHelp.mLastRect?.set(vr)

        canvas.restore()

        // An empty rect is returned unchanged. Otherwise it grows by half the stroke width times
        // the panel scale, so width 2 at scale 1.5 adds 1.5.
        if (!rect.isEmpty) {
            PanelUtils.rectAddWidth(
                rect, getStrokeWidth() / 2 * pm.scale
            )
        }

        return rect
    }

    /**
     * The event is passed as null, so with the base implementation this overload returns an empty
     * rect without drawing.
     */
    override fun onMoveEvent(canvas: Canvas, x: Float, y: Float, width: Float, distance: Float, net: Boolean): Rect? {
        return onMoveEvent(canvas, x, y, width, distance, net, null, 0)
    }

    /**
     * False until onTouchEvent has created the painting data.
     */
    override fun drawOtherPanelManager(): Boolean {
        return if (paintingData == null) false else paintingData!!.drawOtherPanelManager
    }

    /**
     * Starts a stroke: clears the list and index, creates a new Bezier, then stores and draws the
     * first point as a dot. It also decides whether later moves should be mirrored onto the other
     * panel.
     */
    override fun onDownEvent(canvas: Canvas, x: Float, y: Float, width: Float, net: Boolean): Rect {
        Utils.currentTime()
        buildHelp?.mCurrentPointIndex = 0
        mHWPointList?.clear()
        mBezier = Bezier()
        mLastPoint = ControllerPoint(0f, 0f)
        val curPoint = ControllerPoint(x, y)
        curPoint.width = width
        val rwidth = curPoint.width * 1.0f
        curPoint.setRect(Rect(
            (x - rwidth).toInt(),
            (y - width).toInt(), (x + width).toInt(), (y + width).toInt()
        ))
        mHWPointList?.add(curPoint)
        mLastPoint = curPoint

        buildHelp?.mLastX = x
        buildHelp?.mLastY = y

        drawFirstPoint(
            canvas, paint,
            mHWPointList?.getOrNull(0) ?: ControllerPoint(0f, 0f),
            mPanelManager!!.shapeMatrix
        )
        // The returned rect is the first point's rect set just above, not the one drawFirstPoint
        // returns.
        val rect = Rect()
        rect.set(mHWPointList!!.first().getRect())

        val other = mPanelManager!!.otherPanelManager
        if (other != null) {
            val currentPage = this.mPanelManager!!.currentPage
            paintingData!!.drawOtherPanelManager = false

            // In fixed-page mode, the other panel's continuous pages are walked from its current
            // page until the page matching this panel's current page is found, and that page's
            // matrix is copied for later moves. Otherwise mirroring happens only when both panels
            // show the same page index.
            if (other.isFixedPageMode) {
                other.iterateContinuousPages(
                    other.getCurrentPageIndex(), true, other
                        .shapeMatrix, true, false
                ) { pageData, shapeMatrix, _ ->
                    if (pageData == currentPage) {
                        paintingData!!.drawOtherPanelManager = true
                        paintingData!!.drawOtherShapeMatrix = ShapeMatrix(shapeMatrix!!)
                        true
                    } else {
                        false
                    }
                }
            } else if (other.getCurrentPageIndex() == this.mPanelManager!!.getCurrentPageIndex()) {
                paintingData!!.drawOtherPanelManager = true
                paintingData!!.drawOtherShapeMatrix = ShapeMatrix(other.shapeMatrix)
            }
        } else {
            paintingData!!.drawOtherPanelManager = false
        }

        return rect
    }

    /**
     * Resets the tracker instead of releasing it, keeping it for the next stroke.
     */
    private fun releaseVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker?.resetTracking()
        }
    }

    open fun createMotionElement(motionEvent: PanelEvent, shape: ShapeMatrix?, index: Int): MotionElement {
        val xx = motionEvent.getX(index)
        val yy = motionEvent.getY(index)
        val x = mPanelManager!!.toImagePosX(xx)
        val y = mPanelManager!!.toImagePosY(yy)
        return MotionElement(x, y, motionEvent.getPressure(index), motionEvent.getToolType(index))
    }

    open fun clear() {
    }

    /**
     * Draws the segment that ends at index, using the stroke width; index must be at least 1 for
     * the previous point to exist.
     */
    protected open fun drawPoint(canvas: Canvas, index: Int, paint: Paint, shapeMatrix: ShapeMatrix): Rect? {
        return drawLine(canvas, index - 1, index, shapeMatrix, getStrokeWidth())
    }

    /**
     * Per-stroke flags: whether the input has usable pressure, and the last move's screen delta.
     * It also records whether strokes are mirrored to the other panel and with what matrix.
     */
    private class PaintingData {
        var isPressureTool: Boolean = false
        var lastDelta: Float = 0f

        var drawOtherPanelManager: Boolean = false

        var drawOtherShapeMatrix: ShapeMatrix? = null
    }

    private var paintingData: PaintingData? = null

    open fun getLastMatrix(): Matrix {
        return Matrix()
    }

    /**
     * Returns a new PointF with the point's position, or null when the list is null or the index
     * is outside it.
     */
    override fun getPoint(index: Int): PointF? {
        if (mHWPointList != null && index >= 0 && index < mHWPointList!!.size) {
            val point = mHWPointList!![index]
            return PointF(point.x, point.y)
        }
        return null
    }

    /** 是否需要提示预测  */
    open fun hasPrediction() = true

    override fun free() {
    }
}
