/*
 * Draws an upright truncated cone in the box from mFirst to mLast: a narrow top ellipse, two
 * slanted sides and a full-width bottom ellipse. drawPolygon chains moveMatrix, the shape's
 * shapeMatrix and the canvas ShapeMatrix with its offset negated into one matrix, and maps the box
 * through it. It clips out valid erase rects before drawing anything. Mode 0 fills the body in the
 * fill colour, then the outline is stroked in the main colour with the base's back arc dashed.
 */
package com.britefen.note.paint.drawable.polygon

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.utils.drawArc
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.PanelUtils

import kotlin.math.abs

class FrustumPolygon : Polygon {
    /**
     * Dash lengths derive from margin: with 8 and DASH_MARGIN 1.5, each dash is 8 long and each
     * gap 12, at phase 1.
     */
    var margin = 8
    val DASH_MARGIN = 1.5f
    /**
     * Built once in each constructor, so changing margin afterwards does not change the dash
     * pattern.
     */
    var effect: PathEffect

    constructor() {
        effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), margin * DASH_MARGIN,
                margin.toFloat(), margin * DASH_MARGIN), 1f)
    }

    constructor(manager: PanelManager?) : super(manager) {
        effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), margin * DASH_MARGIN,
                margin.toFloat(), margin * DASH_MARGIN), 1f)
        type = Polygon.FRUSTUM
    }

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val pt = Paint()
        pt.setAntiAlias(true)
        pt.strokeWidth = getStrokeWidth().toFloat()
        var l = abs(mFirst.x - mLast.x)
        var h = abs(mFirst.y - mLast.y)
        val d = abs(l - h)
        if (d < 10 && l > 5 && h > 5) {
            if (l < h) h = l else l = h
        }
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        // Order matters: each postConcat applies after the earlier matrices, so a point is moved
        // by moveMatrix, then placed by shapeMatrix, then shifted by the negated canvas offset.
        val mMatrix = Matrix()
        val m = Matrix()

        // 变换/拖动页面
        mMatrix.postConcat(moveMatrix)
        m.reset()
        val mShapeMatrix = shapeMatrix
        m.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        m.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        mMatrix.postConcat(m)

        // 缩放完画布后，因为画布左上角坐标发生变化，租后再平移回原坐标
        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(scaleX, scaleY)
        mMatrix.postConcat(m)

        // Same chain as mMatrix minus moveMatrix, used only to map erase rectangles onto the
        // canvas.
        val rm = Matrix()
        rm.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        rm.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)

        val rmi = Matrix()
        rmi.setTranslate(-shape.offsetX, -shape.offsetY)
        rmi.preScale(scaleX, scaleY)

        rm.postConcat(rmi)

        var r: Rect? = null
        var nr: Rect? = null
        var rf: Rect = Rect()
        // 擦除区域
        for (er in mErases) {
            if (er.valid) {
                for (rg in er.rects) {
                    nr = Rect(rg)
                    rf = PanelUtils.rect2RectF(nr)
                    rm.mapRect(rf)
                    nr = PanelUtils.rectFtoRect(rf, nr, 0f)
                    // Difference clipping cuts each erased area out of every later draw in this
                    // method.
                    canvas.clipRect(nr.toGRect(), clipOp = ClipOp.Difference)
                }
            }
        }
        // The stroke width is mapped by the same matrix, so lines thicken and thin with zoom.
        pt.strokeWidth = mMatrix.mapRadius(getStrokeWidth().toFloat())

        var draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        mMatrix.mapRect(draw)

        val color = getColor()
        val fillColor = getFillColor()
        pt.setColor(color)
        // 封闭
        if (mode == 0) {
            pt.style = PaintStyle.FILL_AND_STROKE
        } else {
            pt.style = PaintStyle.STROKE
        }

        val h2 = draw.height
        // For draw 100 wide and 80 high at (0,0), the top ellipse spans x 25..75 and y 0..20 with
        // centre y 10 (topY). The bottom ellipse spans x 0..100 and y 60..80 with centre y 70
        // (bottomY).
        val topY = draw.top  + h2/8
        val bottomY = draw.bottom - h2 / 8

        val topLeftX = draw.left + draw.width / 4
        val topRightX = draw.right - draw.width / 4
        pt.setColor(fillColor)

        // Top ellipse box: half the width, centred, a quarter of the height tall, so its centre
        // line lies at topY where the sides start.
        val upDraw = Rect(topLeftX, draw.top, topRightX, draw.top + h2 / 4)
        if (mode == 0) {
            canvas.drawArc(upDraw, 0, 180, false, pt)
            canvas.drawArc(upDraw, 180, 180, false, pt)
        }
        pt.setColor(fillColor)

        //填充梯形
        var path = Path()
        path.moveTo(topLeftX, topY)
        path.lineTo(topRightX, topY)
        path.lineTo(draw.right, bottomY)
        path.lineTo(draw.left, bottomY)
        path.close()
        if (mode == 0) canvas.drawPath(path, pt)

        // Bottom ellipse box: full width, bottom quarter of the height, centred on bottomY where
        // the sides end.
        val downDraw = Rect(draw.left, draw.bottom - h2 / 4, draw.right, draw.bottom)
        // Sweep 0 to 180 runs clockwise from the right, so only the lower, front half of the base
        // is filled.
        if (mode == 0) canvas.drawArc(downDraw, 0, 180, false, pt)

        //边框
        pt.setColor(color)
        pt.style = PaintStyle.STROKE
        canvas.drawArc(upDraw, 0, 180, false, pt)
        canvas.drawArc(upDraw, 180, 180, false, pt)
        canvas.drawLine(topLeftX, topY, draw.left, bottomY, pt)
        canvas.drawLine(topRightX, topY, draw.right, bottomY, pt)
        canvas.drawArc(downDraw, 0, 180, false, pt)
        // 虚线
        pt.pathEffect = effect
        canvas.drawArc(downDraw, 180, 180, false, pt)
    }


    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
