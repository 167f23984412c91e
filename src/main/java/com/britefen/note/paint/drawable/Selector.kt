/*
 * Tracks a lasso-style selection gesture on a note panel, turns it into the materials it encloses
 * on each page, and draws the dashed selection frame with its handles or buttons. Touch points go
 * through addPoint into a path helper and two closed paths. selectMaterials then tests unselected
 * materials against that path, asking plugin delegates first. Chosen items live in selections,
 * whose change listener reports to NoteEventManager, and their union becomes mRect in image
 * coordinates. draw maps mRect to the screen with the panel's ShapeMatrix and records handle
 * positions, which clickButton later hit-tests, so draw must run before clickButton can match a
 * handle. Paints, the dash effect, colours and button bitmaps live in the companion and are shared
 * by every instance.
 */
package com.britefen.note.paint.drawable

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.NoteEventManager
import com.britefen.note.paint.core.OnNoteChangedListener
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.setTranslate
import com.britefen.note.paint.preScale
import com.britefen.note.paint.mapPoints
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawCircle
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.drawPoint
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.createPaint
import com.britefen.note.paint.utils.createFrom
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.rewind
import com.britefen.note.paint.utils.computeBounds
import com.britefen.note.paint.utils.PathHelp
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.SelectState

import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A Material that also acts as the selection controller. Its generic transform hooks do nothing,
 * so the frame is moved with offset, transform(dx, dy, scale) or setSelectRect.
 */
@StabilityInferred(parameters = 0)
class Selector : Material {
    /**
     * Only read in the old-select branch of draw, where it gates the four button bitmaps.
     */
    private var drawIcons: Boolean = true

    fun drawIcons(b: Boolean) {
        this.drawIcons = b
    }

    /**
     * Always false, so the selector reports itself as not drawable into screenshots.
     */
    override fun canDrawForScreenShot(): Boolean {
        return false
    }

    /**
     * Set to the manager's current page by addSelection and selectMaterials, and cleared by reset.
     */
    var selectedPage: Page? = null
    /**
     * Selection bounds in image coordinates. addRect grows it, calculateSelectRect and
     * setSelectRect replace it, draw maps it to screen space, and read/writeObject persist it as
     * four ints.
     */
    private val mRect: Rect = Rect()
    /**
     * Change events are reported only when the PanelManager constructor built this instance,
     * because that constructor installs the listener.
     */
    internal val selections: MaterialList<Material> = MaterialList<Material>()
    /**
     * Replaced by the path helper's current path on every addPoint. The old-select branch of draw
     * strokes it dashed while no frame is shown.
     */
    private var mPath: Path = Path()
    /**
     * Opened on ACTION_DOWN, extended by moves and pointer events, closed on ACTION_UP. pathRect
     * and isLittleRect measure it.
     */
    private val mSelectPath: Path = Path()
    /**
     * Built exactly like mSelectPath; selectMaterials tests materials against a closed copy of
     * this one.
     */
    private val mSelectImagePath: Path = Path()
    private val mPathHelp = PathHelp(1.0f)

    /**
     * Every raw point passed to addPoint, kept until reset. drawPoint needs at least 1,
     * selectMaterials needs at least 5, and findFirstSelected uses the first.
     */
    private val mPoints: MutableList<PointF> = ArrayList<PointF>()
    /**
     * Accumulates every screen area that drawPoint invalidated since the last reset.
     */
    val pointRect: Rect = Rect()
    private var mShowRect = false
    /**
     * Taken from PanelGlobalSettings when a manager is attached. It scales SELECTED_CIRCLE into
     * the handle radius.
     */
    private var mDensity = 1.0f
    /**
     * The eight handle centres in screen coordinates from the last new-mode draw, indexed like the
     * SELECTED_EDGE_* constants. An x below 0 marks a disabled handle, which clickButton skips.
     */
    private var touchPoints: Array<FloatArray?>? = null

    /**
     * Recomputed on each new-mode draw as SELECTED_CIRCLE times density, e.g. 6 × 2 = 12 px. It
     * stays 1 until then, which also shrinks clickButton's tolerance.
     */
    var pointRadius: Float = 1f
        private set

    /**
     * -1 means no page index has been stored. See getSelectedPageIndex for when the stored value
     * is used.
     */
    private var selectedPageIndex = -1
    /**
     * Created lazily in draw, the first time the panel is in selection mode with the selector
     * visible.
     */
    private var shapeSelector: ShapeSelector? = null

    /**
     * Auto defers the choice to draw time; any other value is used as is.
     */
    var selectorMode: SelectorMode = SelectorMode.Auto
    /**
     * The mode the last draw actually used, after Auto was resolved. Until the first draw it holds
     * the initial selectorMode.
     */
    var selectorFinalMode: SelectorMode = selectorMode
        private set

    fun showRect(s: Boolean) {
        mShowRect = s
    }

    /**
     * Reports the frame-visibility flag, not whether selections is non-empty.
     */
    fun selected(): Boolean {
        return mShowRect
    }

    val iconSize: Int
        get() = PanelGlobalSettings.select_icon_width.toInt()

    /**
     * Reattaching a manager also refreshes the density used for handle sizes.
     */
    override fun setManager(panelManager: PanelManager) {
        this.panelManager = panelManager
        mDensity = PanelGlobalSettings.density
    }

    /**
     * Draws one handle: a filled circle of radius 5 dp in the given colour, then a smaller filled
     * diamond in a second colour centred on it.
     */
    private fun drawCorner(canvas: Canvas, x: Float, y: Float, color: Int) {
        val pr = Utils.dpiTopixel(panelManager?.context, 5f)
        val pt = Paint()
        // OR-ing with 0xFF000000 sets the alpha byte, so a colour passed without alpha still draws
        // opaque.
        pt.color = getColor(0xFF000000.toInt() or color)
        pt.style = PaintingStyle.Fill
        pt.isAntiAlias = true
        canvas.drawCircle(x, y, pr, pt)

        val path = Path()
        // The diamond's four corners lie pr/2 left, above, right and below the centre, half the
        // circle's radius.
        path.moveTo(x - pr / 2, y)
        path.lineTo(x, y - pr / 2)
        path.lineTo(x + pr / 2, y)
        path.lineTo(x, y + pr / 2)
        pt.color = getColor(-0x1)
        pt.style = PaintingStyle.Fill
        canvas.drawPath(path, pt)
    }

    /**
     * Used by newInstance. It installs no selection listener and registers no note listener.
     */
    constructor() : super()

