/*
 * Draws a triangular pyramid as a flat projection inside the box spanned by mFirst and mLast.
 * drawPolygon builds one matrix from the move matrix, this shape's own scale and offset, and the
 * parent ShapeMatrix. It maps the box and stroke width through that matrix, clips out erased
 * rectangles, then fills and outlines a four-corner path. A solid edge from the apex to the front
 * base corner and a dashed edge across the base complete the 3D look. The dash pattern in effect
 * is built from margin once, when the object is created.
 */
package com.britefen.note.paint.drawable.polygon

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.extends_.setFullAlpha
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.mapRadius

import kotlin.math.abs

class TriangularPyramidPolygon : Polygon {


    /**
     * Dash length in pixels. It is read only when effect is built, so changing it later leaves the
     * dash pattern as it was.
     */
    var margin = 8

    /**
     * Gap length as a multiple of margin; with margin 8 each gap is 12.
     */
    val DASH_MARGIN = 1.5f

    /**
     * Pattern of 8 on and 12 off, repeated, with phase 1. It is set on the paint only for the
     * hidden base edge.
     */
    var effect: PathEffect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), margin * DASH_MARGIN, margin.toFloat(),
        margin * DASH_MARGIN), 1f)

    constructor() : super()

    /**
     * Only this constructor marks the shape as TRIANGULAR_PYRAMID; the no-argument one leaves type
     * as Polygon sets it.
     */
    constructor(manager: PanelManager?) : super(manager) {
        type = Polygon.TRIANGULAR_PYRAMID
    }

    override fun drawPolygonToPdf(canvas: PdfContentByte, vheight: Float, shape: ShapeMatrix) {

    }

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()
        paint.strokeCap = StrokeCap.Round
        paint.strokeJoin = StrokeJoin.Round
        var width = abs(mFirst.x - mLast.x)
        var height = abs(mFirst.y - mLast.y)

        val delta = abs(width - height)
        if (delta < 10f && width > 5f && height > 5f) { //接近正方形
           if (width < height) {
               height = width
           } else {
               width = height
           }
        }

        //包含的所有app笔画的缩放
        val parentScaleX = shape.scaleX
        val parentScaleY = shape.scaleY
        //平移表达式：dv = pv * smx + so - sso
        //        dv = (pv + po - spo) * sx + so - sso
        val rm = Matrix()
        // A point passes through mtrans in this order: moveMatrix, then v*scale + offset of this
        // shape, then a multiply by the parent scale, then the parent offset is subtracted.
        val mtrans = Matrix()
        //移动变换
        mtrans.postConcat(moveMatrix)
        //app尺寸变换
        rm.reset()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        mtrans.postConcat(rm)
        //包含的所有app笔画的缩放
        rm.reset()
        rm.setTranslate(-shape.offsetX, -shape.offsetY)
        rm.preScale(parentScaleX, parentScaleY)
        mtrans.postConcat(rm)

        // Same chain as mtrans but without moveMatrix; it is used only to map erase rectangles.
        val m = Matrix()
        m.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        m.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)

        val pm = Matrix()
        pm.setTranslate(-shape.offsetX, -shape.offsetY)
        pm.preScale(parentScaleX, parentScaleY)
        m.postConcat(pm)


        var tRf = Rect() //擦除的
        var tR: Rect? = null //擦除的

        // Each rectangle of every valid erase is mapped to canvas coordinates and clipped out with
        // Difference, so no part of the pyramid is drawn there. Invalid erases are skipped.
        for (era in mErases) {
            if (!era.valid) continue
            for (rect in era.rects) {
                tR = Rect(rect)
                tRf = PanelUtils.rect2RectF(tR)
                //转换成最终坐标
                m.mapRect(tRf)
                //转换回矩形
                tR = PanelUtils.rectFtoRect(tRf, tR, 0f)
                //限制绘制区域
                canvas.clipRect(tR.toGRect(), ClipOp.Difference)
            }
        }


        // Scales the stroke width with the same transform as the geometry, so lines thicken as the
        // shape is zoomed.
        paint.strokeWidth = mtrans.mapRadius(getStrokeWidth())

        val rect = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        //转换成最终坐标
        mtrans.mapRect(rect)


        var fill = false


        val color: Int
        val fillColor: Int

        color = this.getColor() //边框颜色
        fillColor = this.getFillColor() //内部颜色


        // A fill color that is not transparent adds a fill pass before the outline. Otherwise only
        // the outline pass can draw.
        if (fillColor != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL
            fill = true
        } else {
            paint.style = PaintStyle.STROKE
        }

        paint.alpha = getAlphaAbs(alpha)

        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, color)
        }

        // The fill keeps the RGB of fillColor but takes alpha as its top byte.
        paint.setColor((alpha shl 24) or (fillColor and 0x00ffffff))

        val offset = rect.width / 4 * 1


        val upOffset = offset / 2
        val top = rect.top
        val bottom = rect.bottom
        val left = rect.left
        val right = rect.right
        // The front base corner sits two thirds of the way across the box. The left base corner is
        // raised by a third of the height and the right one by a quarter. For a 120×120 box at the
        // origin this gives rightCenter 80, downOffset 30, littleOffset 10, downLeft 80, downRight
        // 90 and apexX 70.
        val rightCenter = rect.left + rect.width / 3 * 2
        val downOffset = rect.height / 4
        val littleOffset = downOffset / 3

        val downLeft = rect.bottom - downOffset - littleOffset

        val downRight = rect.bottom - downOffset

        val apexX = rightCenter - littleOffset

        // The outline runs apex, right base corner, front base corner, left base corner. In the
        // example above these are (70,0), (120,90), (80,120) and (0,80).
        val path = Path()
        path.moveTo(apexX, top)
        path.lineTo(right, downRight)
        path.lineTo(rightCenter, bottom)
        path.lineTo(left, downLeft)
        path.close()

        if (fill) {
            canvas.drawPath(path, paint)
        }


        // The outline pass uses stroke style at full alpha and is skipped when the border color is
        // transparent.
        if (color != Colors.TRANSPARENT) {
            paint.setColor(color)
            paint.style = PaintStyle.STROKE
            paint.setFullAlpha()
            canvas.drawPath(path, paint)
            //从顶点到底边
            canvas.drawLine(apexX, top, rightCenter, bottom, paint)
            //虚线画出底面另一条边
            paint.pathEffect = effect
            // The dash effect stays on this local paint, so it reaches only this last line.
            canvas.drawLine(left, downLeft, right, downRight, paint)
        }
    }


    /**
     * Bounds come from rectangleRect(), not from the drawn path.
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
