/*
 * Draws a sphere as an oval plus a flattened equator arc, with the front (lower) half of the arc
 * solid and the back (upper) half dashed. drawPolygon builds one transform from moveMatrix, the
 * shape's own shapeMatrix and the passed ShapeMatrix. It clips the mapped erase rectangles out of
 * the canvas, then strokes the oval and fills it if a fill colour is set. A drag whose width and
 * height nearly match snaps to a circle, and while isBuilding is set the circle also gets a dashed
 * crosshair. The crosshair and the back of the equator share the effect field; PDF output draws
 * nothing.
 */
package com.britefen.note.paint.drawable.polygon

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PathEffect
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Polygon
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.drawArc
import com.britefen.note.paint.utils.drawLine

/**
 * 球体
 */

class SpherePolygon : Polygon {
    constructor() : super()
    constructor(manager: PanelManager?) : super(manager) {
        // Only this constructor sets type; the no-arg constructor leaves type as the superclass
        // initialises it.
        type = Polygon.SPHERE
    }


    override fun drawPolygon(canvas: Canvas, shape: ShapeMatrix) {
        val paint = Paint()
        paint.setAntiAlias(true)
        paint.strokeWidth = getStrokeWidth()

        var width = Math.abs(mFirst.x - mLast.x);
        var height = Math.abs(mFirst.y - mLast.y);

        //宽、高相差小于10时，认为宽高相等
        val delta = Math.abs(width - height)

        // Snapping works in model units before any mapping: a 100 by 95 drag gives delta 5, so
        // both sides become 95 and the square branch below is taken.
        if (delta < 10 && width > 5 && height > 5) {
            val rect_wh = Math.min(width, height)
            height = rect_wh
            width = rect_wh
        }

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        val m2 = Matrix()

        // The order of postConcat steps matters: a point is first moved by moveMatrix, then scaled
        // and offset by the shape's own shapeMatrix, then scaled by the passed shape and shifted
        // by its negated offset.
        val matrix = Matrix()
        matrix.postConcat(moveMatrix)

        m2.reset()
        m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
        matrix.postConcat(m2)

        m2.reset()
        m2.setTranslate(-shape.offsetX, -shape.offsetY)
        m2.preScale(scaleX, scaleY)
        matrix.postConcat(m2)

        var i = 0

        // rm repeats matrix without moveMatrix, so erase rectangles get the view transforms but
        // not the shape's own move.
        val rm = Matrix()
        rm.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
        rm.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)

        var rm2 = Matrix()
        rm2.setTranslate(-shape.offsetX, -shape.offsetY)
        rm2.preScale(scaleX, scaleY)

        rm.postConcat(rm2)

        var rf: Rect = Rect()

        var r1: Rect? = null
        var r2: Rect? = null

        //擦除区域从画布中裁掉
        for (dr in mErases) {
            if (dr.valid) {
                for (r in dr.rects) {
                    r1 = Rect(r)
                    rf = PanelUtils.rect2RectF(r1)
                    rm.mapRect(rf)
                    r1 = PanelUtils.rectFtoRect(rf, r1, 0f)
                    // Each Difference clip removes one mapped erase rectangle, and the clips build
                    // up, so every oval, fill and arc drawn below leaves the erased areas blank.
                    canvas.clipRect(r1.toGRect(), ClipOp.Difference)
                }
            }
        }

        // The stroke width is scaled by the same transform as the geometry, so lines thicken and
        // thin with zoom.
        paint.strokeWidth = matrix.mapRadius(getStrokeWidth())

        var draw = Rect(mFirst.x, mFirst.y, mLast.x, mLast.y)

        // Without a manager the method stops here, after clipping, and draws nothing.
        val manager = panelManager ?: return

        val color = getColor()
        val fillColor = getFillColor()

