/*
 * Represents one variable-width pen stroke as a list of controller points (x, y, width) and
 * renders it as one filled outline. reBuildPath runs buildLine over every consecutive point pair
 * to collect matched upper and lower edge points in pathHelpData. relinkPoints must run after it:
 * when PaintView.isPad() is true it stitches those points into the closed fillPath with quadratic
 * curves and adds circles at the head, tail and sharp turns. checkBuildPath runs the pair lazily
 * when points were loaded with built false. Drawing copies fillPath and maps it through a matrix
 * built from the ShapeMatrix scale and offset, and mLastShape/mLastMatrix cache that matrix
 * between calls. split_v4 cuts the stroke against an eraser rectangle into new SteelPen pieces
 * wrapped in FunPen, and saveState/restoreState trim the point and outline lists back to saved
 * lengths.
 */
package com.britefen.note.paint.drawable.pen

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.toRect
import com.britefen.note.paint.transform
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.bezier.Bezier
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PathPrediction
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.FunPen
import com.britefen.note.paint.drawable.MarkPen
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.PenInfo
import com.britefen.note.paint.gson.FunPenInfo
import com.britefen.note.paint.gson.MaterialStorageInfo
import com.britefen.note.paint.gson.MaterialStorageInfoShort
import com.britefen.note.paint.gson.NoteLinks
import com.britefen.note.paint.gson.NoteMaterialInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.misc.ByteBuffer
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.FillType
import com.britefen.note.paint.utils.LeastSquareMethod
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.addCircle
import com.britefen.note.paint.utils.contains
import com.britefen.note.paint.utils.createFrom
import com.britefen.note.paint.utils.drawCircle
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.rewind
import com.britefen.note.paint.utils.synchronized_

/**
 * mHWPointList, mInfo, buildHelp and built are not declared here, so they are inherited state;
 * every build, draw and storage method below reads or writes them, and most of them dereference
 * mHWPointList with !!.
 */
class SteelPen : BasePenExtend {

    /**
     * The context argument is not kept; only the panel manager reaches the base class.
     */
    constructor(context: Context, panelManager: PanelManager) : super(panelManager)

    /**
     * penInfo is assigned after the base constructor has run, so the base class only sees it from
     * this point on.
     */
    constructor(context: Context?, panelManager: PanelManager, info: PenInfo) : super(panelManager) {
        penInfo = info
    }

    companion object {
        /**
         * Builds a stroke from bare coordinates: every point gets width 1.0, which buildLine then
         * multiplies by 1.2 × stroke scale unless sNeedEdge is set. reBuildPath followed by
         * relinkPoints(true) leaves the outline built, the rect set and the helper data dropped,
         * so the returned pen can be drawn at once.
         */
        fun createPen(context: Context?, manager: PanelManager, info: PenInfo, points: List<PointF>): SteelPen {
            val pen = SteelPen(context, manager, info)
            val size = points.size
            pen.getVersion()
            pen.penInfo = info
            for (i in 0 until size) {
                val p = points[i]
                val point = ControllerPoint()
                point.x = p.x
                point.y = p.y
                point.width = 1.0f
                // Points are appended to the list the base class supplies, so it must already be
                // non-null when the pen is constructed.
                pen.mHWPointList!!.add(point)
            }
            // Nonzero winding is the fill rule used for this path everywhere in the class,
            // including the lazy getter and draw().
            pen.fillPath.fillType = FillType.WINDING
            pen.reBuildPath()
            pen.relinkPoints(true)
            return pen
        }
    }

    val EDGE_WIDTH: Float = 0.4f

    /**
     * Cached bounds of the stroke. An empty value tells rect() to recompute the bounds from the
     * point rects; setRect overwrites it, and reBuildPath empties it.
     */
    private val pathRect = Rect()

    /**
     * Upper and lower outline points collected by buildLine and consumed by relinkPoints;
     * relinkPoints(true) sets it back to null, so each full build starts from fresh lists.
     */
    private var pathHelpData: PathHelpData? = null
    /**
     * Optional link data; writeContent stores it only when it is non-null, and readContentV2 fills
     * it only from a version 19 or later record.
     */
    private var noteMaterialInfo: NoteMaterialInfo? = null

    /**
     * Returns a new Path on every call; releasePathFromPool ignores its argument, so paths handed
     * out here are just left for garbage collection.
     */
    fun getPathFromPool(): Path? {
        return Path()
    }

    fun releasePathFromPool(path: Path?) {}

    private val MAX_PATH_POOL = 5 * 456

    private val sPathPool: MutableList<Path> = ArrayList()

    /**
     * Last ShapeMatrix passed to drawLine or getPath and the matrix computed for it; while the
     * shape stays equal the matrix is reused instead of recomputed, and drawPen seeds mLastMatrix
     * before a full redraw.
     */
    private val mLastShape = ShapeMatrix()
    private val mLastMatrix = Matrix()

    /**
     * Backing field for fillPath; free() resets it and sets it to null, after which the getter
     * creates a new empty path.
     */
    private var _fillPath: Path? = null

    private val MIN_POINT_DISTANCE = 1.0f
    private val flagPoint: MutableList<PointF> = ArrayList()
    private var setFlag = false

    // true while the whole stroke is being redrawn by drawPen()
    private var rebuilding = false

    /**
     * Only the stored width changes; the existing outline keeps its old edge points until
     * rebuildPath or checkBuildPath runs again.
     */
    override fun setPenWidth(width: Float) {
        mInfo.width = width
    }

    /**
     * Lazily creates the fill path on first access, so callers never see null even after free().
     */
    private val fillPath: Path
        get() {
            if (_fillPath == null) {
                _fillPath = Path()
                if (_fillPath != null) {
                    _fillPath!!.fillType = FillType.WINDING
                }
            }
            return _fillPath!!
        }

    /**
     * Snapshot of the fill path taken on the first buildPath call; every later buildPath
     * transforms this snapshot, not the current path, so successive matrices replace each other
     * instead of compounding.
     */
    private var mRawFillPath: Path? = null

    /**
     * Snapshot of the stroke bounds, taken together with mRawFillPath and mapped through the same
     * matrix.
     */
    private var mRawRect: Rect? = null
    override fun getColor(): Int = mInfo.color
    /**
     * Only mInfo changes; the paint used for drawing picks the new color up through
     * getPaint(mInfo) at draw time.
     */
    override fun setColor(color: Int) {
            mInfo.color = color
        }
    override fun getType(): PenType = PenType.TYPE_STEEL_PEN
    /**
     * The argument is ignored: alpha is chosen from isNiteWriter() alone. The readers call this
     * and then overwrite mInfo.alpha with the stored alpha, so the stored value wins.
     */
    override fun setType(type: PenType) {
            if (isNiteWriter()) {
                mInfo.alpha = MarkPen.defaultAlpha
            } else {
                mInfo.alpha = PanelConstants.FULL_ALPHA
            }
        }

    /**
     * Record layout: alpha int, stroke width float, color int, point count, 12 bytes per point,
     * id, version 19, start time, end time, bottom flag, link flag and, when the flag is set, the
     * link JSON. The returned "1" is the same value readContentV2 checks in pi.i to choose the
     * 12-byte header, whose alpha/width/color order matches the first three writes here.
     */
    @Throws(Exception::class)
    override fun writeContent(output: NoteOutput): String {
        Utils.writeToStream(alpha, output)
        Utils.writeToStream(getStrokeWidth(), output)
        Utils.writeToStream(getColor(), output)
        Utils.writeToStream(mHWPointList!!.size, output)
        writePoints(output)

        // A stroke still at id 0 gets a generated id before it is written, and it keeps that id
        // afterwards.
        if (id == 0) {
            this.id = Material.generateId(mPanelManager!!)
        }

        Utils.writeToStream(id, output)

        // readContentV2 reads the times only from version 17, the bottom flag from 18 and the link
        // section from 19, so writing 19 means every trailing field below is present.
        val version = 19
        Utils.writeToStream(version, output)

        Utils.writeToStream(startTime, output)
        Utils.writeToStream(endTime, output)

        Utils.writeToStream(if (mInfo.bottom) 1 else 0, output)
        // A 0 flag makes the reader skip the string; otherwise noteLinkFlag() tells it a JSON
        // string follows.
        Utils.writeToStream((if (noteMaterialInfo == null) 0 else Material.noteLinkFlag()), output)
        if (noteMaterialInfo != null) {
            Utils.writeOutputStreamString(
                output,
                Utils.gsonToString(noteMaterialInfo!!)
            )
        }

        return "1"
    }

    override fun getNoteMaterialInfo(): NoteMaterialInfo? {
        return noteMaterialInfo
    }

    /**
     * Calling this twice keeps the first object; it only guarantees that a link object exists.
     */
    override fun createNoteMaterialInfo() {
        if (noteMaterialInfo == null) {
            noteMaterialInfo = NoteMaterialInfo()
            if (noteMaterialInfo!!.link == null) {
                noteMaterialInfo!!.link = NoteLinks()
            }
        }
    }

    /**
     * Converts the full storage info to its short form and uses the same reader as newer records.
     */
    @Throws(Exception::class)
    override fun readContent(input: NoteInput, pi: MaterialStorageInfo): Boolean {
        return readContentV2(input, pi.toShort())
    }

