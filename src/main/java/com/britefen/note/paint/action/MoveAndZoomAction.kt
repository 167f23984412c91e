/*
 * Moves, scales and rotates the current selection on the drawing panel, and records the result as
 * an undoable action. A touch-down runs preHandle, which hides the selected materials, redraws the
 * page without them, renders them once into a shared snapshot bitmap and shows that bitmap on the
 * working canvas. Each later move runs handleTransform, which snaps the transform to nearby
 * objects and redraws the snapshot at the transformed rectangle with dashed alignment guides. The
 * up event applies the transform to every selected material and registers the action. The
 * companion fields hold this state between events, so preHandle must run before handleTransform;
 * undo and redo reverse or reapply the stored matrix and then move materials that now fit another
 * page into that page's layer.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.input.pointer.PointerEventType

import com.britefen.note.paint.Rect
import com.britefen.note.paint.mapRect
import com.britefen.note.paint.postScale
import com.britefen.note.paint.postTranslate
import com.britefen.note.paint.core.findSuitPage
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PageLayer
import com.britefen.note.paint.core.PanelDataHelp
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.Status
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.PanelOverPagesDelegate
import com.obtenor.paint.core.PanelOverPagesDelegate.MaterialInfo
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PanelSelectDelegate

import kotlin.math.abs
import kotlin.math.atan2

/**
 * Action for one move/zoom gesture. Its instance fields keep the accumulated gesture matrix and
 * any cross-page move, and they are used by undo, redo and serialization; the companion keeps the
 * live drag state that is shared across calls.
 */
class MoveAndZoomAction(panelManager: PanelManager) : Action(null) {

    /**
     * Materials moved between pages by moveMaterialWithPage. When this list is non-empty, undo and
     * redo take their page-move branch instead of the page-fitting branch.
     */
    var changeMaterials: MutableList<Material?>? = ArrayList()

    var changeMaterialIndex: MutableList<Int?> = ArrayList()

    /**
     * Translation in image units between offsetFromPage and offsetToPage. Undo reverses it before
     * mShapeMatrix, and redo applies it after mShapeMatrix, so the two steps stay mirrored.
     */
    var offsetShapeMatrix: ShapeMatrix = ShapeMatrix()

    /**
     * Source page of a moveMaterialWithPage move. Undo and redo do nothing in the page-move branch
     * unless this and offsetToPage are both set.
     */
    var offsetFromPage: Page? = null

    var offsetToPage: Page? = null

    /**
     * Layer index taken at touch-down from getCurrentLayerIndex. undo, redo and toOverPageInfo
     * look for materials only in this layer of each page.
     */
    var actionLayerIndex: Int = 0

    /**
     * Set while a pinch is running. onTouch then skips the pointer-delta translation and passes
     * mShapeMatrix unchanged to handleTransform. The up procedure also counts this flag as a scale
     * modification. It is reset on every down.
     */
    @JvmField
    var mScaleGestureInProgress: Boolean = false

    private var mMoveX = 0f
    private var mMoveY = 0f

    var isScaleGestureEnabled: Boolean = true
    /**
     * Image-space position of the touch-down. Every move measures its offset from this point
     * rather than from the previous event, so mShapeMatrix always holds the total displacement
     * since the down.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Transform accumulated for this gesture. handleTransform snaps it in place, the up procedure
     * applies it to the materials, undo reverses it, and it is serialized after the base action
     * data.
     */
    private val mShapeMatrix: ShapeMatrix
    private var doScale = true
    /**
     * Selector rectangle captured at touch-down. It is passed as the base to handleTransform and
     * used as the pivot rectangle of a recorded RotateAction.
     */
    private val mBaseRect: Rect = Rect()
    /**
     * Angle of the line between the two pointers when the second pointer went down. Image rotation
     * is measured relative to this angle.
     */
    private var downAngle = 0f
    /**
     * Image angle when rotation took over. It is restored before the final doTransform, so the
     * whole rotation is applied once through a matrix.
     */
    private var backupImageAngle = 0f
    /**
     * Becomes true once a two-finger twist on a single selected Image has changed angle by more
     * than 12 degrees. After that the twist rotates the image instead of only being watched.
     */
    private var handleRotationImage = false

    /**
     * Keeps the long-press drag check armed. It is enabled at down only when the event has a
     * device, and it is switched off for good as soon as the press moves, leaves the selection or
     * runs too long.
     */
    private var checkDrag = true
    private var downX = 0f
    private var downY = 0f
    /**
     * A value of -1 means not computed yet. At the first down it is set to 5 dp converted to
     * pixels.
     */
    private var maxDragDistance = -1f

    /**
     * Copies the density into the companion, because the static helpers use it to size the
     * selector padding.
     */
    init {
        this.mShapeMatrix = ShapeMatrix()
        setManager(panelManager)
        Companion.mDensity = PanelGlobalSettings.density
    }


