/*
 * Draws a cone symbol in the box spanned by the first and last points: a triangle from the top
 * centre down to a base line, over an ellipse across the bottom quarter, half of it stroked solid
 * and half dashed. drawPolygon maps both points through one combined matrix and clips away valid
 * erase areas. It fills when a fill colour is set, then strokes the outline when the stroke colour
 * is not transparent.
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
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.drawArc
import com.britefen.note.paint.utils.getAlphaAbs

import kotlin.math.abs

/**
 * 锥形示意符号
 */
class ConePolygon : Polygon {
    constructor() : super()
    /**
     * Only this constructor sets type to CONE; the no-argument one leaves type as the superclass
     * sets it.
     */
    constructor(manager: PanelManager?) : super(manager) {
        type = Polygon.CONE
    }

    override fun drawPolygonToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix) {


    }

    var margin = 8
    val DASH_MARGIN = 1.5f

    /**
     * Built once when the object is created, so a later change to margin does not alter it; margin
     * 8 gives dashes of 8 and gaps of 12 at phase 1.
     */
    var effect: PathEffect = PathEffect.dashPathEffect(
        floatArrayOf(
            margin.toFloat(), margin * DASH_MARGIN,
            margin.toFloat(), margin * DASH_MARGIN,
        ), 1f
    )

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()
        paint.strokeCap = StrokeCap.Round
        paint.strokeJoin = StrokeJoin.Round
        var width: Float = abs(mFirst.x - mLast.x)
        var height: Float = abs(mFirst.y - mLast.y)
        val sideDiff: Float = abs(width - height)
        if (sideDiff < 10 && width > 5 && height > 5) {
            if (width < height) {
                height = width
            } else {
                width = height
            }
        }
        val sx = shape.scaleX
        val sy = shape.scaleY
        val preMatrix = Matrix()
        // postConcat order matters: total applies the inherited moveMatrix, then the shape's own
        // offset and scale, then the view's negative offset and scale; moveMatrix here is still
        // the inherited property, as the local one is declared below.
        val total = Matrix()
        total.postConcat(moveMatrix)
        preMatrix.reset()
        val mShapeMatrix = shapeMatrix
        // setTranslate then preScale scales before translating: scale 2 and offset 10 map x 5 to
        // 20.
        preMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        preMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        total.postConcat(preMatrix)

        preMatrix.reset()
        preMatrix.setTranslate(-shape.offsetX, -shape.offsetY)
        preMatrix.preScale(sx, sy)
        total.postConcat(preMatrix)

        // This local matrix shadows the inherited moveMatrix and repeats total without it, so
        // erase rects get only the shape and view transforms.
        val moveMatrix = Matrix()
        moveMatrix.setTranslate(mShapeMatrix.offsetX, mShapeMatrix.offsetY)
        moveMatrix.preScale(mShapeMatrix.scaleX, mShapeMatrix.scaleY)
        val s = Matrix()
        s.setTranslate(-shape.offsetX, -shape.offsetY)
        s.preScale(sx, sy)
        moveMatrix.postConcat(s)
        var rectF = Rect()
        var rectangle: Rect
        // Each rect of a valid record is clipped out with Difference so nothing is painted inside
        // it; nothing here saves or restores the canvas, so the clips stay on it.
        for (eraseRecord in mErases) {
            if (eraseRecord.valid) {
                for (rect in eraseRecord.rects) {
                    rectangle = Rect(rect)
                    rectF = PanelUtils.rect2RectF(rectangle)
                    moveMatrix.mapRect(rectF)
                    rectangle = PanelUtils.rectFtoRect(rectF, rectangle, 0f)
                    canvas.clipRect(rectangle.toGRect(), ClipOp.Difference)
                }
            }
        }

        //计算转换后的线的宽度
        paint.strokeWidth = total.mapRadius(getStrokeWidth())

        var top = 0f
        var bottom = 0f
        var left = 0f
        var right = 0f
        val p1 = floatArrayOf(mFirst.x, mFirst.y)
        val p2 = floatArrayOf(mLast.x, mLast.y)
        total.mapPoints(p1)
        total.mapPoints(p2)
        val a = p1[0]
        val b = p1[1]
        val c = p2[0]
        val d = p2[1]
        // Sorts the mapped points so the box ignores drag direction: (100, 50) and (20, 90) give
        // left 20, right 100, top 50, bottom 90.
        if (a < c) {
            left = a
            right = c
        } else {
            left = c
            right = a
        }
        if (b < d) {
            top = b
            bottom = d
        } else {
            top = d
            bottom = b
        }
        val mScaleRect = Rect(left, top, right, bottom)

        //按照比例重新计算新的宽度高度
        width = total.mapRadius(width)
        height = total.mapRadius(height)

        val strokeColor = getColor()
        val fillColor = getFillColor()

        paint.setColor(strokeColor)

        var isFillColor = false

        if (fillColor != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL
            isFillColor = true
        } else {
            paint.style = PaintStyle.STROKE
        }
        val triTop = top
        // The base sits an eighth of the height above the bottom, the vertical centre of the
        // ellipse below: for top 0 and bottom 80 the base is at 70 and the ellipse spans 60 to 80.
        val triBottom = mScaleRect.bottom - mScaleRect.height / 8
        val triLeft = mScaleRect.left
        val triRight = mScaleRect.right
        val triCenter = mScaleRect.left + mScaleRect.width / 2
        paint.alpha = alpha.getAlphaAbs()
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, strokeColor)
        }
        // Keeps the fill's RGB bits and puts alpha in the top byte: fill 0xFF336699 with alpha 128
        // gives 0x80336699.
        paint.setColor(fillColor and 0xffffff or (alpha shl 24))

        val triPath: Path = Path()
        triPath.moveTo(triCenter, triTop)
        triPath.lineTo(triRight, triBottom)
        triPath.lineTo(triLeft, triBottom)
        triPath.close()
        if (isFillColor) {
            canvas.drawPath(triPath, paint)
        }
        var ovalArc: Rect
        ovalArc = Rect(
            mScaleRect.left, mScaleRect.bottom - mScaleRect.height / 4, mScaleRect.right,
            mScaleRect.bottom
        )
        if (isFillColor) {
            canvas.drawArc(ovalArc, 0, 180, false, paint)
        }
        if (strokeColor != Colors.TRANSPARENT) {
            paint.setColor(strokeColor)
            paint.alpha = PanelConstants.FULL_ALPHA_VALUE

            paint.style = PaintStyle.STROKE

            // Open path down both slanted sides only; the ellipse arcs drawn next close the
            // bottom.
            val triLPath = Path()
            triLPath.moveTo(mScaleRect.left, triBottom)
            triLPath.lineTo(triCenter, triTop)
            triLPath.lineTo(mScaleRect.right, triBottom)
            canvas.drawPath(triLPath, paint)
            canvas.drawArc(ovalArc, 0, 180, false, paint)
            // Set only after the solid arc, so just the arc starting at 180 is dashed.
            paint.pathEffect = effect
            canvas.drawArc(ovalArc, 180, 180, false, paint)

        }
    }

    override fun polygonRect(): Rect {
        return rectangleRect()
    }

}
