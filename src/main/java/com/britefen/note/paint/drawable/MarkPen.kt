package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.bezier.Bezier
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.pen.BasePenExtend
import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.drawable.pen.RawControllerPoint
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.contains

/**
 * A BasePenExtend pen that can be created with or without a PanelManager; see the two constructors
 * at the end.
 */
class MarkPen: BasePenExtend {

    /**
     * defaultAlpha lives on the companion, so one value is shared by every MarkPen.
     */
    companion object{
        val defaultAlpha = 120
    }

    private val pathRect = Rect()

    /**
     * Written in the steel pen's "1" layout, which is what FunPen reads back for every pen.
     */
    override fun writeContent(out: NoteOutput): String? {
        Utils.writeToStream(alpha, out)
        Utils.writeToStream(mInfo.width, out)
        Utils.writeToStream(getColor(), out)
        Utils.writeToStream(mHWPointList!!.size, out)
        for (p in mHWPointList!!) {
            out.write(Utils.floatToByte(p.x))
            out.write(Utils.floatToByte(p.y))
            out.write(Utils.floatToByte(p.width))
        }
        if (id == 0) id = Material.generateId(mPanelManager!!)
        Utils.writeToStream(id, out)
        // Version 18: start and end time and the bottom flag follow, no link info.
        Utils.writeToStream(18, out)
        Utils.writeToStream(startTime, out)
        Utils.writeToStream(endTime, out)
        Utils.writeToStream(if (mInfo.bottom) 1 else 0, out)
        return "1"
    }

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        if (mHWPointList.isNullOrEmpty()) return
        drawPen(canvas, shapeMatrix)
    }

    override fun split_v2(
        rect1: Rect,
        rect2: Rect,
        pens: List<Material>,
        actions: List<Action>
    ): Boolean {
        return false
    }

    override fun rect(): Rect {
        // A rect set from outside wins until the points change; otherwise every point counts with
        // the stroke's half width, at least 1.
        if (!pathRect.isEmpty) return Rect(pathRect)
        val r = Rect()
        val w = Math.max(getStrokeWidth(), 1f)
        for (p in mHWPointList ?: return r) r.union(Rect(p.x - w, p.y - w, p.x + w, p.y + w))
        return r
    }

    override fun setRect(r: Rect) {
        pathRect.set(r)
    }

    override fun onDownEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        net: Boolean
    ): Rect {
        // The highlighter has one width all along, so the pressure width is not used.
        pathRect.setEmpty()
        return super.onDownEvent(canvas, x, y, getStrokeWidth(), net)
    }

    override fun generalBezierPoints(distance: Float, point: ControllerPoint?) {
        val bezier = mBezier ?: return
        // Samples of the current curve at t = 0, 0.3, 0.6 and 0.9 (from 0.01 after the first
        // point), as the steel pen stops short of the curve's end.
        var t = if (mHWPointList!!.size == 1) 0.01f else 0f
        while (t < 1f) {
            val p = Bezier.CalculateBezierPointForQuadratic(t, bezier.getSource(), bezier.getControl(), bezier.getDestination())
            p.width = getStrokeWidth()
            mHWPointList!!.add(p)
            t += 0.3f
        }
    }

    override fun generalBezierPoints(event: PanelEvent, index: Int, w0: Float, w1: Float) {
        val pm = mPanelManager ?: return
        // The event's history and its current point, turned into image coordinates.
        for (i in 0 until event.historySize) {
            val p = ControllerPoint(pm.toImagePosX(event.getHistoricalX(index, i)), pm.toImagePosY(event.getHistoricalY(index, i)))
            p.width = getStrokeWidth()
            mHWPointList!!.add(p)
        }
        val p = ControllerPoint(pm.toImagePosX(event.getX(index)), pm.toImagePosY(event.getY(index)))
        p.width = getStrokeWidth()
        mHWPointList!!.add(p)
    }

    /**
     * This overload may return null, unlike the event-carrying one below; callers must check
     * before using the rect.
     */
    override fun onMoveEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect? {
        return onMoveEvent(canvas, x, y, width, distance, net, null, 0)
    }

    /**
     * Carries the source PanelEvent and a point index; event may be null, but a non-null Rect must
     * be returned.
     */
    override fun onMoveEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean,
        event: PanelEvent?,
        index: Int
    ): Rect {
        pathRect.setEmpty()
        return super.onMoveEvent(canvas, x, y, getStrokeWidth(), distance, net, event, index)
    }

    override fun onUpEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect {
        pathRect.setEmpty()
        return super.onUpEvent(canvas, x, y, getStrokeWidth(), distance, net)
    }

    override fun onUpEvent(canvas: Canvas, net: Boolean): Rect {
        return super.onUpEvent(canvas, net)
    }

    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val list = mHWPointList ?: return false
        if (list.isEmpty()) return false
        // A lone point is tested by its rect, a longer stroke segment by segment, as the steel pen
        // does.
        if (list.size == 1) {
            val rect = Rect(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2))
            return Rect.intersects(rect, rect()) || rect.contains(rect())
        }
        for (i in 1 until list.size) {
            if (isIntersection(list[i - 1].x, list[i - 1].y, list[i].x, list[i].y, x1, y1, x2, y2)) return true
        }
        return false
    }

    override fun isInRegion(
        manager: PanelManager,
        region: Path,
    ): Boolean {
        // Any point inside the region, compared in screen space, hits.
        for (p in mHWPointList ?: return false) {
            if (region.contains(manager.toScreenPosX(p.x), manager.toScreenPosY(p.y))) return true
        }
        return false
    }

    override fun buildPath(matrix: Matrix) {
        val t = FloatArray(2)
        // Each point is mapped from its raw position, taken on the first call, so successive
        // matrices do not compound.
        for (p in mHWPointList ?: return) {
            if (!p.alreadySetRaw()) {
                p.getData().rawControllerPoint = RawControllerPoint(p)
                p.setRawReady(true)
            }
            val raw = p.getData().rawControllerPoint!!
            t[0] = raw.rawX
            t[1] = raw.rawY
            matrix.mapPoints(t)
            p.x = t[0]
            p.y = t[1]
        }
        pathRect.setEmpty()
    }

    override fun writeObject(out: NoteOutput): Boolean {
        // The steel pen's layout: version, count, color, width, alpha, then x, y, width per point.
        out.write(Utils.intToByteArray(getVersion()))
        out.write(Utils.intToByteArray(mHWPointList!!.size))
        out.write(Utils.intToByteArray(getColor()))
        out.write(Utils.floatToByte(mInfo.width))
        out.write(Utils.intToByteArray(alpha))
        for (p in mHWPointList!!) {
            out.write(Utils.floatToByte(p.x))
            out.write(Utils.floatToByte(p.y))
            out.write(Utils.floatToByte(p.width))
        }
        return true
    }

    /**
     * The parameter name is escaped with backticks because in is a Kotlin keyword.
     */
    override fun readObject(`in`: NoteInput): Boolean {
        val buffer = ByteArray(4)
        setVersion(Utils.readInputStreamInt(`in`, buffer))
        val count = Utils.readInputStreamInt(`in`, buffer)
        mInfo.color = Utils.readInputStreamInt(`in`, buffer)
        mInfo.width = Utils.readInputStreamFloat(`in`, buffer)
        mInfo.alpha = Utils.readInputStreamInt(`in`, buffer)
        for (i in 0 until count) {
            val p = ControllerPoint(Utils.readInputStreamFloat(`in`, buffer), Utils.readInputStreamFloat(`in`, buffer))
            p.width = Utils.readInputStreamFloat(`in`, buffer)
            mHWPointList!!.add(p)
        }
        pathRect.setEmpty()
        return true
    }

    override fun getType(): PenType {
        return PenType.TYPE_NITE_WRITER
    }

    override fun setType(type: PenType) {
        // The highlighter is always translucent; an alpha already set is kept.
        if (mInfo.alpha == PanelConstants.FULL_ALPHA) mInfo.alpha = defaultAlpha
    }

    override fun getPoint(index: Int): PointF? {
        return super.getPoint(index)
    }

    override fun drawLine(
        canvas: Canvas?,
        from: Int,
        to: Int,
        shape: ShapeMatrix,
        penWidth: Float
    ): Rect {
        // Nothing is painted here: drawPen paints the whole translucent path at once, so that
        // overlapping pieces do not darken. Only the area of the segment is returned.
        val r = Rect()
        val list = mHWPointList ?: return r
        val w = Math.max(penWidth, 1f)
        for (i in Math.max(from, 0)..Math.min(to, list.size - 1)) {
            val p = list[i]
            r.union(Rect(p.x - w, p.y - w, p.x + w, p.y + w))
        }
        return r
    }

    override fun drawBetween(
        canvas: Canvas,
        start: Int,
        end: Int,
        paint: Paint,
        shapeMatrix: ShapeMatrix
    ): Rect {
        return drawLine(canvas, start, end, shapeMatrix, getStrokeWidth())
    }

    override fun drawPen(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        val list = mHWPointList ?: return
        val pm = mPanelManager ?: return
        if (list.isEmpty()) return
        val p = FunPen.getPaint(mInfo)
        p.style = PaintingStyle.Stroke
        p.strokeWidth = mInfo.width * shapeMatrix.scaleX
        // One path through all points, painted once with the pen's alpha; a lone point gives a
        // round dot.
        val path = Path()
        path.moveTo(pm.toScreenPosX(list[0].x, shapeMatrix), pm.toScreenPosY(list[0].y, shapeMatrix))
        for (i in (if (list.size == 1) 0 else 1) until list.size) {
            path.lineTo(pm.toScreenPosX(list[i].x, shapeMatrix), pm.toScreenPosY(list[i].y, shapeMatrix))
        }
        canvas.drawPath(path, p)
    }

    /**
     * The copy is built with the no-argument constructor, so manager is not handed to it here.
     */
    override fun newInstance(manager: PanelManager): Pen {
        return MarkPen()
    }

    /**
     * Only manager reaches BasePenExtend; context is accepted but not passed on by this call.
     */
    constructor(context: Context, manager: PanelManager):super(manager)

    constructor():super()
}
