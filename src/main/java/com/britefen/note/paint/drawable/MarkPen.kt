package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.pen.BasePenExtend
import com.britefen.note.paint.drawable.pen.ControllerPoint
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput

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

    override fun draw(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        TODO("Not yet implemented")
    }

    override fun split_v2(
        rect1: Rect,
        rect2: Rect,
        pens: List<Material>,
        actions: List<Action>
    ): Boolean {
        TODO("Not yet implemented")
    }

    override fun rect(): Rect {
        TODO("Not yet implemented")
    }

    override fun setRect(r: Rect) {
        TODO("Not yet implemented")
    }

    override fun onDownEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        net: Boolean
    ): Rect {
        TODO("Not yet implemented")
    }

    override fun generalBezierPoints(distance: Float, point: ControllerPoint?) {
        TODO("Not yet implemented")
    }

    override fun generalBezierPoints(event: PanelEvent, index: Int, w0: Float, w1: Float) {
        TODO("Not yet implemented")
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
        TODO("Not yet implemented")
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
        TODO("Not yet implemented")
    }

    override fun onUpEvent(
        canvas: Canvas,
        x: Float,
        y: Float,
        width: Float,
        distance: Float,
        net: Boolean
    ): Rect {
        TODO("Not yet implemented")
    }

    override fun onUpEvent(canvas: Canvas, net: Boolean): Rect {
        TODO("Not yet implemented")
    }

    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        TODO("Not yet implemented")
    }

    override fun isInRegion(
        manager: PanelManager,
        region: Path,
    ): Boolean {
        TODO("Not yet implemented")
    }

    override fun buildPath(matrix: Matrix) {
        TODO("Not yet implemented")
    }

    override fun writeObject(out: NoteOutput): Boolean {
        TODO("Not yet implemented")
    }

    /**
     * The parameter name is escaped with backticks because in is a Kotlin keyword.
     */
    override fun readObject(`in`: NoteInput): Boolean {
        TODO("Not yet implemented")
    }

    override fun getType(): PenType {
        TODO("Not yet implemented")
    }

    override fun setType(type: PenType) {
        TODO("Not yet implemented")
    }

    override fun getPoint(index: Int): PointF? {
        TODO("Not yet implemented")
    }

    override fun drawLine(
        canvas: Canvas?,
        from: Int,
        to: Int,
        shape: ShapeMatrix,
        penWidth: Float
    ): Rect {
        TODO("Not yet implemented")
    }

    override fun drawBetween(
        canvas: Canvas,
        start: Int,
        end: Int,
        paint: Paint,
        shapeMatrix: ShapeMatrix
    ): Rect {
        TODO("Not yet implemented")
    }

    override fun drawPen(canvas: Canvas, shapeMatrix: ShapeMatrix) {
        TODO("Not yet implemented")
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
