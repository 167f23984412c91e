/*
 * Draws a square frustum (a four-sided pyramid with its top cut off) in a simple oblique view,
 * inside the rectangle dragged from mFirst to mLast. drawPolygon maps that rectangle through the
 * same chain of moveMatrix, shapeMatrix and the passed ShapeMatrix. Erase rectangles are clipped
 * out first, then all vertices are derived from a quarter of the mapped box's shorter side. The
 * outline and visible edges are drawn solid; the three hidden edges meeting at the back-left
 * bottom corner use the shared dash effect.
 */
package com.britefen.note.paint.drawable.polygon

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.drawLine

/**
 * 四角台
 */

class SquareFrustumPolygon : Polygon {
    constructor() : super()
    constructor(manager: PanelManager?) : super(manager) {
        type = Polygon.SQUARE_FRUSTUM
    }


    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()

        var width = Math.abs(mFirst.x - mLast.x);
        var height = Math.abs(mFirst.y - mLast.y);

        //宽、高相差小于10时，认为宽高相等
        val delta = Math.abs(width - height)

        if (delta < 10 && width > 5 && height > 5) {
            val rect_wh = Math.min(width, height)
            height = rect_wh
            width = rect_wh
        }

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val m2 = Matrix()

        val matrix = Matrix()
        // A point goes through moveMatrix, then the shape's own shapeMatrix scale and offset, then
        // the passed shape's scale and negated offset.
        matrix.postConcat(moveMatrix)

        m2.reset()
        m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(m2)

        m2.reset()
        m2.setTranslate(-shape.offsetX, -shape.offsetY)
        m2.preScale(scaleX, scaleY)
        matrix.postConcat(m2)

        var i = 0

        val rm = Matrix()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)

        var rm2 = Matrix()
        rm2.setTranslate(-shape.offsetX, -shape.offsetY)
        rm2.preScale(scaleX, scaleY)

        rm.postConcat(rm2)

        var rf: Rect = Rect()

        var r1: Rect? = null
        var r2: Rect? = null

        //擦除区域从画布中裁掉
        for (dr in mErases) {
            if (dr.valid) {
                for (r in dr.rects) {
                    r1 = Rect(r)
                    rf = PanelUtils.rect2RectF(r1)
                    rm.mapRect(rf)
                    r1 = PanelUtils.rectFtoRect(rf, r1, 0f)
                    // The clips add up, so every edge drawn below skips the erased areas.
                    canvas.clipRect(r1.toGRect(), ClipOp.Difference)
                }
            }
        }

        paint.strokeWidth = matrix.mapRadius(getStrokeWidth())

        val draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)

        matrix.mapRect(draw)

        val color = getColor()
        val fillColor = getFillColor()

        paint.setColor(color)

        if (mode == 0)
            paint.style = PaintStyle.FILL_AND_STROKE
        else
            paint.style = PaintStyle.STROKE

        // Width and height are re-read from the mapped rectangle, so all vertex maths below is in
        // canvas units and the earlier snapping has no effect on it.
        width = draw.width
        height = draw.height

        paint.setColor(fillColor)

        val length = if (width > height) height else width
        // For a mapped box from 0,0 to 200,160: length is 160, offset is 40 and upOffset is 20.
        // The top face spans x 20 to 140 between y 0 and 20, and the bottom face spans x 0 to 200
        // between y 120 and 160. So the top's front edge (20 to 120) is shorter than the bottom's
        // (0 to 160), which makes the frustum shape.
        val offset: Float = (1f * (length / 4f)).toFloat()
        val upOffset = offset / 2;
        val upLeft = draw.left + upOffset
        val upLeftOffset = upLeft + upOffset
        val upTop = draw.top
        val upBottom = draw.top + upOffset
        val upRight = draw.right - offset - upOffset
        val upRightOffset = upRight - upOffset

        val downLeft = draw.left
        val downRight = draw.right
        val downLeftOffset = downLeft + offset
        val downRightOffset = downRight - offset
        val downTop = draw.bottom - offset
        val downBottom = draw.bottom

        val outPath = Path()
        // The closed outline goes from the top face's front-left corner, along the top's back
        // edge, down the right side and along the bottom's front edge, then closes up the left
        // side.
        outPath.moveTo(upLeft, upBottom)
        outPath.lineTo(upLeftOffset, upTop)
        outPath.lineTo(upRight, upTop)
        outPath.lineTo(downRight, downTop)
        outPath.lineTo(downRightOffset, downBottom)
        outPath.lineTo(downLeft, downBottom)
        outPath.close()

        paint.setColor(color)
        paint.style = PaintStyle.STROKE
        canvas.drawPath(outPath, paint)

        // These are the visible inner edges: the top face's front edge, its right side, and the
        // front-right slanted edge down to the bottom face.
        canvas.drawLine(upLeft, upBottom, upRightOffset, upBottom, paint)
        canvas.drawLine(upRightOffset, upBottom, upRight, upTop, paint)
        canvas.drawLine(upRightOffset, upBottom, downRightOffset, downBottom, paint)


        //被遮挡的棱用虚线画
        paint.pathEffect = effect

        // Hidden edges, dashed because the effect remains on the paint: the bottom's left side,
        // the back-left slanted edge, and the bottom's back edge.
        canvas.drawLine(downLeft, downBottom, downLeftOffset, downTop, paint)
        canvas.drawLine(downLeftOffset, downTop, upLeftOffset, upTop, paint)
        canvas.drawLine(downLeftOffset, downTop, downRight, downTop, paint)
    }

    override fun polygonRect(): Rect {
        return rectangleRect()
    }

    var margin = 8

    val DASH_MARGIN = 1.5f

    /**
     * Created once from margin's starting value of 8, giving 8-long dashes, 12-long gaps and phase
     * 1. Later changes to margin do not update it.
     */
    var effect: PathEffect = PathEffect.dashPathEffect(
        floatArrayOf(
            margin.toFloat(), margin * DASH_MARGIN,
            margin.toFloat(), margin * DASH_MARGIN
        ), 1f
    )

}
