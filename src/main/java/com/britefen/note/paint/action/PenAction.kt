/*
 * Turns pointer events into pen strokes. onTouch handles per-event bookkeeping: stroke prediction,
 * throttling fast move events, and choosing single-pointer or multi-pointer handling. It passes
 * each relevant pointer to handleTouch. handleTouch smooths the points through a per-pointer
 * PathHelp, previews the stroke on the manager's working canvas and, when enabled, mirrors it onto
 * the other panel. On pointer up it commits a Pen material plus a new PenAction to the page and
 * history. undo and redo later remove or re-add that action's materials, and PenActionInfo reads
 * and writes a fixed sequence of 4-byte fields.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.input.pointer.PointerEventType

import com.britefen.note.paint.Rect
import com.britefen.note.paint.toRect
import com.britefen.note.paint.bezier.Bezier
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PathPrediction
import com.britefen.note.paint.core.PenType
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.core.isDown
import com.britefen.note.paint.core.isUp
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.PenInfo
import com.britefen.note.paint.drawable.pen.BasePen
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathHelp
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.createFrom
import com.britefen.note.paint.utils.drawPoint
import com.britefen.note.paint.utils.formats
import com.britefen.note.paint.utils.rewind

/**
 * 普通Pen笔迹对象
 *
 */
open class PenAction : Action {
	/**
	 * Template settings for every stroke this action draws: handleTouch and the prediction code
	 * copy it into a fresh PenInfo per event, and handleTouch writes the resolved alpha back into
	 * it.
	 */
	private val mInfo = PenInfo()

	open var mNormalDraw = false

	open fun setNormalDraw(normal: Boolean) {
		mNormalDraw = normal
	}

	/**
	 * Per-pointer scratch state: the smoothing helper, the Pen being built, a reusable path, the
	 * accumulated screen-space update rect, and a flag set when a stroke starts.
	 */
	class BasePointData(ph: PathHelp, p: Path, r: Rect) {
		var pathHelp: PathHelp = ph
		var pen: Pen? = null
		var path: Path = p
		var rect: Rect = r
		var valid : Boolean = false
	}

	protected override var serialVersionUID: Long = 1

	/**
	 * Releases the working canvas through the panelManager inherited from Action; nothing happens
	 * when that manager is null.
	 */
	open fun clearStatus() {
		val panelManager = panelManager
		panelManager?.releaseWorkingCanvas()
	}

	/**
	 * Falls back to the steel pen when the manager has no pen type set.
	 */
	open fun getType(manager: PanelManager): PenType {
		var type = manager.penType
		if (type == null) {
			type = PenType.TYPE_STEEL_PEN
		}
		return type
	}

	private var mWorkingCanvas: Canvas? = null

	/**
	 * Fixed pool of stroke slots indexed by pointer id. get returns null for ids outside 0..49,
	 * and handleTouch then ignores that pointer.
	 */
	class TouchPaintData {
		var mPointDatas: MutableList<BasePointData> = mutableListOf()
		var rect = Rect()
		var maxCount = 50

		init {
			// Preallocates all 50 slots so the touch path never allocates slot objects mid-stroke.
			for (i in 0..<maxCount) {
				mPointDatas.add(BasePointData(PathHelp(getPenWidth()), Path(), Rect()))
			}
		}

		operator fun get(index: Int): BasePointData? {
			return mPointDatas.getOrNull(index)
		}

		private fun getPenWidth(): Float = 2f
	}

	open fun getPens(): MutableList<BasePen>? {
		return mutableListOf()
	}

	open fun getEffectedRect(rect: Rect?): MutableList<Int>? {
		return mutableListOf()
	}

	internal var drawOtherPanelManager = false
	internal var drawOtherShapeMatrix: ShapeMatrix? = null

	open fun clearPens(panelManager: PanelManager, isUndo: Boolean) {
	}

	fun releasePens(panelManager: PanelManager, force: Boolean) {
	}

	private var mPointDatas: TouchPaintData? = null

	open fun isAccelerate(): Boolean {
		return false
	}