    /**
     * The first instance built here adds the one global note listener.
     */
    constructor(manager: PanelManager) : super(manager) {
        this.panelManager = panelManager
        mDensity = PanelGlobalSettings.density
        // Each callback reports whether the list was non-empty before and after the change. Adding
        // the first item gives old = false and current = true; removing the last gives true and
        // false.
        selections.setOnElementChangedListener(object : MaterialList.OnElementChangedListener<Material> {
            override fun onElementAdded(oldSize: Int, e: Material) {
                NoteEventManager.handleSelectionChanged(manager, oldSize > 0, true)
            }

            override fun onElementRemoved(oldSize: Int, e: Material) {
                NoteEventManager.handleSelectionChanged(
                    manager,
                    oldSize > 0,
                    selections.size > 0
                )
            }

            override fun onElementsAdded(oldSize: Int, c: Collection<Material>?) {
                NoteEventManager.handleSelectionChanged(
                    manager,
                    oldSize > 0,
                    selections.size > 0
                )
            }

            override fun onElementsRemoved(oldSize: Int, c: Collection<Material>?) {
                NoteEventManager.handleSelectionChanged(
                    manager,
                    oldSize > 0,
                    selections.size > 0
                )
            }
        })

        // The companion flag makes only the first instance built with a manager register the
        // listener. That single listener then serves every open panel.
        if (!noteListenerAdded) {
        noteListenerAdded = true
        NoteEventManager.addOnNoteChangedListener(object : OnNoteChangedListener() {
            override fun onSelectionChanged(
                manager: PanelManager,
                old: Boolean,
                current: Boolean
            ) {
                // Runs only with more than one open panel, and only when some panel's selection
                // goes from empty to non-empty. Every other panel then drops its selection and
                // redraws the area its frame covered.
                if (PanelManager.openedPanels.size > 1) {
                    if (!old && current) {
                        for (pm in PanelManager.openedPanels) {
                            if (pm !== manager) {
                                // The rect is read before unselectAll, so the redraw uses the
                                // bounds as they were while selected.
                                val rect = pm.getSelector().selectedRect()
                                pm.unselectAll()
                                pm.reDrawWidthPadding(rect)
                            }
                        }
                    }
                }
            }
        })
        }
    }

    /**
     * Clears the gesture points and paths, the frame, page tracking and the selected items in one
     * step, ready for a new gesture.
     */
    fun reset() {
        pointRect.setEmpty()
        mPoints.clear()
        mShowRect = false
        selectedPage = null
        selectedPageIndex = -1
        mRect.setEmpty()
        mPath.rewind()
        mSelectPath.rewind()
        mSelectImagePath.rewind()
        selections.clear()
    }

    /**
     * Returns the live list itself, so later changes to the selection show through it.
     */
    fun getSelections(): List<Material> {
        return selections
    }

    /**
     * Only empties the list; mRect keeps its old bounds until calculateSelectRect or setSelectRect
     * runs.
     */
    fun clearSelections() {
        selections.clear()
    }

    /**
     * Duplicates are skipped, so mRect only grows for new items. selectedPage is still refreshed
     * even for a duplicate.
     */
    fun addSelection(m: Material) {
        if (!selections.contains(m)) {
            selections.add(m)
            addRect(m.rect())
        }
        val manager = panelManager
        if (manager != null) {
            selectedPage = manager.currentPage
        }
    }

    /**
     * The bounds are rebuilt from the remaining items, which also reapplies the minimum frame
     * size.
     */
    fun removeSelection(m: Material) {
        selections.remove(m)
        calculateSelectRect()
    }

    /**
     * Each item goes through addSelection, so duplicates are skipped and the bounds grow one item
     * at a time.
     */
    fun addSelections(ms: List<Material>) {
        for (m in ms) {
            addSelection(m)
        }
    }

    /**
     * Converting to a set makes removeAll's membership test a hash lookup. The bounds are
     * recomputed once afterwards.
     */
    fun removeSelections(ms: List<Material>) {
        selections.removeAll(ms.toSet())
        calculateSelectRect()
    }

    /**
     * 描画选择轨迹：只有1个点时画点，多个点时画虚线路径
     */
    fun drawPoint(manager: PanelManager, x: Float, y: Float) {
        // With no recorded points there is nothing to show.
        if (mPoints.size < 1) {
            return
        }

        val rect = Rect()
        var p: Paint
        if (mPoints.size == 1) {
            // With a single point, the point is drawn at (x, y). A square reaching strokeWidth
            // around it is invalidated, e.g. width 2 at (50, 50) gives 48..52.
            manager.getWorkingCanvas()?.let { it.drawPoint(x, y, mPaint!!) }
            val width = mPaint!!.strokeWidth.toInt()
            rect.set(x - width, y - width, x + width, y + width)
            manager.drawScreen(rect)
            pointRect.union(rect)
        } else {
            // A copy of the shared paint gets the dash effect, so mPaint itself stays solid.
            p = createPaint(mPaint!!)
            p.pathEffect = mDashPathEffect
            val path = mPathHelp.getPath()
            // The working canvas is cleared and the whole path redrawn, so each move shows the
            // current path alone rather than layering it over the previous frame.
            manager.getWorkingCanvas()?.let { it.clean() }
            manager.getWorkingCanvas()?.drawPath(path, p)
            // The invalidated region is the path bounds computed by the path helper, and it is
            // also added to pointRect.
            mPathHelp.pointsToRect(rect, 3f)
            pointRect.union(rect)
            manager.drawScreen(rect)
        }
    }

    /**
     * The stored index wins only in continuous fixed-page mode outside single-page view, and only
     * once it is 0 or more. Otherwise the manager's current index is used. Without a manager, the
     * stored value, possibly -1, is returned.
     */
    fun getSelectedPageIndex(): Int {
        if (panelManager != null) {
            if (panelManager!!.isContinuousFixedPages() && !panelManager!!.isSinglePageView) {
                if (selectedPageIndex >= 0) {
                    return selectedPageIndex
                }
            }
            return panelManager!!.getCurrentPageIndex()
        }
        return selectedPageIndex
    }

    fun setSelectedPageIndex(selectedPageIndex: Int) {
        this.selectedPageIndex = selectedPageIndex
    }

    /**
     * Copies the values into the inherited matrix instead of keeping a reference to the argument.
     */
    fun setShapeMatrix(shapeMatrix: ShapeMatrix) {
        this.shapeMatrix.set(shapeMatrix)
    }

