/*
 * Draws a circle from two points, the first being the center and the second a point on its edge,
 * and supports bounds, hit tests, splitting by rectangles and rebuilding under a matrix. Both draw
 * and pathRect combine moveMatrix with shapeMatrix's translate-and-scale, so the drawn path and
 * the reported bounds share the same placement. draw then also applies the passed ShapeMatrix's
 * negated offset and its scale. split samples the circle into points and hands them to a Pen,
 * which does the actual splitting.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PdfContentByte
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setFullAlpha
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.mapRadius
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.transform
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.addCircle
import com.britefen.note.paint.utils.alphaAbs
import com.britefen.note.paint.utils.color
import com.britefen.note.paint.utils.createPaint

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

class CircleTool : ShapeTool {
	/**
	 * Holds the stroke width from the first rebuildPoints call, with -1 meaning not yet captured,
	 * so that later rebuilds scale from this value instead of from an already scaled width.
	 */
	private var baseStrokeWidth = -1f
	
	constructor () {}
	constructor (manager: PanelManager) : super (manager) {}
	override fun newInstance(manager: PanelManager): Material {return CircleTool ()}
	
	override fun isRotatable(): Boolean {return true}
	
	override fun draw(canvas: Canvas, shape: ShapeMatrix, darken: Boolean) {
		// Only a center plus one edge point forms a circle, so any other point count draws
		// nothing.
		if (pointSize () != 2) {return}
		
		val sx = shape.scaleX
		val sy = shape.scaleY
		
		val m2 = Matrix()
		val matrix = Matrix ()
		
		// move
		matrix.postConcat (moveMatrix)
		
		// shape
		m2.reset ()
		m2.setTranslate (shapeMatrix.offsetX, shapeMatrix.offsetY)
		m2.preScale (shapeMatrix.scaleX, shapeMatrix.scaleY)
		matrix.postConcat (m2)
		
		// offset
		m2.reset ()
		m2.setTranslate (-shape.offsetX, -shape.offsetY)
		m2.preScale (sx, sy)
		matrix.postConcat (m2)
		// At this point matrix maps through moveMatrix, then shapeMatrix's offset and scale, then
		// the passed shape's negative offset and its scale.
		val paint = getPaint (matrix)
		val path = Path ()
		// The radius is the center-to-edge distance, so points (0,0) and (3,4) give a radius of 5.
		path.addCircle (points.first().x, points.first().y, Utils.pointDistance (points.first (), points[1]), PathDirection.CCW)
		path.transform (matrix)
		// The stroke width goes through the same matrix, so the line thickness follows the zoom.
		val width = matrix.mapRadius (getStrokeWidth())
		paint.strokeWidth = width
		if (darken) {paint.blendMode = BlendMode.Darken;}

		// p2 is built from paint before the fill settings below change paint, and it draws the
		// outline last.
		val p2 = createPaint(paint)
		val fillColor = getFillColor()
		val alpha = alpha
		if (fillColor != Colors.TRANSPARENT) {
			paint.style = PaintStyle.FILL
			paint.alpha = alpha.alphaAbs
			// Puts alpha in the top byte and keeps only the fill's RGB, so alpha 0x80 with fill
			// 0x12FF3456 gives 0x80FF3456.
			paint.color = (alpha shl 24 or (fillColor and 0xffffff)).color
			canvas.drawPath (path, paint)
			// For a marked shape the outline over the fill is fully opaque; otherwise it uses the
			// shape's alpha.
			if (isMark) {p2.setFullAlpha ()}
			else {p2.alpha = alpha.alphaAbs}
		} else {
			p2.alpha = alpha.alphaAbs
		}
		canvas.drawPath (path, p2)
	}
	
	override fun draw(canvas: Canvas, shape: ShapeMatrix) {draw (canvas, shape, false)}
	
	/**
	 * Circles add nothing to PDF output.
	 */
	override fun drawToPdf(canvas: PdfContentByte, height: Float, shape: ShapeMatrix, page: Page) {}
	
	override fun rect(): Rect {return pathRect()}
	
	/**
	 * Returns the square around the circle, outset by the full stroke width and mapped through
	 * moveMatrix and shapeMatrix but not the per-draw offset. Fewer than two points give an empty
	 * Rect.
	 */
	private fun pathRect(): Rect {
		if (points.size <= 1) {return Rect ()}
		
		val matrix = Matrix()
		val m2 = Matrix()
		
		// move
		matrix.postConcat (moveMatrix)
		
		// shape
		m2.reset ()
		m2.setTranslate (shapeMatrix.offsetX, shapeMatrix.offsetY)
		m2.preScale (shapeMatrix.scaleX, shapeMatrix.scaleY)
		matrix.postConcat (m2)
		val rf = Rect ()
		val centerPoint = points.first()
		val radius = Utils.pointDistance(centerPoint, points[1])
		rf.left = centerPoint.x - radius
		rf.right = centerPoint.x + radius
		rf.top = centerPoint.y - radius
		rf.bottom = centerPoint.y + radius
		rf.outset (getStrokeWidth())
		matrix.mapRect (rf)
		return rf
	}
	
	
	override fun isFillable(): Boolean {return true}

	override fun inMaterial(x: Float, y: Float): Boolean {
		return super.inMaterial (x, y)
	}
	
	override fun intersect(dst: Rect): Boolean {return PanelUtils.isRectImpact (dst, rect())}

	/**
	 * Both rectangles are widened by a third of the stroke width. If their union touches the
	 * circle's bounds, the circle becomes a sampled polyline, and a Pen built from it splits the
	 * pieces into shapes.
	 */
	override fun split(rect1: Rect, rect2: Rect, shapes: MutableList<Material>): Boolean {
		if (pointSize () != 2) {return false;}

		var isSplit = false
		val strokeWidth = getStrokeWidth()
		val msw = strokeWidth / 3
		val r1 = Rect (rect1)
		val r2 = Rect (rect2)
		PanelUtils.rectAddWidth (r1, msw)
		PanelUtils.rectAddWidth (r2, msw)
		val r3 = Rect ()
		r3.union (r1)
		r3.union (r2)
		val rect = rect()
		if (rect.contains(r3) || r3.contains(rect) || Rect.intersects (rect, r3)) {
			PanelUtils.rectToRegion (r1, r2)
			val point0 = points.first()
			var needClip = false
			var lastContain = false
			val ps = ArrayList<PointF> ()
			val radius = Utils.pointDistance(points.first(), points.last())
			val perimeter = (2 * PI * radius).toFloat()
			// The angle step in degrees shrinks as the radius grows: radius 25 gives 50/5 = 10,
			// and radius 900 gives 1, which is then raised to 2.
			var delta = (50 / sqrt(radius.toDouble())).toInt ()
			var i = 0f
			val cx = points.first().x
			val cy = points.first().y
			if (delta < 2) delta = 2
			// sample points along the circle, one step past a full turn
			while (i <= 360 + delta) {
				// The angle is shifted by -90 degrees, so at i = 0 the sample is (cx + radius,
				// cy).
				val rd = PI * (i - 90) / 180
				val x = (cx - radius * sin(rd)).toFloat()
				val y = (cy - radius * cos(rd)).toFloat()
				ps.add (PointF (x, y))
				i += delta
			}

			// The pen's width is this tolerance times 1.2, scaled from the stroke width by
			// GraphUtils.autoShapeLineFactor.
			val tolerance = getStrokeWidth() * (GraphUtils.autoShapeLineFactor - 0f)
			val penInfo = PenInfo ()
			penInfo.color = getColor()
			penInfo.width = tolerance * 1.2f
			penInfo.alpha = alpha
			val actions = ArrayList<Action> ()
			val action = PenAction ()
			actions.add (action)
			// A Pen needs the manager's context, so with no manager the split is reported as not
			// done.
			if (panelManager == null) return false;
			val context = panelManager!!.context
			val pen = Pen.createPen (context, panelManager!!, penInfo, ps, actions)

			isSplit = pen.split_v2(rect1, rect2, shapes)
		}
		return isSplit;
	}
	
	override fun intersectRegion (region: Path): Boolean {return super.intersectRegion (region)}

	/**
	 * The bounds are converted to screen coordinates on a copy before testing, because the region
	 * is in screen space.
	 */
	override fun isInRegion (manager: PanelManager, region: Path): Boolean {
		val rect = Rect(rect())
		manager.rectToScreenPos (rect)
		return PanelUtils.regionContainsRect(region, rect)
	}
	
	/**
	 * True only when the first point is outside the circle and the second is inside, so a segment
	 * leaving the circle does not count.
	 */
	override fun isCross (x1: Float, y1: Float, x2: Float, y2: Float): Boolean {
		if (pointSize () < 2) {return false}
		
		val center = points.first()
		val baseR = Utils.pointDistance (center, points[1])
		val r1 = Utils.pointDistance (x1, y1, center.x, center.y)
		val r2 = Utils.pointDistance (x2, y2, center.x, center.y)
		return r1 > baseR && r2 < baseR
	}
	
	/**
	 * basePoints is filled from points once and then kept, so each call maps the original points
	 * and stroke width instead of stacking transforms.
	 */
	override fun rebuildPoints(matrix: Matrix) {
		if (basePoints == null) {
			basePoints = ArrayList ()
			for (p in points) {
				basePoints!!.add (PointF (p))
			}
		}
		if (basePoints == null) {return}
		points.clear ()
		if (baseStrokeWidth <= 0) {
			baseStrokeWidth = getStrokeWidth()
		}
		setStrokeWidth(matrix.mapRadius (baseStrokeWidth))
		var pp = floatArrayOf(0f, 0f)
		for (p in basePoints!!) {
			pp[0] = p.x
			pp[1] = p.y
			matrix.mapPoints (pp)
			val np = PointF (pp[0], pp[1])
			points.add (np)
		}
	}
}
