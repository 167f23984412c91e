/*
 * Draws a half sphere in the box from mFirst to mLast: a dome as the upper half of a tall ellipse,
 * standing on a base ellipse in the box's lower half whose back arc is dashed. The view matrix and
 * erase clipping are built in the same order as for the frustum. A non-transparent fill colour
 * turns on filling with the shape's alpha. A non-transparent line colour then strokes the outline
 * at full alpha.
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
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.drawArc
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils

import kotlin.math.abs

// 半球
class HalfSpherePolygon : Polygon {
    var margin = 8
    val DASH_MARGIN = 1.5f

    /**
     * Built once from margin: dashes 8 long, gaps 12, phase 1.
     */
    var effect: PathEffect

    constructor() {
        effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), margin * DASH_MARGIN,
                margin.toFloat(), margin * DASH_MARGIN), 1f)
    }

    constructor(manager: PanelManager?) : super(manager) {
        effect = PathEffect.dashPathEffect(floatArrayOf(margin.toFloat(), margin * DASH_MARGIN,
                margin.toFloat(), margin * DASH_MARGIN), 1f)
        type = 8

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
                    canvas.clipRect(nr.toGRect(), clipOp = ClipOp.Difference)
                }
            }
        }

        // Stroke width follows zoom through the same matrix.
        pt.strokeWidth = mMatrix.mapRadius(getStrokeWidth().toFloat())

        val draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)
        mMatrix.mapRect(draw)

        val color = getColor()
        var fill: Boolean = false
        pt.setColor(color)
        val fillColor = getFillColor()
        // A transparent fill colour means outline only; any other value fills dome and base.
        if (fillColor == Colors.TRANSPARENT) {
            pt.style = PaintStyle.STROKE
        } else {
            fill = true
            pt.style = PaintStyle.FILL
        }
        pt.alpha = getAlphaAbs(alpha)
        pt.style = if (fill) PaintStyle.FILL else PaintStyle.STROKE

        // Selection styling is applied before the fill colour is set, so the setColor below
        // replaces any colour it sets.
        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, pt, color)
        }

        // Keeps the fill colour's RGB and puts alpha in the top byte; alpha 128 with 0x33AA55
        // gives 0x8033AA55.
        pt.setColor(fillColor and 0xffffff or (alpha shl 24))

        // The dome ellipse is 1.5 times the box height plus width tall. For a box 100 wide and 80
        // high at (0,0) with width 0, it spans y 0..120 with centre 60, so its upper half ends on
        // the base's centre line.
        val upDraw = Rect(draw.left, draw.top,
                draw.right, draw.top + draw.height / 4f * 6f + width.toFloat())

        if (fill) {
            // With useCenter false and FILL style, the area between the arc and its chord is
            // filled, so dome and base fills meet along y 60.
            canvas.drawArc(upDraw, 180f, 180f, false, pt)
        }

        // Base ellipse: the bottom half of the box, y 40..80 with centre 60 in that example.
        val downDraw = Rect(draw.left, draw.top + draw.height / 2, draw.right, draw.bottom)
        val fillDownDraw = Rect(downDraw)
        // The filled half is shifted 1.5 down from the stroked base arc.
        fillDownDraw.offset(0f, 1.5f)
        if (fill) {
            canvas.drawArc(fillDownDraw, 0f, 180f, false, pt)
        }

        pt.style = PaintStyle.STROKE
        if (color != Colors.TRANSPARENT) {
            pt.setColor(color)
            // The outline uses full alpha whatever alpha the fill used.
            pt.alpha = PanelConstants.FULL_ALPHA_VALUE
            pt.style = PaintStyle.STROKE
            canvas.drawArc(upDraw, 180, 180, false, pt)
            canvas.drawArc(downDraw, 0, 180, false, pt)
            // 虚线
            pt.pathEffect = effect
            canvas.drawArc(downDraw, 180, 180, false, pt)
        }
    }

    override fun drawPolygonToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix) {
    }

    override fun polygonRect(): Rect {
        return rectangleRect()
    }
}