        if (width == height && width > 5 && height > 5) {
            val c = Utils.getLColor(manager.getPenColor())
            var tx = if (mFirst.x < mLast.x) mFirst.x else mLast.x
            var ty = if (mFirst.y < mLast.y) mFirst.y else mLast.y
            // The square is rebuilt from the smaller corner coordinates, so the circle keeps its
            // top-left anchor whatever direction the drag went, even when snapping shrank one
            // side.
            draw = Rect(tx, ty, tx + width, ty + height)
            matrix.mapRect(draw)

            paint.setColor(color)
            paint.style = PaintStyle.STROKE
            canvas.drawOval(draw.left, draw.top, draw.right, draw.bottom, paint)

            if (fillColor != Colors.TRANSPARENT) {
                paint.alpha = getAlphaAbs(alpha)
                // The fill keeps fillColor's RGB and takes its top (alpha) byte from alpha.
                paint.setColor((fillColor and 0xffffff) or (alpha shl 24))
                paint.style = PaintStyle.FILL
                canvas.drawOval(draw.left, draw.top, draw.right, draw.bottom, paint)
            }

            //绘制过程中画出十字辅助虚线
            if (isBuilding) {
                // The guides use manager screen conversions instead of matrix. With width 100,
                // radius is 48, so before conversion each line sits radius plus 2 in from the
                // corner, at 50, and runs from 2 to 98.
                var radius = width / 2 - 2
                val pp = createPaint(paint)
                pp.setColor(c)
                pp.strokeWidth = 1f
                pp.pathEffect = effect
                tx = manager.toScreenPosX(tx)
                ty = manager.toScreenPosY(ty)
                width = manager.toScreenWidth(width)
                radius = manager.toScreenWidth(radius)
                height = manager.toScreenWidth(height)
                canvas.drawLine(tx + 2, ty + radius + 2, tx + width - 2, ty + radius + 2, pp)
                canvas.drawLine(tx + radius + 2, ty + 2, tx + radius + 2, ty + height - 2, pp)
            }
        } else {
            matrix.mapRect(draw)

            paint.setColor(color)
            paint.style = PaintStyle.STROKE
            if (isSelected()) {
                Material.setSelectedPaint(panelManager?.context, paint, color)
            }
            canvas.drawOval(draw.left, draw.top, draw.right, draw.bottom, paint)

            if (fillColor != Colors.TRANSPARENT) {
                paint.alpha = getAlphaAbs(alpha)
                if (isSelected()) {
                    Material.setSelectedPaint(panelManager?.context, paint, color)
                }
                paint.setColor((fillColor and 0xffffff) or (alpha shl 24))
                paint.style = PaintStyle.FILL
                canvas.drawOval(draw.left, draw.top, draw.right, draw.bottom, paint)
                // Restores full alpha so that the equator strokes below are not drawn with the
                // fill's transparency.
                paint.alpha = getAlphaAbs(PanelConstants.FULL_ALPHA)
            }
        }

        if (isSelected()) {
            Material.setSelectedPaint(panelManager?.context, paint, color)
        }

        val cy = draw.top + draw.height / 2

        // The equator box is a third of the oval's height, centred on it: for a mapped height of
        // 120, rcy is 20 and the arc spans cy minus 20 to cy plus 20.
        var rcy = draw.height / 6

        //赤道：前半实线，后半虚线
        val arcRect = Rect(draw.left, cy - rcy, draw.right, cy + rcy)
        paint.style = PaintStyle.STROKE
        paint.setColor(color)
        // With y pointing down, a sweep from 0 to 180 degrees runs through the bottom of the box,
        // which stands for the visible front of the equator.
        canvas.drawArc(arcRect, 0f, 180f, false, paint)

        paint.pathEffect = effect

        // The dash effect stays set on this paint, so only this second half, from 180 to 360
        // degrees through the top, is dashed.
        canvas.drawArc(arcRect, 180f, 180f, false, paint)
    }

    override fun newInstance(manager: PanelManager): Material {
        return SpherePolygon(manager)
    }

    override fun polygonRect(): Rect {
        return rectangleRect()
    }

    var margin = 8

    val DASH_MARGIN = 1.5f

    /**
     * Built once when the object is created, from margin's starting value of 8: dashes 8 long,
     * gaps 12, phase 1. Changing margin later does not rebuild it.
     */
    var effect: PathEffect = PathEffect.dashPathEffect(
        floatArrayOf(
            margin.toFloat(), margin * DASH_MARGIN,
            margin.toFloat(), margin * DASH_MARGIN
        ), 1f
    )

    override fun drawPolygonToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix) {

    }


}