	private var mAllUpdateRect: Rect? = null

	open var isForceMultiPen: Boolean = false

	private var pathPrediction: PathPrediction? = null

	private var pathHelp: PathHelp? = null
	private var doPrediction = false

	open val penColor: Int
		get() = mInfo.color

	open val penWidth: Float
		get() = mInfo.width

	/**
	 * Updates only the template width; the returned 0 carries no status.
	 */
	open fun setPenWidth(width: Float): Int {
		mInfo.width = width
		return 0
	}

	open fun getPaint(info: PenInfo): Paint {
		return Pen.getPaint(info)
	}

	open fun setPenColor(color: Int) {
		mInfo.color = color
	}

	open val alpha: Int
		get() = mInfo.alpha

	open fun initPaint(paint: Paint) {
		paint.isAntiAlias = true
		paint.strokeCap = StrokeCap.Round
		paint.style = PaintingStyle.Stroke
	}

	open fun initPaintBase() {}

	open fun init(color: Int, width: Float) {
		XLog.info("init PenAction")
		mInfo.color = color
		mInfo.width = width
		initPaintBase()
	}

	/**
	 * The given pen becomes this action's material, which undo and redo later remove and re-add.
	 */
	constructor(pen: Pen) : super() {
		materials.add(pen)
		initPaintBase()
	}

	constructor() : super() {
		initPaintBase()
	}

	constructor(manager: PanelManager) {
		this.panelManager = manager
		initPaintBase()
	}

	/**
	 * Registers this action on the material's own action list so the material can find the action
	 * that created it.
	 */
	override fun doAction(manager: PanelManager, material: Material) {
		material.getActions().add(this)
	}

	/**
	 * Removes this action's materials from the target list and returns the union of their bounds
	 * as the area to repaint. The rect is emptied when the action belongs to a page other than the
	 * current one (compared by identity), so nothing off-screen is redrawn.
	 */
	override fun undo(manager: PanelManager): Rect {
		val list = getTargeMaterials(manager)
		list.removeAll(materials)
		val tempRect = Rect()
		val currentPage = manager.currentPage

		for (material in materials) {
			tempRect.union(material.rect())
		}
		if (currentPage !== page && page != null) {
			tempRect.setEmpty()
		}
		return tempRect
	}

	/**
	 * Mirror of undo: re-adds the materials and returns their bounds, or an empty rect for a
	 * non-current page.
	 */
	override fun redo(manager: PanelManager): Rect {
		val list = getTargeMaterials(manager)
		list!!.addAll(materials)
		val tempRect = Rect()
		val currentPage = manager.currentPage

		for (material in materials) {
			tempRect.union(material.rect())
		}

		if (currentPage !== page && page != null) {
			tempRect.setEmpty()
		}
		return tempRect
	}

	companion object {
		fun createPen(manager: PanelManager, path: Path, info: PenInfo): Pen {
			return Pen(manager, path, info)
		}

		/**
		 * Used on pointer up to create the history entry for a finished stroke.
		 */
		fun createAction(pen: Pen): PenAction {
			return PenAction(pen)
		}

		fun initPaint(paint: Paint) {
			paint.isAntiAlias = true
			paint.strokeCap = StrokeCap.Round
			paint.style = PaintingStyle.Stroke
		}

		fun resetCanvas() {}
	}

	private var lastEventTime = 0L
	open fun isNiteWriter(manager: PanelManager): Boolean {
		return (manager.penType == PenType.TYPE_NITE_WRITER)
	}

	open fun isLaserLine(manager: PanelManager): Boolean {
		return manager.usingLaserPen()
	}

	private var down = false

	/**
	 * Only written by init(width, heith), and only when isAccelerate is true.
	 */
	private var mScreenWidth = 1920
	private var mScreenHeight = 1080
	private var sDrawCoverLayout = false
	private var sCoverLayoutColor = -2007454025

