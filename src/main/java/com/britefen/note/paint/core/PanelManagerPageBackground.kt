/*
 * Paints a page's background onto a Compose Canvas as extension functions of PanelManager.
 * drawBackgroud is the entry point. It hands pages that are neither movable nor in fixed page mode
 * to backgroundManager's grid painter, and sends all others to drawMovableBackground. That
 * function dispatches by page kind: a custom background page, which is painted recursively
 * together with its layer materials; an image page; a PDF page; or a generated line, grid or
 * lattice pattern with optional Cornell margin lines. Every path converts between image and screen
 * coordinates through the ShapeMatrix, and drawBackgroud always finishes with the page highlight.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.StrokeCap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.extends_.setColor
import com.britefen.note.paint.gson.BackgroundAssist
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.drawPoints
import com.britefen.note.paint.utils.drawLines
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.size
import com.britefen.note.paint.utils.color
import com.britefen.note.paint.utils.int
import com.britefen.note.paint.utils.alphaAbs
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils

// Top-level functions that paint the page backgrounds of a panel:
// plain, movable, image and PDF backgrounds.

fun PanelManager.drawBackgroud(
		document: NoteDocument?, noteInfo: NoteInfo, canvas: Canvas?, page: Page?, screenRect: Rect?,
		sm: ShapeMatrix, over: Boolean, all: Boolean,
) {
	canvas ?: return
	page ?: return
	val bitmapWidth = width
	val bitmapHeight = height
	if (!backgroundManager.isBackgroundMovable(page) && !PanelManager.isFixedPageMode(noteInfo)) {
		backgroundManager.drawGridBackground(canvas, page, page.backgroundGridColor(), bitmapWidth, bitmapHeight)
	} else {
		// With over set, the pattern is drawn first and the page colour is then painted with
		// DstOver, which fills only behind pixels already present, so the colour ends up under the
		// pattern. It covers screenRect, or the whole bitmap when screenRect is null.
		if (over) {
			drawMovableBackground(
				document, noteInfo, canvas,
				page, screenRect, bitmapWidth, bitmapHeight, sm, over, all
			)
			val paint = Paint()
			paint.color = backgroundManager.getBackgroundColor(page).color
			paint.blendMode = BlendMode.DstOver
			if (screenRect == null) {
				canvas.drawRect(Rect(0, 0, bitmapWidth, bitmapHeight), paint)
			} else {
				canvas.drawRect(screenRect, paint)
			}
		} else {
			drawMovableBackground(
				document, noteInfo, canvas,
				page, screenRect, bitmapWidth, bitmapHeight, sm, over, all
			)
		}
	}
	// Runs after whichever branch was taken, so the highlight sits on top of the background.
	drawPageHighLight(document, canvas, noteInfo, page, screenRect, sm)
}

fun PanelManager.drawImageBackground(
		canvas: Canvas?, page: Page?, sm: ShapeMatrix
) {
	canvas ?: return
	page ?: return
	// The bitmap is reloaded when it is absent or recycled; if it is still unusable after the
	// reload, nothing is drawn.
	if (page.backgroundBitmap != null) {
		if (page.backgroundBitmap!!.isRecycled()) {
			page.reloadImageBackground()
		}
	} else {
		page.reloadImageBackground()
	}
	if (page.backgroundBitmap == null || page.backgroundBitmap!!.isRecycled()) return
	val pw = getFixedPageWidth(page, 0).toInt()
	val ph = getFixedPageHeight(page, 0).toInt()
	val baseRect = Rect(0, 0, pw, ph)
	val destRect = Rect(baseRect)
	rectToScreenPos(destRect, sm)
	val paint = Paint()
	// The page rectangle is filled with the PDF background colour before the bitmap, so
	// transparent areas of the image show that colour; a null source rect scales the whole bitmap
	// into destRect.
	paint.setColor(PanelConstants.PDF_BACKGROUND_COLOR)
	canvas.drawRect(destRect, paint)
	canvas.drawBitmap(page.backgroundBitmap!!, null, destRect, null)
}

internal fun PanelManager.drawNormalBackground(
		noteInfo: NoteInfo, canvas: Canvas, page: Page, rect: Rect?, sm: ShapeMatrix, over: Boolean,
		all: Boolean,
) {
}

fun PanelManager.drawMovableBackground(
		document: NoteDocument?,
		noteInfo: NoteInfo,
		canvas: Canvas?,
		page: Page?,
		rect: Rect?,
		bitmapWidth: Int,
		bitmapHeight: Int,
		sm: ShapeMatrix,
		over: Boolean,
		all: Boolean,
) {
	canvas ?: return
	page ?: return
	// A custom background applies only outside PDF page mode, and the function returns early when
	// the page has no custom background page.
	if (!isPdfPageMode(page) && page.backgroundMode() == BackgroundType.custom.ordinal) {
		page.customBackgroundPage ?: return
		page.customBackgroundPage?.apply {
			canvas.drawColor(backgroundColor())
			getPageInfo().backgroundGridMovable = true
			// Copies this page's matrix into the custom page so both move and zoom together.
			getShapeMatrix(this@drawMovableBackground).set(page.getShapeMatrix(this@drawMovableBackground))
			drawBackgroud(
				document, noteInfo, canvas, page.customBackgroundPage, rect,
				sm, over, all
			)
			// For each Image material, immediate drawing is switched on only for the length of its
			// draw call and switched off again afterwards.
			getCurrentLayerMaterials().forEach {
				if (it is Image) {
					it.setDrawImmediate(true)
				}
				it.draw(canvas, sm)
				if (it is Image) {
					it.setDrawImmediate(false)
				}
			}
		}
		return
	}
	if (page.isImage()) {
		drawImageBackground(canvas, page, sm)
		return
	}
	if (isPdfPageMode(page) && document != null && page.isDocument()) {
		// On the panel's background canvas the scaled PDF path is used, and the matrix is recorded
		// in lastShapeMatrix. On any other canvas the original page bitmap is stretched to the
		// page size, with pdfHelp drawing the page instead when no usable bitmap exists.
		if (canvas == getBackgroundCanvas()) {
			val pageIndex = pageIndexOf(page)
			drawPdfScaleBackground(canvas, sm, pageIndex)
			page.lastShapeMatrix.set(sm)
		} else {
			val pdfBitmap = pdfHelp.getPdfPageOriginBitmap(
				document, noteInfo.pdfPath, page
			)
			if (pdfBitmap != null && !pdfBitmap.isRecycled()) {
				val pdfBitmapWidth = pdfBitmap.width
				val pdfBitmapHeight = pdfBitmap.height
				val pdfRect = Rect(
					0, 0,
					pdfBitmapWidth, pdfBitmapHeight
				)
				val pageWidth = getFixedPageWidth(document, page)
				val pageHeight = getFixedPageHeight(document, page)
				val destRect = Rect(0, 0, pageWidth.toInt(), pageHeight.toInt())
				rectToScreenPos(destRect, sm)
				canvas.drawBitmap(pdfBitmap, pdfRect, destRect, null)
			} else {
				pdfHelp.drawPdfBackground(
					canvas, noteInfo, page, document, getCurrentPageIndex(),
					bitmapWidth, bitmapHeight, null, sm
				)
			}
		}
		return
	}
	val backgroundColor = page.backgroundColor()
	val gridColor = page.backgroundGridColor()
	val backgroundType = BackgroundType.get(page.backgroundMode())
	var gridInterval = page.backgroundGridInterval()
	// The interval is clamped to at least 1 because it is the step of the line loops and a modulo
	// divisor below; zero would loop forever.
	if (gridInterval < 1) {
		gridInterval = 1
	}
	Utils.currentTime()
	// A NaN or infinite scale and NaN offsets are reset to identity values so the coordinate
	// conversions below yield finite numbers.
	if (sm.scaleX.isNaN() || sm.scaleX.isInfinite()) {
		sm.scaleX = 1f
	}
	if (sm.offsetX.isNaN()) {
		sm.offsetX = 0f
	}
	if (sm.offsetY.isNaN()) {
		sm.offsetY = 0f
	}
	val updateRect = Rect()
	val imageWidth = canvas.size.width
	val imageHeight = canvas.size.height
	updateRect.set(
		0f,
		0f,
		imageWidth,
		imageHeight
	)
	// With all set, the pattern is computed only for rect. Without all, the pattern still spans
	// the whole canvas but is clipped to rect, and the canvas state is saved so it can be restored
	// at the end.
	if (all && rect != null) {
		updateRect.set(rect)
	}
	// 保存画布状态，准备进行裁剪
	var saveCanvas = false
	if (!all && rect != null) {
		canvas.save()
		saveCanvas = true
		canvas.clipRect(rect)
	}
	val paint = Paint()
	paint.isAntiAlias = true
	paint.strokeCap = StrokeCap.Round
	if (over) {
		paint.blendMode = BlendMode.DstOver
	}
	// 填充背景颜色
	canvas.drawColor(backgroundColor)
	// 绘制网格线
	val alpha = (gridColor shr 24) and 0xff
	paint.color = gridColor.color
	// Line width follows the zoom, so lines thicken when zoomed in, but it never drops below 1
	// pixel.
	var strokeWidth = sm.scaleX
	if (strokeWidth < 1) {
		strokeWidth = 1f
	}
	// 设置画笔宽度
	paint.strokeWidth = strokeWidth
	var sx: Int
	var sy: Int
	var screenX = 0f
	var screenY = 0f
	val right = updateRect.right
	val top = updateRect.top
	val left = updateRect.left
	val bottom = updateRect.bottom
	val lines = java.util.ArrayList<Float?>()
	val minInterval = Utils.dpiTopixel(context, 3f)
	paint.isAntiAlias = true
	paint.style = PaintingStyle.Stroke
	if (backgroundType == BackgroundType.grid || backgroundType == BackgroundType.line) {
		// Lines are generated only when their on-screen spacing exceeds 3dp. For example, an
		// interval of 30 at scale 0.1 gives 3 pixels, which is skipped whenever minInterval is
		// larger.
		if (gridInterval * sm.scaleX > minInterval) {
			val screenLeftImageX = toImagePosX(left, sm)
			val screenTopImageY = toImagePosY(top, sm)
			// Snaps the first line to a multiple of the interval in image space; for example, a
			// left edge at image x 95 with interval 20 gives 95 - 15 = 80.
			val offsetX = screenLeftImageX - (screenLeftImageX % gridInterval)
			val offsetY = screenTopImageY - (screenTopImageY % gridInterval)
			sy = offsetY.toInt()
			while (true) {
				screenY = toScreenPosY(sy.toFloat(), sm)
				if (screenY > bottom) {
					break
				}
				// Horizontal lines run from x 0 to the right edge of the update area, and vertical
				// lines from y 0 to its bottom. Each line is stored as x0, y0, x1, y1.
				lines.add(0f)
				lines.add(screenY)
				lines.add(right)
				lines.add(screenY)
				sy += gridInterval
			}
			if (backgroundType == BackgroundType.grid) {
				sx = offsetX.toInt()
				while (true) {
					screenX = toScreenPosX(sx.toFloat(), sm)
					if (screenX > right) {
						break
					}
					lines.add(screenX)
					lines.add(0f)
					lines.add(screenX)
					lines.add(bottom)
					sx += gridInterval
				}
			}
		}
		// The list of boxed floats is copied into the flat array that drawLines expects, four
		// values per segment.
		if (lines.size > 0) {
			val linesPoints = FloatArray(lines.size)
			var linesPointsIndex = 0
			for (lineFloat in lines) {
				if (lineFloat != null) {
					linesPoints[linesPointsIndex] = lineFloat.toFloat()
				}
				linesPointsIndex++
			}
			canvas.drawLines(linesPoints, paint)
		}
	} else if (backgroundType == BackgroundType.lattice) {
		val minInterval2 = minInterval * 2
		// 先未屏幕调整网格间距,如果小于6个像素,自动调整为12或24等,避免交叉点重叠太密集
		var screenInterval = toScreenWidth(gridInterval.toFloat(), sm)
		// The screen spacing is doubled until it reaches twice minInterval; for example, 2 px with
		// a 9 px minimum goes 2, 4, 8, 16, 32.
		while (screenInterval < (minInterval2)) {
			screenInterval *= 2f
		}
		// 设置画笔宽度
		val imgD = Utils.dpiTopixel(context, 3f)
		val imgR = imgD / 2
		val screenD = imgD * sm.scaleX
		val minShowInterval = Utils.dpiTopixel(context, 15f)
		if (screenD >= 1 && screenInterval > minShowInterval) {
			paint.isAntiAlias = true
			paint.style = PaintingStyle.Fill
			paint.strokeCap = StrokeCap.Round
			paint.strokeWidth = screenD
			// 使用图片坐标系统来绘制网格
			val imgInterval = toImageWidth(screenInterval, sm)
			// 图片坐标左上角的位置
			val leftImgXToDraw = toImagePosX(left, sm) - imgR
			// Bounds are widened by the dot radius so that dots only partly inside the area are
			// still included.
			val topImgYToDraw = toImagePosY(top, sm) - imgR
			val rightImgXToDraw =
				toImagePosX(right, sm) + imgR
			val bottomImgYToDraw =
				toImagePosY(bottom, sm) + imgR
			var firstImgX: Float
			var firstImgY: Float
			var lastImgX: Float
			var lastImgY: Float
			// 在图片坐标系的的左上角和右下角
			if (leftImgXToDraw < 0) {
				firstImgX = (leftImgXToDraw / imgInterval).toInt() * imgInterval
			} else {
				firstImgX = ((leftImgXToDraw / imgInterval).toInt() + 1) * imgInterval
			}
			if (topImgYToDraw < 0) {
				firstImgY = (topImgYToDraw / imgInterval).toInt() * imgInterval
			} else {
				firstImgY = ((topImgYToDraw / imgInterval).toInt() + 1) * imgInterval
			}
			if (rightImgXToDraw < 0) {
				lastImgX = ((rightImgXToDraw / imgInterval).toInt() + 1) * imgInterval
			} else {
				lastImgX = (rightImgXToDraw / imgInterval).toInt() * imgInterval
			}
			if (bottomImgYToDraw < 0) {
				lastImgY = ((bottomImgYToDraw / imgInterval).toInt() + 1) * imgInterval
			} else {
				lastImgY = (bottomImgYToDraw / imgInterval).toInt() * imgInterval
			}
			// Adding half an interval absorbs float error before truncation; for example, first
			// 30, last 90 and interval 10 give 65 / 10 = 6, plus 1, which is 7 dots.
			val xSize = ((lastImgX - firstImgX + imgInterval / 2) / imgInterval).toInt() + 1
			val ySize = ((lastImgY - firstImgY + imgInterval / 2) / imgInterval).toInt() + 1
			val pts = FloatArray(xSize * ySize * 2)
			val firstScreenX = toScreenPosX(firstImgX, sm)
			val firstScreenY = toScreenPosY(firstImgY, sm)
			val lastScreenX = toScreenPosX(lastImgX, sm)
			val lastScreenY = toScreenPosY(lastImgY, sm)
			// The screen step is derived from the two end dots, so the last dot lands exactly on
			// lastScreenX and lastScreenY.
			val screenIntervalX = (lastScreenX - firstScreenX) / (xSize - 1)
			val screenIntervalY = (lastScreenY - firstScreenY) / (ySize - 1)
			var ptsIndex = 0
			var ptsx = firstScreenX
			// Points are written column by column as x, y pairs, giving xSize * ySize pairs in
			// total to fill pts.
			for (ix in 0..<xSize) {
				var ptsy = firstScreenY
				for (iy in 0..<ySize) {
					pts[ptsIndex++] = ptsx
					pts[ptsIndex++] = ptsy
					ptsy += screenIntervalY
				}
				ptsx += screenIntervalX
			}
			canvas.drawPoints(pts, paint)
		}
	}
	// In fixed page mode with the Cornell assist, the two margin lines use the grid colour with
	// 0.4 saturation added and full alpha. Their width is 4dp scaled by zoom, with a minimum of 2
	// pixels.
	if (isFixedPageMode && page.getPageInfo().backgroundAssist == BackgroundAssist.cornell) {
		// 绘制左边辅助线
		val points: List<PointF> =
			getCornellLinePoints(page, sm)
		var c = paint.color
		c = Utils.addColorSaturation(c.int, 0.4f).color
		paint.color = c
		paint.alpha = PanelConstants.FULL_ALPHA.alphaAbs
		var fsx = 0f
		var fsy = 0f
		var fex = 0f
		var fey = 0f
		strokeWidth = Utils.dpiTopixel(context, 4f) * sm.scaleX
		if (strokeWidth < 2) {
			strokeWidth = 2f
		}
		paint.strokeWidth = strokeWidth
		// Points 0 and 1 form the first line and points 2 and 3 the second, so at least four
		// points are required.
		fsx = points[0].x
		fsy = points[0].y
		fex = points[1].x
		fey = points[1].y
		canvas.drawLine(fsx, fsy, fex, fey, paint)
		fsx = points[2].x
		fsy = points[2].y
		fex = points[3].x
		fey = points[3].y
		canvas.drawLine(fsx, fsy, fex, fey, paint)
	}
	// Restores only when save was called above, keeping save and restore paired.
	if (saveCanvas) {
		try {
			// 恢复画布状态
			canvas.restore()
		} catch (e: Exception) {
		}
	}
}