    override fun draw(canvas: Canvas, shape: ShapeMatrix) {
        // draw requires an attached manager; the !! throws if none was set.
        val manager = panelManager!!

        // Nothing is drawn unless the panel is in selection mode with something selected and
        // selector drawing enabled.
        if (manager.mode == Mode.SELECTION && manager.isSelected) {
            if (!manager.isDrawSelector) return

            if (shapeSelector == null) {
                shapeSelector = ShapeSelector(manager)
            }

            // A single ShapeTool that is a Bezier, a circle or a two-point shape gets
            // ShapeSelector's own handles instead of the frame.
            if (shapeSelector != null && selections.size == 1) {
                val m = selections[0]
                if (m is ShapeTool && (m is BezierTool || m is CircleTool || m.pointSize() == 2)) {
                    shapeSelector?.draw(canvas, shape)
                    return
                }
            }

            // New-select mode draws the frame only when it is shown and at least one item is held.
            if (!manager.isOldSelect) {
                if (mShowRect && !selections.isEmpty()) {
                    val margin = 1f

                    // Maps the two corners of a copy of mRect with screen = image × scale −
                    // offset. For example, left 100 at scaleX 2 and offsetX 50 maps to 150.
                    val rect = Rect(mRect.left, mRect.top, mRect.right, mRect.bottom)
                    val matrix = Matrix()
                    matrix.setTranslate(
                        -shape.offsetX,
                        -shape.offsetY
                    )
                    matrix.preScale(shape.scaleX, shape.scaleY)
                    val point = FloatArray(2)
                    point[0] = rect.left
                    point[1] = rect.top

                    matrix.mapPoints(point)
                    rect.left = point[0]
                    rect.top = point[1]

                    point[0] = rect.right
                    point[1] = rect.bottom
                    matrix.mapPoints(point)
                    rect.right = point[0]
                    rect.bottom = point[1]

                    // The dash effect is set on the companion paint, so the change applies to
                    // every instance.
                    mRectPaint!!.pathEffect = mDashPathEffect
                    mRectPaint?.let {
                        val paint = it
                        0
                    }

                    // The outline shape depends on the manager's selected materials. A single
                    // rotated Image is outlined by its four mapped corners; everything else gets
                    // the axis-aligned rect grown by the 1 px margin.
                    val selectors = manager.getSelectedMaterials()
                    if (selectors.size == 1 && selectors[0] is Image) {
                        val image = selectors[0] as Image
                        if (image.angle == 0f) {
                            canvas.drawRect(
                                rect.left - margin,
                                rect.top - margin,
                                rect.right + margin,
                                rect.bottom + margin,
                                mRectPaint!!
                            )
                        } else {
                            // Reads exactly the first four corners returned for the image and
                            // closes them into a quadrilateral.
                            val polygon = image.getPoints(shape)
                            val path = Path()
                            var p = polygon[0]
                            path.moveTo(p.x, p.y)
                            p = polygon[1]
                            path.lineTo(p.x, p.y)
                            p = polygon[2]
                            path.lineTo(p.x, p.y)
                            p = polygon[3]
                            path.lineTo(p.x, p.y)
                            path.close()
                            canvas.drawPath(path, mRectPaint!!)
                        }
                    } else {
                        canvas.drawRect(
                            rect.left - margin,
                            rect.top - margin,
                            rect.right + margin,
                            rect.bottom + margin,
                            mRectPaint!!
                        )
                    }

                    val paint = Paint()
                    paint.isAntiAlias = true

                    val w = rect.width / 2
                    val h = rect.height / 2


                    // This local shadows the field. If the manager reports no selected materials,
                    // the frame stays but no handles are drawn.
                    val selections = manager.getSelectedMaterials()
                    if (selections.isEmpty()) {
                        return
                    }

                    pointRadius = SELECTED_CIRCLE * mDensity

                    // Auto resolves to Text for a lone MultiText and to Shape for anything else.
                    var drawMode = selectorMode
                    if (drawMode == SelectorMode.Auto) {
                        drawMode =
                            if (selections.size == 1 && selections[0] is MultiText) SelectorMode.Text else SelectorMode.Shape
                    }

                    selectorFinalMode = drawMode

                    // Stored in the field so clickButton hit-tests exactly the handles drawn here.
                    val touchPoints = getCornerPoints(rect, margin, drawMode)
                    this.touchPoints = touchPoints

                    // Text modes show a double arrow centred on the top-right handle and, when
                    // index 4 is enabled, a corner handle at bottom-right. TextWithoutScale
                    // disables index 4, so only the arrow appears.
                    if (drawMode == SelectorMode.Text || drawMode == SelectorMode.TextWithoutScale) {
                        paint.color = getColor(cornerColor)
                        paint.style = PaintingStyle.Fill
                        paint.strokeWidth = 2f

                        // Arrow half-length, truncated to an int. With radius 12, 14.4 becomes 14,
                        // giving an arrow 28 px long.
                        val len = (pointRadius * 1.2f).toInt()

                        //绘制缩放图标
                        drawBothAL(
                            canvas,
                            (rect.right + margin - len),
                            rect.top - margin,
                            rect.right + margin + len,
                            rect.top - margin,
                            paint,
                            shape,
                            pointRadius * 0.8f
                        )

                        //绘制旋转图标
                        val pr = Rect()
                        pr.set(
                            rect.right - pointRadius,
                            rect.bottom - pointRadius,
                            rect.right + pointRadius,
                            rect.bottom + pointRadius
                        ) //设置范围
                        if (touchPoints[4]!![0] >= 0f) {
                            drawCorner(canvas, touchPoints[4]!![0], touchPoints[4]!![1], cornerColor)
                        }
                    } else {
                        // Middle handles are disabled when a side is too short. For example,
                        // radius 12 and width 60 give w = 30 < 36, so the top and bottom middles
                        // (indices 1 and 5) go. The same array is stored, so clickButton ignores
                        // them too.
                        if (w < pointRadius * 3) {
                            touchPoints[1]!![0] = -1f
                            touchPoints[5]!![0] = -1f
                        }

                        // The same rule on height removes the left and right middle handles
                        // (indices 7 and 3).
                        if (h < pointRadius * 3) {
                            touchPoints[7]!![0] = -1f
                            touchPoints[3]!![0] = -1f
                        }


                        val length = touchPoints.size
                        for (t in 0..<length) {
                            // Disabled slots keep x = -1 and are skipped.
                            if (touchPoints[t]!![0] < 0f) {
                                continue
                            }

                            paint.color = getColor(-0x50506)
                            paint.style = PaintingStyle.Fill

                            val dest = Rect()
                            dest.set(
                                touchPoints[t]!![0] - pointRadius,
                                touchPoints[t]!![1] - pointRadius,
                                touchPoints[t]!![0] + pointRadius,
                                touchPoints[t]!![1] + pointRadius
                            )
                            drawCorner(canvas, touchPoints[t]!![0], touchPoints[t]!![1], cornerColor);
                        }
                    }

                    return
                }
            } else if (!mShowRect) {
                if (mPoints.size < 1) {
                    return
                }
                val rect = Rect()
                // Works on a copy, falling back to a fresh Paint when the shared one is null, so
                // the dash effect does not alter mPaint.
                val p = createPaint(mPaint ?: Paint())
                p.pathEffect = mDashPathEffect
                canvas.drawPath(mPath, p)
            } else {
                val margin = 1
                val rect = Rect(mRect.left, mRect.top, mRect.right, mRect.bottom)
                val matrix = Matrix()
                matrix.setTranslate(
                    -shape.offsetX,
                    -shape.offsetY
                )
                matrix.preScale(shape.scaleX, shape.scaleY)
                val point = FloatArray(2)
                point[0] = rect.left
                point[1] = rect.top

                matrix.mapPoints(point)
                rect.left = point[0]
                rect.top = point[1]

                point[0] = rect.right
                point[1] = rect.bottom
                matrix.mapPoints(point)
                rect.right = point[0]
                rect.bottom = point[1]

                mRectPaint!!.pathEffect = mDashPathEffect
                canvas.drawRect(
                    rect.left - margin,
                    rect.top - margin,
                    rect.right + margin,
                    rect.bottom + margin,
                    mRectPaint!!
                )

                val paint = Paint()
                paint.isAntiAlias = true

                val w = rect.width / 2
                val h = rect.height / 2
                val touchPoints = arrayOf<FloatArray?>(
                    floatArrayOf(
                        rect.left,
                        rect.top
                    ),
                    floatArrayOf(
                        rect.left + w,
                        rect.top
                    ),
                    floatArrayOf(
                        rect.right,
                        rect.top
                    ),
                    floatArrayOf(
                        rect.right,
                        rect.top + h
                    ),
                    floatArrayOf(
                        rect.right,
                        rect.bottom
                    ),
                    floatArrayOf(
                        rect.left + w,
                        rect.bottom
                    ),
                    floatArrayOf(
                        rect.left,
                        rect.bottom
                    ),
                    floatArrayOf(
                        rect.left,
                        rect.top + h
                    )
                )
                var t = 0

                while (t < 8) {
                    paint.color = getColor(-0x50506)
                    paint.style = PaintingStyle.Fill
                    canvas.drawCircle(
                        touchPoints[t]!![0],
                        touchPoints[t]!![1],
                        SELECTED_CIRCLE * mDensity,
                        paint
                    )
                    t++
                }

                // t is reused as a 10 px gap. The button bitmaps sit in a row 10 px below the
                // frame's bottom edge, starting at its left.
                t = 10
                if (drawIcons) {
                    if (mToTopBitmap != null) {
                        canvas.drawBitmap(
                            mToTopBitmap!!,
                            rect.left,
                            rect.bottom + t,
                            mPaint
                        )
                    }

                    if (mToBottomBitmap != null) {
                        // Each later button's x adds widths of other bitmaps with !!, so those
                        // bitmaps must be loaded whenever a later one is.
                        canvas.drawBitmap(
                            mToBottomBitmap!!,
                            rect.left + mToTopBitmap!!.width + t,
                            rect.bottom + t,
                            mPaint
                        )
                    }

                    if (mPasteBitmap != null) {
                        canvas.drawBitmap(
                            mPasteBitmap!!,
                            rect.left + mToTopBitmap!!.width + mDeleteBitmap!!.width + t + t,
                            rect.bottom + t,
                            mPaint
                        )
                    }

                    if (mDeleteBitmap != null) {
                        canvas.drawBitmap(
                            mDeleteBitmap!!,
                            (rect.left + mPasteBitmap!!.width + mToTopBitmap!!.width + mDeleteBitmap!!.width + t + t
                                    + t),
                            rect.bottom + t,
                            mPaint
                        )
                    }
                }
            }
        }
    }