	/**
	 * Runs one pointer through the stroke pipeline. Down starts a pen and draws a dot. Each move
	 * extends the smoothed path and repaints the whole preview. Up either commits the stroke or,
	 * for the laser, hands it to the fading laser layer.
	 */
	private fun handleTouch(
		manager: PanelManager,
		id: Long,
		action: PointerEventType,
		x: Float,
		y: Float,
		time: Long,
		index: Int,
		size: Float,
		event: PanelEvent
	) {
		// The slot pool is created in onTouch; without it no pointer state exists, so the event is
		// dropped.
		val mPointDatas = mPointDatas ?: return

		val type = event.getToolType(index)
		// Non-stylus input such as a finger is ignored unless finger drawing is enabled.
		if (!manager.isEnableFingerPen() && type != PanelEvent.TOOL_TYPE_STYLUS) {
			return
		}

		mAllUpdateRect ?: Rect().also { mAllUpdateRect = it }

		// Pen points and smoothing work in image coordinates, while x/y and rect stay in screen
		// coordinates for drawPoint and drawScreen.
		val canvasX = manager.toImagePosX(x)
		val canvasY = manager.toImagePosY(y)

		val rect = Rect()

		// The pointer id is used directly as the slot index, so ids of 50 or more are dropped.
		val pointData = mPointDatas[id.toInt()] ?: return
		val pathHelp = pointData.pathHelp

		val shapeMatrix = manager.shapeMatrix
		pathHelp.action = action
		pathHelp.setPenWidth(penWidth)

		// A new gesture always gets a fresh working canvas, and it is decided once per gesture
		// whether the stroke is mirrored onto the other panel.
		if (event.isDown) {
			if (mWorkingCanvas != null) {
				manager.releaseWorkingCanvas()
				mWorkingCanvas = null
			}
			mWorkingCanvas = manager.getWorkingCanvas()
			mAllUpdateRect?.setEmpty()

			var otherManager = manager.otherPanelManager
			if (otherManager != null) {
				// In fixed page mode the other panel's pages are walked from its current index.
				// The lambda returns true on the page identical to ours and stores a copy of that
				// page's matrix for mirroring.
				if (otherManager.isFixedPageMode) {
					val currentPage = manager.currentPage
					drawOtherPanelManager = false
					// Find the other panel's page that matches the current one and remember its matrix
					otherManager.iterateContinuousPages(otherManager.getCurrentPageIndex(),
						true,
						otherManager.shapeMatrix, true, false) { page, shapeMatrix, rect ->
						if (page == currentPage) {
							this@PenAction.drawOtherPanelManager = true
							this@PenAction.drawOtherShapeMatrix = ShapeMatrix(shapeMatrix!!)
							true
						} else {
							false
						}
					}
				} else {
					drawOtherPanelManager = false
					// Outside fixed page mode, mirroring happens only when both panels show the
					// same page index.
					if (otherManager.getCurrentPageIndex() == manager.getCurrentPageIndex()) {
						drawOtherPanelManager = true
						drawOtherShapeMatrix = ShapeMatrix(otherManager.shapeMatrix)
					}
				}
			} else {
				drawOtherPanelManager = false
			}
		}

		// Covers a move arriving without a preceding down on this action, so later drawing always
		// has a canvas.
		if (mWorkingCanvas == null) {
			XLog.dbg("mWorkingCanvas is null")
			mWorkingCanvas = manager.getWorkingCanvas()
		}

		// Color and width come from the manager on every event; with noScalePenWidth the width is
		// passed through toImageWidth before use.
		val info = PenInfo()
		info.set(mInfo)

		info.color = manager.getPenColor()
		var width = manager.getPenWidth()
		if(manager.noteUserData.noScalePenWidth){
			width = manager.toImageWidth(width)
		}
		info.width = width
		// The marker takes the manager's stroke alpha and every other pen is fully opaque. mInfo
		// keeps the same value so the alpha getter and the pointer-up commit agree.
		if (isNiteWriter(manager)) {
			info.alpha = manager.strokeAlpha
			mInfo.alpha = info.alpha
		} else {
			info.alpha = PanelConstants.FULL_ALPHA
			mInfo.alpha = info.alpha
		}

		// A new Pen is created on down, or on the first event a slot sees, so a stroke never adds
		// points to a missing pen.
		if (event.isDown || pointData.pen == null) {
			pointData.valid = true
			pointData.pen = createPen(manager, Path(), info)
		}

		val pen = pointData.pen ?: return
		val tmpPath = pointData.path
		val updateRect = pointData.rect

		val penWidth = penWidth
		// The smoothing tolerance follows the template width, not the manager width: below 10 it
		// is fixed at 3.2, from 10 to under 20 it is width/2.5 (15 gives 6), and from 20 up it is
		// width/3 (30 gives 10).
		if (penWidth < 10f) {
			pathHelp.onTouch(canvasX, canvasY, action, 3.2f)
		} else if (penWidth < 20f) {
			pathHelp.onTouch(canvasX, canvasY, action, penWidth / 2.5f)
		} else {
			pathHelp.onTouch(canvasX, canvasY, action, penWidth / 3f)
		}
		// On down a dot is drawn straight onto the manager canvas. The marker, the laser and a
		// hidden layer skip it. The repaint rect is a square of half the scaled width: width 4 at
		// scale 2 gives halfWidth 4, so an 8-pixel square.
		if (action.isDown) {
			pointData.valid = true
			val halfWidth = info.width / 2 * manager.scale
			rect.set(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth)
			val paint = getPaint(info)
			val isShow = if (manager.currentPage != null) {
				val layer = manager.currentPage!!.getCurrentLayer()
				layer?.show ?: true
			} else {
				true
			}
			if (!isNiteWriter(manager) && !isLaserLine(manager) && isShow) {
				paint.strokeWidth = info.width * manager.scale
				manager.canvas.drawPoint(x, y, paint)
				if (isAccelerate()) {
					drawAcc(manager, rect, this)
				} else {
					manager.drawScreen(rect)
				}
			}
			// A 0.1-unit segment gives the first point non-empty bounds, so a single tap still
			// yields a drawable, hit-testable pen.
			val path = Path()
			path.moveTo(canvasX, canvasY)
			path.lineTo(canvasX + 0.1f, canvasY + 0.1f)
			val bounds = path.getBounds().toRect()
			pen.addPoint(canvasX, canvasY, bounds, path)
			updateRect.setEmpty()
			tmpPath.rewind()
			// Down ends here, so the working-canvas preview only starts with the first move.
			return
		}

		val workingPath = Path()
		val valid = pathHelp.addToPath(workingPath)
		// When PathHelp produces no new segment, for example because the point is too close, the
		// event adds nothing.
		if (!valid) {
			return
		}

		// Segment bounds are padded by half the stroke width plus 3. The pen keeps an image-space
		// copy before rect is converted to screen space.
		pathHelp.pointsToRect(rect, (info.width / 2) + 3)
		pen.addPoint(canvasX, canvasY, Rect(rect), workingPath)

		manager.rectToScreenPos(rect)

		updateRect.union(rect)

		val drawPath = pathHelp.getPath()

		val paint = getPaint(info)

		// The working canvas is cleared and the whole smoothed path is redrawn each event, so the
		// preview is replaced, not appended.
		PanelUtils.cleanCanvas(mWorkingCanvas)
		if (isLaserLine(manager)) {
			// The laser uses a fixed 5 dp width regardless of pen width.
			paint.strokeWidth = Utils.dpiTopixel(manager.context, 5f)
		}
		if (isNiteWriter(manager)) {
			mWorkingCanvas?.let {
				Pen.drawPath(
					it, shapeMatrix,
					drawPath, paint
				)
			}
		} else {
			mWorkingCanvas?.let {
				Pen.draw(
					it, shapeMatrix,
					drawPath, paint, isLaserLine(manager)
				)
			}
		}
		// The preview is mirrored through the matrix captured on down; laser strokes are never
		// mirrored.
		if (drawOtherPanelManager) {
			val otherMgr = manager.otherPanelManager
			if (otherMgr != null && !isLaserLine(manager)) {
				otherMgr.mWorkingCanvas?.let { canvas ->
					PanelUtils.cleanCanvas(canvas)
					Pen.draw(canvas, drawOtherShapeMatrix!!, drawPath, paint, false)
				}
				otherMgr.drawScreen()
			}
		}

		if (action.isUp) {
			// Laser strokes are not stored as material. They go to a second working layer, created
			// at manager size on first use, and the manager is asked to fade them out.
			if (isLaserLine(manager)) {
				if (manager.workingCanvas2 == null) manager.workingBitmap2 = createBitmap(manager.width, manager.height).also { manager.workingCanvas2 = createCanvas(it) }
				manager.workingCanvas2?.let {
					Pen.draw(it, shapeMatrix, drawPath, paint, isLaserLine(manager))
				}
				manager.releaseWorkingCanvas()
				manager.mHandler.sendDisappearLaser()
			} else {
				// The pen keeps a copy of the final smoothed path, and the new action is linked to
				// it before being recorded.
				pen.mPath = Path.createFrom(pathHelp.getPath())

				val strokeAction = createAction(pen)
				pen.getActions().add(strokeAction)
				strokeAction.time = time
				val otherMgr = manager.otherPanelManager

				// Without acceleration the preview canvases are released and the finished pen is
				// rasterized onto each panel's canvas. rect grows to cover the whole pen for the
				// final repaint.
				if (!isAccelerate() && action.isUp) {
					manager.releaseWorkingCanvas()
					if (drawOtherPanelManager && otherMgr != null) {
						otherMgr.releaseWorkingCanvas()
					}
					if (isNiteWriter(manager)) {
						pen.penInfo?.bottom = manager.isMarkBottom
						pen.penInfo?.alpha = mInfo.alpha
						pen.draw(manager.canvas, shapeMatrix)
					} else {
						pen.penInfo?.alpha = PanelConstants.FULL_ALPHA
						pen.draw(manager.canvas, shapeMatrix)
					}
					if (drawOtherPanelManager && otherMgr != null) {
						drawOtherShapeMatrix?.let { pen.draw(otherMgr.canvas, it) }
					}
					rect.union(pen.rect())
				}
				var page:Page? = null
				// Marker strokes go into the mark list and their area is redrawn with padding;
				// other strokes are added as ordinary materials. Either way the returned page tags
				// the history entry.
				if (isNiteWriter(manager)) {
					val rect0 = Rect(pen.rect())
					page = manager.materialManager.addMarkPen(pen)
					manager.reDrawWidthPadding(rect0)
					if (drawOtherPanelManager && otherMgr != null) {
						otherMgr.reDrawWidthPadding(rect0)
					}
					// 立即刷新一次
				} else {
					page = manager.materialManager.addMaterial(pen)
				}

				// Non-mark pens are queued for text conversion when auto conversion is on.
				if (manager.isAutoCovertToText && !pen.isMark) {
					manager.touchEventManager.rms.add(pen)
				}
				manager.clearHasFixedBitmap()
				manager.addAction(page, strokeAction)
				// Event times are truncated to Int when stored on the pen.
				pen.startTime = event.downTime.toInt()
				pen.endTime = event.eventTime.toInt()
				tmpPath.rewind()
			}

			// Dropping the reference makes the next down acquire a new working canvas.
			mWorkingCanvas = null
		}
		manager.drawScreen(rect)
	}

