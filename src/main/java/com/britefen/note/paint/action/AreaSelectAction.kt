/*
 * Lets the user draw, resize and capture a rectangular selection on a note page, and swaps
 * material angles on undo and redo. onTouch converts each event to image coordinates with a page's
 * shape matrix. On a down it decides whether the touch hits a corner handle, the inside or the
 * outside of the existing selection, then moves the AreaSelector's start or end point. On an up it
 * orders the points, adds the selector to the page's current layer or removes it, and copies the
 * screen bitmaps under the selection into a new bitmap. The fields hasDown, dragCorner and noArea
 * carry gesture state between calls, so events must arrive as down, moves, then up.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.BitmapConfig
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.drawable.AreaSelector
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawBitmap
import kotlin.math.min

class AreaSelectAction : Action {

    /**
     * Records where a touch began: nc is used only for the first gesture, which builds a new
     * rectangle; outside makes the gesture go unhandled; dragDrop consumes the gesture without
     * moving any point.
     */
    private enum class DragCorner {
        leftTop,
        rightTop,
        leftBottom,
        rightBottom,
        nc,
        outside,
        dragDrop
    }

    /**
     * Angles written to the materials by undo (beforeAngle) and by redo and doAction (afterAngle).
     */
    var beforeAngle = 0f
    var afterAngle = 0f;
    val areaSelector: AreaSelector

    private var moveNothing = false
    private var offsetTagX = 0f
    private var offsetTagY = 0f
    /**
     * Set to nc on every down, then narrowed by the hit test when a selection already exists;
     * moves and the up keep the value chosen at the down.
     */
    private var dragCorner: DragCorner = DragCorner.leftTop
    /**
     * Stays true until the rectangle being drawn reaches minSize on screen in one direction; while
     * it is true, the selecting callback gets null.
     */
    private var noArea = true
    private var downAreaRect = Rect()

    /**
     * Screen-pixel threshold from Utils.dpiTopixel applied to 10 with the manager's context,
     * computed on first access.
     */
    private val minSize by lazy {
        Utils.dpiTopixel(panelManager?.context, 10f)
    }
    /**
     * Set true on the first event that starts a rectangle and not reset anywhere in this class, so
     * every later down is treated as an edit of the existing selection.
     */
    private var hasDown = false

    constructor() {
        areaSelector = AreaSelector()
    }

    /**
     * Only this constructor sets panelManager; while it is null, onTouch returns false and
     * getBitmap returns a 1x1 bitmap.
     */
    constructor(manager: PanelManager) {
        panelManager = manager
        areaSelector = AreaSelector(manager)
    }

    override fun linkMaterial(lists: List<Material>) {
    }

    /**
     * Sets only the given material's angle and does not add it to materials.
     */
    override fun doAction(manager: PanelManager, material: Material) {
        material.angle = afterAngle
    }

    /**
     * Unions each material's bounds before and after restoring beforeAngle, so the dirty rect
     * covers both the old and the new rotated area.
     */
    override fun undo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val r = Rect();
        materials.forEach {
            r.union(it.rect())
            it.angle = beforeAngle
            r.union(it.rect())
        }

        return r;
    }

    fun handling(): Boolean {
        return moveNothing
    }


    override fun redo(manager: PanelManager): Rect {
        if (materials.isEmpty()) {
            return Rect()
        }

        val r = Rect();
        materials.forEach {
            r.union(it.rect())
            it.angle = afterAngle
            r.union(it.rect())
        }

        return r;
    }

    /**
     * Read on every access; when set, an up that selected nothing makes onTouch return false.
     */
    private val falseWithSelectNothing: Boolean get() = PanelGlobalSettings.instance.isReturnIfAreaSelectNothing

    /**
     * Hides the selector and redraws so the handles are not captured, copies the background and
     * then the current bitmap from the selection's screen rect, and then shows the selector again.
     * A selection mapping to 120.7 by 80.2 screen pixels gives a 120 by 80 bitmap, because toInt
     * truncates.
     */
    fun getBitmap(): ImageBitmap{
        if (panelManager == null) {
            return createBitmap(1, 1, BitmapConfig.ARGB_8888)
        }

        val selectedRect = areaSelector.rect()
        val autoFixSize = Rect(selectedRect)
        // Only the copy is converted to screen coordinates; selectedRect stays in image
        // coordinates for the redraws.
        panelManager!!.rectToScreenPos(autoFixSize)

        val w = autoFixSize.width
        val h = autoFixSize.height

        val bitmap = createBitmap(w.toInt(), h.toInt(), BitmapConfig.ARGB_8888)
        val c = createCanvas(bitmap)

        val r = Rect(0f, 0f, w, h)
        areaSelector.unvalid()
        panelManager!!.reDrawWidthPadding(selectedRect)

        val p = Paint()
        p.isAntiAlias = true

        panelManager!!.backgroundBitmap?.let {
            c.drawBitmap(
                it,
                autoFixSize,
                r,
                p
            )
        }

        panelManager!!.currentBitmap?.let {
            c.drawBitmap(
                it,
                autoFixSize,
                r,
                p
            )
        }

        areaSelector.valid()
        panelManager!!.reDrawWidthPadding(selectedRect)

        return bitmap

    }


    /**
     * Returns false when the event should be left to other handlers: no manager, no page, a down
     * outside the selection, or an empty result while falseWithSelectNothing is set.
     */
    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {
        if (panelManager == null) {
            return false
        }

        val notePageIndex = panelManager!!.getCurrentPageIndex()
        val page = panelManager!!.getPage(notePageIndex)
        if (page == null) {
            return false
        }

        val shapeMatrix = page.getShapeMatrix(manager)
        var imagex = panelManager!!.toImagePosX(event.x, shapeMatrix)
        var imagey = panelManager!!.toImagePosY(event.y, shapeMatrix)

        // When the manager's down page differs from its touch-down page, the coordinates are
        // recomputed with the matrix of the down page.
        if (hasDown && event.isDown && panelManager!!.getDownPageIndex() != manager.getTouchDownPage()) {
            val p = panelManager!!.getPage(panelManager!!.getDownPageIndex());
            if (p != null) {
                imagex = panelManager!!.toImagePosX(event.x, p.getShapeMatrix(manager))
                imagey = panelManager!!.toImagePosY(event.y, p.getShapeMatrix(manager))
            }
        }

        if (event.isDown) {
            dragCorner = DragCorner.nc
        }

        // Each handle reaches outward by crossWidth in image units and inward by the same amount.
        // With isLimitHandlerSize, the inward part is capped at half the side: for 20 units on a
        // 30-wide selection, it reaches 20 out and min(20, 15) = 15 in. Corners are tested before
        // the interior, so a touch on a handle wins over dragDrop.
        if (event.isDown && hasDown) {
            val crossWidth = areaSelector.crossWidth;
            downAreaRect.set(areaSelector.rect())

            val selectedRect = areaSelector.rect()
            val l = panelManager!!.toImageWidth(crossWidth).let {
                if (AreaSelector.isLimitHandlerSize) min(it, selectedRect.width / 2)
                else it
            }
            val t = panelManager!!.toImageWidth(crossWidth).let {
                if (AreaSelector.isLimitHandlerSize) min(it, selectedRect.height / 2)
                else it
            }

            val nl = panelManager!!.toImageWidth(crossWidth)
            val nt = panelManager!!.toImageWidth(crossWidth)

            val leftTop = Rect(
                selectedRect.left - nl,
                selectedRect.top - nt,
                selectedRect.left + l,
                selectedRect.top + t
            );

            val rightTop = Rect(
                selectedRect.right - l,
                selectedRect.top - nt,
                selectedRect.right + nl,
                selectedRect.top + t
            );

            val leftBottom = Rect(
                selectedRect.left - nl,
                selectedRect.bottom - t,
                selectedRect.left + l,
                selectedRect.bottom + nt
            );

            val rightBottom = Rect(
                selectedRect.right - l,
                selectedRect.bottom - t,
                selectedRect.right + nl,
                selectedRect.bottom + nt
            );

            dragCorner = if (leftTop.contains(imagex, imagey)) {
                DragCorner.leftTop
            } else if (rightTop.contains(imagex, imagey)) {
                DragCorner.rightTop
            } else if (leftBottom.contains(imagex, imagey)) {
                DragCorner.leftBottom
            } else if (rightBottom.contains(imagex, imagey)) {
                DragCorner.rightBottom
            } else if (selectedRect.contains(imagex, imagey)) {
                DragCorner.dragDrop
            } else {
                // In fixed page mode with the selection on a page other than the touched one, the
                // area around the selector is redrawn with the selector invalid, and the selector
                // is then made valid again.
                dragCorner = DragCorner.outside
                if (panelManager!!.isFixedPageMode && panelManager!!.getTouchDownPage() != areaSelector.selectedPageIndex
                    && areaSelector.selectedPageIndex >= 0
                ) {
                    var p = panelManager!!.getPage(areaSelector.selectedPageIndex)
                    if (p != null) {
                        areaSelector.unvalid()
                        panelManager!!.reDrawAroundMaterial(areaSelector)
                        areaSelector.valid()
                    }
                }
                return false
            }

            if (dragCorner != DragCorner.outside && dragCorner != DragCorner.dragDrop
                && panelManager!!.getDownPageIndex() != panelManager!!.getCurrentPageIndex()
            ) {
                var p = panelManager!!.getPage(panelManager!!.getDownPageIndex())
                if (p != null) {
                    val pg = p!!
//                  修改当前页与上一次绘制页的位置信息
                    panelManager!!.setPageIndexOnly(
                        panelManager!!.getDownPageIndex(),
                        pg.getShapeMatrix(panelManager!!)
                    )
                }
            }

            // For a handle or nc, the selector is hidden and its area redrawn, so only the
            // working-canvas copy drawn during moves is seen, and the area menu is dismissed.
            if (dragCorner != DragCorner.dragDrop) {
                areaSelector.unvalid()
                panelManager!!.reDrawWidthPadding(areaSelector.rect())
                panelManager!!.handleAreaMenu(null)
            }

        }

        // Only a down assigns dragCorner, so for the rest of that gesture outside returns false
        // and dragDrop returns true without touching the points.
        if (dragCorner == DragCorner.outside) {
            return false
        } else if (dragCorner == DragCorner.dragDrop) {
            return true
        }

        // On the first gesture the start is anchored here; later events of that gesture fall into
        // the nc branch and move endPoint.
        if (!hasDown) {
            areaSelector.startPoint.x = imagex
            areaSelector.startPoint.y = imagey
            hasDown = true
            areaSelector.building = true
            noArea = true
            panelManager!!.handleAreaSelectStarted(imagex, imagey)

        } else {
            // Each corner moves only the coordinates it owns: leftTop moves startPoint,
            // rightBottom moves endPoint, and the mixed corners take x from one point and y from
            // the other.
            when (dragCorner) {
                DragCorner.outside -> {
                    return false
                }
                DragCorner.leftTop -> {
                    areaSelector.startPoint.x = imagex
                    areaSelector.startPoint.y = imagey
                }
                DragCorner.rightTop -> {
                    areaSelector.startPoint.y = imagey
                    areaSelector.endPoint.x = imagex
                }
                DragCorner.leftBottom -> {
                    areaSelector.startPoint.x = imagex
                    areaSelector.endPoint.y = imagey
                }
                DragCorner.rightBottom -> {
                    areaSelector.endPoint.x = imagex
                    areaSelector.endPoint.y = imagey
                }
                DragCorner.nc -> {
                    areaSelector.endPoint.x = imagex
                    areaSelector.endPoint.y = imagey
                }
                else -> {}
            }

            // The points are ordered so that start is the top-left: start (50,80) with end (10,20)
            // becomes start (10,20) with end (50,80).
            if (event.isUp) {

                if (areaSelector.startPoint.x > areaSelector.endPoint.x) {
                    val tmp = areaSelector.startPoint.x
                    areaSelector.startPoint.x = areaSelector.endPoint.x
                    areaSelector.endPoint.x = tmp
                }
                if (areaSelector.startPoint.y > areaSelector.endPoint.y) {
                    val tmp = areaSelector.startPoint.y
                    areaSelector.startPoint.y = areaSelector.endPoint.y
                    areaSelector.endPoint.y = tmp
                }

                areaSelector.building = false
                areaSelector.valid()

                val r = areaSelector.rect()
                panelManager!!.rectToScreenPos(r)

                // With minSize 30, a 20 by 25 drag is empty, a 200 by 3 drag is empty because one
                // side is at most 4, and a 200 by 10 drag is not empty.
                val selectedNothing = (r.width < minSize && r.height < minSize)
                        || r.width <= 4 || r.height <= 4


                // The first non-empty selection adds the selector to the current layer and records
                // its page; an empty first selection clears the manager's area-select action. Once
                // the selector is in the layer, an empty result removes it.
                if (!page.allMaterials.contains(areaSelector)) {
                    if (!selectedNothing) {
                        areaSelector.selectedPageIndex = notePageIndex
                        page!!.getCurrentLayerMaterials().add(areaSelector)
                        panelManager!!.reDrawWidthPadding(areaSelector.rect())
                    } else {
                        panelManager!!.reDrawWidthPadding(areaSelector.rect())
                        areaSelector.selectedPageIndex = -1
                        panelManager!!.clearAreaSelectAction()
                    }
                } else {
                    if (selectedNothing) {
                        page!!.getCurrentLayerMaterials().remove(areaSelector)
                    }
                    val rect = areaSelector.rect()
//                    如果区域选取在固定页面模式被切仅当前页面，需要换算坐标
                    if (panelManager!!.isFixedPageMode && panelManager!!.getTouchDownPage() != areaSelector.selectedPageIndex
                        && areaSelector.selectedPageIndex >= 0
                    ) {
                        var p = panelManager!!.getPage(areaSelector.selectedPageIndex)
                        if (p != null) {
                            panelManager!!.rectToScreenPos(rect, p.getShapeMatrix(panelManager!!))
                            panelManager!!.rectToImagePos(rect)
                        }
                    }
                    panelManager!!.reDrawWidthPadding(rect)
                }

                // Mark pens are drawn onto the background canvas first when materials are shown
                // and the manager is set to drag the area with marks. The bitmap is saved under a
                // random name in TEMP_IMAGE_DIR and reported to the manager with the rect.
                if (!selectedNothing) {

                    val w = r.width
                    val h = r.height

                    val bitmap = createBitmap(w.toInt(), h.toInt(), BitmapConfig.ARGB_8888)
                    val c = createCanvas(bitmap)

//                    清除其它操作，单独绘制选取的图片
                    areaSelector.unvalid()
                    panelManager!!.reDrawWidthPadding(areaSelector.rect())

                    val p = Paint()
                    p.isAntiAlias = true

                    val imager = Rect(0f, 0f, w, h)

                    if (panelManager!!.isShowMaterials && panelManager!!.isDragAreaWithMarks()) {
                        if (panelManager!!.getBackgroundCanvas() != null) {
                            panelManager!!.materialRender.drawBottomMarkPens(panelManager!!.getBackgroundCanvas()!!)
                        }
                    }

                    // Background first, then current, so the strokes sit on top of the page.
                    c.drawBitmap(panelManager!!.backgroundBitmap, r, imager, p)
                    c.drawBitmap(panelManager!!.currentBitmap, r, imager, p)

                    areaSelector.valid()
                    panelManager!!.reDrawWidthPadding(areaSelector.rect())

                    val tmpBitmapPath =
                        PanelManager.TEMP_IMAGE_DIR + "/" + Utils.getUUID(16) + "_area_bmp.png"
                    areaSelector.setAndSaveSelectedBitmap(bitmap, tmpBitmapPath)
                    panelManager!!.handleAreaSelectReleased(areaSelector.rect(), bitmap)

                } else {
                    areaSelector.setAndSaveSelectedBitmap(null, null)
                    if (falseWithSelectNothing) {
                        return false
                    }
                }


            } else {
                // noArea flips once the rectangle reaches minSize on screen, which hides the
                // selected menu a single time. The working canvas is then wiped and only the
                // selector is drawn on it before the screen refresh.
                if (noArea) {
                    val r = areaSelector.rect()
                    panelManager!!.rectToScreenPos(r)
                    val selectedNothing = (r.width < minSize && r.height < minSize)

                    if (!selectedNothing) {
                        noArea = false
                        panelManager!!.hideSelectedMenu()
                    }
                }

                if (noArea) {
                    panelManager!!.handleAreaSelecting(null)
                } else {
                    panelManager!!.handleAreaSelecting(areaSelector.rect())
                }
                val workingCanvas = panelManager!!.getWorkingCanvas()
                if (workingCanvas != null) {
                    workingCanvas.clean()
                    areaSelector.draw(workingCanvas, shapeMatrix)
                }
                panelManager!!.drawScreen()
            }

        }
        return true
    }

    /**
     * Reports an empty release to the manager and clears the saved bitmap. A negative
     * selectedPageIndex skips removing the selector from a page layer.
     */
    fun release() {
        if (panelManager != null) {
            panelManager!!.handleAreaSelectReleased(null, null)
        }
        areaSelector.setAndSaveSelectedBitmap(null, null)

        if (areaSelector.selectedPageIndex < 0) {
            return
        }

        val page = panelManager?.getPage(areaSelector.selectedPageIndex)
        if (page != null) {
            page.getCurrentLayerMaterials().remove(areaSelector)
        }
    }

}
