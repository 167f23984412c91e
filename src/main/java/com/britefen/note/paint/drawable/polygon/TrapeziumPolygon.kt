/*
 * Draws a shape whose top edge is inset from the left and whose bottom edge is inset from the
 * right, inside the rectangle spanned by mFirst and mLast. Before drawing, it clips every
 * rectangle of each valid eraser out of the canvas, so no stroke lands in erased areas.
 * drawPolygon builds one matrix from the move offset, the shape's own offset and scale and the
 * view offset and scale, and uses it to map both the corners and the stroke width into canvas
 * space. Erase rectangles are mapped by a second matrix that leaves out the move offset.
 * polygonRect reuses the plain rectangle bounds.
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
import com.britefen.note.paint.utils.PanelUtils

/**
 * 任意梯形多边形
 */
class TrapeziumPolygon : Polygon {
    /**
     * The dash array is built once from margin at construction, so with margin 8 the intervals are
     * 8, 12, 8, 12 with phase 1, and changing margin later does not change effect.
     */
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
        type = 11
    }

    constructor() : super()

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint().apply {
            this.setAntiAlias(true)
        }
        paint.strokeWidth = getStrokeWidth()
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
        // m0 chains moveMatrix, then the shape's own offset and scale, then the negated view
        // offset with the view scale, so the stored corners end up in canvas coordinates.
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

        // sm repeats the last two steps of m0 without moveMatrix, so erase rectangles are mapped
        // without the move offset.
        val sm = Matrix()
        sm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        sm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        val em = Matrix()
        em.setTranslate(-shape.offsetX, -shape.offsetY)
        em.preScale(sHScale, sVScale)
        sm.postConcat(em)

        //裁剪擦除区域
        var r = Rect()
        // Each rectangle of a valid eraser is mapped to canvas space and removed with
        // ClipOp.Difference; this must happen before drawPath or the erased parts would still be
        // painted.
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
        // Mapping the width through m0 scales the line thickness with the zoom, so a zoomed-in
        // shape gets a proportionally thicker outline.
        paint.strokeWidth = m0.mapRadius(getStrokeWidth())
        r = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        m0.mapRect(r)

        if (mode == 0) {
            paint.style = PaintStyle.FILL_AND_STROKE
        } else {
            paint.style = PaintStyle.STROKE
        }

        val width = r.width
        val height = r.height
        val top = r.top
        val bottom = r.bottom
        val left = r.left
        val right = r.right

        var radius = if (width > height) {
            height
        } else {
            width
        }

        val topW = width / 4

        // Both edges are shifted by a quarter of the width: for r spanning 0..100 by 0..40 the
        // corners are (25,0), (100,0), (75,40) and (0,40).
        val topLeftX = left + topW
        val bottomRightX = right - topW


        val color = getColor()
        val fillColor = getFillColor()
        paint.setColor(fillColor)
        val path = Path()
        path.moveTo(topLeftX, top)
        path.lineTo(right, top)
        path.lineTo(bottomRightX, bottom)
        path.lineTo(left, bottom)
        path.close()

        // The final paint uses the stroke color in STROKE style, so only the outline is drawn.
        paint.setColor(color)
        paint.style = PaintStyle.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * Bounds are those of the enclosing rectangle, since every corner lies on its edges.
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }


}