    /**
     * Reads a record written by writeContent. pi.i selects the header: "1" means a 12-byte
     * alpha/width/color block comes first, any other string is parsed as FunPenInfo JSON whose
     * values are applied after the points. When pi is null or the JSON does not parse, the stream
     * is read in the readObject format instead.
     */
    @Throws(Exception::class)
    override fun readContentV2(input: NoteInput, pi: MaterialStorageInfoShort?): Boolean {
        if (pi == null) {
            return readObject(input)
        }

        var oldVersionInfo: FunPenInfo? = null
        var buffer = ByteArray(4)
        var count = 0
        var alpha = PanelConstants.FULL_ALPHA
        // In the JSON case nothing is read here, so the point count is the first value taken from
        // the stream.
        if ("1" == pi.i) {
            val info = ByteArray(12)
            input.read(info)

            val bb = ByteBuffer.wrap(info)
            alpha = bb.int
            mInfo.width = bb.float
            mInfo.color = bb.int
        } else {
            oldVersionInfo = Utils.stringToGson(pi.i, FunPenInfo())
            if (oldVersionInfo == null) {
                return readObject(input)
            }
        }

        var minX = 0f
        var maxX = 0f
        var minY = 0f
        var maxY = 0f
        val immediate = isImmediate()
        count = Utils.readInputStreamInt(input, buffer)

        // The count is capped at 200000 points, so the single point buffer below is at most 2.4
        // million bytes (12 bytes per point).
        if (count > 200000) {
            count = 200000
        }
        val buf = ByteArray(12 * count)
        // All point data arrives in one read and is decoded in the order x, y, width.
        input.read(buf)
        val buffer1 = ByteBuffer.wrap(buf)

        var point: ControllerPoint? = null
        for (i in 0 until count) {
            point = ControllerPoint()
            point.x = buffer1.float
            point.y = buffer1.float
            point.width = buffer1.float
            // A width above 3000 is treated as corrupt data: reading stops with false, and points
            // added so far stay in the list.
            if (point.width > 3000) {
                return false
            }

            // When the path is not built right away, the bounding box of the point centres is
            // tracked so a rect is available without building the outline.
            if (!immediate) {
                if (i == 0) {
                    minX = point.x
                    maxX = minX
                    minY = point.y
                    maxY = minY
                } else {
                    if (point.x < minX) {
                        minX = point.x
                    } else if (point.x > maxX) {
                        maxX = point.x
                    }

                    if (point.y < minY) {
                        minY = point.y
                    } else if (point.y > maxY) {
                        maxY = point.y
                    }
                }
            }

            mHWPointList!!.add(point)
        }

        buffer = ByteArray(4)
        id = Utils.readInputStreamInt(input, buffer)
        // Ids 0 and 255 are both replaced with a generated one.
        if (id == 0 || id == 255) {
            this.id = Material.generateId(mPanelManager!!)
        }

        val version = Utils.readInputStreamInt(input, buffer)
        if (version >= 17) {
            startTime = Utils.readInputStreamInt(input, buffer)
            endTime = Utils.readInputStreamInt(input, buffer)
        }

        if (version >= 18) {
            mInfo.bottom = (Utils.readInputStreamInt(input, buffer) == 1)
        }

        if (version >= 19) {
            // A link section that cannot be read is logged and skipped; the stroke itself still
            // loads.
            try {
                val flag = Utils.readInputStreamInt(input, buffer)
                if (flag == Material.noteLinkFlag()) {
                    val string = Utils.readInputStreamString(input)
                    val info = Utils.stringToGson(string, NoteMaterialInfo())
                    if (info != null) {
                        noteMaterialInfo = info
                    }
                }
            } catch (e: Exception) {
                XLog.error("steel pen no links info")
            }
        }

        // The box covers point centres only and truncates to ints, e.g. minX 10.7 becomes 10;
        // stroke width is not added.
        if (!immediate) {
            setRect(Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt()))
        }

        // Values from the FunPenInfo JSON override the defaults, including the alpha used for the
        // type decision just below.
        if (oldVersionInfo != null) {
            mInfo.color = oldVersionInfo.color
            mInfo.width = oldVersionInfo.width
            alpha = oldVersionInfo.alpha
        }
        setType(if (alpha != PanelConstants.FULL_ALPHA) PenType.TYPE_NITE_WRITER else PenType.TYPE_STEEL_PEN)
        mInfo.alpha = alpha

