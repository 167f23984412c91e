/*
 * Draws a prism-like figure inside the rectangle spanned by mFirst and mLast: a five-sided outline
 * with three solid inner edges meeting at one point and a dashed horizontal line across the lower
 * part. drawPolygon first clips out the rectangles of each valid eraser, mapped without the move
 * offset. It then maps the corners and stroke width through a matrix that combines the move
 * offset, the shape's own offset and scale and the view transform. Fill and outline are separate
 * passes. A fill color of Colors.TRANSPARENT skips the fill, and a stroke color of
 * Colors.TRANSPARENT skips the outline and all inner lines.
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
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.getAlphaAbs

class TriangularPrismPolygon : Polygon {
    var margin: Int = 8
    val DASH_MARGIN = 1.5f
    var effect = PathEffect.dashPathEffect(
        floatArrayOf(
            margin.toFloat(),
            margin * DASH_MARGIN,
            margin.toFloat(),
            margin * DASH_MARGIN
        ), 1f
    )

    constructor(manager: PanelManager?) : super(manager) {
        type = Polygon.TRIANGULAR_PRISM
    }

    constructor() : super()

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint().apply {
            this.setAntiAlias(true)
        }
        paint.strokeWidth = getStrokeWidth()
        // Round caps and joins make the three inner lines meet cleanly where they share the point
        // (centerX, upY).
        paint.strokeCap = StrokeCap.Round
        paint.strokeJoin = StrokeJoin.Round
        var w = Math.abs(mFirst.x - mLast.x)
        var h = Math.abs(mFirst.y - mLast.y)
        val dv = Math.abs(w - h)
        if (dv < 10 && w > 5 && h > 5) {
            if (w < h) {
                h = w
            } else {
                w = h
            }
        }
        val sHScale = shape.scaleX
        val sVScale = shape.scaleY
        val mShapeMatrix1 = Matrix()
        val m0 = Matrix()
        m0.postConcat(moveMatrix)
        mShapeMatrix1.reset()
        mShapeMatrix1.setTranslate(this.shapeMatrix.offsetX, this.shapeMatrix.offsetY)
        mShapeMatrix1.preScale(this.shapeMatrix.scaleX, this.shapeMatrix.scaleY)
        m0.postConcat(mShapeMatrix1)
        mShapeMatrix1.reset()
        mShapeMatrix1.setTranslate(-shape.offsetX, -shape.offsetY)
        mShapeMatrix1.preScale(sHScale, sVScale)
        m0.postConcat(mShapeMatrix1)

        // sm leaves out moveMatrix and serves only to place erase rectangles; m0 below places the
        // figure itself.
        val sm = Matrix()
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        sm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        val em = Matrix()
        em.setTranslate(-shape.offsetX, -shape.offsetY)
        em.preScale(sHScale, sVScale)
        sm.postConcat(em)

        //裁剪擦除区域
        var r = Rect()
        // Each mapped eraser rectangle is excluded from the canvas, so neither the fill nor the
        // lines drawn later reach erased areas.
        for (erase in mErases) {
            if (erase.valid) {
                for (rf in erase.rects) {
                    r = Rect(rf)
                    val rectF = PanelUtils.rect2RectF(r)
                    sm.mapRect(rectF)
                    r = PanelUtils.rectFtoRect(rectF, r, 0f)
                    canvas.clipRect(r.toGRect(), ClipOp.Difference)
                }
            }
        }
        // The stroke width goes through m0 so the line thickness follows the combined scale.
        paint.strokeWidth = m0.mapRadius(getStrokeWidth())
        r = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        m0.mapRect(r)

        var fill = false
        val color = getColor()
        val fillColor = getFillColor()
        // The fill pass runs only when the fill color is not Colors.TRANSPARENT; otherwise the
        // path is only outlined.
        if (fillColor != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL
            fill = true
        } else {
            paint.style = PaintStyle.STROKE
        }
        paint.alpha = getAlphaAbs(alpha)
        // When the shape is selected, Material.setSelectedPaint receives the paint and the stroke
        // color before the fill color is set.
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, color)
        }
        // The low 24 bits of the fill color are kept and alpha becomes the top byte: fillColor
        // 0xFF336699 with alpha 128 gives 0x80336699.
        paint.setColor((fillColor and 0xffffff) or (alpha shl 24))

        val width = r.width
        val height = r.height
        val top = r.top
        val bottom = r.bottom
        val left = r.left
        val right = r.right

        val quarterWidth = width / 4 * 1.toFloat()

        val downSpan = height / 4
        val upSpan = quarterWidth / 2
        val downY = bottom - downSpan
        val upY = top + downSpan

        // For r spanning 0..90 by 0..80, downY is 60, upY is 20 and centerX is 60, so the outline
        // runs (0,0), (90,0), (90,60), (60,80), (0,60).
        val centerX = left + width / 3 * 2
        val path = Path()
        path.moveTo(left, top)
        path.lineTo(right, top)
        path.lineTo(right, downY)
        path.lineTo(centerX, bottom)
        path.lineTo(left, downY)
        path.close()

        // The fill is drawn before the outline so the stroke sits on top of it.
        if (fill) {
            canvas.drawPath(path, paint)
        }

        if (color != Colors.TRANSPARENT) {
            paint.setColor(color)
            // The outline resets alpha to PanelConstants.FULL_ALPHA_VALUE, so the shape's alpha
            // affects only the fill.
            paint.alpha = PanelConstants.FULL_ALPHA_VALUE
            paint.style = PaintStyle.STROKE
            canvas.drawPath(path, paint)

            //绘制内部线条
            //绘制中心连线
            canvas.drawLine(left, top, centerX, upY, paint)
            // With the example numbers, the inner edges go from (0,0) and (90,0) to (60,20), then
            // straight down to (60,80).
            canvas.drawLine(centerX, upY, right, top, paint)
            canvas.drawLine(centerX, upY, centerX, bottom, paint)
            //绘制下分割线
            paint.pathEffect = effect
            // The dash effect is applied only after every solid line is drawn, so only this
            // divider at downY is dashed. The paint is local, so the effect is not carried into
            // later draws.
            canvas.drawLine(left, downY, right, downY, paint)
        }
    }

    override fun drawPolygonToPdf(canvas: PdfContentByte, vheight: Float, shape: ShapeMatrix) {
    }

    /**
     * Bounds are those of the enclosing rectangle, since every vertex and inner line stays within
     * it.
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }


}
