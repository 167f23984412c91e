/*
 * Draws a cylinder on a Compose canvas inside the rectangle spanned by the drag points, using the
 * same chain of drag, shape and board matrices and the same eraser clipping as CubePolygon. Each
 * ellipse is a quarter as tall as the shorter side of the mapped rectangle. When a fill colour is
 * set, the top half-ellipse, the body rectangle and the bottom half-ellipse are filled first, then
 * the outline is stroked over them. The half of the bottom ellipse treated as hidden is stroked
 * dashed. The PDF path draws nothing.
 */
package com.britefen.note.paint.drawable.polygon

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.drawArc
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import kotlin.math.abs

class CylinderPolygon : Polygon {
    constructor() : super()
    constructor(panelManager: PanelManager?) : super(panelManager) {
        // Only this constructor sets the type; the no-argument constructor keeps Polygon's
        // default.
        type = Polygon.CYLINDER
    }
    var margin: Int = 8
    val DASH_MARGIN = 1.5f
    /**
     * The dash pattern is 8 on, 12 off, with phase 1, fixed at construction.
     */
    var effect = PathEffect.dashPathEffect(floatArrayOf( margin.toFloat(), margin * DASH_MARGIN, margin.toFloat(), margin * DASH_MARGIN), 1f)
    override fun drawPolygonToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix)
    {
        //导出PDF时不绘制
    }


    override fun drawPolygon(canvas:Canvas,shape: ShapeMatrix) {
        // Unlike the cube, stroke cap and join keep the Paint defaults.
        val paint = Paint().apply {
            setAntiAlias(true)
            strokeWidth = this@CylinderPolygon.getStrokeWidth()
        }

        var w = abs(mFirst.x - mLast.x)
        var h = abs(mFirst.y - mLast.y)
        //宽高接近时强制宽高相等
        if (abs(w - h) < 10 && w > 5 && h> 5 ) {
            if (w < h) {
                h = w
            } else {
                w = h
            }
        }
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        val extraMatrix2 = Matrix()
        val extraMatrix = Matrix()
        //先应用拖拽的移动矩阵
        extraMatrix.postConcat(moveMatrix)


        //应用图形自身的矩阵################################
        extraMatrix2.reset()
        extraMatrix2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        extraMatrix2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        extraMatrix.postConcat(extraMatrix2)
        //应用传入的画板矩阵
        extraMatrix2.reset()
        extraMatrix2.setTranslate(-shape.offsetX, -shape.offsetY)
        extraMatrix2.preScale(scaleX, scaleY)
        extraMatrix.postConcat(extraMatrix2)
        //###################################



        //擦除区域使用的矩阵
        val everyShapeMatrix2 = Matrix()
        val everyShapeMatrix1 = Matrix()
        // The eraser matrix is the shape matrix followed by the board matrix, without moveMatrix.
        everyShapeMatrix1.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        everyShapeMatrix1.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        everyShapeMatrix2.setTranslate(-shape.offsetX, -shape.offsetY)
        everyShapeMatrix2.preScale(scaleX, scaleY)
        everyShapeMatrix1.postConcat(everyShapeMatrix2)

        var rectClip = Rect()
        var rectEffect = Rect()
        //默认适用于erases 橡皮擦的删除数组的矩形区域
        for (erases in mErases) {
            if (erases.valid) {
                for (rectEarse in erases.rects) {
                    rectEffect = Rect(rectEarse)
                    val rf = PanelUtils.rect2RectF(rectEffect)
                    everyShapeMatrix1.mapRect(rf)
                    rectEffect = PanelUtils.rectFtoRect(rf, rectEffect, 0f)
                    // Each mapped erase rectangle of a valid erase is cut out of the clip, so
                    // nothing below paints there.
                    canvas.clipRect(rectEffect.toGRect(), ClipOp.Difference)
                }
            }
        }
        //缩放情况下relateZoom
        val rDraw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)

        // The stroke width is scaled by the combined matrix so it follows the zoom.
        paint.strokeWidth = extraMatrix.mapRadius(getStrokeWidth())
        // The drag rectangle is mapped as a whole into canvas coordinates, and all later geometry
        // reads rDraw.
        extraMatrix.mapRect(rDraw)

        val mColor = getColor()
        val fillColor = getFillColor()
        paint.setColor(mColor)

        // is_fill gates only the three fill calls; the outline is drawn either way, even when the
        // line colour is transparent.
        var is_fill = false
        if (fillColor != Colors.TRANSPARENT ) {
            paint.style = PaintStyle.FILL
            is_fill = true
        }else{
            paint.style = PaintStyle.STROKE
        }
        var hh = rDraw.height

        // hh is the shorter side. For a rectangle 80 wide and 200 tall, hh is 80, each ellipse is
        // 20 tall, and the body runs from 10 to 190 below the top, at the ellipse centres.
        if (hh > rDraw.width) {
            hh = rDraw.width
        }
        paint.alpha = alpha.getAlphaAbs()
        // 如果被选中_______________________________________________________________________
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, mColor)
        }
        // Keeps the fill colour's RGB and replaces its top byte with the shape alpha.
        paint.setColor(fillColor and 0xFFFFFF or (alpha shl 24))
        //绘制上椭圆
        var rDrawLit = Rect(rDraw.left, rDraw.top, rDraw.right, rDraw.top + (hh) / 4)
        if (is_fill) {
            // With useCenter false, a filled 180-degree arc is a half-ellipse; the body rectangle,
            // starting at the ellipse centre line, covers the other half.
            canvas.drawArc(
                rDrawLit, 180, 180, false, paint
            )
        }

        //绘制中间矩形
        var top = rDraw.top + (hh) / 8
        var btm = rDraw.bottom - (hh) / 8
        if (is_fill) {
            // The extra 0.5 on the bottom edge overlaps the body with the lower half-ellipse, so
            // no seam shows between them.
            canvas.drawRect(
                rDraw.left,
                top,
                rDraw.right,
                btm + 0.5f,
                paint
            )
        }

        //绘制下椭圆
        rDrawLit =Rect(rDraw.left, rDraw.bottom - (hh) / 4, rDraw.right, rDraw.bottom)
        if (is_fill) {
            canvas.drawArc(
                rDrawLit,
                0,
                180,
                false,
                paint
            )
        }
        // The outline is drawn in the line colour at full opacity, as strokes over the fill.
        paint.alpha = PanelConstants.FULL_ALPHA_VALUE
        paint.setColor(mColor)
        paint.style = PaintStyle.STROKE

        rDrawLit = Rect(rDraw.left, rDraw.top, rDraw.right, rDraw.top + (hh) / 4)
        // Both halves of the top ellipse are stroked solid, so the whole lid is outlined.
        canvas.drawArc(
            rDrawLit,
            0,
            180,
            false,
            paint
        )

        canvas.drawArc(
            rDrawLit,
            180,
            180,
            false,
            paint
        )

        // The side lines join the ellipse centre lines, hh/8 in from the top and bottom.
        canvas.drawLine(rDraw.left, top, rDraw.left, btm, paint)
        canvas.drawLine(rDraw.right, top, rDraw.right, btm, paint)

        rDrawLit = Rect(rDraw.left, rDraw.bottom - (hh) / 4, rDraw.right, rDraw.bottom)
        // The bottom ellipse arc starting at 0 is stroked solid, before the dash effect is set.
        canvas.drawArc(
            rDrawLit,
            0,
            180,
            false,
            paint
        )

        //下椭圆被遮挡的一半用虚线绘制
        paint.pathEffect = effect
        // pathEffect is set only now, so this last half-ellipse is the only dashed stroke.
        canvas.drawArc(
            rDrawLit,
            180,
            180,
            false,
            paint
        )

    }

    /**
     * Reuses rectangleRect from Polygon as this shape's bounds.
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