        // Immediate mode builds the outline now; otherwise built stays false and checkBuildPath
        // builds it on the first draw or writeObject.
        built = if (isImmediate()) {
            reBuildPath()
            relinkPoints(true)
            true
        } else {
            false
        }
        return true
    }

    /**
     * Writes x, y and width as three floats per point. When the stroke scale is not 1 the width is
     * stored pre-multiplied, e.g. width 2 at scale 1.5 is written as 3, while x and y are written
     * unchanged.
     */
    @Throws(Exception::class)
    private fun writePoints(output: NoteOutput) {
        var point: ControllerPoint?

        val strokeScale = getStrokeScale()
        if (Utils.isFloatEqual(1f, strokeScale)) {
            for (j in mHWPointList!!.indices) {
                point = mHWPointList!![j]
                output.write(Utils.floatToByte(point.x))
                output.write(Utils.floatToByte(point.y))
                output.write(Utils.floatToByte(point.width))
            }
        } else {
            for (j in mHWPointList!!.indices) {
                point = mHWPointList!![j]
                output.write(Utils.floatToByte(point.x))
                output.write(Utils.floatToByte(point.y))
                output.write(Utils.floatToByte(point.width * strokeScale))
            }
        }
    }

    /**
     * With afterRebuild true, the pad branch of relinkPoints stores an empty rect, so the next
     * rect() call recomputes the bounds from the points.
     */
    override fun checkBuildPath() {
        if (!built) {
            reBuildPath()
            relinkPoints(true, true)
            built = true
        }
    }

    /**
     * Record layout: version, point count, color, width, alpha, then the points; readObject's
     * non-zero-version branch reads the fields back in this order, skipping the version.
     */
    @Throws(Exception::class)
    override fun writeObject(output: NoteOutput): Boolean {
        checkBuildPath()
        output.write(Utils.intToByteArray(getVersion()))
        output.write(Utils.intToByteArray(mHWPointList!!.size))

        output.write(Utils.intToByteArray(getColor()))
        output.write(Utils.floatToByte(getStrokeWidth()))
        output.write(Utils.intToByteArray(alpha))

        writePoints(output)
        return true
    }

    /**
     * The branch depends on this pen's getVersion(), not on a value in the stream. Version 0
     * records store each point with an extra 4-byte value and end with a second list of points;
     * both are consumed and discarded. Other versions use the writeObject layout.
     */
    @Throws(Exception::class)
    override fun readObject(input: NoteInput): Boolean {
        val buffer = ByteArray(4)
        var count = 0
        var color = 0
        var width = 0f
        var alpha = PanelConstants.FULL_ALPHA

        var point: ControllerPoint? = null
        if (getVersion() == 0) {
            count = Utils.readInputStreamInt(input, buffer)
            if (count > 200000) {
                count = 200000
            }
            color = Utils.readInputStreamInt(input, buffer)
            width = Utils.readInputStreamFloat(input, buffer)

            for (i in 0 until count) {
                point = ControllerPoint()
                point.x = Utils.readInputStreamFloat(input, buffer)
                point.y = Utils.readInputStreamFloat(input, buffer)
                point.width = Utils.readInputStreamFloat(input, buffer)
                // The fourth 4-byte field of each legacy point is read only to move past it.
                Utils.readInputStreamInt(input, buffer)
                mHWPointList!!.add(point)
            }

            // This second block is read only to advance the stream; the points created here are
            // never added to the stroke.
            count = Utils.readInputStreamInt(input, buffer)
            if (count > 200000) {
                count = 200000
            }
            for (i in 0 until count) {
                point = ControllerPoint()
                point.x = Utils.readInputStreamFloat(input, buffer)
                point.y = Utils.readInputStreamFloat(input, buffer)
                Utils.readInputStreamInt(input, buffer)
                Utils.readInputStreamInt(input, buffer)
            }
        } else {
            // Consumes the version int that writeObject wrote first.
            input.read(buffer)
            count = Utils.readInputStreamInt(input, buffer)
            if (count > 200000) {
                count = 200000
            }
            color = Utils.readInputStreamInt(input, buffer)
            width = Utils.readInputStreamFloat(input, buffer)
            alpha = Utils.readInputStreamInt(input, buffer)
            var minX = 0f
            var maxX = 0f
            var minY = 0f
            var maxY = 0f

            val immediate = isImmediate()
            for (i in 0 until count) {
                point = ControllerPoint()
                point.x = Utils.readInputStreamFloat(input, buffer)
                point.y = Utils.readInputStreamFloat(input, buffer)
                if (!immediate) {
                    if (i == 0) {
                        minX = point.x
                        maxX = minX
                        minY = point.y
                        maxY = minY
                    } else {
                        if (point.x < minX) {
                            minX = point.x
                        } else if (point.x > maxX) {
                            maxX = point.x
                        }

                        if (point.y < minY) {
                            minY = point.y
                        } else if (point.y > maxY) {
                            maxY = point.y
                        }
                    }

                    // setRect runs after every point, so once the loop ends the rect covers all
                    // point centres read.
                    setRect(Rect(minX.toInt(), minY.toInt(), maxX.toInt(), maxY.toInt()))
                }

                // Width is read after the bounds update because the record stores x and y before
                // width.
                point.width = Utils.readInputStreamFloat(input, buffer)
                mHWPointList!!.add(point)
            }
        }
        mInfo.color = color
        mInfo.width = width
        setType(if (alpha != PanelConstants.FULL_ALPHA) PenType.TYPE_NITE_WRITER else PenType.TYPE_STEEL_PEN)
        mInfo.alpha = alpha
        // Unlike readContentV2, this reader also pushes the color into the shared paint.
        paint.color = getColor(color)
        built = if (isImmediate()) {
            reBuildPath()
            relinkPoints(true)
            true
        } else {
            false
        }
        return true
    }

    /**
     * Clears the helper lists and rebuilds them by running buildLine on every consecutive point
     * pair. The fill path is left untouched, so relinkPoints must follow before the stroke can be
     * drawn. When pathHelpData was null, a new empty object is created, so there is nothing to
     * clear.
     */
    private fun reBuildPath() {
        val data = this.pathHelpData
        if (data == null) {
            this.pathHelpData = PathHelpData()
        }
        if (data != null) {
            data.upPoints.clear()
            data.downPoints.clear()
            data.turnPoints?.clear()
            data.lastIndex = 0
        }
        // built is set before the early returns, so a null or empty point list also counts as
        // built.
        built = true

        if (mHWPointList == null) {
            return
        }

        val pointSize = mHWPointList!!.size
        if (pointSize <= 0) {
            return
        }

        val point = mHWPointList!![0]
        val penWidth = getStrokeWidth()

        // With more than 3 points, a first width over 1.5 × pen width, or over 1.5 × the second
        // point's width, is cut to half the pen width; e.g. pen width 4 and first width 7 (> 6)
        // gives 2.
        if (pointSize > 3) {
            if (point.width > penWidth * 1.5) {
                point.width = (penWidth / 2)
            } else {
                val point2 = mHWPointList!![1]

                if (point.width > point2.width * 1.5f) {
                    point.width = (penWidth / 2)
                }
            }
        }

        val shape = ShapeMatrix()
        // Same lock as drawPen and free, so the list is not cleared while it is being walked here.
        synchronized_(this) {
            for (i in 1 until pointSize) {
                buildLine(i - 1, i, shape, penWidth)
            }
        }
        // Emptying the cached rect makes the next rect() call recompute it from the point rects.
        pathRect.setEmpty()
    }

    /**
     * Draws points from+1 through to with drawPoint and returns the union of their dirty rects;
     * the paint argument is not used, this.paint is.
     */
    override fun drawBetween(
        canvas: Canvas, from: Int, to: Int,
        paint: Paint, shapeMatrix: ShapeMatrix
    ): Rect {
        val returnRect = Rect()
        var i = from + 1
        while (i <= to) {
            val rect = drawPoint(canvas, i, this.paint, shapeMatrix)
            returnRect.union(rect!!)
            i++
        }
        return returnRect
    }

    fun getPaint(info: PenInfo): Paint {
        return FunPen.getPaint(info)
    }

    /**
     * Full redraw: the first point is drawn through drawFirstPoint, then drawLine is called for
     * every pair. drawLine only appends outline points through buildLine and does not draw on the
     * canvas, so the canvas is used only for the first point.
     */
    override fun drawPen(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        val pointSize = mHWPointList!!.size
        if (pointSize <= 1) {
            return
        }

        val mCurPoint = mHWPointList!![0]

        val paint = getPaint(mInfo)
        drawFirstPoint(canvas, paint, mCurPoint, mPanelManager!!.shapeMatrix)

        val penWidth = getStrokeWidth()
        val matrix = Matrix()
        val scaleX = shapeMatrix.scaleX
        val scaleY = shapeMatrix.scaleY
        val offsetX = shapeMatrix.offsetX
        val offsetY = shapeMatrix.offsetY

        // org pos
        val pos = Rect()
        val rectF = rect()
        // preScale about the rect's top-left (L,T) combined with this translation maps x to x·sx −
        // ox, whatever the rect is: e.g. x 100, L 50, sx 2, ox 30 gives 150 after scaling, plus
        // 50·2 − 50 − 30 = 20, so 170 = 100·2 − 30.
        pos.left = rectF.left * scaleX - rectF.left - offsetX
        pos.top = rectF.top * scaleY - rectF.top - offsetY
        matrix.setTranslate(pos.left, pos.top)
        matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)

        // Seeds the cache that drawLine reuses while rebuilding is true.
        mLastMatrix.setMatrix(matrix)

        // While set, drawLine skips its index bounds check and reuses mLastMatrix.
        rebuilding = true

        synchronized_(this) {
            for (i in 1 until pointSize) {
                drawLine(canvas, i - 1, i, shapeMatrix, penWidth)
            }
        }

        rebuilding = false
    }

    /**
     * Converts the historical samples of pointer move into image coordinates and appends them,
     * then the current sample. A sample within 0.01 of the last kept one is skipped, but it still
     * advances i, so widths follow the sample index: with 3 samples, Bezier.getWidth gets t = 0,
     * 0.25 and 0.5, and the current point gets the full width.
     */
    override fun generalBezierPoints(lastMove: PanelEvent, move: Int, moveStartWidth: Float, width: Float) {
        if (mPanelManager == null) {
            return
        }

        val ox = lastMove.getX(move)
        val oy = lastMove.getY(move)

        val count = lastMove.historySize

        // generate the historical point.
        var lastP: ControllerPoint? = null
        var newP: ControllerPoint
        for (i in 0 until count) {
            newP = ControllerPoint()
            newP.x = mPanelManager!!.toImagePosX(lastMove.getHistoricalX(move, i))
            newP.y = mPanelManager!!.toImagePosY(lastMove.getHistoricalY(move, i))
            if (lastP != null) {
                if (Math.hypot((lastP.x - newP.x).toDouble(), (lastP.y - newP.y).toDouble()).toFloat() < 0.01) {
                    continue
                }
            }
            lastP = newP
            newP.width = Bezier.getWidth(moveStartWidth, width, i.toFloat() / (count + 1))
            newP.width = mPanelManager!!.toImageWidth(newP.width)
            mHWPointList!!.add(newP)
        }

        // add current point.
        newP = ControllerPoint()
        newP.x = mPanelManager!!.toImagePosX(ox)
        newP.y = mPanelManager!!.toImagePosY(oy)
        newP.width = mPanelManager!!.toImageWidth(width)
        mHWPointList!!.add(newP)
    }

    /**
     * Samples the current quadratic mBezier and appends the samples. The step is fixed at 0.4 in
     * the end, so t visits 0, 0.4 and 0.8 (0.8001 absorbs float error), or 0.01 and 0.41 when the
     * list holds a single point; t 0.9 is always added. toPoint is not read.
     */
    override fun generalBezierPoints(
        curDis: Float,
        toPoint: ControllerPoint?
    ) {
        var step = 0f
        var currDistance: Float
        var newP: ControllerPoint

        val w = getStrokeWidth()

        var pieces = (if (PaintView.isPad()) 2f else 1f)
        if (curDis < 5f) {
            step = 1f
            pieces = 1f
        } else if (curDis < 8f) {
            step = 0.5f
        } else if (curDis < 10f) {
            step = 1 / (curDis / 5f)
        } else if (curDis < 30f) {
            step = 1 / (curDis / 7f)
            if (w > 5.9f) {
                step *= 0.8f
            }
        } else {
            step = 1 / (curDis / 8f)
            if (w > 5.9f) {
                step *= 0.7f
            }
        }

        val bzs: MutableList<ControllerPoint> = ArrayList()

        var lastx = Float.NaN
        var lasty = Float.NaN
        if (mHWPointList!!.size > 1) {
            val lastPoint = mHWPointList!![mHWPointList!!.size - 1]
            lastx = lastPoint.x
            lasty = lastPoint.y
        }

        step *= 2f

        if (step > 0.999) {
            step = 0.99f
        }

        step = 0.4f

        val pointCount = mHWPointList!!.size
        val minT = if (mHWPointList!!.size == 1) 0.01f else 0f
        val endPoint = mHWPointList!![pointCount - 1]

        var lastP: ControllerPoint? = null
        var lastT = 0f

        val bezier = mBezier
        val p0 = bezier!!.getSource()
        val p1 = bezier.getControl()
        val p2 = bezier.getDestination()

        var t = minT
        while (t <= 0.8001) {
            newP = Bezier.CalculateBezierPointForQuadratic(t, p0, p1, p2)
            if (lastP != null) {
                currDistance = Utils.pointDistanceC(newP, lastP)
                // A sample closer than 1 unit to the last kept sample is dropped, but t still
                // advances.
                if (currDistance < 1) {
                    t += step
                    continue
                }
            }
            newP.width = bezier.getPointWidth(t)
            lastT = t
            lastP = newP
            bzs.add(newP)
            t += step
        }

        // The final sample at t 0.9 is added without the distance check, so every call appends at
        // least one point.
        val bw = 0.9f
        newP = Bezier.CalculateBezierPointForQuadratic(bw, p0, p1, p2)
        newP.width = bezier.getPointWidth(bw)
        bzs.add(newP)

        // bezier.length records how many points this call appended.
        bezier.length = bzs.size
        for (bp in bzs) {
            mHWPointList!!.add(bp)
        }
    }

    /**
     * Keeps afterRebuild false, so the final rect is unioned from the point rects.
     */
    override fun relinkPoints(releasePath: Boolean) {
        relinkPoints(releasePath, false)
    }

    /**
     * Outside pads only the rect is recomputed from the point rects and the fill path stays empty.
     * On pads it joins the upper edge forward and the lower edge backward into one closed shape,
     * then adds circles at the tail, at the head and at sharp turns. releasePath true also drops
     * the helper data, so the next build starts over.
     */
    fun relinkPoints(releasePath: Boolean, afterRebuild: Boolean) {
        var point: ControllerPoint? = null
        val mTempRect = Rect()

        // In every branch the fill path ends up empty before new segments are added; rewind keeps
        // the path object.
        var mFillPath = fillPath

        if (!releasePath) {
            mFillPath.rewind()
        } else if (_fillPath != null) {
            _fillPath?.rewind()
        } else {
            mFillPath = Path()
            _fillPath = mFillPath
        }

        // Returning here leaves an empty fill path and the previous rect.
        if (mHWPointList == null) return

        val size = mHWPointList!!.size
        if (size <= 1) return

        // Each outline point P after the previous point Q adds a curve with control Q + 0.4(P − Q)
        // that ends at Q + 0.5(P − Q); e.g. Q (0,0) and P (10,0) give control (4,0) and end (5,0),
        // so the outline passes through midpoints and corners are rounded.
        val toFactor = 0.4f
        val midFactor = 0.5f

        var d = pathHelpData
        val penWidth = getStrokeWidth()
        if (d == null) {
            pathHelpData = PathHelpData()
            d = pathHelpData
        }

        val strokeScale = getStrokeScale()
        val fixWidth = isFixWidth()

        val pathData = d ?: return

        if (PaintView.isPad()) {
            var x = 0.0f
            var y = 0.0f

            // Works on copies of the helper lists.
            val sourceUp: MutableList<PointF> = ArrayList(pathData.upPoints)
            val upPSize = sourceUp.size
            val lastPSize = mHWPointList!!.size
            // Since size > 1 here, this returns exactly when no upper points exist yet, leaving
            // the path empty and the rect unchanged.
            if ((upPSize <= 0 || lastPSize <= 0) && lastPSize >= 1) {
                return
            }

            if (upPSize > 0) {
                val upPoint = sourceUp[0]
                mFillPath.moveTo(upPoint.x, upPoint.y)

                pathData.mX = upPoint.x
                pathData.sx = pathData.mX
                pathData.mY = upPoint.y
                pathData.sy = pathData.mY
                x = upPoint.x
                y = upPoint.y
            }

            // upper edge, forward
            for (i in 1 until upPSize) {
                val upPoint = sourceUp[i]
                pathData.cx = x + (upPoint.x - x) * toFactor
                pathData.cy = y + (upPoint.y - y) * toFactor
                val dx = upPoint.x - x
                pathData.midx = x + dx * midFactor
                val dy = upPoint.y - y
                pathData.midy = y + dy * midFactor

                mFillPath.quadraticBezierTo(pathData.cx, pathData.cy, pathData.midx, pathData.midy)
                x = upPoint.x
                y = upPoint.y
            }

            // lower edge, backward
            val sourceDown: MutableList<PointF> = ArrayList(pathData.downPoints)
            val downPSize = sourceDown.size
            // Without lower points the method returns with only the open upper edge in the path
            // and without setting the rect.
            if (downPSize == 0) {
                return
            }

            for (i in downPSize - 1 downTo 1) {
                val downPoint = sourceDown[i]
                pathData.cx = x + (downPoint.x - x) * toFactor
                pathData.cy = y + (downPoint.y - y) * toFactor
                val dx = downPoint.x - x
                pathData.midx = x + dx * midFactor
                val dy = downPoint.y - y
                pathData.midy = y + dy * midFactor

                mFillPath.quadraticBezierTo(pathData.cx, pathData.cy, pathData.midx, pathData.midy)
                x = downPoint.x
                y = downPoint.y
            }

            // The last curve ends exactly on the first lower point, and close() joins it back to
            // the first upper point.
            run {
                val downPoint = sourceDown[0]
                pathData.cx = x + (downPoint.x - x) * toFactor
                pathData.cy = y + (downPoint.y - y) * toFactor
                pathData.midx = downPoint.x
                pathData.midy = downPoint.y
                mFillPath.quadraticBezierTo(pathData.cx, pathData.cy, pathData.midx, pathData.midy)
            }
            mFillPath.close()

            val tailPointSize = 13
            Math.min(downPSize, 25)
            val dsize = pathData.downPoints.size
            val usize = pathData.upPoints.size

            // pSize is the smallest of the three list sizes, so index i is valid in all of them in
            // the loops below.
            var pSize = Math.min(mHWPointList!!.size, dsize)
            pSize = Math.min(pSize, usize)

            // round off the tail of the stroke with circles
            if (pSize > 3) {
                // The tail window is the last 13 points, or the second half for strokes under 20
                // points: pSize 30 gives beg 17, pSize 12 gives beg 6.
                var beg = pSize - tailPointSize

                if (pSize < 20) {
                    beg = pSize / 2
                }

                if (beg < 0) {
                    beg = 0
                }
                val t1 = mHWPointList!![pSize - 1]
                // Only points within 1.5 × the width of point beg − 1 from the last point get a
                // circle, so the rounding stays near the end of the stroke.
                val maxd = mHWPointList!![beg - 1].width * 1.5f
                var pc: PointF
                var sc: PointF
                var xx: Float
                var yy: Float
                var ww: Float
                var point2pc: ControllerPoint
                // Fixed-width strokes start at the last index and always draw the final two
                // circles; variable strokes start one index earlier and pass the distance check.
                val cci = (if (isFixWidth()) 1 else 2)
                for (i in pSize - cci downTo beg + 1) {
                    point2pc = mHWPointList!![i]
                    if (i >= sourceDown.size || i >= sourceUp.size) continue
                    pc = sourceDown[i]
                    sc = sourceUp[i]

                    if (isFixWidth() && i >= pSize - 2) {
                    } else if (Utils.pointDistanceC(t1, point2pc) > maxd) {
                        continue
                    }

                    // Each circle sits midway between the matching upper and lower edge points.
                    // Its radius is 0.45 × their distance, just under half the local width, or 0.8
                    // × the stroke width for fixed-width strokes.
                    xx = (pc.x + sc.x) / 2
                    yy = (pc.y + sc.y) / 2

                    ww = 0f
                    if (isFixWidth()) {
                        ww = this.getStrokeWidth() * 0.8f
                    } else {
                        ww = Utils.pointDistance(pc, sc) * 0.45f
                    }
                    // The stroke scale is applied to every circle except those at indices 0 and 1.
                    ww *= (if (i > 1) strokeScale else 1f)
                    mFillPath.addCircle(xx, yy, ww, PathDirection.CCW)
                }
            }

            // round off the head of the stroke with circles
            run {
                // Within the first 10 points, every point gets a circle until one lies more than 4
                // × pen width from the first point (12 units for pen width 3); that point ends the
                // whole loop, so later points are reached only if the first 10 stay that close.
                var ci = 0
                val topPoint = mHWPointList!![0]
                val minDistance = penWidth * 4
                for (i in 0 until pSize) {
                    ci++
                    val p = mHWPointList!![i]
                    val pc = sourceDown[i]
                    val sc = sourceUp[i]
                    val xx = (pc.x + sc.x) / 2
                    val yy = (pc.y + sc.y) / 2

                    var draw_ = false
                    if (i < 10) {
                        draw_ = true
                        val dd = Utils.pointDistanceC(p, topPoint)
                        if (dd > minDistance) {
                            break
                        }
                    } else {
                        // From index 10 on, a circle is added only when the direction from point i
                        // − 4 to i − 2 and on to this point's midpoint gives an angle between −30
                        // and 60 (or NaN), and the point lies within its own width of point i − 2.
                        val llastP = mHWPointList!![i - 4]
                        val lastP = mHWPointList!![i - 2]
                        val angle = PathPrediction.angleBetween2Lines(
                            llastP.x,
                            llastP.y,
                            lastP.x,
                            lastP.y,
                            xx,
                            yy
                        )
                        if ((angle > -30f && angle < 60.0f) || angle.isNaN()) {
                            val dd = Utils.pointDistanceC(p, lastP)
                            if (dd < p.width) {
                                draw_ = true
                            }
                        }
                    }

                    if (draw_) {
                        var ww = 0f
                        if (fixWidth) {
                            ww = penWidth * 0.8f
                        } else {
                            ww = Utils.pointDistance(pc, sc) * 0.45f
                        }
                        mFillPath.addCircle(xx, yy, ww * strokeScale, PathDirection.CCW)
                    }
                }
            }

            // collect sharp turns of the stroke
            if (lastPSize > 5) {
                // Scanning resumes at pathData.lastIndex, never before 4, so calls during drawing
                // only check new points plus a 10-point overlap.
                var from = pathData.lastIndex
                var to = mHWPointList!!.size

                var lastAngle = pathData.lastAngle

                if (from < 4) {
                    from = 4
                }

                // On the releasing call the last 10 points are left out of the scan.
                if (releasePath) {
                    to -= 10
                }

                var lastLastIndex: Int
                var llastp: ControllerPoint
                var lastp: ControllerPoint
                var currp: ControllerPoint
                var angle: Float
                for (i in from until to) {
                    lastp = mHWPointList!![i - 1]
                    currp = mHWPointList!![i]
                    llastp = mHWPointList!![i - 2]
                    angle = PathPrediction.angleBetween2LinesC(llastp, lastp, currp)
                    lastLastIndex = i - 3
                    // A NaN angle from repeated points is retried with earlier points, back to
                    // index 1, until one gives a real angle.
                    while (angle.isNaN() && lastLastIndex > 0) {
                        llastp = mHWPointList!![lastLastIndex]
                        angle = PathPrediction.angleBetween2LinesC(llastp, lastp, currp)
                        lastLastIndex--
                    }

                    val d1 = Utils.pointDistanceC(lastp, currp)
                    // Near-zero moves only record the angle; otherwise, while checkTruen is on, an
                    // angle below 165 or still NaN marks currp as a turn point.
                    if (d1 < 0.001f) {
                        lastAngle = angle
                    } else if (pathData.checkTruen && ((angle.isNaN()) || (angle < 165))) {
                        if (pathData.turnPoints != null) {
                            pathData.turnPoints!!.add(currp)
                        }
                        lastAngle = Float.NaN
                    } else {
                        lastAngle = angle
                    }
                }

                pathData.lastAngle = lastAngle
                // The next scan starts 10 points before the current end, never below 0.
                pathData.lastIndex = mHWPointList!!.size - 10
                if (pathData.lastIndex < 0) {
                    pathData.lastIndex = 0
                }
            }

            // Turn circles use the point width capped at 1.2 × pen width, times 0.6 and the stroke
            // scale: pen width 5 caps the radius at 6 × 0.6 = 3.6.
            val maxCircleWidth = penWidth * 1.2f

            if (pathData.turnPoints != null) {
                for (cp in pathData.turnPoints!!) {
                    var w = cp.width
                    if (cp.width > maxCircleWidth) {
                        w = maxCircleWidth
                    }
                    mFillPath.addCircle(cp.x, cp.y, w * 0.6f * strokeScale, PathDirection.CCW)
                }
            }

            if (releasePath) {
                if (!afterRebuild) {
                    // Each point contributes its stored rect when it has one narrower than 500,
                    // otherwise its own getRect().
                    for (i in mHWPointList!!.indices) {
                        point = mHWPointList!![i]
                        if (((point.hasRect())) && (point.getData().rect != null) && (point.getData().rect!!.width < 500)) {
                            mTempRect.union(point.getData().rect!!)
                        } else {
                            mTempRect.union(point.getRect())
                        }
                    }
                }

                // Dropping the helper data and buildHelp means the next buildLine run starts a
                // fresh outline.
                pathData.upPoints.clear()
                pathData.downPoints.clear()
                if (pathData.turnPoints != null) {
                    pathData.turnPoints!!.clear()
                }
                pathData.lastIndex = 0
                buildHelp = null
                pathHelpData = null
            }
        } else {
            for (i in 0 until size) {
                point = mHWPointList!![i]
                mTempRect.union(point.getRect())
            }
        }

        // The rect is stored even when empty, and an empty rect makes rect() recompute it later.
        setRect(mTempRect)
    }

    /**
     * Adds no behaviour; the base class handles pen-up.
     */
    override fun onUp(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        currDistance: Float
    ): Rect {
        return super.onUp(canvas, x, y, width, currDistance)
    }

    /**
     * An empty stroke gives an empty rect, a single point a box of size max(width, 1) around it,
     * and longer strokes the cached pathRect, which is rebuilt from the point rects when empty. A
     * copy is returned, so callers may change it freely.
     */
    override fun rect(): Rect {
        if (mHWPointList == null || mHWPointList!!.isEmpty()) {
            return Rect()
        }

        var point: ControllerPoint
        val size0 = mHWPointList!!.size
        point = mHWPointList!![0]
        if (size0 <= 1) {
            val r = Math.max(point.width, 1.0f)
            return PanelUtils.newRect(point.x, point.y, r, r)
        }

        if (pathRect.isEmpty) {
            val r = Rect()
            // Same choice as in relinkPoints: a stored per-point rect narrower than 500 wins over
            // the point's own rect.
            if (((point.hasRect())) && (point.getData().rect != null) && (point.getData().rect!!.width < 500)) {
                r.set(point.getData().rect!!)
            } else {
                r.set(point.getRect())
            }

            // The loop walks a copy of the point list.
            val points: List<ControllerPoint> = ArrayList(mHWPointList!!)
            val size = points.size
            for (i in 1 until size) {
                point = points[i]
                if (((point.hasRect())) && (point.getData().rect != null) && (point.getData().rect!!.width < 500)) {
                    r.union(point.getData().rect!!)
                } else {
                    r.union(point.getRect())
                }
            }
            pathRect.set(r)
        }
        return Rect(pathRect)
    }

    /**
     * Copies the values; an empty rect makes the next rect() call recompute the bounds.
     */
    override fun setRect(r: Rect) {
        pathRect.set(r)
    }

    /**
     * Point count, upper-outline count and scan index at saveState; -1 means nothing is saved.
     */
    private var saveIndex: Int = -1
    private var saveIndex2: Int = -1
    private var saveLastIndex: Int = -1

    /**
     * Records the lengths so restoreState can cut back to them, and turns off turn detection in
     * relinkPoints until then.
     */
    override fun saveState(): Boolean {
        super.saveState()
        saveIndex = mHWPointList!!.size
        if (pathHelpData != null) {
            saveIndex2 = pathHelpData!!.upPoints.size
            saveLastIndex = pathHelpData!!.lastIndex
            pathHelpData!!.checkTruen = false
        }

        if (buildHelp != null) {
            buildHelp!!.saveState()
        }
        return true
    }

    /**
     * Removes points from the end down to saveIndex; e.g. 10 saved and 14 now removes indices 13,
     * 12, 11 and 10. Outline points are trimmed only while both helper lists have the same length.
     * saveIndex goes back to -1, so a second call leaves the points alone.
     */
    override fun restoreState() {
        super.restoreState()
        if (saveIndex >= 0) {
            var i = mHWPointList!!.size - 1
            while (i >= saveIndex) {
                mHWPointList!!.removeAt(i)
                if (i == saveIndex) {
                    break
                }
                i--
            }

            if (pathHelpData != null) {
                pathHelpData!!.checkTruen = true
                if (pathHelpData!!.upPoints.size == pathHelpData!!.downPoints.size) {
                    i = pathHelpData!!.upPoints.size - 1
                    while (i >= saveIndex2) {
                        pathHelpData!!.downPoints.removeAt(i)
                        pathHelpData!!.upPoints.removeAt(i)
                        if (i == saveIndex2) {
                            break
                        }
                        i--
                    }
                }
                pathHelpData!!.lastIndex = saveLastIndex
            }

            if (buildHelp != null) {
                buildHelp!!.restoreState()
            }
        }
        saveIndex = -1
    }

    // Appends the outline points of the segment from..to to pathHelpData and returns its dirty rect.
    private fun buildLine(from: Int, to: Int, shape: ShapeMatrix, penWidth: Float): Rect? {
        // Local copy that is raised for the dirty rect padding only.
        var penWidth1 = penWidth
        val result = Rect()

        if (mHWPointList == null) {
            return result
        }

        val fromPoint = mHWPointList!![from]
        val toPoint = mHWPointList!![to]
        if (buildHelp == null) {
            buildHelp = SteelPenBuildHelp()
        }
        val x0 = fromPoint.x
        val y0 = fromPoint.y
        val x1 = toPoint.x
        val y1 = toPoint.y

        if (x1.isNaN() || y1.isNaN()) {
            return result
        }

        // The distance is measured from the last accepted end point, so a run of tiny moves adds
        // up until it passes the threshold.
        val lastFromPoint = buildHelp?.lastFromPoint ?: fromPoint

        val distance = Utils.pointDistanceC(lastFromPoint, toPoint)

        // The threshold is a tenth of the pen width, with a 1-unit width floor and a 0.1 minimum:
        // pen width 4 gives 0.4, pen width 0.5 gives 0.1.
        var dw = Math.max(1f, penWidth1) / 10
        if (dw < 0.1) {
            dw = 0.1f
        }

        // Short segments add no outline points, except the first one, which is always kept.
        if (distance < dw && from != 0) {
            return result
        }

        buildHelp?.lastFromPoint = toPoint

        val w0: Float
        val w1: Float

        // Without sNeedEdge, widths are scaled by 1.2 × stroke scale: width 5 at scale 1 becomes
        // 6.
        if (sNeedEdge) {
            w0 = fromPoint.width
            w1 = toPoint.width
        } else {
            val scale = 1.2f * getStrokeScale()
            w0 = fromPoint.width * scale
            w1 = toPoint.width * scale
        }

        if (buildHelp == null) {
            buildHelp = SteelPenBuildHelp()
        }

        val buildHelp = this.buildHelp ?: return null

        val edgeFromDownPointX: Float
        val edgeFromUpPointX: Float
        val edgeFromDownPointY: Float
        val edgeFromUpPointY: Float
        // The first segment computes its start edge from calPoints (index 0 lower, 1 upper); later
        // segments reuse the previous segment's end edge, so neighbouring segments share a vertex.
        if (from > 0) {
            edgeFromDownPointX = buildHelp.fromPointEdgeDownPx
            edgeFromUpPointX = buildHelp.fromPointEdgeUpPx
            edgeFromDownPointY = buildHelp.fromPointEdgeDownPy
            edgeFromUpPointY = buildHelp.fromPointEdgeUpPy
        } else {
            val points = PathPrediction.calPoints(x0, y0, x1, y1, w0, w1)
            edgeFromUpPointX = points[1].x
            buildHelp.fromPointEdgeUpPx = edgeFromUpPointX
            edgeFromUpPointY = points[1].y
            buildHelp.fromPointEdgeUpPy = edgeFromUpPointY
            edgeFromDownPointX = points[0].x
            buildHelp.fromPointEdgeDownPx = edgeFromDownPointX
            edgeFromDownPointY = points[0].y
            buildHelp.fromPointEdgeDownPy = edgeFromDownPointY
        }

        var edgeToUpPointX: Float
        var edgeToUpPointY: Float
        var edgeToDownPointX: Float
        var edgeToDownPointY: Float
        // Only the first segment can get here with a short distance; its end edge then equals its
        // start edge.
        if (distance < dw) {
            edgeToUpPointX = buildHelp.fromPointEdgeUpPx
            edgeToUpPointY = buildHelp.fromPointEdgeUpPy
            edgeToDownPointX = buildHelp.fromPointEdgeDownPx
            edgeToDownPointY = buildHelp.fromPointEdgeDownPy
        } else {
            val points = PathPrediction.calPoints(x0, y0, x1, y1, w0, w1)
            edgeToUpPointX = points[2].x
            edgeToUpPointY = points[2].y
            edgeToDownPointX = points[3].x
            edgeToDownPointY = points[3].y

            // calPoints can yield NaN or infinite values, e.g. for coincident points; each such
            // coordinate falls back to the point centre.
            if (edgeToUpPointX.isNaN() || edgeToUpPointX.isInfinite()) {
                edgeToUpPointX = toPoint.x
            }

            if (edgeToUpPointY.isNaN() || edgeToUpPointY.isInfinite()) {
                edgeToUpPointY = toPoint.y
            }

            if (edgeToDownPointX.isNaN() || edgeToDownPointX.isInfinite()) {
                edgeToDownPointX = toPoint.x
            }

            if (edgeToDownPointY.isNaN() || edgeToDownPointY.isInfinite()) {
                edgeToDownPointY = toPoint.y
            }
        }

        val fillFromDownPointX: Float
        val fillFromUpPointX: Float
        val fillFromDownPointY: Float
        val fillFromUpPointY: Float
        // The fill values mirror the edge values, so the upper and lower points stored below are
        // the edge points.
        if (from == 0) {
            buildHelp.fromPointFillDownPx = edgeFromDownPointX
            buildHelp.fromPointFillDownPy = edgeFromDownPointY
            buildHelp.fromPointFillUpPx = edgeFromUpPointX
            buildHelp.fromPointFillUpPy = edgeFromUpPointY

            fillFromDownPointX = edgeFromDownPointX
            fillFromUpPointX = edgeFromUpPointX
            fillFromDownPointY = edgeFromDownPointY
            fillFromUpPointY = edgeFromUpPointY
        } else {
            fillFromDownPointX = buildHelp.fromPointFillDownPx
            fillFromUpPointX = buildHelp.fromPointFillUpPx
            fillFromDownPointY = buildHelp.fromPointFillDownPy
            fillFromUpPointY = buildHelp.fromPointFillUpPy
        }

        // The end edge becomes the start edge of the next accepted segment.
        buildHelp.fromPointEdgeUpPx = edgeToUpPointX
        buildHelp.fromPointEdgeUpPy = edgeToUpPointY
        buildHelp.fromPointEdgeDownPx = edgeToDownPointX
        buildHelp.fromPointEdgeDownPy = edgeToDownPointY

        val fillToUpPointX = edgeToUpPointX
        buildHelp.fromPointFillUpPx = fillToUpPointX
        val fillToDownPointX = edgeToDownPointX
        buildHelp.fromPointFillDownPx = fillToDownPointX
        val fillToUpPointY = edgeToUpPointY
        buildHelp.fromPointFillUpPy = fillToUpPointY
        val fillToDownPointY = edgeToDownPointY
        buildHelp.fromPointFillDownPy = fillToDownPointY

        // The dirty rect is the start point's rect grown by half its width and then by the padding
        // width.
        val fromPointRect = fromPoint.getRect()
        PanelUtils.rectAddWidth(fromPointRect, w0 / 2)

        if (pathHelpData == null) {
            pathHelpData = PathHelpData()
        }

        if (pathHelpData != null) {
            val data = pathHelpData!!
            // The first segment adds two upper/lower pairs and every later accepted one adds one,
            // so both lists always have the same length.
            if (from == 0) {
                data.upPoints.add(PointF(fillFromUpPointX, fillFromUpPointY))
                data.downPoints.add(PointF(fillFromDownPointX, fillFromDownPointY))
                data.upPoints.add(PointF(fillToUpPointX, fillToUpPointY))
                data.downPoints.add(PointF(fillToDownPointX, fillToDownPointY))
            } else {
                data.upPoints.add(PointF(fillToUpPointX, fillToUpPointY))
                data.downPoints.add(PointF(fillToDownPointX, fillToDownPointY))
            }
        }

        // Rect padding below 3 is set to 2: e.g. 1 becomes 2 and 2.5 becomes 2.
        if (penWidth1 < 3f) {
            penWidth1 = 2f
        }

        PanelUtils.rectAddWidth(fromPointRect, penWidth1)
        result.set(fromPointRect)

        return result
    }

    override fun getLastMatrix(): Matrix {
        return mLastMatrix
    }

    /**
     * Only updates the cached matrix and shape and appends outline points through buildLine; the
     * canvas is not used, and the returned rect is buildLine's dirty rect.
     */
    public override fun drawLine(canvas: Canvas?, from: Int, to: Int, shape: ShapeMatrix, penWidth: Float): Rect {
        var matrix: Matrix

        val result = Rect()
        if (mHWPointList == null) {
            return result
        }

        if (!rebuilding) {
            val size = mHWPointList!!.size

            if (from >= size || to >= size) {
                return result
            }
        }

        // org pos
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val offsetX = shape.offsetX
        val offsetY = shape.offsetY

        // While rebuilding, or when the shape equals the cached one, the cached matrix is reused;
        // otherwise it is recomputed the same way as in draw and cached.
        if (rebuilding || shape.mathEquals(this.mLastShape)) {
            matrix = mLastMatrix
        } else {
            matrix = Matrix()
            val pos = Rect()
            val rectF = rect()
            pos.left = rectF.left * scaleX - rectF.left - offsetX
            pos.top = rectF.top * scaleY - rectF.top - offsetY
            matrix.setTranslate(pos.left, pos.top)
            matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)
            mLastMatrix.setMatrix(matrix)
        }

        mLastShape.set(shape)

        // buildLine returns null only when buildHelp is null, and it creates buildHelp before that
        // check.
        result.set(buildLine(from, to, shape, penWidth)!!)

        return result
    }

    /**
     * Returns the live fill path, not a copy, so changes by the caller affect later draws.
     */
    override fun getBasePath(): Path {
        return fillPath
    }

    /**
     * Returns a transformed copy of the fill path; fillPath itself stays in image coordinates.
     */
    override fun getPath(shape: ShapeMatrix): Path {
        val matrix: Matrix
        val scaleX = shape.scaleX
        if (shape == mLastShape) {
            matrix = mLastMatrix
        } else {
            matrix = Matrix()
            val scaleY = shape.scaleY
            val offsetX = shape.offsetX
            val offsetY = shape.offsetY
            val pos = Rect()
            val rectF = rect()
            pos.left = rectF.left * scaleX - rectF.left - offsetX
            pos.top = rectF.top * scaleY - rectF.top - offsetY
            matrix.setTranslate(pos.left, pos.top)
            matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)
            mLastMatrix.setMatrix(matrix)
        }

        mLastShape.set(shape)

        val path = Path.createFrom(fillPath)
        path.transform(matrix)
        return path
    }

    /**
     * Always returns an empty path.
     */
    override fun getEdgePath(shape: ShapeMatrix): Path {
        return Path()
    }

    /**
     * Writes x and y into the array and maps them in place, so the result is read back from point.
     */
    private fun mapMatrixPoint(matrix: Matrix, x: Float, y: Float, point: FloatArray) {
        point[0] = x
        point[1] = y

        matrix.mapPoints(point)
    }

    /**
     * Applies the matrix to snapshots: the first call captures the raw path and rect, and every
     * point keeps its raw position and width from the first time it is seen. Each call therefore
     * maps from the raw state: M1 then M2 gives M2(raw), not M2(M1(raw)).
     */
    override fun buildPath(matrix: Matrix) {
        val t = FloatArray(2)

        val fp = fillPath

        if (mRawRect == null) {
            mRawRect = rect()
        }

        if (mRawFillPath == null) {
            mRawFillPath = Path.createFrom(fp)
        }

        val rawFillPath = mRawFillPath ?: return

        var rect = Rect(mRawRect)
        rawFillPath.transform(matrix, fp)
        var rf = PanelUtils.rect2RectF(rect)
        matrix.mapRect(rf)
        rect = PanelUtils.rectF2Rect(rf)
        setRect(rect)

        for (p in mHWPointList!!) {
            if (!p.alreadySetRaw()) {
                p.getData().rawControllerPoint = RawControllerPoint(p)
                p.setRawReady(true)
            }

            t[0] = p.getData().rawControllerPoint!!.rawX
            t[1] = p.getData().rawControllerPoint!!.rawY
            matrix.mapPoints(t)
            p.x = t[0]
            p.y = t[1]
            // Widths are mapped with mapRadius so they follow the matrix scale.
            p.width = matrix.mapRadius(p.getData().rawControllerPoint!!.rawWidth)

            // A point without a raw rect maps an empty rect.
            var rawRect = p.getData().rawControllerPoint!!.rawRect
            if (rawRect == null) {
                rawRect = Rect()
            }
            rf = PanelUtils.rect2RectF(rawRect)
            matrix.mapRect(rf)

            if (p.getData().rect == null) {
                p.getData().rect = Rect()
            }
            p.getData().rect = PanelUtils.rectF2Rect(rf)
        }

        // With a stroke scale other than 1, the outline is rebuilt from the moved points, which
        // replaces the transformed fill path set above.
        if (!Utils.isFloatEqual(getStrokeScale(), 1.0f)) {
            rebuildPath()
        }
    }

    private fun controllerPointInRegion(point: ControllerPoint, region: Path): Boolean {
        return region.contains(point.x, point.y)
    }

    fun pointInRect(p: ControllerPoint, r2: Rect): Boolean {
        return r2.contains(p.x, p.y)
    }

    /**
     * Splits the stroke at segments that cross the cut rectangle. Each run of at least two points
     * between cuts is copied into a new SteelPen wrapped in a FunPen with copied actions and added
     * to pens. The cut ends get points sampled along a curve where the stroke enters or leaves the
     * rectangle. This stroke's points are not changed; the result says whether anything was cut.
     */
    override fun split_v4(
        r1: Rect, r2: Rect, region: Path, pens: MutableList<Material>,
        actions: List<Action>, faraway: Boolean, offsetx: Float, offsety: Float
    ): Boolean {
        var split = false
        var start = 0
        var count = 0
        val size = mHWPointList!!.size
        var np: ControllerPoint

        if (size == 0) {
            return false
        }

        val points: List<ControllerPoint> = mHWPointList!!
        var cp: ControllerPoint = points[0]

        Rect(r2)
        // r2 is enlarged in place to cover r1 too, so the caller's rect changes, and every test
        // below uses the union.
        r2.union(r1)

        val x = cp.x - offsetx
        val y = cp.y - offsety
        // The region is tested only with the first point, shifted by the offsets; if it is inside,
        // that point is dropped and the stroke counts as split, and a one-point stroke returns
        // true with no new pieces.
        if (region.contains(x, y)) {
            start = 1
            split = true

            if (size == 1) {
                return true
            }
        } else {
            count++
        }

        val newRect = Rect()
        var lastStartPoint: ControllerPoint? = null
        for (i in 1 until size) {
            cp = points[i]
            var calculate = false

            // test the segment against the cut rectangle
            val clp = points[i - 1]

            if (PanelUtils.isLineIntersectRect(clp, cp, r2)) {
                calculate = true
            }

            if (calculate) {
                split = true

                // Back-to-back cut segments just move start past the point, so nothing is produced
                // between them.
                if (start == i) {
                    start++
                } else {
                    if (i - start > 1) {
                        val pPen = FunPen(
                            mPanelManager!!,
                            mInfo, ArrayList<Action>(actions)
                        )
                        val pSteelPen = SteelPen(
                            mPanelManager!!.context,
                            mPanelManager!!, pPen.penInfo
                        )
                        newRect.setEmpty()

                        if (lastStartPoint != null) {
                            np = mHWPointList!![start]
                            // The exit point from the previous cut starts the new piece only when
                            // it is more than 2 units from the piece's first point.
                            if (Utils.pointDistanceC(lastStartPoint, np) > 2) {
                                pSteelPen.mHWPointList!!.add(lastStartPoint.clone())
                                lastStartPoint = null
                            }
                        }

                        for (j in start until i) {
                            np = mHWPointList!![j].clone()
                            newRect.union(np.getRect())
                            pSteelPen.mHWPointList!!.add(np)
                        }

                        if (i > 0) {
                            val bezier = Bezier()
                            val ll = mHWPointList!![i - 1].clone()
                            bezier.init(ll, cp.clone())
                            val currDistance = Utils.pointDistanceC(ll, cp)
                            // Sampling step is 4 / distance: a 20-unit segment gives 0.2, so at
                            // most 5 samples; the first one inside the rect becomes the piece's
                            // end point and takes the cut point's width.
                            val step = 1 / currDistance * 4
                            bezier.addNode(mHWPointList!![i].clone())

                            var fp: ControllerPoint? = null
                            var s = 0f
                            while (s < 1) {
                                val currPoint = bezier.getPoint(s)
                                if (pointInRect(currPoint, r2)) {
                                    if (fp == null) {
                                        fp = currPoint
                                        break
                                    }
                                }
                                s += step
                            }

                            if (fp != null) {
                                fp.width = cp.width
                                if (cp.hasData() && (cp.getData().rawControllerPoint != null) && (fp.getData().rawControllerPoint != null)) {
                                    fp.getData().rawControllerPoint!!.rawWidth = cp.getData().rawControllerPoint!!.rawWidth
                                }
                                pSteelPen.mHWPointList!!.add(fp)
                            }
                            lastStartPoint = null
                        }

                        // Looks along a curve from the cut point toward the midpoint with the next
                        // point; the first sample after s 0 outside the rect becomes the start
                        // point of the next piece.
                        if (i + 1 < size) {
                            val bezier = Bezier()
                            val ll = mHWPointList!![i + 1].clone()
                            ll.x = (cp.x + ll.x) / 2
                            ll.y = (cp.y + ll.y) / 2

                            bezier.init(cp, ll)
                            val currDistance = Utils.pointDistanceC(ll, cp)
                            val step = 1 / currDistance * 4

                            bezier.addNode(mHWPointList!![i + 1])
                            var s = 0f
                            bezier.end()
                            // When the segment is shorter than 1 dp in pixels, only s 0.99 is
                            // sampled.
                            if (currDistance < Utils.dpiTopixel(mPanelManager!!.context, 1f)) {
                                s = 0.99f
                            }

                            while (s < 1) {
                                val currPoint = bezier.getPoint(s)
                                if (!pointInRect(currPoint, r2) && !Utils.isFloatEqual(0f, s)) {
                                    lastStartPoint = currPoint
                                    break
                                }
                                s += step
                            }
                        }

                        // Each piece gets a rect from its cloned points, the same stroke scale and
                        // a fully built outline, so it can be drawn at once.
                        pSteelPen.setRect(newRect)
                        pSteelPen.setStrokeScale(getStrokeScale())
                        pSteelPen.reBuildPath()
                        pSteelPen.relinkPoints(true)
                        pSteelPen.built = true
                        pPen.setPen(pSteelPen)
                        pens.add(pPen)
                    }
                    start = i + 1
                }
            }
        }

        val pCount = mHWPointList!!.size
        // Whatever follows the last cut becomes the final piece.
        if (split && start < pCount) {
            val pPen = FunPen(mPanelManager!!, mInfo, ArrayList<Action>(actions))
            val pSteelPen = SteelPen(
                mPanelManager!!.context,
                mPanelManager!!, pPen.penInfo
            )
            newRect.setEmpty()

            // When pieces exist and start > 2, the tail piece starts one point earlier so it
            // overlaps the cut; when no piece exists yet, an entry point is sampled along a curve
            // near start instead.
            if (start > 2 && !pens.isEmpty()) {
                start--
            } else if (lastStartPoint == null && pens.isEmpty() && pCount > 1) {
                val bezier = Bezier()

                var index = start
                if (start > 2) {
                    index = start - 2
                }

                // index is kept at most size − 2 so that index + 1 is a valid point.
                if (index >= mHWPointList!!.size - 2) {
                    index = mHWPointList!!.size - 2
                }
                cp = mHWPointList!![index]
                val ll = mHWPointList!![index + 1].clone()

                bezier.init(cp, ll)
                val currDistance = Utils.pointDistanceC(ll, cp)
                val step = 1 / currDistance * 4

                // Without a third real point, one is extrapolated: five curve samples at s 0,
                // 0.19, 0.38, 0.57 and 0.76 feed LeastSquareMethod with argument 2, and the stroke
                // is extended along the axis of larger change by the last sample step. E.g. dx 3
                // and dy 1 give x = cp.x + 3 and y from fit(x).
                if (pCount <= (index + 2)) {
                    // extrapolate the missing third node with a least-squares fit
                    val calCount = 5
                    val ppy = DoubleArray(calCount)
                    val ppx = DoubleArray(calCount)
                    var xi = 0
                    var s = 0f
                    while (s < 1) {
                        val currPoint = bezier.getPoint(s)
                        if (xi >= calCount) {
                            break
                        }
                        ppx[xi] = currPoint.x.toDouble()
                        ppy[xi] = currPoint.y.toDouble()
                        xi++
                        s += 0.19f
                    }

                    val dx = (ppx[calCount - 1] - ppx[calCount - 2]).toFloat()
                    val dy = (ppy[calCount - 1] - ppy[calCount - 2]).toFloat()
                    val leastSquareMethod = LeastSquareMethod(ppx, ppy, 2)

                    if (Math.abs(dx) > Math.abs(dy)) {
                        val tx = cp.x + dx
                        val ty = leastSquareMethod.fit(tx.toDouble())
                        bezier.addNode(tx, ty.toFloat(), cp.width)
                    } else {
                        val ty = cp.y + dy
                        val tx = leastSquareMethod.solve(ty.toDouble())
                        bezier.addNode(tx.toFloat(), ty, cp.width)
                    }
                } else {
                    bezier.addNode(mHWPointList!![index + 2])
                }

                var s = 0f
                while (s < 1) {
                    val currPoint = bezier.getPoint(s)
                    if (!pointInRect(currPoint, r2) && !Utils.isFloatEqual(0f, s)) {
                        lastStartPoint = currPoint
                        break
                    }
                    s += step
                }

                // The tail piece also keeps the point before start.
                start--
            }

            if (lastStartPoint != null) {
                np = mHWPointList!![start]
                if (Utils.pointDistanceC(lastStartPoint, np) > 2) {
                    pSteelPen.mHWPointList!!.add(lastStartPoint.clone())
                }
            }
            for (j in start until pCount) {
                np = mHWPointList!![j].clone()
                newRect.union(np.getRect())
                pSteelPen.mHWPointList!!.add(np)
            }

            pSteelPen.setRect(newRect)
            pSteelPen.setStrokeScale(getStrokeScale())
            pSteelPen.reBuildPath()
            pSteelPen.relinkPoints(true)
            pSteelPen.built = true

            pPen.setPen(pSteelPen)
            pens.add(pPen)
        }

        return split
    }

    override fun split_v2(
        rect1: Rect,
        rect2: Rect,
        pens: List<Material>,
        actions: List<Action>
    ): Boolean {
        return false
    }

    /**
     * True when any point centre lies inside the region; widths are ignored.
     */
    override fun intersectRegion(region: Path): Boolean {
        val size = mHWPointList!!.size
        var cp: ControllerPoint
        val points: List<ControllerPoint> = mHWPointList!!

        if (points.isEmpty()) {
            return false
        }

        cp = points[0]
        for (i in 0 until size) {
            cp = points[i]
            if (controllerPointInRegion(cp, region)) {
                return true
            }
        }

        return false
    }

    /**
     * Tests each segment against the line (x1,y1)–(x2,y2) with coordinates truncated to ints, e.g.
     * 10.9 becomes 10; the box built from the two ends is used only for a single-point stroke.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        if (mHWPointList!!.size < 1) {
            return false
        }

        val rx1: Int
        val ry1: Int
        val rx2: Int
        val ry2: Int

        rx1 = x1.toInt()
        ry1 = y1.toInt()

        rx2 = x2.toInt()
        ry2 = y2.toInt()

        var lx: Float
        var ly: Float
        val rect = Rect()

        if (rx1 < rx2) {
            rect.left = rx1.toFloat()
            rect.right = rx2.toFloat()
        } else {
            rect.left = rx2.toFloat()
            rect.right = rx1.toFloat()
        }

        if (ry1 < ry2) {
            rect.top = ry1.toFloat()
            rect.bottom = ry2.toFloat()
        } else {
            rect.top = ry2.toFloat()
            rect.bottom = ry1.toFloat()
        }

        val p = mHWPointList!![0]
        lx = p.x
        ly = p.y
        var i = -1

        if (mHWPointList!!.size == 1) {
            return Rect.intersects(rect, p.getRect()) || rect.contains(p.getRect())
        }

        for (p2x in mHWPointList!!) {
            i++
            if (i == 0) {
                continue
            }

            if (isIntersection(
                    lx.toInt(),
                    ly.toInt(),
                    p2x.x.toInt(),
                    p2x.y.toInt(),
                    x1.toInt(),
                    y1.toInt(),
                    x2.toInt(),
                    y2.toInt()
                )
            ) {
                return true
            }

            lx = p2x.x
            ly = p2x.y
        }

        return false
    }

    /**
     * Maps each point to screen coordinates and returns true at the first point inside. Strokes
     * over 5 points may miss twice before giving up, so 8 points whose first three are outside
     * return false without checking the rest; 5 or fewer fail at the first miss.
     */
    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        val containAll = false
        var x: Float
        var y: Float
        region.getBounds().toRect()

        // longer strokes may have a couple of points outside the region
        var missPoint: Int = if (mHWPointList!!.size > 5) 2 else 0

        for (p in mHWPointList!!) {
            x = manager.toScreenPosX(p.x)
            y = manager.toScreenPosY(p.y)
            val yes = region.contains(x, y)

            if (yes) {
                return true
            }

            if (!yes) {
                if (missPoint == 0) {
                    return false
                }
                missPoint--
            }
        }
        return containAll
    }

    /**
     * Rebuilds the bounds from every point's own rect, ignoring the stored per-point rects that
     * rect() may prefer.
     */
    fun resetRect() {
        val rcT = rect()
        rcT.setEmpty()
        for (p in mHWPointList!!) {
            rcT.union(p.getRect())
        }
        setRect(rcT)
    }

    override val pointCount: Int
        get() = mHWPointList!!.size

    override fun draw(
        canvas: Canvas, shapeMatrix: ShapeMatrix,
        edge: Boolean, paint: Paint?
    ) {
        draw(canvas, shapeMatrix, paint)
    }

    /**
     * A single point is drawn as a filled circle at its screen position with radius width ×
     * scaleX, at least 1. Otherwise a copy of the fill path is mapped through the same matrix as
     * drawPen and filled. The passed paint has its alpha and style changed.
     */
    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix, paint: Paint?) {
        var paint = paint
        val point: ControllerPoint
        val size: Int
        if (mHWPointList == null) return

        size = mHWPointList!!.size
        if (size < 1) {
            return
        }

        // Builds the outline first when the points were loaded without it.
        checkBuildPath()

        if (paint == null) {
            paint = getPaint(mInfo)
        }

        val shape = ShapeMatrix(shapeMatrix)
        if (size == 1) {
            this.paint.style = PaintingStyle.Fill
            if (mHWPointList != null) {
                point = mHWPointList!![0]
                paint.style = PaintingStyle.Fill

                var width = point.width * shape.scaleX
                if (width < 1f) {
                    width = 1f
                }
                canvas.drawCircle(
                    mPanelManager!!.toScreenPosX(point.x, shape),
                    mPanelManager!!.toScreenPosY(point.y, shape),
                    width, paint
                )
            }
            return
        }

        paint.alpha = getAlphaAbs(alpha)
        val matrix = Matrix()
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val offsetX = shape.offsetX
        val offsetY = shape.offsetY

        val pos = Rect()
        val rectF = rect()
        pos.left = rectF.left * scaleX - rectF.left - offsetX
        pos.top = rectF.top * scaleY - rectF.top - offsetY
        matrix.setTranslate(pos.left, pos.top)
        matrix.preScale(scaleX, scaleY, rectF.left, rectF.top)
        paint.style = sFillPathType
        // Cover strokes are drawn at full alpha whatever alpha is stored.
        if (isCover()) {
            paint.alpha = getAlphaAbs(PanelConstants.FULL_ALPHA)
        }

        val drawPath = Path.createFrom(fillPath)

        drawPath.transform(matrix)

        drawPath.fillType = FillType.WINDING
        canvas.drawPath(drawPath, paint)
        releasePathFromPool(drawPath)
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        draw(canvas, shapeMatrix, null)
    }

    /**
     * Uses a new anti-aliased fill paint for every call.
     */
    fun drawCircle(x: Float, y: Float, w: Float, canvas: Canvas, color: Int) {
        val paint = Paint()
        paint.color = getColor(color)
        paint.isAntiAlias = true
        paint.strokeCap = StrokeCap.Round
        paint.style = PaintingStyle.Fill
        canvas.drawCircle(x, y, w, paint)
    }

    /**
     * A single point is tested by its truncated centre; longer strokes need their whole rect
     * inside.
     */
    override fun containInRect(rect: Rect): Boolean {
        if (mHWPointList!!.size == 1) {
            val point = mHWPointList!![0]
            return rect.contains(point.x.toInt().toFloat(), point.y.toInt().toFloat())
        }
        return rect.contains(this.rect())
    }

    /**
     * Returns the int bounding box of four points, e.g. x values 3, 1, 5, 2 give left 1 and right
     * 5.
     */
    private fun pointMapRect(
        x0: Int, y0: Int, x1: Int, y1: Int,

        x2: Int, y2: Int, x3: Int, y3: Int
    ): Rect {
        val rect = Rect()
        if (x0 < x1) {
            rect.left = x0.toFloat()
            rect.right = x1.toFloat()
        } else {
            rect.left = x1.toFloat()
            rect.right = x0.toFloat()
        }

        if (x1 < rect.left) {
            rect.left = x1.toFloat()
        }

        if (x1 > rect.right) {
            rect.right = x1.toFloat()
        }


        if (x2 < rect.left) {
            rect.left = x2.toFloat()
        }

        if (x2 > rect.right) {
            rect.right = x2.toFloat()
        }


        if (x3 < rect.left) {
            rect.left = x3.toFloat()
        }

        if (x3 > rect.right) {
            rect.right = x3.toFloat()
        }

        if (y0 < y1) {
            rect.top = y0.toFloat()
            rect.bottom = y1.toFloat()
        } else {
            rect.top = y1.toFloat()
            rect.bottom = y0.toFloat()
        }

        if (y1 < rect.top) {
            rect.top = y1.toFloat()
        }

        if (y1 > rect.bottom) {
            rect.bottom = y1.toFloat()
        }


        if (y2 < rect.top) {
            rect.top = y2.toFloat()
        }

        if (y2 > rect.bottom) {
            rect.bottom = y2.toFloat()
        }


        if (y3 < rect.top) {
            rect.top = y3.toFloat()
        }

        if (y3 > rect.bottom) {
            rect.bottom = y3.toFloat()
        }

        return rect
    }

    /**
     * Clears and releases the point list and the turn points under the same lock as the build and
     * redraw loops, then resets and drops the fill path; built false means the outline is no
     * longer valid.
     */
    override fun free() {
        built = false

        synchronized_(this) {

            if (mHWPointList != null) {
                mHWPointList!!.clear()
                mHWPointList = null
            }

            if (pathHelpData != null) {
                if (pathHelpData!!.turnPoints != null) {
                    pathHelpData!!.turnPoints!!.clear()
                    pathHelpData!!.turnPoints = null
                }
            }
        }

        if (_fillPath == null) return


        if (_fillPath != null) {
            _fillPath!!.reset()
        }
        _fillPath = null
    }

    /**
     * Full rebuild: edge points, then the stitched outline with helper data released.
     */
    override fun rebuildPath() {
        reBuildPath()
        relinkPoints(true)
        built = true
    }

    /**
     * Strokes over 10 points report the width of the middle point (11 points gives index 5);
     * shorter ones report the stroke width.
     */
    override fun getAverageWidth(): Float {
        // width of the middle point for longer strokes
        val width: Float
        val pointCount = mHWPointList!!.size
        if (pointCount > 10) {
            val mid = pointCount / 2
            width = mHWPointList!![mid].width
        } else {
            width = getStrokeWidth()
        }
        return width
    }

    override fun drawToPdf(pdfCanvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {
        // not implement!
    }
}
