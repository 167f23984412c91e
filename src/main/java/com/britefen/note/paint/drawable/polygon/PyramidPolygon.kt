/*
 * Draws a pyramid inside the box spanned by mFirst and mLast, but only on the screen canvas,
 * because the PDF hook does nothing. The corner points go through a matrix built from moveMatrix,
 * the stored shapeMatrix and the passed shape. Each valid erase rect goes through a similar matrix
 * that leaves out moveMatrix, and is cut out of the canvas clip first. The two visible faces are
 * then outlined, and filled if there is a fill colour. The front edge is solid, while the three
 * hidden edges are drawn dashed with a second paint state.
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
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.getAlphaAbs
import kotlin.math.abs

/**
 * 棱锥绘制
 */
class PyramidPolygon : Polygon {
    constructor() : super()

    constructor(manager: PanelManager?) : super(manager) {
        type = Polygon.PYRAMID
    }

    /**
     * With margin 8 and DASH_MARGIN 1.5 the pattern is an 8 dash, a 12 gap, an 8 dash and a 12
     * gap, with phase 1; effect is built once at construction, so changing margin later does not
     * change it.
     */
    var margin = 8
    val DASH_MARGIN = 1.5f
    var effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), DASH_MARGIN * margin,
            margin.toFloat(), DASH_MARGIN * margin), 1f)

    /**
     * Left empty on purpose, so pyramids are skipped when a page is written to PDF.
     */
    override fun drawPolygonToPdf(canvas: PdfContentByte, vheight: Float, shape: ShapeMatrix) {
        // 不绘制到PDF
    }

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()

        // 抗锯齿
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()
        paint.strokeCap = StrokeCap.Round
        paint.strokeJoin = StrokeJoin.Round
        var width = abs(mFirst.x - mLast.x)
        var height = abs(mFirst.y - mLast.y)
        val delta = abs(width - height)
        // 较为适合的画正方形返回
        if (delta < 10f && width > 5f && height > 5f) {
            if (width < height) {
                height = width
            } else {
                width = height
            }
        }
        val scaleX = shape.scaleX
        val scaleY = shape.scaleY
        var m = Matrix()
        // Built with postConcat in this order: moveMatrix, then a translate to shapeMatrix's
        // offset with its scale, then a translate by the passed shape's negated offset with the
        // passed shape's scale.
        val canvasMatrix = Matrix()
        // 先移动
        canvasMatrix.postConcat(moveMatrix)
        // 然后，再次缩放
        m.reset()
        // 重新画时，需要根据画布缩放关系，进行缩放
        m.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        m.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        canvasMatrix.postConcat(m)
        // 最后，复原之前的缩放
        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(scaleX, scaleY)
        canvasMatrix.postConcat(m)
        // 镂空区域绘制
        val clipMatrix = Matrix()
        // 重新画时，需要根据画布缩放关系，进行缩放
        clipMatrix.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        clipMatrix.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        m.reset()
        m.setTranslate(-shape.offsetX, -shape.offsetY)
        m.preScale(scaleX, scaleY)
        clipMatrix.postConcat(m) // 最后，复原之前的缩放

        // clipMatrix holds the same chain as canvasMatrix without moveMatrix, so erase rects are
        // not shifted by the shape's own move.
        var rf = Rect()
        var target: Rect? = null
        // Invalid erases are skipped; every rect of a valid one is mapped to canvas space and
        // removed from the clip with ClipOp.Difference, so nothing drawn below paints inside it.
        for (erase in mErases) {
            if (!erase.valid) {
                continue
            }
            for (r in erase.rects) {
                target = Rect(r)
                rf = PanelUtils.rect2RectF(target)
                clipMatrix.mapRect(rf)
                target = PanelUtils.rectFtoRect(rf, target, 0.0f)
                canvas.clipRect(target.toGRect(), ClipOp.Difference)
            }
        }

        // The stroke width is mapped through the same matrix, so lines scale with zoom.
        paint.strokeWidth = canvasMatrix.mapRadius(getStrokeWidth())
        val draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        var (left, right) = 0f to 0f
        var (top, bottom) = 0f to 0f
        // Both corners are mapped and then sorted, so left is less than right and top is less than
        // bottom whatever the drag direction; with an identity matrix, a drag from (100,50) to
        // (20,10) gives left 20, right 100, top 10, bottom 50.
        val p1 = floatArrayOf(mFirst.x, mFirst.y)
        val p2 = floatArrayOf(mLast.x, mLast.y)
        canvasMatrix.mapPoints(p1)
        canvasMatrix.mapPoints(p2)
        left = p1[0]
        top = p1[1]
        right = p2[0]
        bottom = p2[1]
        // 颠倒顺序
        (if (left < right) left to right else right to left).also { list ->
            left = list.first
            right = list.second
        }
        (if (top < bottom) top to bottom else bottom to top).also { list ->
            top = list.first
            bottom = list.second
        }
        canvasMatrix.mapRect(draw)
        val color = getColor()
        val fillColor = getFillColor()
        paint.setColor(color)
        var hasFillColor = false
        if (fillColor != Colors.TRANSPARENT) {
            hasFillColor = true
            paint.style = PaintStyle.FILL
        } else {
            paint.style = PaintStyle.STROKE
        }
        paint.alpha = getAlphaAbs(alpha)
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, color)
        }
        // The fill colour takes its alpha from the alpha property in the top byte and its RGB from
        // fillColor; alpha 128 with fill 0xFF00FF00 gives 0x8000FF00.
        paint.setColor((alpha shl 24) or (fillColor and 0xFFFFFF))
        width = draw.width
        height  = draw.height
        // step is the smaller side and sets every vertical offset, while horizontal offsets use
        // the full width; for a 200x100 draw rect, quarterHeight is 25, smallHeight 6.25,
        // quarterWidth 50 and smallWidth 12.5.
        val step = if (width > height) height else width
        val quarterWidth = draw.width / 4
        val quarterHeight = step / 4
        val smallWidth = quarterWidth / 4
        val smallHeight = quarterHeight / 4
        val center = draw.left + draw.width / 2
        // In that example the left corner sits 25 above bottom, the right corner 37.5 above, the
        // front corner on bottom at center+12.5, and the back corner 50 above bottom at
        // center-12.5.
        val leftCornerY = bottom - quarterHeight
        val rightCornerY = bottom - quarterHeight - 2 * smallHeight
        val frontX = center + smallWidth
        val backX = (center - smallWidth)
        val backY = bottom - 2 * quarterHeight
        // 正式绘制
        val path = Path()
        // The outline runs apex, right corner, front corner, left corner, then back to the apex,
        // which is the silhouette of the two visible faces.
        path.moveTo(center, top)
        path.lineTo(right, rightCornerY)
        path.lineTo(frontX, bottom)
        path.lineTo(left, leftCornerY)
        path.close()
        // The fill is painted only for a non-transparent fill colour; the outline is then stroked
        // on top in the line colour.
        if (hasFillColor) {
            canvas.drawPath(path, paint)
        }
        paint.setColor(color)
        paint.style = PaintStyle.STROKE
        canvas.drawPath(path, paint)
        // The solid front edge splits the silhouette into its two faces.
        canvas.drawLine(center, top, frontX, bottom, paint)
        // 虚线绘制被遮挡的棱
        paint.pathEffect = effect
        canvas.drawLine(left, leftCornerY, backX, backY, paint)
        canvas.drawLine(backX, backY, center, top, paint)
        canvas.drawLine(backX, backY, right, rightCornerY, paint)
    }

    /**
     * 多边形的边界
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