	/**
	 * Entry point for every panel event. Down resets prediction state, events with several
	 * pointers turn prediction off, and on pointer up the prediction state is cleared so the next
	 * down rebuilds it.
	 */
	override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
		val actionId = event.getPointerId(event.actionIndex).value
		var maskedAction = event.actionMasked

		if (!isAccelerate()) {
			if (event.isDown) {
				if(manager.usingLaserPen()) {
					manager.mHandler.removeDisappearLaser()
					manager.laserAlpha = 1020
				}
				// Prediction is enabled only for ordinary pens, not the marker or laser, and only
				// without acceleration.
				pathPrediction = PathPrediction()
				pathHelp = PathHelp(2f)
				pathHelp?.midFactor = 0.6f
				if (!isNiteWriter(manager) && !isLaserLine(manager)) {
					doPrediction = true
				}
			}
		}
		if (mPointDatas == null) {
			mPointDatas = TouchPaintData()
		}

		// A second pointer disables prediction for the rest of the gesture; only the next down can
		// turn it back on.
		if (event.pointerCount != 1) {
			doPrediction = false
			pathHelp = null
		}

		if (!isAccelerate()) {
			manager.drawScreen()
		}

		if (doPrediction && pathPrediction != null) {
			pathPrediction?.noSelf = false
			pathPrediction?.onTouch(manager, event)
		}

