/*
 * Draws and edits a quadratic Bezier stroke defined by three points: a start, a middle point the
 * curve passes through, and an end. setLastPoint drags the end, may snap it onto a point of an
 * open ShapeTool on the touched page, and then recomputes the middle point from the earlier
 * start-to-end spacing. draw, getPath, getPathClosed and pathRect each rebuild the curve from the
 * points and map it through moveMatrix and then shapeMatrix. draw also applies the view's
 * ShapeMatrix. Bounds, hit tests and splitting all work from these rebuilt paths, and split hands
 * the work to a Pen made from samples taken along the curve.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathMeasure

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.transform
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.extends_.setFullAlpha
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.computeBounds
import com.britefen.note.paint.utils.contains
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.quadTo

import java.util.ArrayList

import kotlin.math.abs

class BezierTool : ShapeTool {
    constructor() : super()

    constructor(manager: PanelManager) : super(manager)

    override fun newInstance(manager: PanelManager): Material {
        return BezierTool()
    }

    /**
     * Moves only the start point. The middle point stays where it is, unlike in setLastPoint,
     * which recomputes it.
     */
    override fun setFirstPoint(x: Float, y: Float) {
        if (points.isNotEmpty()) {
            points.first().x = x
            points.first().y = y
        }
    }

    /**
     * Acts only once exactly three points exist. With any other count, or with no PanelManager
     * attached, the call does nothing.
     */
    override fun setLastPoint(x: Float, y: Float) {
        val panelManager = this.panelManager ?: return
        if (pointSize() == 3) {
            val startPoint = points.first()
            val endPoint = points.last()

            // The spacing is measured before the end point moves, so the middle point below
            // follows the previous start-to-end shape and not the new one.
            val lastDistanceX = abs(startPoint.x - endPoint.x)
            val lastDistanceY = abs(startPoint.y - endPoint.y)
            endPoint.x = x
            endPoint.y = y

            if (panelManager.isFixedPageMode) {
                panelManager.let { manager ->
                    val materialCurrentPage = manager.getPage(manager.getTouchDownPage()) ?: return@let
                    val currentMaterials = materialCurrentPage.allMaterials
                    var addPoint = false

                    //判断新的endPoint 与其他pen的Point距离小于3mm时 自动吸附到同一点位置上
                    val addPointDistance = Utils.dpiTopixel(manager.context, 3f)
                    // Iterates over a copy of the page's material list. Tools with closePath set
                    // are skipped, and the scan stops at the first point closer than
                    // addPointDistance, so the end snaps to at most one point.
                    for (material in ArrayList(currentMaterials)) {
                        if (material is ShapeTool) {
                            if (material.closePath) {
                                continue
                            }
                            for (point in material.points) {
                                val distance = Utils.pointDistance(point, endPoint)
                                if (distance < addPointDistance) {
                                    endPoint.x = point.x
                                    endPoint.y = point.y
                                    addPoint = true
                                    break
                                }
                            }
                            if (addPoint) {
                                break
                            }
                        }
                    }
                }
            }

            val controlPoint = points[1]
            // 判断水平 or 垂直
            if (Utils.isFloatEqual(lastDistanceX, lastDistanceY)) {
                controlPoint.x = startPoint.x
                controlPoint.y = startPoint.y
            } else if (lastDistanceX > lastDistanceY) { //垂直
                controlPoint.x = (startPoint.x + endPoint.x) / 2
                controlPoint.y = (startPoint.y + endPoint.y) / 2 + lastDistanceX / 4
            } else { //水平
                controlPoint.x = (startPoint.x + endPoint.x) / 2 + lastDistanceY / 4
                controlPoint.y = (startPoint.y + endPoint.y) / 2
            }
        }
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        if (points.isEmpty()) return

        val scaleX = shape.scaleX
        val scaleY = shape.scaleY

        // The transform composes moveMatrix, then the tool's own shapeMatrix scale and offset,
        // then the view's ShapeMatrix scale and negated offset.
        val m2 = Matrix()
        val transformMatrix = Matrix().apply {
            postConcat(moveMatrix)
            m2.reset()
            m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
            m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)

            postConcat(m2)
            m2.reset()
            m2.setTranslate(-shape.offsetX, -shape.offsetY)
            m2.preScale(scaleX, scaleY)
            postConcat(m2)
        }

        val paint = getPaint(transformMatrix)
        val path = Path()
        path.moveTo(points.first().x, points.first().y)
        val centerX = (points.first().x + points.last().x) / 2
        val centerY = (points.first().y + points.last().y) / 2
        // The control point is pushed out to twice the middle point's distance from the chord
        // center, so the curve passes through points[1] at t = 0.5. Example: start (0,0), end
        // (100,0), middle (50,20) gives center (50,0) and control (50,40), and 0.25·(0,0) +
        // 0.5·(50,40) + 0.25·(100,0) = (50,20).
        val postpoint = PointF(
            (centerX + (points[1].x - centerX) * 2),
            (centerY + (points[1].y - centerY) * 2)
        )
        path.quadTo(postpoint.x, postpoint.y, points.last().x, points.last().y)
        path.transform(transformMatrix)
        // The stroke width is scaled by the same transform as the path, so line thickness follows
        // zoom.
        val transformWidth = transformMatrix.mapRadius(getStrokeWidth())
        paint.strokeWidth = transformWidth
        paint.alpha = alpha.getAlphaAbs()
        // When coverMark is set, the stroke is drawn fully opaque whatever its stored alpha.
        if (panelManager?.noteUserData?.coverMark == true) {
            paint.setFullAlpha()
        } else {
            paint.alpha = alpha.getAlphaAbs()
        }

        // The selection styling is applied last, so it sees the alpha and width already chosen.
        if (isSelected()){
            setSelectedPaint(panelManager?.context,paint,getColor())
        }
        canvas.drawPath(path,paint)
    }

    override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {

    }

    override fun rect(): Rect {
        return pathRect()
    }

    /**
     * The bounds come from the path under moveMatrix and shapeMatrix only, without any view
     * ShapeMatrix.
     */
    private fun pathRect(): Rect {

        val m2 = Matrix()
        val rectMatrix = Matrix()
            .apply {
                postConcat(moveMatrix)
                m2.reset()
                m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
                m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
                postConcat(m2)
            }

        val path = getPath()
        path.transform(rectMatrix)

        val rf = com.britefen.note.paint.Rect()
        path.computeBounds(rf,true)
        return rf
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(dst: com.britefen.note.paint.Rect): Boolean {
        return PanelUtils.isRectImpact(dst, rect())
    }

    override fun intersectRegion(region: Path): Boolean {
        return super.intersectRegion(region)
    }

    override fun isInRegion(manager: PanelManager, region: Path): Boolean {
        // The bounds are copied first because rectToScreenPos converts the rect it is given in
        // place.
        val rect = Rect(rect())
        manager.rectToScreenPos(rect)
        return PanelUtils.regionContainsRect(region, rect)
    }

    /**
     * The segment counts as crossing when exactly one of its ends lies inside the closed outline.
     * If both ends are inside, or both are outside, the result is false.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
        val path = getPathClosed(false)
        val start = path.contains(x1, y1)
        val end = path.contains(x2, y2)
        return start != end

    }

    fun getPathClosed(raw: Boolean): Path {
        val path = Path()
        if (points.isEmpty()) return path
        path.moveTo(points.first().x, points.first().y)
        val centerX = (points.first().x + points.last().x) / 2
        val centerY = (points.first().y + points.last().y) / 2
        val postpoint =
            PointF((centerX + (points[1].x - centerX) * 2), (centerY + (points[1].y - centerY) * 2))
        path.quadTo(postpoint.x, postpoint.y, points.last().x, points.last().y)
        // The curve is closed into a thin region by going back along a second curve through points
        // offset 10 in x. Example: with start (0,0), end (100,0) and control (50,40), the outline
        // runs along the curve to (100,0), on to (60,40), and back to (-10,0).
        path.lineTo(postpoint.x + 10, postpoint.y)
        path.quadTo(postpoint.x, postpoint.y, points.first().x - 10, points.first().y)
        // With raw set, the outline is returned in point coordinates without moveMatrix or
        // shapeMatrix.
        if (raw) return path
        val m2 = Matrix()
        val transformMatrix = Matrix()
            .apply {
                postConcat(moveMatrix)
                m2.reset()
                m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
                m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
                postConcat(m2)
            }
        path.transform(transformMatrix)
        return path
    }

    override fun getPath(raw: Boolean): Path {
        val path = Path()
        if (points.isEmpty()) return path
        path.moveTo(points.first().x, points.first().y)
        val centerX = (points.first().x + points.last().x) / 2
        val centerY = (points.first().y + points.last().y) / 2
        val postpoint =
            PointF((centerX + (points[1].x - centerX) * 2), (centerY + (points[1].y - centerY) * 2))
        path.quadTo(postpoint.x, postpoint.y, points.last().x, points.last().y)
        // With raw set, the curve is returned in point coordinates without moveMatrix or
        // shapeMatrix.
        if (raw) return path

        val m2 = Matrix()
        val transformMatrix = Matrix()
            .apply {
                postConcat(moveMatrix)
                m2.reset()
                m2.setTranslate(shapeMatrix.offsetX, shapeMatrix.offsetY)
                m2.preScale(shapeMatrix.scaleX, shapeMatrix.scaleY)
                postConcat(m2)
            }
        path.transform(transformMatrix)

        return path
    }

    override fun split(
        rect1: com.britefen.note.paint.Rect,
        rect2: com.britefen.note.paint.Rect,
        shapes: MutableList<Material>
    ): Boolean {
        if (pointSize() != 3) {
            return false
        }
        val panelManager = this.panelManager ?: return false
        var isSplit = false
        // Each eraser rect is widened by a third of the stroke width for this test only. split_v2
        // still receives the unpadded rect1 and rect2.
        val msw = getStrokeWidth() / 3f
        val r1 = com.britefen.note.paint.Rect(rect1)
        val r2 = com.britefen.note.paint.Rect(rect2)
        PanelUtils.rectAddWidth(r1, msw)
        PanelUtils.rectAddWidth(r2, msw)
        val r3 = com.britefen.note.paint.Rect()
        r3.union(r1)
        r3.union(r2)
        val r = rect()
        val splitPieceLength = 0f
        val alpha = alpha
        val m_color = getColor()
        // Splitting proceeds only when the curve's bounds and the union of the padded rects touch.
        // Otherwise the result is false and shapes is left alone.
        if (r.contains(r3) || r3.contains(r) || Rect.intersects(r, r3)) {
            val ps = ArrayList<PointF>()
            val pm = PathMeasure()
            pm.setPath(getPath(), false)
            val length = pm.length
            var point = Offset.Zero
            // sample the curve every 2 units of length
            for (i in (0..(length-1).toInt() step 2)) {
                point = pm.getPosition(i.toFloat())
                ps.add(PointF(point.get(0), point.get(1)))
            }
            // With splitPieceLength at 0, the pen width is the stroke width times
            // autoShapeLineFactor.
            val penWidth = getStrokeWidth() * (GraphUtils.autoShapeLineFactor - splitPieceLength)
            val penInfo = PenInfo()
            penInfo.color = m_color
            penInfo.width = penWidth
            penInfo.alpha = alpha

            val actions = ArrayList<Action>()
            val action = PenAction()
            actions.add(action)

            val pen = Pen.createPen(panelManager.context, panelManager, penInfo, ps, actions)
            // The Pen built from the sampled points does the actual split, and its result becomes
            // this method's result.
            isSplit = pen.split_v2(rect1, rect2, shapes)
        }

        return isSplit
    }
}