    //根据类型获取八个控制点坐标，不可用的点为 -1
    private fun getCornerPoints(rect: Rect, margin: Float, mode: SelectorMode): Array<FloatArray?> {
        // Slots run clockwise from top-left: 0 top-left, 1 top, 2 top-right, 3 right, 4
        // bottom-right, 5 bottom, 6 bottom-left, 7 left, matching SELECTED_EDGE_*. Corners are
        // pushed outward by margin.
        when (mode) {
            // Text enables only top-right (2) and bottom-right (4).
            SelectorMode.Text -> return arrayOf<FloatArray?>(
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.right + margin, rect.top - margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.right + margin, rect.bottom + margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f)
            )

            // Shape enables all eight handles; the midpoints sit at the centre of each padded
            // edge.
            SelectorMode.Shape -> {
                val w = rect.width / 2
                val h = rect.height / 2

                return arrayOf<FloatArray?>(
                    floatArrayOf(rect.left - margin, rect.top - margin),
                    floatArrayOf(rect.left + w, rect.top - margin),
                    floatArrayOf(rect.right + margin, rect.top - margin),

                    floatArrayOf(rect.right + margin, rect.top + h),

                    floatArrayOf(rect.right + margin, rect.bottom + margin),
                    floatArrayOf(rect.left + w, rect.bottom + margin),
                    floatArrayOf(rect.left - margin, rect.bottom + margin),

                    floatArrayOf(rect.left - margin, rect.top + h)
                )
            }

            // TextWithoutScale keeps only the top-right handle.
            SelectorMode.TextWithoutScale -> return arrayOf<FloatArray?>(
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.right + margin, rect.top - margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f)
            )

            // ShapeScaleProportional keeps only the four corners, so every drag point touches two
            // edges.
            SelectorMode.ShapeScaleProportional -> return arrayOf<FloatArray?>(
                floatArrayOf(rect.left - margin, rect.top - margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.right + margin, rect.top - margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.right + margin, rect.bottom + margin),
                floatArrayOf(-1f, -1f),
                floatArrayOf(rect.left - margin, rect.bottom + margin),
                floatArrayOf(-1f, -1f)
            )