		val eventTime = event.eventTime
		// Drop move events arriving faster than ~13ms on high refresh rate screens
		if (manager.refreshRate > 90 && !PanelUtils.isSamSungDevice && eventTime - lastEventTime < 13 && event.isMove) {
			return true
		}
		// Only accepted events update the timestamp, so a dropped move does not shift the
		// throttling window.
		lastEventTime = eventTime

		// In multi-pen mode every pointer is fed to its own slot. The pointer that caused the
		// event gets the masked action and all others are treated as moves.
		val multiPen = manager.isSupportMultiPen() || this.isForceMultiPen
		val time = event.eventTime
		for (i in 0..<event.pointerCount) {
			val id = event.getPointerId(i).value
			if (multiPen) {
				val rawAction = if (actionId == id) {
					maskedAction
				} else {
					PointerEventType.Move
				}
				handleTouch(manager, id, rawAction, event.getX(i),
					event.getY(i), time, i, event.getSize(i), event)
			} else {
				break
			}
		}
		if(!multiPen){
			// In single-pen mode every stroke uses slot 0. Actions other than down, move and up
			// are treated as moves. Only pointer id 0, or an event PanelManager.isUpEvent accepts,
			// drives the stroke, so a second finger's moves are ignored.
			var id = event.getPointerId(event.actionIndex).value
			val index = event.actionIndex
			if (!(maskedAction == PanelEvent.ACTION_DOWN || maskedAction == PanelEvent.ACTION_MOVE || maskedAction == PanelEvent.ACTION_UP)) {
				maskedAction = PanelEvent.ACTION_MOVE
			}
			if ((id == 0L || PanelManager.isUpEvent(maskedAction))&&
				(maskedAction == PanelEvent.ACTION_DOWN || maskedAction == PanelEvent.ACTION_UP ||
						maskedAction == PanelEvent.ACTION_MOVE ||
						maskedAction == PanelEvent.ACTION_POINTER_DOWN ||
						maskedAction == PanelEvent.ACTION_POINTER_UP)) {
				id = 0L
				handleTouch(manager, id, maskedAction, event.getX(index),
					event.getY(index), time, index, event.getSize(index), event)
			}
		}

