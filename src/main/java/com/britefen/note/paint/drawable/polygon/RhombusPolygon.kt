/*
 * Draws a rhombus whose vertices are the edge midpoints of the box spanned by mFirst and mLast,
 * after that box is mapped to canvas space. The canvas matrix chains moveMatrix, the stored
 * shapeMatrix and the passed shape. Erase rects go through the same chain without moveMatrix and
 * are clipped out of the canvas before drawing. The path is filled first when the fill colour is
 * not transparent, and is then stroked in the line colour.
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
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.PanelUtils
import kotlin.math.abs

/**
 * 菱形绘制
 */
class RhombusPolygon : Polygon {
    constructor() : super()

    constructor(manager: PanelManager?) : super(manager) {
        // Only this constructor sets type; the no-argument one leaves the value set by the
        // superclass.
        type = 11
    }

    var margin = 8
    val DASH_MARGIN = 1.5f
    var effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), DASH_MARGIN * margin,
            margin.toFloat(), DASH_MARGIN * margin), 1f)

    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()

        // 抗锯齿
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()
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
        // Chained with postConcat: first moveMatrix, then the shapeMatrix translate and scale,
        // then a translate by the passed shape's negated offset with its scale.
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

        var rf = Rect()
        var target: Rect? = null
        // Each rect of every valid erase is mapped to canvas space and excluded from the clip with
        // ClipOp.Difference before the rhombus is drawn.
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

        // The vertices come from this mapped rect; with left 0, top 0, right 100 and bottom 60
        // they are (50,0), (100,30), (50,60) and (0,30).
        val draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        canvasMatrix.mapRect(draw)
        // The stroke width goes through the same matrix, so it scales with zoom.
        paint.strokeWidth = canvasMatrix.mapRadius(getStrokeWidth())
        val color = getColor()
        val fillColor = getFillColor()
        paint.setColor(color)
        // FILL_AND_STROKE is chosen when there is a fill colour, and the fill is painted in
        // fillColor with that colour's own alpha.
        if (fillColor != Colors.TRANSPARENT) {
            paint.style = PaintStyle.FILL_AND_STROKE
        } else {
            paint.style = PaintStyle.STROKE
        }
        val top = draw.top
        val bottom = draw.bottom
        val left = draw.left
        val right = draw.right
        width = draw.width
        height = draw.height
        val centerX = left + width / 2
        val centerY = top + height / 2
        paint.setColor(fillColor)
        // 正式绘制
        val path = Path()
        path.moveTo(centerX, top)
        path.lineTo(right, centerY)
        path.lineTo(centerX, bottom)
        path.lineTo(left, centerY)
        path.close()
        if (fillColor != Colors.TRANSPARENT) {
            canvas.drawPath(path, paint)
        }
        // The outline is stroked in the line colour after the fill, so it stays visible over the
        // filled area.
        paint.setColor(color)
        paint.style = PaintStyle.STROKE
        canvas.drawPath(path, paint)
    }

    /**
     * 多边形的边界
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