            else -> return arrayOf<FloatArray?>(
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f),
                floatArrayOf(-1f, -1f)
            )
        }
    }

    /**
     * In old-select mode this is one button width plus BUTTON_MARGIN, e.g. 48 + 10 = 58, and it
     * requires mToBottomBitmap to be loaded. Otherwise it is 0.
     */
    val margin: Int
        get() = if (panelManager != null && panelManager!!.isOldSelect) mToBottomBitmap!!.width + BUTTON_MARGIN else 0

    /**
     * Returns a BUTTON_* code or an OR of EDGE_* bits for a screen point. With no manager, or no
     * match, it returns BUTTON_NC.
     */
    fun clickButton(x: Float, y: Float): Int {
        val manager = panelManager ?: return BUTTON_NC

        // Old mode tests the four-button row below the frame before any edge, so a tap on a button
        // wins. Every button is sized like mToBottomBitmap. With left 100, width 40 and gap 10,
        // the buttons span 100–140, 150–190, 200–240 and 250–290.
        if (manager.isOldSelect) {
            val r = Rect()

            val MARGIN = BUTTON_MARGIN.toFloat()

            val rLeft = manager.toScreenPosX(mRect.left)
            val rRight = manager.toScreenPosX(mRect.right)
            val rTop = manager.toScreenPosY(mRect.top)
            val rBottom = manager.toScreenPosY(mRect.bottom)

            val left = rLeft
            val top = rBottom + MARGIN
            val bw = mToBottomBitmap!!.width
            val bh = mToBottomBitmap!!.height

            r.set(left, top, left + bw, top + bh)
            if (r.contains(x, y)) {
                return BUTTON_TO_TOP
            }

            r.set(left + bw + MARGIN, top, left + bw + MARGIN + bw, top + bh)
            if (r.contains(x, y)) {
                return BUTTON_TO_BOTTOM
            }

            r.set(left + bw + MARGIN + bw + MARGIN, top, left + bw + MARGIN + bw + MARGIN + bw, top + bh)
            if (r.contains(x, y)) {
                return BUTTON_PASTE
            }

            r.set(left + bw + MARGIN + bw + MARGIN + bw + MARGIN, top, left + bw + MARGIN + bw + MARGIN + bw + MARGIN + bw, top + bh)
            if (r.contains(x, y)) {
                return BUTTON_DELETE
            }

            // On pads the tolerance is 1 px. Elsewhere it is 13 plus 13 dp in pixels, e.g. 13 + 26
            // = 39 at density 2.
            val edgeMargin =
                if ((PaintView.isPad())) 1.0f else (EDGE_MARGIN + Utils.dpiTopixel(
                    manager.context,
                    EDGE_MARGIN.toFloat()
                ))

            var ret = 0

            // Each edge is checked on one axis only, so any y near the left line counts, even
            // beyond the frame. Near the top-left corner the result is EDGE_LEFT or EDGE_TOP =
            // 384.
            if (abs((x - rLeft).toDouble()) < edgeMargin) {
                ret = ret or EDGE_LEFT
            }

            if (abs((x - rRight).toDouble()) < edgeMargin) {
                ret = ret or EDGE_RIGHT
            }

            if (abs((y - rTop).toDouble()) < edgeMargin) {
                ret = ret or EDGE_TOP
            }

            if (abs((y - rBottom).toDouble()) < edgeMargin) {
                ret = ret or EDGE_BOTTOM
            }

            if (ret == 0) {
                ret = BUTTON_NC
            }

            return ret
        } else {
            // New mode checks a square of half-size pointRadius + 1 dp around each enabled handle.
            // The first match in slot order wins. Without a prior draw, touchPoints is null and
            // nothing matches.
            val edgeMargin = pointRadius + Utils.dpiTopixel(manager.context, 1.0f)

            if (touchPoints == null) return BUTTON_NC

            for ((i, point) in touchPoints!!.withIndex()) {
                val px = point?.getOrNull(0)
                val py = point?.getOrNull(1)

                if (px == null || py == null) continue
                if (px < 0) continue

                if (abs((x - px).toDouble()) < edgeMargin) {
                    if (abs((y - py).toDouble()) < edgeMargin) {
                        when (i) {
                            SELECTED_EDGE_LEFT_TOP -> return EDGE_LEFT or EDGE_TOP
                            SELECTED_EDGE_TOP -> return EDGE_TOP
                            SELECTED_EDGE_RIGHT_TOP -> return EDGE_RIGHT or EDGE_TOP
                            SELECTED_EDGE_RIGHT -> return EDGE_RIGHT
                            SELECTED_EDGE_RIGHT_BOTTOM -> return EDGE_RIGHT or EDGE_BOTTOM
                            SELECTED_EDGE_BOTTOM -> return EDGE_BOTTOM
                            SELECTED_EDGE_LEFT_BOTTOM -> return EDGE_LEFT or EDGE_BOTTOM
                            SELECTED_EDGE_LEFT -> return EDGE_LEFT
                        }
                    }
                }
            }

            return BUTTON_NC
        }
    }

    /**
     * Width of the old-mode button row: each bitmap's width in image units plus BUTTON_MARGIN
     * converted from dp, times 4. For example, 40 px at scale 2 with 20 px margin gives (20 + 20)
     * × 4 = 160. Outside old mode it is 0.
     */
    val minWidth: Float
        get() {
            val manager = panelManager
            if (manager != null && manager.isOldSelect) {
                val margin = BUTTON_MARGIN
                val w = (mToBottomBitmap!!.width / manager.scale).toInt()
                return (w + Utils.dpiTopixel(manager.context, margin.toFloat())) * BUTTON_COUNT.toFloat()
            }

            return 0f
        }


    /**
     * Returns a fresh copy of the selection bounds, so callers cannot change mRect through it.
     */
    override fun rect(): Rect {
        var h = 0f
        var w = 0f
        val margin = 0f
        val manager = panelManager
        if (manager != null && manager.isOldSelect) {
            h = (mToBottomBitmap!!.height / manager.scale)
            w = (mToBottomBitmap!!.width / manager.scale)
            w = (w + Utils.dpiTopixel(manager.context, BUTTON_MARGIN.toFloat())) * BUTTON_COUNT.toFloat()
        }

        return Rect(selectedRect())
    }

    /**
     * All four transform hooks are empty, so transforms applied to materials never move mRect.
     */
    override fun transform(matrix: Matrix) {
    }

    override fun transform(shapeMatrix: ShapeMatrix) {
    }

    override fun doTransform(shapeMatrix: ShapeMatrix) {
    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {
    }

    /**
     * The path helper sees every point, but the two selection paths are only extended while a
     * manager is attached.
     */
    fun addPoint(x: Float, y: Float, event: PanelEvent) {
        val action = event.actionMasked
        mPoints.add(PointF(x, y))
        if (mPoints.isEmpty()) {
            mPath.rewind()
        }
        mPathHelp.onTouch(x, y, action)
        mPath = mPathHelp.getPath()

        mPath = mPathHelp.getPath()
        val manager = panelManager ?: return

        // DOWN starts a new contour, moves and pointer changes extend it, and UP closes it. Only
        // reset rewinds these paths, so a second gesture without a reset adds another contour.
        if (action == PanelEvent.ACTION_DOWN) {
            mSelectPath.moveTo(x, y)
            mSelectImagePath.moveTo(x, y)
        } else if (action == PanelEvent.ACTION_POINTER_DOWN || action == PanelEvent.ACTION_POINTER_UP || action == PanelEvent.ACTION_MOVE) {
            mSelectPath.lineTo(x, y)
            mSelectImagePath.lineTo(x, y)
        } else if (action == PanelEvent.ACTION_UP) {
            mSelectPath.lineTo(x, y)
            mSelectPath.close()

            mSelectImagePath.lineTo(x, y)
            mSelectImagePath.close()
        }
    }

    /**
     * Returns a copy; changing it does not affect mRect.
     */
    fun selectedRect(): Rect {
        return Rect(mRect.left, mRect.top, mRect.right, mRect.bottom)
    }

    /**
     * Stores the bounds as given, with no minimum size.
     */
    fun setSelectRect(left: Float, top: Float, right: Float, bottom: Float) {
        mRect.set(left, top, right, bottom)
    }

    /**
     * For a non-empty rect with a manager, each side shorter than 25 dp (converted to image units)
     * is widened equally on both ends. With a 50-unit minimum, width 20 gains 15 per side. The
     * caller's rect is modified in place; an empty rect is stored unchanged.
     */
    fun setSelectRect(r: Rect) {
        var minSize = 50f

        val manager = panelManager
        if (!r.isEmpty && manager != null) {
            minSize = Utils.dpiTopixel(manager.context, 25f)
            minSize = manager.toImageWidth(minSize.toFloat())

            if (r.width < minSize) {
                val aw = ((minSize - r.width) / 2)
                r.left = r.left - aw
                r.right = r.right + aw
            }

            if (r.height < minSize) {
                val aw = ((minSize - r.height) / 2)
                r.top = r.top - aw
                r.bottom = r.bottom + aw
            }
        }

        mRect.set(r)
    }

    /**
     * Grows the bounds to include rect; a null argument throws.
     */
    protected fun addRect(rect: Rect?) {
        mRect.union(rect!!)
    }

    /**
     * Maps both corners by p × scale + d. For example, left 10 with scale 2 and dx 5 becomes 25.
     */
    fun transform(dx: Int, dy: Int, scale: Float) {
        val matrix = Matrix()
        matrix.setTranslate(dx.toFloat(), dy.toFloat())
        matrix.preScale(scale, scale)
        val point = FloatArray(2)

        point[0] = mRect.left
        point[1] = mRect.top
        matrix.mapPoints(point)
        mRect.left = point[0]
        mRect.top = point[1]

        point[0] = mRect.right
        point[1] = mRect.bottom
        matrix.mapPoints(point)
        mRect.right = point[0]
        mRect.bottom = point[1]
    }

    fun offset(dx: Float, dy: Float) {
        mRect.offset(dx, dy)
    }

    /**
     * Closes a copy so the live gesture path stays open for further points.
     */
    val pathRect: Rect
        get() {
            val bound = Rect()
            val path = Path.createFrom(mSelectPath)
            path.close()

            path.computeBounds(bound, true)

            return bound
        }

    /**
     * True when the gesture's bounds are under 5 dp in both directions (10 px at density 2), i.e.
     * the gesture was effectively a tap. The bound is logged through XLog.error.
     */
    fun isLittleRect(manager: PanelManager): Boolean {
        val rectF = Rect()
        val path = Path.createFrom(mSelectPath)
        path.close()

        path.computeBounds(rectF, true)

        val bound = Rect()
        bound.set(rectF)

        XLog.error("select bound1111 $bound")

        val minDistance = Utils.dpiTopixel(manager.context, 5f)
        return (bound.width < minDistance && bound.height < minDistance)
    }

    /**
     * Returns page index → newly enclosed materials. The map is empty when there are fewer than 5
     * points, the bounds are under 2 dp in both directions, or there is no current page. The
     * manager must not be null.
     */
    fun selectMaterials(manager: PanelManager?): MutableMap<Int, MutableList<Material>> {
        val pageSelects: HashMap<Int, MutableList<Material>> = HashMap()
        val selecteds: MutableList<Material> = ArrayList()

        val rectF = Rect()
        val size = mPoints.size
        if (size < 5) {
            return pageSelects
        }

        val path = Path.createFrom(mSelectImagePath)
        path.close()

        path.computeBounds(rectF, true)

        val bound = Rect(rectF)

        val minDistance = Utils.dpiTopixel(manager!!.context, 2f)
        if (bound.width < minDistance && bound.height < minDistance) {
            return pageSelects
        }

        val currentPage = manager.currentPage
        if (currentPage == null) {
            return pageSelects
        }
        val currentPage1: Page = currentPage
        val currentPageIndex = manager.getCurrentPageIndex()
        // In single-page view or non-fixed-page mode, all of the manager's materials are checked.
        // The result is stored under the current index even when the list is empty.
        if (manager.isSinglePageView || !manager.isFixedPageMode) {
            for (m in manager.materialManager.getMaterials()) {
                if (m.isSelected()) {
                    continue
                }

                // CanNotSelect skips the material, and Ignore or Pending fall back to
                // manager.canBeSelected. Any other state goes straight to the region test.
                val selectCheckState = canInRegionSelectForPlugin(
                    manager,
                    currentPage1,
                    manager.getCurrentLayerIndex(),
                    m
                )

                if (selectCheckState == SelectState.CanNotSelect) {
                    continue
                } else if (selectCheckState == SelectState.Ignore || selectCheckState == SelectState.Pending) {
                    if (!manager.canBeSelected(m)) {
                        continue
                    }
                }

                if (m.isInRegion(manager, path)) {
                    selecteds.add(m)
                }
            }

            pageSelects[currentPageIndex] = selecteds
        } else {
            manager.iterateContinuousPages(
                manager.getCurrentPageIndex(),
                true,
                manager.shapeMatrix,
                true,
                true
            ) { page: Page, sm: ShapeMatrix, pageIndex: Int ->
                val selects: MutableList<Material> = ArrayList()

                for (m in page.getCurrentLayerMaterials()) {
                    if (m.isSelected()) {
                        continue
                    }

                    val selectCheckState = canInRegionSelectForPlugin(
                        manager,
                        page,
                        manager.getCurrentLayerIndex(),
                        m
                    )

                    if (selectCheckState == SelectState.CanNotSelect) {
                        continue
                    } else if (selectCheckState == SelectState.Ignore || selectCheckState == SelectState.Pending) {
                        if (!manager.canBeSelected(m)) {
                            continue
                        }
                    }

                    // The manager's matrix is swapped to the page's matrix for the region test and
                    // then restored from a copy. Without the copy, set would overwrite the saved
                    // values.
                    val backup: ShapeMatrix = ShapeMatrix(manager.shapeMatrix)
                    manager.shapeMatrix.set(sm)

                    if (m.isInRegion(manager, path)) {
                        selects.add(m)
                    }

                    manager.shapeMatrix.set(backup)
                }

                if (!selects.isEmpty()) {
                    pageSelects[pageIndex] = selects
                }

                false
            }
        }

        selectedPage = manager.currentPage

        return pageSelects
    }

    /**
     * Delegates are asked in order, and the first answer other than Ignore decides. When there are
     * no delegates, or all ignore, the result is Ignore.
     */
    private fun canInRegionSelectForPlugin(
        manager: PanelManager,
        page: Page?,
        layerIndex: Int,
        material: Material
    ): SelectState {
        for (delegate in PanelPluginManager.getPanelSelectDelegates()) {
            val state = delegate.canSelectedInRegion(manager, page, layerIndex, material)
            if (state != SelectState.Ignore) {
                return state
            }
        }

        return SelectState.Ignore
    }

    /**
     * Looks up the material under the gesture's first point; with no points it returns null.
     */
    fun findFirstSelected(manager: PanelManager, pageIndex: Int): Material? {
        if (mPoints.size < 1) {
            return null
        }

        return PanelUtils.findSelected(manager, pageIndex, mPoints[0])
    }

    /**
     * After the superclass data come 1 flag byte and then four 4-byte ints: left, top, right,
     * bottom. Only the flag read and the final int read have their byte counts checked.
     */
    @Throws(Exception::class)
    override fun readObject(input: NoteInput): Boolean {
        var buf = ByteArray(1)
        var ret: Int

        if (!super.readObject(input)) {
            return false
        }

        ret = input.read(buf)
        if (ret != 1) {
            XLog.error("Selector: read boolean failed")
            return false
        }

        // Any byte other than 1 reads as hidden.
        mShowRect = (buf[0] == (1).toByte())
        buf = ByteArray(4)
        ret = input.read(buf)
        mRect.left = Utils.byteArrayToInt(buf).toFloat()
        ret = input.read(buf)
        mRect.top = Utils.byteArrayToInt(buf).toFloat()
        ret = input.read(buf)
        mRect.right = Utils.byteArrayToInt(buf).toFloat()
        ret = input.read(buf)
        if (ret != 4) {
            XLog.error("Selector: read rect failed")
            return false
        }
        mRect.bottom = Utils.byteArrayToInt(buf).toFloat()
        return true
    }

    /**
     * The manager argument is not used; the copy is a bare Selector with no listeners installed.
     */
    override fun newInstance(manager: PanelManager): Material {
        return Selector()
    }

    @Throws(Exception::class)
    override fun writeObject(output: NoteOutput): Boolean {
        if (!super.writeObject(output)) {
            return false
        }

        // Field order must match readObject. Each bound is converted with toInt, so 10.7 is stored
        // as 10.
        output.write(if (mShowRect) 1 else 0)
        output.write(Utils.intToByteArray(mRect.left.toInt()))
        output.write(Utils.intToByteArray(mRect.top.toInt()))
        output.write(Utils.intToByteArray(mRect.right.toInt()))
        output.write(Utils.intToByteArray(mRect.bottom.toInt()))
        return true
    }

    /**
     * Unions each item's selectionRect, not rect(), then applies setSelectRect's minimum size.
     * With no selections, r never receives a union.
     */
    fun calculateSelectRect() {
        val r = Rect()
        for (m in getSelections()) {
            r.union(m.selectionRect())
        }
        setSelectRect(r)
    }

    /**
     * Draws a double-headed arrow from (sx, sy) to (ex, ey). Each head has half-base L = distance
     * and height H = 0.8 × distance. For distance 8: H = 6.4, side ≈ 10.25, half-angle ≈ 51.3°.
     * The shaft joins the midpoints of the two heads' bases with a 4 dp stroke.
     */
    fun drawBothAL(
        canvas: Canvas,
        sx: Float,
        sy: Float,
        ex: Float,
        ey: Float,
        paint: Paint,
        shape: ShapeMatrix?,
        distance: Float
    ) {
        var x = 0
        var y = 0
        var x1 = 0
        var y1 = 0
        val H: Double = distance * 0.8 // 箭头高度
        val L: Double = distance.toDouble() // 底边的一半
        var w = 4.0f
        val m = panelManager
        if (m != null) {
            w = Utils.dpiTopixel(m.context, 4.0f)
        }

        val awrad = atan((L / H)); // 箭头角度
        val arraow_len = sqrt(L * L + H * H); // 箭头的长度
        // Rotating the shaft direction by ±awrad and rescaling it to the side length gives offsets
        // that, subtracted from the tip, locate the two base corners.
        var arrXY_1 = rotateVec(ex - sx, ey - sy, awrad, true, arraow_len)
        var arrXY_2 = rotateVec(ex - sx, ey - sy, -awrad, true, arraow_len)
        var x_3 = ex - arrXY_1[0] // (x3,y3)是第一端点
        var y_3 = ey - arrXY_1[1]
        var x_4 = ex - arrXY_2[0] // (x4,y4)是第二端点
        var y_4 = ey - arrXY_2[1]

        // Base corners are truncated to whole pixels before the path is built.
        var X3 = x_3.toInt()
        var Y3 = y_3.toInt()
        var X4 = x_4.toInt()
        var Y4 = y_4.toInt()
        var triangle = Path()
        // 画箭头的一半
        triangle.moveTo(ex, ey)
        triangle.lineTo(X3.toFloat(), Y3.toFloat())
        // 画箭头的另一半
        triangle.lineTo(X4.toFloat(), Y4.toFloat())
        // The midpoint of this head's base becomes the shaft's end, so the line stops where the
        // head begins.
        x = ((X4 + X3) / 2)
        y = ((Y4 + Y3) / 2)
        triangle.close()
        val t1 = Path.createFrom(triangle)

        // The same construction with the direction reversed builds the head at the start point.
        arrXY_1 = rotateVec(sx - ex, sy - ey, awrad, true, arraow_len)
        arrXY_2 = rotateVec(sx - ex, sy - ey, -awrad, true, arraow_len)
        x_3 = sx - arrXY_1[0] // (x3,y3)是第一端点
        y_3 = sy - arrXY_1[1]
        x_4 = sx - arrXY_2[0] // (x4,y4)是第二端点
        y_4 = sy - arrXY_2[1]

        X3 = x_3.toInt()
        Y3 = y_3.toInt()
        X4 = x_4.toInt()
        Y4 = y_4.toInt()
        triangle = Path()
        // 画箭头的一半
        triangle.moveTo(sx, sy)
        triangle.lineTo(X3.toFloat(), Y3.toFloat())
        // 画箭头的另一半
        triangle.lineTo(X4.toFloat(), Y4.toFloat())
        x1 = (X4 + X3) / 2
        y1 = (Y4 + Y3) / 2
        triangle.close()

        // The start head, the shaft and the end head are drawn in turn, and the stroke width is
        // reset to 1 for each head. The paint is left at width 1 afterwards.
        paint.strokeWidth = 1f;
        canvas.drawPath(triangle, paint)
        paint.strokeWidth = w;
        canvas.drawLine(x1.toFloat(), y1.toFloat(), x.toFloat(), y.toFloat(), paint)
        paint.strokeWidth = 1f;
        canvas.drawPath(t1, paint)
    }

    // 旋转向量，isChLen 为真时缩放到 newLen 长度
    fun rotateVec(px: Float, py: Float, ang: Double, isChLen: Boolean, newLen: Double): DoubleArray {
        // When isChLen is false the rotation is discarded and [0, 0] is returned. A zero-length
        // input makes d = 0 and the components NaN.
        val rotated = DoubleArray(2)
        var vx = (px * cos(ang) - py * sin(ang))
        var vy = (px * sin(ang) + py * cos(ang))
        if (isChLen) {
            val d = sqrt((vx * vx + vy * vy)).toDouble()
            vx = vx / d * newLen
            vy = vy / d * newLen
            rotated[0] = vx
            rotated[1] = vy
        }
        return rotated
    }

    companion object {
        //点
        const val SELECTED_CIRCLE: Float = 6f // The circle.
        /**
         * Slot indices into the handle array; clickButton converts each one to its EDGE_* mask.
         */
        private const val SELECTED_EDGE_LEFT_TOP = 0
        private const val SELECTED_EDGE_TOP = 1
        private const val SELECTED_EDGE_RIGHT_TOP = 2
        private const val SELECTED_EDGE_RIGHT = 3
        private const val SELECTED_EDGE_RIGHT_BOTTOM = 4
        private const val SELECTED_EDGE_BOTTOM = 5
        private const val SELECTED_EDGE_LEFT_BOTTOM = 6
        private const val SELECTED_EDGE_LEFT = 7

        /**
         * 选择框线
         */
        var lineColor: Int = -0x299c9
        /**
         * Shared by all selectors. mPaint is a round-capped 2 px stroke used for the gesture path
         * and points, and mRectPaint is the frame paint copied from it.
         */
        private var mPaint: Paint?
        private var mRectPaint: Paint?

        /**
         * 角点颜色
         */
        var cornerColor: Int = -0x299c9

        /**
         * Built in init from mPaint's width: intervals [2, 3, 2, 3] with phase 1, i.e. 2 px dashes
         * and 3 px gaps.
         */
        private var mDashPathEffect: PathEffect? = null

        /**
         * Set by the first manager-bound constructor so the cross-panel listener is registered
         * once per process.
         */
        private var noteListenerAdded = false

        /**
         * Order matters here: mRectPaint copies mPaint only after mPaint is configured, and the
         * dash lengths come from mPaint's stroke width.
         */
        init {
            mPaint = Paint()
            mPaint!!.color = getColor(PanelGlobalSettings.primaryColor)
            mPaint!!.isAntiAlias = true
            mPaint!!.strokeCap = StrokeCap.Round
            mPaint!!.colorFilter = null
            mPaint!!.strokeWidth = 2f
            mPaint!!.style = PaintingStyle.Stroke

            mRectPaint = createPaint(mPaint!!)

            mRectPaint!!.style = PaintingStyle.Stroke

            mRectPaint!!.color = getColor(PanelGlobalSettings.primaryColor)

            val DASH_MARGIN = 1.5f
            val margin = mPaint!!.strokeWidth
            val fs = floatArrayOf(
                margin,
                margin * DASH_MARGIN, margin,
                margin * DASH_MARGIN
            )
            mDashPathEffect = PathEffect.dashPathEffect(fs, 1f)
        }

        /**
         * Updates both the gesture paint and lineColor; setSelectorRectColor changes only the
         * frame paint.
         */
        fun setSelectorLineColor(color: Int) {
            mPaint!!.color = getColor(color)
            lineColor = color
        }

        fun setSelectorRectColor(color: Int) {
            mRectPaint!!.color = getColor(color)
        }

        /**
         * EDGE_* bits are 128, 256, 512 and 1024. Any combination lies between 128 and 1920, above
         * EDGE_MIN (127) and below EDGE_MAX (2048).
         */
        const val EDGE_MIN = 127

        const val EDGE_LEFT = 1 shl 7
        const val EDGE_TOP = 1 shl 8
        const val EDGE_RIGHT = 1 shl 9
        const val EDGE_BOTTOM = 1 shl 10

        const val EDGE_MAX = 1 shl 11

        /**
         * Button codes run from -1 to 6, plus 99, all below EDGE_MIN. clickButton itself only
         * returns NC, TO_TOP, TO_BOTTOM, PASTE, DELETE or edge masks.
         */
        const val BUTTON_NC: Int = -1
        const val BUTTON_TO_TOP: Int = 1
        const val BUTTON_TO_BOTTOM: Int = 2
        const val BUTTON_DELETE: Int = 3
        const val BUTTON_PASTE: Int = 4
        const val BUTTON_SET_COLOR: Int = 5
        const val BUTTON_FILL_COLOR: Int = 6
        const val BUTTON_MAX: Int = 99

        /**
         * Gap between old-mode buttons and below the frame in clickButton; minWidth converts it
         * from dp.
         */
        private const val BUTTON_MARGIN = 10
        /**
         * clickButton adds it both as a raw pixel count and converted from dp.
         */
        const val EDGE_MARGIN = 13

        const val BUTTON_COUNT: Int = 4

        protected const val ARROW_HEIGHT = 2.0 // 箭头高度
        protected const val ARROW_HALT = 2.0

        //线宽
        protected const val LINE_WIDTH = 4

        /**
         * Old-mode button images shared by all instances. draw skips null ones, but clickButton,
         * margin, minWidth and rect read mToBottomBitmap with !! in old-select mode.
         */
        private var mToTopBitmap: ImageBitmap? = null
        private var mToBottomBitmap: ImageBitmap? = null
        private var mDeleteBitmap: ImageBitmap? = null
        private var mPasteBitmap: ImageBitmap? = null
    }
}