		// Draw a predicted quadratic segment ahead of the current stroke
		if (doPrediction && maskedAction == PanelEvent.ACTION_MOVE) {
			// Prediction draws a quadratic Bezier curve from the pen's second-to-last point,
			// through its last point, to the predicted target or the raw event position. With 5
			// points it uses points 3 and 4. Samples are taken at t = 0, 0.2, …, 1.0; the 1.01
			// bound keeps t = 1 despite float drift.
			val data = mPointDatas ?: return false
			val pointData = data[0] ?: return false
			val pen = pointData.pen
			if (pen != null && !isNiteWriter(manager)) {
				if (pathPrediction != null && pathPrediction!!.canPrediction()) {
					val pointCount = pen.pointCount
					if (pointCount > 4) {
						val p = pen.getPoint(pointCount - 2) ?: PointF()
						val lp = pen.getPoint(pointCount - 1) ?: PointF()
						val x0 = manager.toScreenPosX(p.x)
						val y0 = manager.toScreenPosY(p.y)
						val x1 = manager.toScreenPosX(lp.x)
						val y1 = manager.toScreenPosY(lp.y)

						var x2 = 0f
						var y2 = 0f
						if (pathPrediction?.isHasPrediction() == true) {
							x2 = pathPrediction?.getTargetX() ?: 0f
							y2 = pathPrediction?.getTargetY() ?: 0f
						} else {
							x2 = event.getX()
							y2 = event.getY()
						}
						val tmpPath = Path()

						val bzp = PointF(x0, y0)
						val czp = PointF(x1, y1)
						val tzp = PointF(x2, y2)

						tmpPath.moveTo(x0, y0)
						var i = 0f
						while (i < 1.01f) {
							val p = Bezier.CalculateBezierPointForQuadratic(i, bzp, czp, tzp)
							tmpPath.lineTo(p.x, p.y)
							i += 0.2f
						}

						val info = PenInfo()
						info.set(mInfo)

						info.color = manager.getPenColor()
						var width = manager.getPenWidth()
						// This conversion runs only when noScalePenWidth is off, the opposite of
						// handleTouch, because this curve is drawn in screen coordinates with an
						// identity matrix.
						if(!manager.noteUserData.noScalePenWidth){
							width = manager.toScreenWidth(width)
						}
						info.width = width
						if (isNiteWriter(manager)) {
							info.alpha = manager.strokeAlpha
						} else {
							info.alpha = PanelConstants.FULL_ALPHA
						}

						val paint = getPaint(info)
						// The guess is drawn on the manager's working canvas, and the next
						// handleTouch clears it before redrawing the real path.
						val canvas = manager.mWorkingCanvas
						if (canvas != null) {
							Pen.drawPath(canvas, ShapeMatrix(), tmpPath, paint)
						}
					}
				}
			}
		}

