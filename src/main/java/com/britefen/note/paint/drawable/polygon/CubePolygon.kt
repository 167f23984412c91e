/*
 * Draws a box shape as an oblique cube on a Compose canvas, sized by the drag points mFirst and
 * mLast from Polygon. drawPolygon builds one matrix from the drag move, the shape's own matrix and
 * the board matrix passed in. It maps the drag points through that matrix, fills a six-sided
 * outline of the cube, and strokes the visible edges solid and the three back edges dashed. Before
 * any drawing, eraser rectangles are mapped with a second matrix that leaves out the drag move and
 * are cut out of the canvas clip. The PDF path draws nothing for this shape.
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
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import kotlin.math.abs

class CubePolygon : Polygon {
    constructor() : super()
    /**
     * Only this constructor sets the type code; the no-argument constructor keeps whatever Polygon
     * assigns.
     */
    constructor(panelManager: PanelManager?) : super(panelManager) {
        type = 8
    }
    var margin: Int = 8
    val DASH_MARGIN = 1.5f
    /**
     * The dash pattern is 8 on, 12 off, repeated, with phase 1. It is built once at construction,
     * so changing margin later does not change it.
     */
    var effect = PathEffect.dashPathEffect(floatArrayOf( margin.toFloat(), margin * DASH_MARGIN, margin.toFloat(), margin * DASH_MARGIN), 1f)
    override fun drawPolygonToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix)
    {
        //导出PDF时不绘制
    }
    override fun drawPolygon(canvas:Canvas,shape: ShapeMatrix) {
        val paint = Paint().apply {
            setAntiAlias(true)
            strokeWidth = this@CubePolygon.getStrokeWidth()
            strokeCap =  StrokeCap.Round
            strokeJoin = StrokeJoin.Round
        }

        // w and h are measured in unmapped shape coordinates and only feed the depth offset per;
        // the drawn rectangle comes from the mapped points.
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
        // The eraser matrix is the shape matrix followed by the board matrix, without moveMatrix.
        val everyShapeMatrix1 = Matrix()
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
                    // ClipOp.Difference removes each mapped erase rectangle from the clip, so
                    // every later draw call in this method leaves those areas untouched. Erases
                    // whose valid flag is false are skipped.
                    canvas.clipRect(rectEffect.toGRect(), ClipOp.Difference)
                }
            }
        }
        //缩放情况下relateZoom
        paint.strokeWidth = extraMatrix.mapRadius(getStrokeWidth())
        var left = 0f
        var right = 0f
        var top = 0f
        var bottom = 0f
        val from = floatArrayOf(mFirst.x, mFirst.y)
        val to = floatArrayOf(mLast.x, mLast.y)
        extraMatrix.mapPoints(from)
        extraMatrix.mapPoints(to)
        //更正正负值
        if (from[0] < to[0]) {
            left = from[0]
            right = to[0]
        } else {
            left = to[0]
            right = from[0]
        }
        if (from[1] < to[1]) {
            top = from[1]
            bottom = to[1]
        } else {
            top = to[1]
            bottom = from[1]
        }
        val rDraw = Rect(left, top, right, bottom)
        // The possibly squared sizes are mapped into canvas units so that per matches the mapped
        // rectangle.
        w = extraMatrix.mapRadius(w)
        h = extraMatrix.mapRadius(h)

        val mColor = getColor()
        val fillColor = getFillColor()
        paint.setColor(mColor)
        if (fillColor != Colors.TRANSPARENT ) {
            paint.style = PaintStyle.FILL_AND_STROKE
        }else{
            paint.style = PaintStyle.STROKE
        }
        paint.alpha = alpha.getAlphaAbs()
        // 如果被选中_______________________________________________________________________
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, mColor)
        }
        // Keeps the fill colour's RGB and puts the shape alpha in the top byte. For example, fill
        // 0xFF00FF00 with alpha 0x80 gives 0x8000FF00.
        paint.setColor(fillColor and 0xFFFFFF or (alpha shl 24))
        var per = 0f
        // The depth offset is a quarter of the shorter side. For a 100 by 100 rectangle at (0,0),
        // per is 25, the front face spans (0,25)-(75,100) and the back face spans (25,0)-(100,75).
        per = if (w > h) h / 4 else w/4
        val l = rDraw.left + per
        val r = rDraw.right  - per
        val t = rDraw.top + per
        val b = rDraw.bottom - per
        val path = Path()
        // The path traces the cube's outer silhouette. In that example it runs (25,0), (100,0),
        // (100,75), (75,100), (0,100), (0,25) and closes, so one drawPath fills the whole cube.
        path.moveTo(l,top)
        path.lineTo(right,top)
        path.lineTo(right,b)
        path.lineTo(r,bottom)
        path.lineTo(left,bottom)
        path.lineTo(left,t)
        path.close()
        canvas.drawPath(path, paint)

        //绘制边框************************************************************************************************************************************************
        if ( mColor != Colors.TRANSPARENT) {
            // Edges are drawn at full opacity regardless of the shape alpha, and no edges are
            // drawn when the line colour is transparent.
            paint.alpha = PanelConstants.FULL_ALPHA_VALUE
            paint.style = PaintStyle.STROKE
            paint.setColor(mColor)
            //外轮廓
            canvas. drawPath(path, paint)
            //左上-右上
            canvas.drawLine(left, t, r, t, paint)
            //右上-右下
            canvas.drawLine(r, t, r, bottom, paint)
            //右上-后右上
            canvas.drawLine(r, t, right, top,paint)
            //被遮挡的边用虚线绘制：左下-后左下
            paint.pathEffect = effect
            // From here on the paint carries the dash effect, so only these three back edges,
            // which meet at corner (l, b), are dashed.
            canvas.drawLine(left, bottom, l, b, paint)
            //后左下-后右下
            canvas.drawLine(l, b, right, b, paint)
            //后左下-后左上
            canvas.drawLine(l, b, l, top, paint)
        }
    }

    /**
     * Reuses rectangleRect from Polygon as this shape's bounds.
     */
    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