    /**
     * This state is shared by every instance, so only one selection gesture can be handled at a
     * time.
     */
    companion object {

        private val penPath = ArrayList<CombPath>()
        /**
         * Screen area covered by the previous frame. It is united with the new selection
         * rectangle, so the old position is included in the next repaint.
         */
        private val lastRect = Rect()
        /**
         * Selector rectangle in image coordinates, captured in preHandle. Every move maps this
         * fixed rectangle through the gesture matrix, and the drag check hit-tests against it.
         */
        private var selecteRect = Rect()

        private val bgPath = ArrayList<CombPath>()

        /**
         * Screen-resolution snapshot of the selected materials made in preHandle. During moves it
         * is stretched into the transformed rectangle instead of redrawing each material; it can
         * be null or recycled.
         */
        private var mSelectedBitmap: ImageBitmap? = null
        private var mDensity = 1.0f

        private var mBaseMaterial: MutableList<Material?>? = null

        /**
         * Copy of the selection taken in preHandle. Every later step, including the up commit,
         * transforms and validates this list rather than querying the manager again.
         */
        @JvmField
        val mSelectedMaterial: MutableList<Material> = ArrayList()

        private var mSelectedIndex: MutableList<Int?>? = null
        /**
         * Copy of the gesture matrix after any snapping applied in handleTransform.
         */
        private val mLastShapeMatrix: ShapeMatrix = ShapeMatrix()
        /**
         * selecteRect grown by the same selector padding that preHandle applies.
         */
        private val mLastSelectRect: Rect = Rect()

        /**
         * Listener that is detached from the manager and cleared when a gesture is committed.
         */
        @JvmField
        var mOnElementChangedListener: MaterialList.OnElementChangedListener<Material>? = null

        /**
         * True from preHandle or handleTransform until the up procedure finishes.
         */
        @JvmField
        var mHandling: Boolean = false

        /**
         * Taken from isSlowDraw. When true, manager.busy is held during preHandle and the up
         * commit runs on a new thread.
         */
        private var slow = false
        /**
         * Set by preHandle and cleared by the first move frame that reaches the working canvas.
         */
        private var afterPreHandle = false


        fun release() {
        }

        /**
         * Returns the current snapshot, which may be null or already recycled.
         */
        fun getSelectedBitmap(): ImageBitmap? {
            return mSelectedBitmap
        }

        fun freeStatus() {
        }


        /**
         * Prepares a gesture: copies the selection, redraws the background without it, captures
         * the snapshot and paints it in place. It returns early without a snapshot if the
         * selection has zero screen size or the bitmap cannot be allocated. handleTransform
         * depends on the state left here.
         */
        fun preHandle(manager: PanelManager, touchAction: PointerEventType) {
            var selectedPage: Page? = null
            afterPreHandle = true
            slow = manager.isSlowDraw()
            if (slow) {
                manager.busy = true
            }
            mHandling = true

            penPath.clear()
            mSelectedMaterial.clear()

            var rebuild = true
            var selected = manager.getSelectedMaterials()
            manager.status = Status.zoom_move_selector

            // A clickEvent other than -1 means a selector handle was hit, so plugins are told the
            // modification is a scale.
            val isScale = manager.selectAction.clickEvent != -1
            val modifyMode = PanelSelectDelegate.ModifyMode(false, true, isScale)
            // Plugins see the selection first. If a plugin handles it, the materials stay valid
            // and are therefore still painted by the redraw below.
            val isHandledInPlugin =
                manager.selectionManager.selectAction.handlePluginBeforeSelectedModified(
                    manager, selected, modifyMode
                )
            for (material in selected) {
                mSelectedMaterial.add(material)

                if (!isHandledInPlugin) {
                    // Marks each material invalid so the following reDraw paints the page without
                    // it; the materials are marked valid again after that redraw.
                    material!!.unvalid()
                }
            }

            val selector = manager.getSelector()
            selectedPage = selector!!.selectedPage
            selecteRect.set(selector.selectedRect())


            // The selector frame is left out of this redraw so it does not stay in the background
            // under the moving snapshot.
            val oldIsDrawSelector = manager.isDrawSelector
            manager.isDrawSelector = false
            val t = Rect(selecteRect)
            // The redraw area is the selection widened by a margin built from 6 dp in image units,
            // so anti-aliased edges and handles are cleared too.
            PanelUtils.rectAddWidth(t, (manager.toImageWidth(Utils.dpiTopixel(manager.context, 6.0f)) * 2))


            // 等待正在进行的重绘停止
            if (manager.materialRender.isReDrawing()) {
                // Stops the redraw and polls: one 100 ms wait, then up to 20 checks 20 ms apart.
                // The code then redraws whether or not the earlier redraw has stopped.
                manager.materialRender.stopReDraw()
                Utils.sleep(100)
                var i = 20
                while (i-- > 0 && manager.materialRender.isReDrawing()) {
                    Utils.sleep(20)
                }
            }
            manager.reDraw(t, false)
            manager.isDrawSelector = oldIsDrawSelector

            for (material in mSelectedMaterial) {
                material!!.valid()
            }
            // The redraw above has removed the old frame, so the previous frame area is reset.
            lastRect.setEmpty()

            // Recycles the previous snapshot before a new one is created.
            mSelectedBitmap?.let { it.recycle() }


            // Converted to screen pixels because the snapshot is made at screen resolution.
            val selectedRectDuplicate = Rect(selecteRect)
            manager.rectToScreenPos(selectedRectDuplicate)
            // A zero-size selection gets no snapshot; the busy flag is released before returning.
            if (selectedRectDuplicate.width <= 0 || selectedRectDuplicate.height <= 0) {
                manager.busy = false
                return
            }

            // Allocation failure, including running out of memory, is caught as Throwable and ends
            // preparation.
            try {
                mSelectedBitmap = createBitmap(
                    selectedRectDuplicate.width.toInt(),
                    selectedRectDuplicate.height.toInt()
                )
            } catch (oom: Throwable) {
                manager.busy = false
                return
            }

            if (mSelectedBitmap == null) {
                manager.busy = false
                return
            }

            val canvas = createCanvas(mSelectedBitmap!!)
            manager.clipCanvas(canvas)
            val pageShapeMatrix = ShapeMatrix(manager.shapeMatrix)
            selectedPage?.let {
                pageShapeMatrix.set(it.getShapeMatrix(manager))
            }


            // The manager matrix is offset by the selection's screen top-left, so each material
            // draws at its position inside the snapshot.
            val sapeMatrix = ShapeMatrix(manager.shapeMatrix)
            sapeMatrix.offsetX += selectedRectDuplicate.left
            sapeMatrix.offsetY += selectedRectDuplicate.top

            // Loops over a copy, so changes to manager.materials during drawing do not affect this
            // loop.
            val materials = ArrayList(manager.materials)
            for (materialInner in materials) {
                // The selector itself is not painted into the snapshot, and only selected
                // materials are.
                if (materialInner is Selector) {
                    continue
                }
                if (!materialInner.isSelected()) {
                    continue
                }


                materialInner.draw(canvas, sapeMatrix)
            }


            // Recalculates the selector bounds and keeps them, padded, as the first frame's area.
            selector.calculateSelectRect()
            lastRect.set(selector.rect())
            // A negative inset grows the rectangle. With density 2 the value is -36; at scale 0.5
            // it becomes -72, so the padding keeps its screen size when zoomed out.
            var zoom = -6.0f * mDensity * 3
            if (manager.scale < 1.0f) {
                zoom /= manager.scale
            }
            lastRect.inset(zoom, zoom)


            val workingCanvas = manager.getWorkingCanvas()
            // Paints the snapshot at its original screen position, so the first frame looks the
            // same as before the gesture.
            if (mSelectedBitmap != null && !mSelectedBitmap!!.isRecycled() && workingCanvas != null) {
                workingCanvas.drawBitmap(
                    mSelectedBitmap!!,
                    Rect(
                        0f,
                        0f,
                        selectedRectDuplicate.width,
                        selectedRectDuplicate.height,
                    ),
                    selectedRectDuplicate,
                    null
                )
            }
            manager.drawScreen()

            // Busy was set only in slow mode, so it is released only in that mode.
            if (slow) {
                manager.busy = false
            }
        }

        /**
         * Same as the full overload, with no base rectangle.
         */
        fun handleTransform(
            manager: PanelManager,
            touchAction: PointerEventType,
            action: Action?,
            shapeMatrix: ShapeMatrix
        ) {
            handleTransform(manager, null, touchAction, action, shapeMatrix)
        }

        /**
         * Handles one gesture event with the given matrix. On a move it snaps the matrix to nearby
         * objects and redraws the snapshot, selector and guides. On up or cancel it commits the
         * transform to the materials and registers the action. The matrix may be changed in place
         * by snapping.
         */
        fun handleTransform(
            manager: PanelManager,
            base: Rect?,
            touchAction: PointerEventType,
            action: Action?,
            shapeMatrix: ShapeMatrix
        ) {
            // Cancel is committed the same way as up.
            val isUp = touchAction == PanelEvent.ACTION_UP || touchAction == PanelEvent.ACTION_CANCEL
            val ttt0 = Utils.currentTime()
            var iconWidth = 0
            mHandling = true

            val lastAlignPath = ArrayList<Path>()
            // Guides are built only when the shapeAuxiliaryLine setting is on, using the page
            // under the touch-down.
            if (manager.noteUserData.shapeAuxiliaryLine) {
                val currentPage: Page? = manager.getPage(manager.getTouchDownPage())
                if (currentPage != null) {
                    // Scale then translate, the same order as the gesture matrix, to find where
                    // selecteRect would land before snapping.
                    val tmpMatrix: Matrix = Matrix()
                    val toPageShapeMatrix: ShapeMatrix = ShapeMatrix(shapeMatrix)
                    tmpMatrix.postScale(
                        toPageShapeMatrix.scaleX,
                        toPageShapeMatrix.scaleY
                    )
                    tmpMatrix.postTranslate(
                        toPageShapeMatrix.offsetX,
                        toPageShapeMatrix.offsetY
                    )

                    val oldRectF =
                        Rect()
                    val newRectF =
                        Rect()
                    var selectedRect =
                        Rect(selecteRect)
                    PanelUtils.rectToRectF(selectedRect, oldRectF, 0.0f)
                    tmpMatrix.mapRect(newRectF, oldRectF)

                    PanelUtils.rectFtoRect(newRectF, selectedRect, 0.0f)
                    manager.rectToScreenPos(selectedRect)

                    // Visible panel area. Targets that neither lie inside it nor intersect it are
                    // skipped.
                    val docBoundRect = Rect(
                        0, 0,
                        manager.width, manager.height
                    )


                    // Snap threshold in screen pixels, 5 dp. For example, with a threshold of 10
                    // px, a selected left edge at 103 and a target left edge at 100 produce a
                    // guide at x = 100.
                    val autoMaxDistance = Utils.dpiTopixel(manager.context, 5.0f)
                    // 左、右、上、下四个方向各自记录最近的吸附距离
                    var snapMinLeft = 20000f
                    var snapMinTop = 20000f
                    var snapMinRight = 20000f
                    var snapMinBottom = 20000f
                    // Loops over a copy of the page's materials.
                    val materials = ArrayList(currentPage.allMaterials)
                    for (target in materials) {
                        // Selected materials are skipped so the selection never snaps to itself.
                        if (target.isSelected()) {
                            continue
                        }


                        // Only images, multi-line text and shapes act as snap targets.
                        if (target is Image || target is MultiText || target is ShapeTool) {
                            val rect =
                                target.rect()
                            manager.rectToScreenPos(
                                rect,
                                currentPage.getShapeMatrix(manager)
                            )

                            if (!docBoundRect.contains(rect) && !Rect.intersects(
                                    docBoundRect,
                                    rect
                                )
                            ) {
                                continue
                            }

                            // For each target only the first matching horizontal pair counts,
                            // checked in this order: left-left, right-right, left-right,
                            // right-left. The vertical guide is drawn at the target's edge and
                            // spans the overlap of the two vertical extents.
                            if (abs(selectedRect.left - rect.left) < autoMaxDistance) {
                                val btm =
                                    if (selectedRect.bottom < rect.bottom) selectedRect.bottom else rect.bottom
                                val top =
                                    if (selectedRect.top > rect.top) selectedRect.top else rect.top
                                val x: Float = rect.left
                                val path = Path()
                                path.moveTo(x, top)
                                path.lineTo(x, btm)
                                lastAlignPath.add(path)

                                // Auto-close moves the selection so its edge lands exactly on the
                                // target. The screen distance is converted to image units and
                                // subtracted from the unsnapped offset; for example, offsetX 50
                                // with dis 3 becomes 47. For each side only the closest target
                                // seen so far wins.
                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.left - rect.left)
                                    if (snapMinLeft > abs(dis)) {
                                        shapeMatrix.offsetX = toPageShapeMatrix.offsetX - dis
                                        snapMinLeft = abs(dis)
                                    }
                                }
                            } else if (abs(selectedRect.right - rect.right) < autoMaxDistance) {
                                val btm =
                                    if (selectedRect.bottom < rect.bottom) selectedRect.bottom else rect.bottom
                                val top =
                                    if (selectedRect.top > rect.top) selectedRect.top else rect.top
                                val x: Float = rect.right
                                val path: Path = Path()
                                path.moveTo(x, top)
                                path.lineTo(x, btm)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.right - rect.right)
                                    if (snapMinRight > abs(dis)) {
                                        shapeMatrix.offsetX = toPageShapeMatrix.offsetX - dis
                                        snapMinRight = abs(dis)
                                    }
                                }
                            } else if (abs(selectedRect.left - rect.right) < autoMaxDistance) {
                                val btm =
                                    if (selectedRect.bottom < rect.bottom) selectedRect.bottom else rect.bottom
                                val top =
                                    if (selectedRect.top > rect.top) selectedRect.top else rect.top
                                val x: Float = rect.right
                                val path: Path = Path()
                                path.moveTo(x, top)
                                path.lineTo(x, btm)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.left - rect.right)
                                    if (snapMinLeft > abs(dis)) {
                                        shapeMatrix.offsetX = toPageShapeMatrix.offsetX - dis
                                        snapMinLeft = abs(dis)
                                    }
                                }
                            } else if (abs(selectedRect.right - rect.left) < autoMaxDistance) {
                                val btm =
                                    if (selectedRect.bottom < rect.bottom) selectedRect.bottom else rect.bottom
                                val top =
                                    if (selectedRect.top > rect.top) selectedRect.top else rect.top
                                val x: Float = rect.left
                                val path: Path = Path()
                                path.moveTo(x, top)
                                path.lineTo(x, btm)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.right - rect.left)
                                    if (snapMinRight > abs(dis)) {
                                        shapeMatrix.offsetX = toPageShapeMatrix.offsetX - dis
                                        snapMinRight = abs(dis)
                                    }
                                }
                            }

                            // Vertical matching mirrors the horizontal matching: the first of
                            // top-top, bottom-bottom, top-bottom and bottom-top is used. A
                            // horizontal guide spans the overlap of the horizontal extents, and
                            // the snap adjusts offsetY.
                            if (abs(selectedRect.top - rect.top) < autoMaxDistance) {
                                val right =
                                    if (selectedRect.right < rect.right) selectedRect.right else rect.right
                                val left =
                                    if (selectedRect.left > rect.left) selectedRect.left else rect.left
                                val y: Float = rect.top
                                val path: Path = Path()
                                path.moveTo(left, y)
                                path.lineTo(right, y)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.top - rect.top)
                                    if (snapMinTop > abs(dis)) {
                                        shapeMatrix.offsetY = toPageShapeMatrix.offsetY - dis
                                        snapMinTop = abs(dis)
                                    }
                                }

                                continue
                            } else if (abs(selectedRect.bottom - rect.bottom) < autoMaxDistance) {
                                val right =
                                    if (selectedRect.right < rect.right) selectedRect.right else rect.right
                                val left =
                                    if (selectedRect.left > rect.left) selectedRect.left else rect.left
                                val y: Float = rect.bottom
                                val path: Path = Path()
                                path.moveTo(left, y)
                                path.lineTo(right, y)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.bottom - rect.bottom)
                                    if (snapMinBottom > abs(dis)) {
                                        shapeMatrix.offsetY = toPageShapeMatrix.offsetY - dis
                                        snapMinBottom = abs(dis)
                                    }
                                }

                                continue
                            } else if (abs(selectedRect.top - rect.bottom) < autoMaxDistance) {
                                val right =
                                    if (selectedRect.right < rect.right) selectedRect.right else rect.right
                                val left =
                                    if (selectedRect.left > rect.left) selectedRect.left else rect.left
                                val y: Float = rect.bottom
                                val path: Path = Path()
                                path.moveTo(left, y)
                                path.lineTo(right, y)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.top - rect.bottom)
                                    if (snapMinTop > abs(dis)) {
                                        shapeMatrix.offsetY = toPageShapeMatrix.offsetY - dis
                                        snapMinTop = abs(dis)
                                    }
                                }
                            } else if (abs(selectedRect.bottom - rect.top) < autoMaxDistance) {
                                val right =
                                    if (selectedRect.right < rect.right) selectedRect.right else rect.right
                                val left =
                                    if (selectedRect.left > rect.left) selectedRect.left else rect.left
                                val y: Float = rect.top
                                val path: Path = Path()
                                path.moveTo(left, y)
                                path.lineTo(right, y)
                                lastAlignPath.add(path)

                                if (manager.noteUserData.shapeAuxiliaryAutoClose && shapeMatrix != null) {
                                    val dis = manager.toImageWidth(selectedRect.bottom - rect.top)
                                    if (snapMinBottom > abs(dis)) {
                                        shapeMatrix.offsetY = toPageShapeMatrix.offsetY - dis
                                        snapMinBottom = abs(dis)
                                    }
                                }
                            }
                        }
                    }
                }
            }


            // Records the matrix after snapping, which is also what the up branch applies.
            mLastShapeMatrix.set(shapeMatrix)

            val selector = manager.getSelector()
            var selectRect = Rect()

            // Without a selector there is no rectangle to transform, so both drawing and the up
            // branch are skipped.
            if (selector == null) {
                return
            }

            // Maps the fixed selecteRect through the possibly snapped matrix to get the
            // selection's new image-space rectangle.
            val matrix = Matrix()
            val isInRoom = true
            val sm = ShapeMatrix(shapeMatrix)
            matrix.postScale(sm.scaleX, sm.scaleY)
            matrix.postTranslate(sm.offsetX, sm.offsetY)

            val oldRectF =
                Rect()
            val newRectF =
                Rect()
            var selectedRect = Rect(selecteRect)
            PanelUtils.rectToRectF(selectedRect, oldRectF, 0.0f)
            matrix.mapRect(newRectF, oldRectF)
            PanelUtils.rectFtoRect(newRectF, selectedRect, 0.0f)

            var mapRect = Rect()
            mapRect.set(selectedRect)
            selectRect = Rect(mapRect)
            var zoom = -6.0f * mDensity * 3
            if (manager.scale < 1.0f) {
                zoom /= manager.scale
            }

            // The last selection is recorded with the same padding as the frame area.
            mLastSelectRect.set(selecteRect)
            mLastSelectRect.inset(zoom, zoom)

            var paint = Paint()
            paint.isAntiAlias = true

            // Keeps the image-space rectangle, because rectToScreenPos converts its argument in
            // place.
            val selectRectCopy = Rect(selectRect)
            selectRect = manager.rectToScreenPos(selectRect)

            // Extends the bottom by 1.5 icon sizes so the selector icons below the frame fall
            // inside the repaint area.
            var iconSize = selector!!.iconSize
            selectRect.bottom = selectRect.bottom + (iconSize * 1.5f).toInt()


            var workCanv: Canvas? = null
            // Repaint area: previous frame united with the new one, then padded.
            val updateRect = Rect(lastRect)
            updateRect.union(selectRect)
            updateRect.inset(zoom, zoom)


            // Commit path for up and cancel.
            if (isUp) {
                // Restores the materials so they paint normally once the snapshot is gone.
                for (material in mSelectedMaterial) {
                    material!!.valid()
                }
                manager.isHandlingRotationImage = false

                manager.releaseWorkingCanvas()

                // Busy stays set until handleUpProc finishes.
                manager.busy = true

                val finalSelectRect: Rect = Rect(selectRect)

                // Commit steps in order: plugin after-hook, doTransform on each material unless a
                // plugin handled it, register the action, drop the listener, then repaint an area
                // covering the selector before and after recalculation.
                val handleUpProc = Runnable {
                    // A pinch by the instance's own move action also counts as a scale.
                    val isScale = manager.selectAction.clickEvent != -1
                            || manager.selectAction.mMoveAction?.mScaleGestureInProgress == true

                    val modifyMode = PanelSelectDelegate.ModifyMode(false, true, isScale)

                    val isHandledInPlugin =
                        manager.selectionManager.selectAction.handlePluginAfterSelectedModified(
                            manager, mSelectedMaterial, modifyMode
                        )

                    val editingPageIndex = manager.getCurrentPageIndex()
                    var ttt = Utils.currentTime()

                    var page2 = false


                    val material0List: List<Material?> = ArrayList()

                    val offsetMatrix = ShapeMatrix()

                    val materialIndexs: MutableList<Int?> = ArrayList()
                    var currentPage: Page? = null
                    val toPage: Page? = null

                    var selectedIndex: Int = manager.getSelector()!!.getSelectedPageIndex()
                    currentPage = manager.getPage(selectedIndex)
                    var suitPageIndex = editingPageIndex


                    var index: Int = 0
                    for (material in mSelectedMaterial) {
                        ++index

                        if (!isHandledInPlugin) {
                            // Applies the snapped matrix. When the action is this instance, the
                            // same object is its mShapeMatrix, so undo reverses exactly the
                            // snapped movement.
                            material!!.doTransform(shapeMatrix)
                        }
                    }


                    // The action is added to the current page's history only when no plugin took
                    // over.
                    if (action != null && !isHandledInPlugin) {
                        manager.addAction(manager.currentPage, action)
                    }

                    val finalUpdatedRect = Rect(finalSelectRect)
                    // Pads the final frame by 5 plus the icon width.
                    PanelUtils.rectAddWidth(
                        finalUpdatedRect,
                        5.0f + iconWidth
                    )

                    mHandling = false

                    manager.removeMaterialChangedListener(
                        mOnElementChangedListener
                    )
                    mOnElementChangedListener = null

                    // The frame area is converted back to image coordinates and united with the
                    // selector rectangle before and after recalculation, so the old and new frames
                    // are both repainted.
                    val updatedRect = Rect(updateRect)
                    manager.rectToImagePos(updatedRect)

                    updatedRect.union(selector.rect())
                    selector.calculateSelectRect()
                    updatedRect.union(selector.rect())


                    manager.reDrawWidthPadding(updatedRect)


                    manager.busy = false

                    // The final padded frame becomes the last frame area.
                    lastRect.set(finalUpdatedRect)
                }


                // In slow mode the commit runs on a new thread. Otherwise it runs inline, and any
                // exception it throws is caught and ignored.
                if (slow) {
                    Utils.runInNewThread { handleUpProc.run() }
                } else {
                    try {
                        handleUpProc.run()
                    } catch (e: Exception) {
                    }
                }

                return
            }


            // For a move frame, plugins may take over the live drawing; if one does, nothing is
            // drawn here.
            var isScale = manager.selectAction.clickEvent != -1
            val modifyMode = PanelSelectDelegate.ModifyMode(false, true, isScale)
            var isHandledInPlugin = false
            if (shapeMatrix != null) {
                isHandledInPlugin =
                    manager.selectionManager.selectAction.handlePluginOnSelectedModifying(
                        manager,
                        mSelectedMaterial,
                        shapeMatrix,
                        modifyMode
                    )
            }

            if (isHandledInPlugin) {
                return
            }


            // lastRect is updated even when there is no working canvas to draw on.
            workCanv = manager.getWorkingCanvas()
            lastRect.set(selectRect)
            if (workCanv == null) {
                return
            }

            workCanv.save()
            // Clears the previous frame before drawing the new one.
            workCanv.clean()
            afterPreHandle = false
            // If preHandle produced no snapshot, the cleared canvas is left empty.
            if (mSelectedBitmap == null) {
                return
            }

            // While rotating, the single image is transformed and drawn live instead of using the
            // snapshot.
            if (manager.isHandlingRotationImage) {
                var image = mSelectedMaterial[0] as Image
                image.transform(shapeMatrix)
                if (selector.selectedPage != null) {
                    image.draw(
                        workCanv,
                        selector.selectedPage!!.getShapeMatrix(manager)
                    )
                } else {
                    image.draw(workCanv, manager.shapeMatrix)
                }
            } else {
                // The snapshot is stretched from its full size into the transformed screen
                // rectangle, so scaling is done by drawing. For example, a 200×100 snapshot at
                // scale 1.5 fills 300×150 pixels.
                var bitmapwidth = mSelectedBitmap!!.width
                var bitmapheight = mSelectedBitmap!!.height

                selectedRect.set(selectRectCopy)
                manager.rectToScreenPos(selectedRect)

                if (!mSelectedBitmap!!.isRecycled()) {
                    workCanv.drawBitmap(
                        mSelectedBitmap!!,
                        Rect(0, 0, bitmapwidth, bitmapheight),
                        selectedRect,
                        paint
                    )
                }


                // Moves the selector to the transformed image rectangle and draws it with the
                // selected page's matrix, or the manager's matrix if there is no selected page.
                selector.setSelectRect(selectRectCopy)
                if (selector.selectedPage != null) {
                    selector.draw(
                        workCanv,
                        selector.selectedPage!!.getShapeMatrix(
                            manager
                        )
                    )
                } else {
                    selector.draw(workCanv, manager.shapeMatrix)
                }
            }

            //画辅助线
            paint = Paint()
            // Dashed guide style. For example, with handleWidth 4 px the stroke is 2 px, each dash
            // is 8 px and each gap is 16 px (handleWidth squared), with a phase of 1.
            val handleWidth = Utils.dpiTopixel(manager.context, 2.0f)
            paint.strokeWidth = handleWidth / 2
            paint.color = Selector.lineColor.getColor()
            paint.style = PaintingStyle.Stroke
            val SOLID_STROKE_WIDTH = 0.0f
            val DASH_MARGIN = handleWidth * handleWidth
            val intervals =
                floatArrayOf(
                    SOLID_STROKE_WIDTH + handleWidth * 2, DASH_MARGIN,
                    SOLID_STROKE_WIDTH + handleWidth * 2, DASH_MARGIN
                )
            val dashEffect: PathEffect = PathEffect.dashPathEffect(intervals, 1f)
            paint.pathEffect = dashEffect
            for (path in lastAlignPath) {
                workCanv.drawPath(path, paint)
            }

            // Presents the finished frame.
            workCanv.restore()
            manager.drawScreen()
            return
        }

        /**
         * A simpler commit: validate the materials, transform them, register the action,
         * recalculate the selector and redraw the whole panel.
         */
        private fun handleUp(manager: PanelManager, action: Action?, shapeMatrix: ShapeMatrix) {
            val isInRoom = manager.isInRoom()
            var iconWidth = 0
            val selector = manager.getSelector()

            for (material in mSelectedMaterial) {
                material!!.valid()
            }

            for (material in mSelectedMaterial) {
                material!!.doTransform(shapeMatrix)
            }

            if (action != null) {
                manager.addAction(manager.currentPage, action)
            }

            if (isInRoom) {
                selector?.calculateSelectRect()
            }

            mHandling = false
            manager.removeMaterialChangedListener(
                mOnElementChangedListener
            )
            mOnElementChangedListener = null
            selector?.calculateSelectRect()
            manager.reDraw()
            lastRect.setEmpty()
        }


        /**
         * Passes the list through each over-page delegate in turn. Each delegate returns the
         * materials it left to the caller. With no delegates, the input comes back unchanged.
         */
        fun handleOverPageCheckByPlugin(
            manager: PanelManager,
            materialsToCheck: List<MaterialInfo>
        ): List<MaterialInfo> {
            val delegates: List<PanelOverPagesDelegate> = PanelPluginManager.getPanelOverPagesDelegates()
            var remaining = materialsToCheck

            for (delegate in delegates) {
                remaining = delegate.beforeCheckMaterialsChangePage(manager, remaining)
            }

            return remaining
        }

        /**
         * Chains the delegates the same way when materials change page; the result is what the
         * caller still has to move.
         */
        fun handleOnMaterialsChangePageByPlugin(
            manager: PanelManager,
            materialsToChangePage: List<MaterialInfo>,
            toPage: Page
        ): List<MaterialInfo> {
            var remaining = materialsToChangePage
            val delegates: List<PanelOverPagesDelegate> = PanelPluginManager.getPanelOverPagesDelegates()

            for (delegate in delegates) {
                remaining = delegate.onMaterialsChangePage(manager, remaining, toPage)
            }

            return remaining
        }
    }


    /**
     * Records a single material moved from one page to another and translates it by the difference
     * of the two page offsets, converted to image units. The material and pages are recorded
     * before the page lookup, so a page that is not found returns after recording but without any
     * translation.
     */
    fun moveMaterialWithPage(material: Material, fromPage: Page, toPage: Page) {
        val panelManager = this.panelManager ?: return
        changeMaterials!!.clear()
        changeMaterials!!.addAll(setOf(material))
        offsetFromPage = fromPage
        offsetToPage = toPage
        val suitIndex = panelManager.pageIndexOf(toPage)
        val currIndex = panelManager.pageIndexOf(fromPage)
        if (suitIndex < 0 || currIndex < 0) {
            return
        }

        val offsetShapeMatrix = ShapeMatrix()
        val offset = suitIndex - currIndex
        val continuousPageLine = (Utils.dpiTopixel(
            panelManager.context,
            PanelManager.continuousPageLine
        ) / panelManager.scale).toInt()

        val suitPageShapeMatrix =
            ShapeMatrix(toPage.getShapeMatrix(panelManager))
        val currPageShapeMatrix =
            ShapeMatrix(fromPage.getShapeMatrix(panelManager))
        val tmpOffsetShapeMatrix = ShapeMatrix()
        tmpOffsetShapeMatrix.offsetX = panelManager.toImageWidth(suitPageShapeMatrix.offsetX - currPageShapeMatrix.offsetX)
        tmpOffsetShapeMatrix.offsetY = panelManager.toImageWidth(suitPageShapeMatrix.offsetY - currPageShapeMatrix.offsetY)

        // 按两页之间的偏移位移
        material.doTransform(tmpOffsetShapeMatrix)

        // Both the local copy and the field receive the offset; undo and redo read the field.
        offsetShapeMatrix.set(tmpOffsetShapeMatrix)
        this.offsetShapeMatrix.set(tmpOffsetShapeMatrix)
    }


    override fun doAction(manager: PanelManager, `object`: Material) {}

    /**
     * Reverses the gesture. A page move is undone by reversing the page offset and then the
     * gesture matrix, and moving the material back. Otherwise every material is reversed and then
     * re-homed on the page it now fits. The rectangle returned is empty for page moves and
     * fixed-page mode.
     */
    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        val panelManager = this.panelManager ?: return rect

        // Reverse order of redo: the page offset comes off first, then the gesture matrix. Other
        // materials only have the gesture reversed.
        if (changeMaterials != null && !changeMaterials!!.isEmpty()) {
            if (offsetToPage == null || offsetFromPage == null) {
                return rect
            }
            // The action's own material list, as set by setSelected.
            val noChangedPageMaterials: MutableList<Material?> = ArrayList(materials)
            for (material in changeMaterials!!) {
                material!!.undoTransform(offsetShapeMatrix)
                material.undoTransform(mShapeMatrix)

                offsetFromPage!!.getCurrentLayerMaterials().add(material)
                offsetToPage!!.getCurrentLayerMaterials().remove(material)
                noChangedPageMaterials.remove(material)
            }
            for (material in noChangedPageMaterials) {
                material!!.undoTransform(mShapeMatrix)
            }
            return rect
        }


        // In fixed-page mode the action's page is marked dirty and an empty rectangle is returned
        // at the end.
        var toFixedPage = false
        if (page != null && manager.isFixedPageMode) {
            toFixedPage = true
        }
        var suitShapeMatrix: ShapeMatrix = ShapeMatrix()
        if (toFixedPage) {
            val page = page
            if (page != null) {
                page.setDirty(true)
                suitShapeMatrix.set(page.getShapeMatrix(manager))
            }
        }


        // Locates the page and layer that currently hold each material.
        val materials: MutableList<MaterialInfo> =
            toOverPageCheckList(this.materials)
        // The rectangle is united before and after reversing, so it covers both positions.
        for (m in materials) {
            rect.union(m.material.rect())
            m.material.undoTransform(mShapeMatrix)
            rect.union(m.material.rect())
        }

        val remainsAfterPlugin: List<MaterialInfo> =
            handleOverPageCheckByPlugin(manager, materials)


        // findSuitPage gives the page index where the material now fits. If it differs from the
        // current page, the material is added to that page's layer, shifted vertically by the
        // difference of page offsets, removed from the old layer, and both pages are marked dirty.
        for (m in remainsAfterPlugin) {
            val page = m.page
            val suitPageIndex = manager.pageIndexOf(page)
            if (suitPageIndex < 0) {
                continue
            }
            val currentMaterialIndex = manager.findSuitPage(suitPageIndex, m.material)
            // The material already fits its own page, so it stays.
            if (currentMaterialIndex == suitPageIndex) {
                continue
            }
            val suitPage = manager.getPage(currentMaterialIndex)
            if (suitPage == null) {
                continue
            }
            val suitLayer: PageLayer? = suitPage.getLayer(actionLayerIndex)
            if (suitLayer == null) {
                continue
            }
            val currentLayer = m.page.getLayer(actionLayerIndex) ?: continue
            // The material is added to the target layer before it is removed from the source
            // layer.
            suitLayer.materials.add(m.material)
            val offsetShapeMatrix = ShapeMatrix()
            // Only Y is adjusted. For example, source offsetY 0 and target offsetY 1500 give a
            // shift of 1500 screen units converted to image units.
            suitShapeMatrix.set(m.page.getShapeMatrix(manager))
            offsetShapeMatrix.offsetY =
                suitPage.getShapeMatrix(panelManager).offsetY - suitShapeMatrix.offsetY
            offsetShapeMatrix.offsetY = panelManager.toImageWidth(offsetShapeMatrix.offsetY)
            m.material.doTransform(offsetShapeMatrix)

            currentLayer.materials.remove(m.material)
            suitPage.setDirty(true)
            m.page.setDirty(true)
        }

        if (toFixedPage) {
            return Rect()
        }

        return rect
    }

    /**
     * Reapplies the gesture as the mirror of undo: the gesture matrix first, then any page offset,
     * then page fitting for the ordinary case.
     */
    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        val panelManager = this.panelManager ?: return rect

        // Applies the gesture matrix and then the page offset, moves each material into
        // offsetToPage's current layer, and only reapplies the gesture to the other materials.
        if (changeMaterials != null && !changeMaterials!!.isEmpty()) {
            if (offsetToPage == null || offsetFromPage == null) {
                return rect
            }
            val noChangedPageMaterials: MutableList<Material?> = ArrayList(materials)
            for (material in changeMaterials!!) {
                material!!.doTransform(mShapeMatrix)
                material.doTransform(offsetShapeMatrix)

                offsetToPage!!.getCurrentLayerMaterials().add(material)
                offsetFromPage!!.getCurrentLayerMaterials().remove(material)
                noChangedPageMaterials.remove(material)
            }
            for (material in noChangedPageMaterials) {
                material!!.doTransform(mShapeMatrix)
            }
            return rect
        }


        var toFixedPage = false
        if (page != null && manager.isFixedPageMode) {
            toFixedPage = true
        }
        var suitShapeMatrix: ShapeMatrix = ShapeMatrix()
        if (toFixedPage) {
            val page = page
            if (page != null) {
                page.setDirty(true)
                suitShapeMatrix.set(page.getShapeMatrix(manager))
            }
        }


        // Each material is located, then the gesture is applied while the rectangle collects its
        // old and new bounds.
        val materials: MutableList<MaterialInfo> =
            toOverPageCheckList(this.materials)
        for (m in materials) {
            rect.union(m.material.rect())
            m.material.doTransform(mShapeMatrix)
            rect.union(m.material.rect())
        }

        val remainsAfterPlugin: List<MaterialInfo> =
            handleOverPageCheckByPlugin(panelManager, materials)


        // Same page-fitting rule as undo, applied after the gesture has been redone.
        for (m in remainsAfterPlugin) {
            val page = m.page
            val suitPageIndex = panelManager.pageIndexOf(page)
            if (suitPageIndex < 0) {
                continue
            }
            val currentPageIndex = manager.findSuitPage(suitPageIndex, m.material)
            if (currentPageIndex == suitPageIndex) {
                continue
            }
            val suitPage = manager.getPage(currentPageIndex)
            if (suitPage == null) {
                continue
            }
            val suitLayer: PageLayer? = suitPage.getLayer(actionLayerIndex)
            if (suitLayer == null) {
                continue
            }
            val currentLayer: PageLayer? = m.page.getLayer(actionLayerIndex)
            if (currentLayer == null) {
                continue
            }
            suitLayer.materials.add(m.material)
            val offsetShapeMatrix = ShapeMatrix()
            suitShapeMatrix.set(m.page.getShapeMatrix(manager))
            offsetShapeMatrix.offsetY =
                suitPage.getShapeMatrix(panelManager).offsetY - suitShapeMatrix.offsetY
            offsetShapeMatrix.offsetY = panelManager.toImageWidth(offsetShapeMatrix.offsetY)
            m.material.doTransform(offsetShapeMatrix)

            currentLayer.materials.remove(m.material)
            suitPage.setDirty(true)
            m.page.setDirty(true)
        }

        if (toFixedPage) {
            return Rect()
        }

        return rect
    }

    /**
     * Builds page info for each material and drops those that toOverPageInfo cannot place.
     */
    private fun toOverPageCheckList(materials: ArrayList<Material>): MutableList<MaterialInfo> {
        val result = ArrayList<MaterialInfo>()
        for (m in materials) {
            val i = toOverPageInfo(m!!)
            if (i != null) {
                result.add(i)
            }
        }
        return result
    }

    /**
     * Finds where a material lives. It checks the action's page at actionLayerIndex first, then
     * pages within three of that page, or of the current page if the action's page is not found.
     * As a fallback it uses the action's or current page with layer 0. It returns null only
     * without a manager or any page.
     */
    private fun toOverPageInfo(material: Material): MaterialInfo? {
        val panelManager = material.panelManager ?: return null


        if (page != null) {
            val currentLayer: PageLayer? = page!!.getAllLayers().getOrNull(actionLayerIndex)
            if (currentLayer != null) {
                if (currentLayer.materials.contains(material)) {
                    return MaterialInfo(
                        material,
                        page!!, actionLayerIndex
                    )
                }
            }
        }

        var currentIndex = panelManager.pageIndexOf(page)
        if (currentIndex < 0) {
            currentIndex = panelManager.getCurrentPageIndex()
        }

        // 在前后三页内查找素材所在的页
        val size = 3
        // Clamped to the page range. For example, index 5 with 7 pages searches pages 2 to 6.
        val startIndex = (currentIndex - size).coerceAtLeast(0)
        val endIndex = (currentIndex + size).coerceAtMost(panelManager.pageCount() - 1)


        for (i in startIndex..endIndex) {
            val currentPage = panelManager.getPage(i)
            if (currentPage == null) {
                continue
            }

            val currentLayer = currentPage.getAllLayers().getOrNull(actionLayerIndex)
            if (currentLayer == null) {
                continue
            }

            if (currentLayer.materials.contains(material)) {
                return MaterialInfo(material, currentPage, actionLayerIndex)
            }
        }

        // The fallback assumes layer 0 without checking that the layer holds the material.
        val currentPage = if (page != null) page else panelManager.currentPage
        if (currentPage != null) {
            return MaterialInfo(material, currentPage, 0)
        } else {
            return null
        }
    }

    /**
     * Replaces the action's material list, which undo and redo operate on.
     */
    fun setSelected(mSelectedMaterials: List<Material>) {
        materials.clear()
        materials.addAll(mSelectedMaterials)
    }

    /**
     * Hands the selection rectangle, materials and snapshot to the panel's drag-selection
     * handling. It returns false without a manager; otherwise it returns that call's result.
     */
    fun handleDrag(): Boolean {
        val panelManager = panelManager
        if (panelManager != null) {
            return PanelDataHelp.dragSelection(
                panelManager, selecteRect, mSelectedMaterial,
                mSelectedBitmap
            )
        }
        return false
    }

    /**
     * Only stores the manager; the constructor calls this.
     */
    override fun setManager(panelManager: PanelManager?) {
        this.panelManager = panelManager
    }

    /**
     * Copies the values, so later changes to sm do not affect this action.
     */
    override fun setShapeMatrix(sm: ShapeMatrix) {
        mShapeMatrix.set(sm)
    }

    /**
     * Angle in degrees of the vector from pointer 1 to pointer 0, in atan2's range of -180 to 180.
     * For example, pointer 0 at (10,10) and pointer 1 at (0,0) give 45.
     */
    private fun getDegree(pe: PanelEvent): Float {
        val delta_x = pe.getX(0) - pe.getX(1)
        val delta_y = pe.getY(0) - pe.getY(1)
        val radians = atan2(delta_y.toDouble(), delta_x.toDouble()).toFloat()
        return com.britefen.note.paint.utils.Math.toDegrees(radians)
    }

    /**
     * Routes one touch event. A down prepares the gesture and returns. Later events may start a
     * long-press drag or an image rotation; otherwise they become a translation, or a pinch,
     * passed to handleTransform, which commits on up. It always returns true.
     */
    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        var materials = manager.materials
        val act = event.actionMasked

        val ttt = Utils.currentTime()
        val touchX = event.x
        val touchY = event.y

        val imageX = manager.toImagePosX(touchX)
        val imageY = manager.toImagePosY(touchY)


        // sendDragSelection queues a pending drag message; it is removed on up, on cancel, or when
        // the drag check is dropped.
        if (event.isDown) {
            manager.messageHandler.sendDragSelection()

            mScaleGestureInProgress = false

            if (maxDragDistance < 0.0f) {
                maxDragDistance = Utils.dpiTopixel(panelManager?.context, 5.0f)
            }

            mLastX = imageX
            mLastY = imageY
            downX = touchX
            downY = touchY
            // The long-press drag check runs only for events that carry a device.
            checkDrag = event.device != null

            // preHandle runs before the selector rectangle is read, because it recalculates the
            // selector.
            preHandle(manager, act)
            if (manager.getSelector() != null) {
                mBaseRect.set(
                    manager.getSelector()!!.selectedRect()
                )
            }
            handleRotationImage = false
            manager.isHandlingRotationImage = false
            downAngle = 0f
            // Page and layer are captured here so undo and redo know where the materials were.
            page = manager.currentPage
            actionLayerIndex = manager.getCurrentLayerIndex()
            return true
        } else if (act == PanelEvent.ACTION_CANCEL ||
            act == PanelEvent.ACTION_UP
        ) {
            manager.messageHandler.removeDragSelection()
        }


        // 在选区内长按不动时触发拖拽
        if (checkDrag && !manager.touchEventManager.fakeTouch) {
            // Time elapsed since the down event.
            val duration = event.eventTime - event.downTime

            val selectRect = PanelUtils.rect2RectF(selecteRect)
            manager.rectFToScreenPos(selectRect, manager.shapeMatrix)


            // The selection is shrunk by 1.2 handle radii, so a press on a handle does not start a
            // drag.
            val imageOffset = manager.getSelector()!!.pointRadius * 1.2f
            selectRect.inset(imageOffset, imageOffset)

            // The check is dropped when the press is held past 1500, moves beyond maxDragDistance
            // or leaves the inner rectangle. A still press with an elapsed time above 1400 and up
            // to 1500 starts the drag instead; if handleDrag returns false, normal handling
            // continues.
            if (duration > 1500
                || Utils.pointDistance(touchX, touchY, downX, downY) > maxDragDistance
                || !selectRect.contains(touchX, touchY)
            ) {
                checkDrag = false
                manager.messageHandler.removeDragSelection()
            } else if (duration > 1400) {
                checkDrag = false
                manager.messageHandler.removeDragSelection()

                if (handleDrag()) {
                    return true
                }
            }
        }

        val pointerCount = event.pointerCount
        // Rotation is considered only with two pointers and exactly one selected Image.
        if (!handleRotationImage && pointerCount == 2) {
            if (manager.isSelected) {
                val list: List<Material?> = manager.getSelectedMaterials()

                if (list.size == 1 && list[0] is Image) {
                    val angle = getDegree(event)
                    // The second pointer's down sets the reference angle.
                    if (act == PanelEvent.ACTION_POINTER_DOWN) {
                        downAngle = angle
                    } else if (abs(downAngle - angle) > 12.0f) {
                        manager.isHandlingRotationImage = true
                        handleRotationImage = true
                        backupImageAngle = list[0]!!.angle
                    }
                }
            }
        } else if (handleRotationImage && pointerCount == 2) {
            val list: List<Material?> = manager.getSelectedMaterials()
            if (list.size == 1 && list[0] is Image) {
                val angle = getDegree(event)
                // The new angle is the starting angle plus the twist, modulo 360 with Kotlin's
                // sign-keeping %.
                val image = list[0] as Image?
                var value = (backupImageAngle + (angle - downAngle)) % 360
                // 接近 0/90/180/270 度时自动吸附
                val absV = 4.0f
                // Snap example: 3 becomes 0, and -87.5 becomes -90 because (-87.5 + 90) % 360 =
                // 2.5, which is under 4.
                if (abs(value) < absV) {
                    value = 0f
                } else if (abs((value + 90) % 360) < absV) {
                    value = -90f
                } else if (abs((value + 180) % 360) < absV) {
                    value = -180f
                } else if (abs((value + 270) % 360) < absV) {
                    value = -270f
                }
                // The live angle is shown while twisting and reset before the commit below.
                image!!.angle = value

                // When a finger lifts, a RotateAction is recorded. The image angle is reset and
                // the delta is applied through doTransform about mBaseRect, so the change goes
                // through the same transform path used for undo.
                if (act == PanelEvent.ACTION_POINTER_UP) {
                    val action: RotateAction = RotateAction(manager)
                    action.beforeAngle = backupImageAngle
                    action.afterAngle = image.angle
                    action.materials.add(image)
                    action.rotateRect.set(mBaseRect)

                    image.angle = backupImageAngle
                    val shapeMatrix = ShapeMatrix()
                    shapeMatrix.angle = action.afterAngle - action.beforeAngle
                    val rect = shapeMatrix.toOrCreateRotateRect()
                    if (rect != null) {
                        rect.set(mBaseRect)
                    }
                    image.doTransform(shapeMatrix)

                    manager.addAction(manager.currentPage, action)
                }
            }
        }

        // A second pointer's release ends the turn only; the gesture is committed at the last up.
        if (act == PanelEvent.ACTION_POINTER_UP && pointerCount > 1) {
            return true
        }

        // During a pinch the matrix is left as the scale handling set it; it is forwarded only
        // while doScale is true.
        if (mScaleGestureInProgress) {
            if (doScale) {
                handleTransform(
                    manager,
                    mBaseRect,
                    act,
                    this,
                    mShapeMatrix
                )
            }
            return true
        }

        // Total offset since the down, in image units. For example, a down at image (100,50) and a
        // current position of (130,40) give an offset of (30,-10).
        var tmpX = imageX - mLastX
        var tmpY = imageY - mLastY
        mShapeMatrix.offsetX = tmpX
        mShapeMatrix.offsetY = tmpY
        mMoveX = tmpX
        mMoveY = tmpY

        // Move, up and cancel all arrive here; handleTransform decides whether to draw a frame or
        // commit.
        handleTransform(manager, mBaseRect, act, this, mShapeMatrix)
        return true
    }

    /**
     * Reads the base action data, then the gesture matrix, in the same order writeObject uses.
     */
    @Throws(Exception::class)
    override fun readObject(`in`: NoteInput): Boolean {
        super.readObject(`in`)
        mShapeMatrix.readObject(`in`)
        return true
    }

    /**
     * Writes the base action data first and then mShapeMatrix; readObject must read them in this
     * order.
     */
    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        super.writeObject(out)
        mShapeMatrix.writeObject(out)
        return true
    }


    /**
     * Holds a color together with fill and edge paths and their drawing counterparts.
     */
    class CombPath {
        var color: Int = 0

        var fillPath: Path = Path()

        var edgePath: Path = Path()

        var fillDrawPath: Path = Path()

        var edgeDrawPath: Path = Path()
    }
}