		if (maskedAction == PanelEvent.ACTION_UP) {
			pathPrediction = null
			pathHelp = null
		}

		return true
	}

	open fun resetCanvas() {}

	open fun captrueScreen() {}

	open fun init(width: Int, heith: Int) {
		// isAccelerate returns false in this class, so the sizes are stored only when an override
		// returns true.
		if (!isAccelerate()) {
			return
		}
		mScreenWidth = width
		mScreenHeight = heith
	}

	open fun setCoverLayoutColor(draw: Boolean, color: Int) {
		sDrawCoverLayout = draw
		sCoverLayoutColor = color
	}

	/**
	 * Convenience overload that passes no extra object.
	 */
	open fun drawAcc(manager: PanelManager?, rect: Rect?) {
		drawAcc(manager, rect, null)
	}

	open fun drawAcc(manager: PanelManager?, rect: Rect?, obj: Any?) {}

	open fun setForegroundBitmap(bitmap: ImageBitmap?, rect: Rect) {
	}

	open fun drawEraser(manager: PanelManager, rect: Rect, bitmap: ImageBitmap) {
	}

	open fun destory() {}

	/**
	 * Storage record of five 4-byte fields written in a fixed order: serialVersionUID, color,
	 * width, id, multiTouch.
	 */
	class PenActionInfo : Storeable() {
		var color = 0
		var width = 0f
		var id: Int = 0
		var multiTouch: Int = 1

		@Throws(Exception::class)
		fun writeObject(out: NoteOutput): Boolean {
			out.write(Utils.intToByteArray(serialVersionUID.toInt()))
			out.write(Utils.intToByteArray(color))
			out.write(Utils.floatToByte(width))
			out.write(Utils.intToByteArray(id))
			out.write(Utils.intToByteArray(multiTouch))
			return true
		}

		@Throws(Exception::class)
		fun readObject(ins: NoteInput): Boolean {
			// The first int read is the stored version and is discarded; the read order must match
			// writeObject.
			val buf = ByteArray(4)
			Utils.readInputStreamInt(ins, buf)
			color = Utils.readInputStreamInt(ins, buf)
			width = Utils.readInputStreamFloat(ins, buf)
			id = Utils.readInputStreamInt(ins, buf)
			multiTouch = Utils.readInputStreamInt(ins, buf)
			return false
		}

		override fun toString(): String {
			// Prints the color as hexadecimal, padded to at least four digits.
			return String.formats("color=0x%04x, width=%f", color, width)
		}
	}
}
