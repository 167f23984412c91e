/*
 * Runs the eraser for a paint panel. Each move between two touch positions becomes a pair of
 * eraser-sized rects, and pens and shapes under their union are removed or split into pieces.
 * Per-page snapshots of the current layer are kept from before and after the stroke, so undo and
 * redo can swap whole material lists back. Splitting runs inline on the touch thread in real-time
 * mode; otherwise it is queued as ErasePackage objects that one shared CalThread drains after each
 * semaphore release. Eraser size, paints, the live Eraser, the last outline rect, the queue and
 * the semaphore live in the companion object and are shared by every instance.
 */
package com.britefen.note.paint.action

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.StrokeCap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.EraserMode
import com.britefen.note.paint.core.Handler
import com.britefen.note.paint.core.Mode
import com.britefen.note.paint.core.PageLayer
import com.britefen.note.paint.core.PanelEvent
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.core.iterateContinuousPages
import com.britefen.note.paint.drawable.BezierTool
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.Eraser
import com.britefen.note.paint.drawable.FunPen
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.drawable.pen.BasePen
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.extends_.setDither
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.NoteInput
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.drawRoundRect
import com.britefen.note.paint.utils.getColor

import kotlin.math.abs

import java.util.Collections
import kotlinx.coroutines.sync.Semaphore

open class EraseAction : Action() {
    /**
     * readObject compares readVersionId with this same number to decide whether a third id list
     * follows the before and after lists.
     */
    override var serialVersionUID: Long = 20190107L

    /**
     * Filled from manager.materials on the first event of a stroke; writeObject stores its ids and
     * linkMaterial refills it after loading.
     */
    var mBeforeMaterials: ArrayList<Material> = ArrayList()
    /**
     * The list doAction installs as the target materials; also written as ids and relinked by
     * linkMaterial.
     */
    var mAfterMaterials: ArrayList<Material> = ArrayList()
    /**
     * Changed only through setLockSize; CalThread sets it back to false once it processes the last
     * queued segment of an ACTION_UP.
     */
    private var mLockSize = false

    /**
     * Keyed by page index. Holds a copy of that page's current-layer materials, taken the first
     * time the stroke changes the page, so it reflects the state before the whole stroke.
     */
    private val beforeRemoveMaps: MutableMap<Int, MutableList<Material>> = HashMap()
    /**
     * Filled by releaseTouch for the same page keys as beforeRemoveMaps, from the layers as they
     * stand once the stroke is over.
     */
    private val afterRemoveMaps: MutableMap<Int, MutableList<Material>> = HashMap()
    private val mWorkedRect = Rect()
    private var mLastTouchEventTime: Long = 0

    /**
     * Set whenever any material is removed or split; releaseTouch records the action only when it
     * is true.
     */
    private var mSplit: Boolean = false
    /**
     * Decides whether doSplit1 and doSplit2 return their update rect or null.
     */
    var hasSplit: Boolean = false
    var split: Boolean = false
    /**
     * These three hold the material currently being split and its inner BasePen while split_v4
     * runs.
     */
    var pen: Pen? = null
    var funPen: FunPen? = null
    var steelPen: BasePen? = null
    /**
     * Reset on each touch-down and set to the first outline rect of the stroke.
     */
    private var mLastAccRect = Rect()
    /**
     * Previous touch position in screen pixels, which becomes the start rect r1 of the next
     * segment.
     */
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Snapshot of manager.materials; its size decides whether real-time erasing is allowed.
     */
    private var backupMaterial: List<Material>? = null
    /**
     * Collects the screen rects touched during an accelerated-draw stroke; at stroke end it is
     * converted to image coordinates and redrawn in one pass.
     */
    private val mAllRect = Rect()
    private var updateScreen = false
    private var spendTime: Long = 0

    /**
     * True when the other panel manager is showing the current page, so releaseTouch redraws it
     * after an erase.
     */
    private var drawOtherPanelManager = false

    fun isLockSize(): Boolean {
        return mLockSize
    }

    fun setLockSize(lockSize: Boolean) {
        mLockSize = lockSize
    }

    /**
     * Replaces the whole target list with the after-erase materials rather than removing single
     * items.
     */
    override fun doAction(manager: PanelManager, `object`: Material) {
        getTargeMaterials(manager).clear()
        getTargeMaterials(manager).addAll(mAfterMaterials)
    }

    /**
     * Puts back the recorded lists on the layer at layerIndex; missing pages or an
     * out-of-range layer index are skipped. The empty rect leaves repainting to the caller.
     */
    override fun undo(manager: PanelManager): Rect {
        val rect = Rect()
        var allUpdateAll = true
        // Only pages changed during the stroke have entries, so every other page keeps its current
        // materials.
        for (k in beforeRemoveMaps.keys) {
            if (k != manager.getCurrentPageIndex()) {
                allUpdateAll = true
            }

            val p = manager.getPage(k) ?: continue
            val layers = p.getAllLayers()
            if (layerIndex < 0 || layerIndex >= layers.size) {
                continue
            }
            val layer = layers[layerIndex]
            layer.materials.clear()
            // The key comes from the map's own key set, so this lookup finds a list.
            val mm = beforeRemoveMaps[k]!!
            layer.materials.addAll(mm)
        }
        rect.setEmpty()
        return rect
    }

    /**
     * Mirror of undo using the after snapshots. The map is filled only in releaseTouch with mSplit
     * set, so without that, redo changes no page.
     */
    override fun redo(manager: PanelManager): Rect {
        val rect = Rect()
        var allUpdateAll = true
        for (k in afterRemoveMaps.keys) {
            if (k != manager.getCurrentPageIndex()) {
                allUpdateAll = true
            }

            val p = manager.getPage(k) ?: continue
            val layers = p.getAllLayers()
            if (layerIndex < 0 || layerIndex >= layers.size) {
                continue
            }
            val layer = layers[layerIndex]
            layer.materials.clear()
            val mm = afterRemoveMaps[k]!!
            layer.materials.addAll(mm)
        }
        rect.setEmpty()
        return rect
    }

    /**
     * Called by the split passes on the action they report to, marking that it changed something.
     */
    fun setActionSplit(s: Boolean) {
        mSplit = s
    }

    /**
     * Clears the shared mEraser, so the next onTouch call is treated as the first event of a new
     * stroke.
     */
    fun clearStatus() {
        mSplit = false
        mLastTouchEventTime = 0
        mEraser = null
    }

    /**
     * Also drops the cached outline paint and bitmap and restores the default size. These are
     * companion fields, so this affects every instance.
     */
    fun reset() {
        mSplit = false
        mLastTouchEventTime = 0
        mEraser = null
        mEraserPaint = null
        mEraserBitmap = null
        width = DEFAULT_WIDTH
        height = DEFAULT_HEIGHT
    }

    /**
     * In fixed-page continuous mode a stroke may cross page boundaries, so doSplit2 visits each
     * continuous page. Otherwise doSplit1 works on the touch-down page only. Callers test only for
     * null, so the empty Rect returned after an exception still counts as a split to them.
     */
    private fun doSplit(
        manager: PanelManager,
        r1: Rect,
        r2: Rect,
        action: EraseAction
    ): Rect? {
        if (manager.isFixedPageMode && manager.isContinuous) {
            return doSplit2(manager, r1, r2, action)
        } else {
            try {
                return doSplit1(manager, r1, r2, action)
            } catch (e: Exception) {
                return Rect()
            }
        }
    }

    /**
     * r1 and r2 are the image-coordinate eraser rects at the previous and current position.
     * Materials on the current layer of the touch-down page are walked from the last index down,
     * so removing the element just visited leaves every index still to visit unchanged.
     */
    private fun doSplit1(
        manager: PanelManager,
        r1: Rect,
        r2: Rect,
        action: EraseAction
    ): Rect? {
        val updateRect = Rect()
        // Swept area of the segment: the union of both eraser rects.
        val r2rect = Rect(r1)
        r2rect.union(r2)
        val msw = 1f
        val rr1 = Rect(r1)
        val rr2 = Rect(r2)
        // Both rects are widened by 1 and shifted back by the panel offset captured at touch-down;
        // the region built from them is what split_v4 cuts against.
        PanelUtils.rectAddWidth(rr1, msw)
        PanelUtils.rectAddWidth(rr2, msw)
        val r3 = Rect()
        r3.union(r1)
        r3.union(r2)
        rr1.offset(-mOffsetX, -mOffsetY)
        rr2.offset(-mOffsetX, -mOffsetY)
        val region = PanelUtils.rectToRegion(rr1, rr2)
        var penRect = Rect()

        updateRect.union(r2rect)

        // Without a touch-down page an empty rect comes back, which callers take as a split.
        val page = manager.getPage(manager.getTouchDownPage()) ?: return Rect()
        val pageIndex = manager.getTouchDownPage()

        val materials = page.getCurrentLayerMaterials()
        val materialSize = materials.size
        // The visible panel area converted to image coordinates, used to skip far-away materials
        // when the layer is very large.
        val panelImageRect = Rect(0, 0, manager.width, manager.height)
        manager.rectToImagePos(panelImageRect)
        // In EraserMode.all every Pen or ShapeTool is a candidate; in any other mode
        // canPenBeErased decides per material.
        val notEraseAll = !(manager.globalSettings.eraserMode === EraserMode.all)
        var mindex = materialSize - 1
        // The upper-bound check ends the walk if the list has shrunk below the current index.
        while (-1 < mindex && mindex < materials.size) {
            val material = materials[mindex]
            if (material is Pen || material is ShapeTool) {
                if (!notEraseAll || manager.canPenBeErased(material)) {

                    penRect = material.rect()

                    // with many materials, skip those outside the visible panel area
                    if (materialSize > 10000 && (
                                (penRect.bottom < panelImageRect.top) ||
                                        (penRect.top > panelImageRect.bottom) ||
                                        (penRect.right < panelImageRect.left) ||
                                        (penRect.left > panelImageRect.right))
                    ) {
                        mindex--
                        continue
                    }
                    // A material lying wholly inside the swept rect is removed outright, with no
                    // pieces, and this action is appended to its actions.
                    if (material.containInRect(r2rect)) {
                        hasSplit = true
                        mSplit = true
                        // The snapshot is taken only on the page's first change, before the
                        // removal below.
                        if (!beforeRemoveMaps.containsKey(pageIndex)) {
                            beforeRemoveMaps[pageIndex] = ArrayList(materials)
                        }
                        action.setActionSplit(true)
                        material.getActions().add(action)
                        materials.remove(material)

                    } else {
                        var news: MutableList<Material>? = null
                        split = false
                        // Splitting is tried only on materials whose bounds meet the swept rect;
                        // every other material keeps split false and stays.
                        if (Rect.intersects(penRect, r2rect)) {
                            news = ArrayList()
                            // FunPen is tested before Pen because a FunPen is assignable to Pen,
                            // so the Pen branch would otherwise take it.
                            if (material is FunPen) {
                                pen = material
                                funPen = pen as FunPen
                                steelPen = funPen!!.getPen()
                                split = steelPen!!.split_v4(
                                    r1,
                                    r2,
                                    region,
                                    news,
                                    material.getActions(),
                                    false,
                                    mOffsetX,
                                    mOffsetY
                                )
                            } else if (material is ShapeTool) {
                                val shapeTool = material
                                split = shapeTool.split(r1, r2, news)
                                // For circles, beziers and filled shapes the whole shape bounds
                                // join the update rect, not just the swept area.
                                if (split && (shapeTool is CircleTool || shapeTool is BezierTool || shapeTool.hasFillColor())) {
                                    updateRect.union(shapeTool.rect())
                                }
                            } else if (material is Pen) {
                                pen = material
                                try {
                                    // If split_v2 throws, split stays false and the pen is kept
                                    // unchanged.
                                    split = material.split_v2(r1, r2, news)
                                } catch ( e: Exception ){
                                }
                            }
                        }
                        if (split) {
                            hasSplit = true
                            mSplit = true
                            if (!beforeRemoveMaps.containsKey(pageIndex)) {
                                beforeRemoveMaps[pageIndex] = ArrayList(materials)
                            }
                            action.setActionSplit(true)
                            try {
                                materials.remove(material)
                            } catch ( e: Exception ){
                            }
                            // Each piece produced by the split gets this action appended and is
                            // added to the page through the material manager.
                            var i = 0
                            val size = news!!.size
                            while (i < size) {
                                val pa = news[i]
                                pa.getActions().add(action)
                                manager.materialManager
                                    .addMaterial(page, pa)
                                i++
                            }
                        }
                    }
                }
            }
            mindex--
        }
        if (hasSplit) {
            return updateRect
        }
        return null
    }

    /**
     * Same removal and split rules as doSplit1, applied to every continuous page from the
     * touch-down page. Each page gets its own copy of the rects mapped through its shape matrix
     * sm. Unlike doSplit1, it resets hasSplit first, so its result reflects this pass only.
     */
    private fun doSplit2(
        manager: PanelManager,
        r1: Rect,
        r2: Rect,
        action: EraseAction
    ): Rect? {

        val updateRect = Rect()
        val r2rect = Rect(r1)
        r2rect.union(r2)

        val msw = 1f
        pen = null
        val rr1 = Rect(r1)
        val rr2 = Rect(r2)
        PanelUtils.rectAddWidth(rr1, msw)
        PanelUtils.rectAddWidth(rr2, msw)
        val r3 = Rect()
        r3.union(r1)
        r3.union(r2)
        rr1.offset(-mOffsetX, -mOffsetY)
        rr2.offset(-mOffsetX, -mOffsetY)

        var penRect = Rect()

        updateRect.union(r2rect)

        hasSplit = false
        split = false
        val page = manager.getPage(manager.getTouchDownPage()) ?: return null
        val downPage = page

        val downSm =
            ShapeMatrix(downPage.getShapeMatrix(manager))

        manager.iterateContinuousPages(
            manager.getTouchDownPage(),
            true,
            manager.shapeMatrix,
            true,
            true
        ) { p, sm, pageIndex ->

            val materials = p.getCurrentLayerMaterials()

            val materialSize = materials.size


            val ar1 = Rect(r1)
            val ar2 = Rect(r2)
            val ar3 = Rect(r3)
            val ar2rect = Rect(r2rect)
            // Each rect goes back to screen position and then into this page's image coordinates
            // via sm, so the same swept area lines up with materials on any page.
            manager.rectToScreenPos(ar1)
            manager.rectToImagePos(ar1, sm)
            manager.rectToScreenPos(ar2)
            manager.rectToImagePos(ar2, sm)
            manager.rectToScreenPos(ar3)
            manager.rectToImagePos(ar3, sm)
            manager.rectToScreenPos(ar2rect)
            manager.rectToImagePos(ar2rect, sm)


            val arr1 = Rect(rr1)
            val arr2 = Rect(rr2)
            manager.rectToScreenPos(arr1)
            manager.rectToImagePos(arr1, sm)
            manager.rectToScreenPos(arr2)
            manager.rectToImagePos(arr2, sm)

            val region = PanelUtils.rectToRegion(arr1, arr2)
            val trect = Rect(ar3)

            var mindex = materialSize - 1
            while (-1 < mindex && mindex < materials.size) {
                val material = materials[mindex]
                // Eligibility here comes from canBeErased for every material, not from the eraser
                // mode.
                if (manager.canBeErased(material)) {

                    if (material is Pen || material is ShapeTool) {

                        var news: MutableList<Material>? = null
                        split = false
                        // Invalid materials are skipped entirely.
                        if (material.isValid()) {
                            penRect.set(material.rect())

                            if (material.containInRect(ar2rect)) {
                                if (!beforeRemoveMaps.containsKey(pageIndex)) {
                                    beforeRemoveMaps.put(
                                        pageIndex,
                                        ArrayList(materials)
                                    )
                                }
                                hasSplit = true
                                mSplit = true
                                action.setActionSplit(true)
                                material.getActions().add(action)
                                try {
                                    materials.remove(material)
                                } catch ( e: Exception ){
                                }

                            } else {
                                if (Rect.intersects(penRect, ar2rect)) {
                                    news = ArrayList()
                                    // FunPen again comes first because it is also a Pen.
                                    if (material is FunPen) {
                                        pen = material
                                        funPen = pen as FunPen
                                        steelPen = funPen!!.getPen()
                                        split = steelPen!!.split_v4(
                                            ar1,
                                            ar2,
                                            region,
                                            news,
                                            material.getActions(),
                                            false,
                                            mOffsetX,
                                            mOffsetY
                                        )
                                    } else if (material is ShapeTool) {
                                        val shapeTool = material
                                        split = shapeTool.split(ar1, ar2, news)
                                        if (split && (shapeTool is CircleTool || shapeTool is BezierTool || shapeTool.hasFillColor())) {
                                            updateRect.union(shapeTool.rect())
                                        }
                                    } else if (material is Pen) {
                                        pen = material
                                        try {
                                            split = material.split_v2(ar1, ar2, news)
                                        } catch ( e: Exception ){
                                        }
                                    }
                                }
                                // A successful split replaces the material with its pieces; the
                                // page snapshot is taken first if this page has none yet.
                                if (split) {
                                    if (!beforeRemoveMaps.containsKey(pageIndex)) {
                                        beforeRemoveMaps.put(
                                            pageIndex,
                                            ArrayList(materials)
                                        )
                                    }

                                    hasSplit = true
                                    mSplit = true
                                    action.setActionSplit(true)
                                    try {
                                        materials.remove(material)
                                    } catch ( e: Exception ){
                                    }
                                    var i = 0
                                    val size = news!!.size
                                    while (i < size) {
                                        val pa = news[i]
                                        pa.getActions().add(action)
                                        manager.materialManager
                                            .addMaterial(p, pa)
                                        i++
                                    }
                                }
                            }
                        }
                    }

                }
                mindex--
            }

            // Returns false for every page, unlike the page search in onTouch, which returns true
            // once it finds its page.
            false
        }
        if (hasSplit) {
            return updateRect
        }
        return null

    }

    /**
     * Handles a pointer event. The first event of a stroke creates the Eraser and draws its
     * outline. Each later event builds the segment from the last to the current position, splits
     * it now or queues it, redraws the affected area and moves the outline. ACTION_UP or
     * ACTION_CANCEL ends the stroke and records the action.
     */
    override fun onTouch(manager: PanelManager, event: PanelEvent): Boolean {

        val action = event.actionMasked

        // panelManager is kept from the first touch because CalThread reaches the manager only
        // through the queued package's action.
        touching = true
        if (panelManager == null) {
            panelManager = manager
        }

        val x: Float
        val y: Float
        val px: Float
        val py: Float
        val dx: Float
        val dy: Float
        val time: Long
        var faraway = false
        var distance: Float

        val shapeMatrix = manager.shapeMatrix

        // Cancels the pending message that would clear mLastEraseRect one second after the
        // previous stroke.
        mHandler.removeMessages(0)
        if (mEraser == null || action == PanelEvent.ACTION_DOWN) {
            spendTime = 0
            // Offsets are stored in unscaled units; the split passes shift rr1 and rr2 back by
            // these.
            mOffsetX = manager.offsetX / manager.scale
            mOffsetY = manager.offsetY / manager.scale
            width = width
            height = height

            mLastX = event.getX()
            mLastY = event.getY()
            backupMaterial = ArrayList(manager.materials)

            mAllRect.setEmpty()
            mEffectRect.setEmpty()
            mLastAccRect.setEmpty()
            // Searches the other manager's continuous pages for the current page; a match sets
            // drawOtherPanelManager and stops the search.
            val pm = manager.otherPanelManager
            if (pm != null) {
                val page = manager.currentPage
                drawOtherPanelManager = false
                pm.iterateContinuousPages(
                    pm.getCurrentPageIndex(),
                    true,
                    pm.shapeMatrix,
                    true,
                    false
                ) { p, sm, pageIndex ->
                    if (p == page) {
                        drawOtherPanelManager = true
                        return@iterateContinuousPages true
                    }
                    false
                }
            } else {
                drawOtherPanelManager = false
            }
        }

        if (backupMaterial == null) {
            backupMaterial = ArrayList(manager.materials)
        }

        // Real-time erasing needs the manager setting and fewer than 10,000,000 materials in the
        // snapshot.
        val realTime = (manager.isEraseRealtime) && backupMaterial!!.size < 10000000
        var actualRect = Rect()
        val lastRect: Rect
        var eraseScreenRect: Rect
        var xx = 0f
        var yy = 0f

        // Screen rect of the outline drawn by the previous event.
        lastRect = Rect(mLastEraseRect)

        var eraseIndex = -1
        // Start value of 1,000,000, above any pointer distance the loop expects. Example with
        // pointers at (100,100) and (300,50), last position (110,95) and no pointer id 0: the sums
        // are 15 and 235, so index 0 is chosen.
        distance = 1000f * 1000f
        var tmpDisatance = 0f
        var tanx = 0f
        var tany = 0f

        if (!sAtiveTouchEerase) {
            // pick the pointer with id 0, otherwise the one closest to the last position
            if (action != PanelEvent.ACTION_DOWN && event.pointerCount != 1) {
                val pointerCount = event.pointerCount
                for (i in 0..<pointerCount) {
                    tanx = (event.getX(i) - mLastX)
                    tany = (event.getY(i) - mLastY)
                    val id = event.getPointerId(i)
                    if (id.value == 0L) {
                        eraseIndex = i
                        break
                    }
                    tmpDisatance = abs(tanx) + abs(tany)
                    if (tmpDisatance < distance) {
                        distance = tmpDisatance
                        eraseIndex = i
                    }
                }
            }
            if (eraseIndex == -1) {
                eraseIndex = 0
            }
        } else {
            // With active touch erase, the last pointer in the event drives the eraser.
            eraseIndex = event.pointerCount - 1
        }
        xx = event.getX(eraseIndex)
        yy = event.getY(eraseIndex)

        x = xx
        y = yy

        px = mLastX
        py = mLastY

        val scale = manager.scale
        dx = manager.toImagePosX(x)
        dy = manager.toImagePosY(y)

        time = event.eventTime

        // Largest jump allowed between history samples. With fewer than 2 samples the larger panel
        // dimension is used instead, so short moves are never rejected.
        var max = Utils.dpiTopixel(
            manager.context,
            PanelManager.MAX_MOVE_DISTANCE
        )
        val historiesCount = event.historySize
        if (historiesCount < 2) {
            max = Math.max(manager.width, manager.height).toFloat()
        }

        // Each history step of pointer 0 is measured from the previous position. A step above max
        // drops the event with false before mLastX and mLastY change.
        if (action != PanelEvent.ACTION_UP) {
            var lx = px
            var ly = py
            for (i in 0..<historiesCount) {
                val hx = event.getHistoricalX(i, 0)
                val hy = event.getHistoricalY(i, 0)
                distance =
                    Utils.pointDistance(lx, ly, hx, hy)
                if (distance > max) {
                    return false
                }
                lx = hx
                ly = hy
            }
        }

        // distance is the last history step. With no history it keeps the pointer value or the
        // 1,000,000 start, so a single-pointer event without history is always faraway for any
        // width below that.
        if (distance > width) {
            faraway = true
        }
        // The old position is kept before mLastX and mLastY are overwritten, because it becomes
        // r1.
        var lastX = mLastX
        var lastY = mLastY
        mLastX = x
        mLastY = y
        mLastTouchEventTime = time
        var hwidth: Int = 0
        var hheight: Int = 0
        var r1: Rect
        var r2: Rect
        if (mEraser != null && action != PanelEvent.ACTION_DOWN) {
            val lastPoint1 = mEraser?.getLastPoint() ?: PointF()

            if (mEraser == null) {
                mEraser = Eraser(width * scale, height * scale, mErasePaint)
                setLockSize(true)
                mEraser?.addPoint(dx, dy)
                manager.drawScreen(lastRect)
                return true
            }

            // Half sizes are truncated to Int. With width 100, height 70 and a touch at (200,300),
            // r2 is (150,265,250,335).
            hwidth = (width / 2).toInt()
            hheight = (height / 2).toInt()
            var pkg: ErasePackage
            r1 = Rect(
                (lastX - hwidth).toInt(),
                (lastY - hheight).toInt(),
                (lastX + hwidth).toInt(),
                (lastY + hheight).toInt()
            )
            r2 = Rect(
                (x - hwidth).toInt(),
                (y - hheight).toInt(),
                (x + hwidth).toInt(),
                (y + hheight).toInt()
            )
            // Copies of the rects and the event go into the package, so later changes here do not
            // affect queued work.
            pkg = ErasePackage()
            pkg.r1 = Rect(r1)
            pkg.r2 = Rect(r2)
            pkg.event = PanelEvent.obtain(event)
            pkg.action = this
            pkg.faraway = faraway
            if (!realTime) { // not real time
                packages.add(pkg)
            }
            val start = Utils.currentTime()
            var r3rect: Rect? = null
            var split: kotlin.Boolean = false
            // Screen area to repaint: both segment rects plus the previous outline; actualRect is
            // the same area in image coordinates.
            eraseScreenRect = Rect(r1)
            eraseScreenRect.union(r2)
            eraseScreenRect.union(lastRect)
            actualRect = Rect(eraseScreenRect)
            manager.rectToImagePos(actualRect)

            val clearPaint = Paint()
            clearPaint.blendMode = BlendMode.Clear
            var canvas = manager.canvas
            // Real-time path: splits right away with image-coordinate rects, and a non-null result
            // grows the redraw area.
            if (realTime) {
                r3rect = doSplit(
                    manager,
                    manager.rectToImagePos(pkg.r1),
                    manager.rectToImagePos(pkg.r2),
                    this
                )
                split = r3rect != null
                if (r3rect != null) {
                    actualRect.union(r3rect)
                }
            }
            if (realTime) {
                manager.reDrawWidthPadding(actualRect)
                spendTime = Utils.currentTime() - start
            }
            // Queued path previews the erase without splitting. The swept screen area is cleared,
            // then only non-Pen materials meeting it are redrawn, so pen ink vanishes at once
            // while shapes show again until CalThread splits them.
            if (!realTime) { // not real time
                canvas.save()
                canvas.clipRect(eraseScreenRect)
                canvas.drawRect(
                    eraseScreenRect, clearPaint
                )
                try {
                    val ms = ArrayList(manager.materials)
                    if (realTime) {
                        PanelUtils.rectAddWidth(actualRect, 20f)
                    }
                    for (m in ms) {
                        if (m == null || m is Pen) {
                            continue
                        }
                        if (m.isValid()) {
                            if (m.intersect(actualRect)) {
                                m.draw(canvas, shapeMatrix)
                            }
                        }
                    }
                } catch ( e: Exception ){
                }
                try{
                    canvas.restore()
                } catch ( e: Exception ){
                }
            }
            // The working canvas carries the eraser outline; without one, the event is reported
            // unhandled.
            val workingCanvas = manager.getWorkingCanvas()
            if(workingCanvas == null ){
                return false
            }
            canvas = workingCanvas
            // In real-time mode the whole working canvas is cleaned; in queued mode only the
            // previous outline rect is cleared below.
            if (realTime) {
                PanelUtils.cleanCanvas(canvas)
            }
            if (!this.isAccDraw(manager)) {
                if (!realTime && !mLastEraseRect.isEmpty) {
                    canvas.drawRect(
                        mLastEraseRect, clearPaint
                    )
                }
                if (action != PanelEvent.ACTION_UP) {
                    // No outline is drawn for ACTION_UP, so the last one stays until the screen is
                    // redrawn.
                    mLastEraseRect = drawEraser(canvas, xx, yy)
                }
            } else {
                if (!realTime) {
                    canvas.drawRect(
                        mLastEraseRect, clearPaint
                    )
                }
                if (action != PanelEvent.ACTION_UP) {
                    mLastEraseRect = drawEraser(canvas, xx, yy)
                }
            }

            // Grown with rectAddWidth by 3 before being shown or accumulated.
            eraseScreenRect = PanelUtils.rectAddWidth(eraseScreenRect, 3f)
            // Without accelerated drawing the area is pushed to screen now; with it, the area is
            // only added to mAllRect for the redraw at stroke end.
            if (!this.isAccDraw(manager)) {
                manager.drawScreen(eraseScreenRect)
                if (
                    action == PanelEvent.ACTION_UP ||
                    action == PanelEvent.ACTION_POINTER_UP
                ) {
                    isFinish = true
                }
            } else {
                lastRect.union(eraseScreenRect)
                mAllRect.union(eraseScreenRect)
                val erase = Rect(eraseScreenRect)
                erase.union(mLastAccRect)
            }

            mEraser?.addPoint(dx, dy)
            // Wakes CalThread for the queued segment. kotlinx Semaphore.release throws
            // IllegalStateException when it would pass its permit count, and that wake-up is then
            // skipped.
            if (!realTime) {
                try {
                    mCalSem.release()
                } catch (e: IllegalStateException) {
                }
            }

            // Stroke end: the delayed message clears mLastEraseRect one second later unless a new
            // touch cancels it. The loop then waits for CalThread to drain the queue and finish the
            // segment it holds, up to 31 sleeps of 20 ms (about 620 ms), and drops whatever is still
            // queued.
            if (action == PanelEvent.ACTION_UP || action == PanelEvent.ACTION_CANCEL) {
                touching = false
                mEraser = null
                mHandler.removeMessages(0)
                mHandler.sendEmptyMessageDelayed(0, 1000)
                // give the calculation thread a short time to drain pending packages
                var sleepTime = 30
                while (packages.size > 0 || calculating) {
                    try {
                        Utils.sleep(20)
                        if (--sleepTime >= 0) {
                            continue
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        continue
                    }
                    break
                }
                // Anything CalThread did not reach in time is dropped, so those segments are never
                // split.
                packages.clear()

                // Final redraw of everything the stroke touched, in image coordinates. It is also
                // kept as the effect rect and passed to the draw-event listeners.
                val screenRect = Rect(mAllRect)
                manager.rectToImagePos(screenRect)
                manager.reDraw(screenRect, true)
                mEffectRect.set(screenRect)
                manager.handleDrawEventListener(Rect(screenRect))
                manager.drawScreen()
                releaseTouch(manager, true)
                return true
            }
            return true
        } else { // first event
            updateScreen = true
            mEraser = Eraser(width * scale, height * scale, mErasePaint)
            mEraser?.addPoint(dx, dy)
            // Snapshot of all materials before any change; this becomes the before list of the
            // action.
            mBeforeMaterials.clear()
            mBeforeMaterials.addAll(manager.materials)
            mSplit = false
            val wc = manager.getWorkingCanvas()
            mLastEraseRect = drawEraser(wc, xx, yy)
            lastRect.union(mLastEraseRect)
            mLastAccRect.set(mLastEraseRect)
            mAllRect.union(lastRect)

            if (!isAccDraw(manager)) {
                manager.drawScreen(lastRect)
            }
        }
        return true
    }

    /**
     * Runs when forced or when the manager is not working. After a split it records the after
     * snapshots for each changed page and adds this action to the current page. If nothing was
     * split and isEraseBack is set, every panel returns to PAINT mode. isFinish is set in both
     * cases.
     */
    private fun releaseTouch(manager: PanelManager, force: Boolean) {
        if (force || !manager.isWorking()) {
            if (mSplit) {
                for (k in beforeRemoveMaps.keys) {
                    val p = manager.getPage(k)
                    if (p != null) {
                        afterRemoveMaps.put(
                            k,
                            ArrayList(p.getCurrentLayerMaterials())
                        )
                    }
                }
                manager.currentPage
                manager.addAction(manager.currentPage, this)
                if (drawOtherPanelManager && manager.otherPanelManager != null) {
                    val pm = manager.otherPanelManager!!
                    pm.reDraw()
                }
            } else {
                if (manager.isEraseBack) {
                    manager.setAllPanelMode(Mode.PAINT)
                }
            }
            isFinish = true
        }
    }

    /**
     * Ids read by readObject and resolved by linkMaterial; all three stay null until readObject
     * runs.
     */
    private var mBeforeMaterialIdList: MutableList<Int>? = null
    private var mAfterMaterialIdList: MutableList<Int>? = null
    private var mShapeMaterialIdList: MutableList<Int>? = null

    var isFinish = false
        private set

    /**
     * One queued segment: rects in screen pixels (CalThread converts them), a copy of the event,
     * the owning action and the faraway flag.
     */
    class ErasePackage {
        var r1: Rect
        var r2: Rect
        var event: PanelEvent? = null
        var action: EraseAction? = null
        var faraway: kotlin.Boolean = false

        constructor() {
            this.r1 = Rect()
            this.r2 = Rect()
        }
    }

    /**
     * The single background worker shared by all erase actions. It blocks on mCalSem, then takes
     * every extra permit at once so several releases lead to a single pass. Queued packages are
     * then processed in FIFO order.
     */
    class CalThread : com.britefen.note.paint.utils.Thread() {
        var terminate: kotlin.Boolean = false

        override suspend fun run() {
            var manager: PanelManager
            var pkg: ErasePackage
            var r1: Rect
            var r2: Rect
            var splitRect: Rect?
            val updateRect = Rect()
            var split: kotlin.Boolean
            while (true) {
                try {
                    mCalSem.acquire()
                    if (terminate) {
                        break
                    }
                    while (mCalSem.tryAcquire()) {
                    }
                    calculating = true
                    while (packages.size > 0) {
                        pkg = packages.removeAt(0)
                        // A package without an action or manager ends run, and with it the thread.
                        if (pkg.action == null) {
                            return
                        }
                        manager = pkg.action!!.panelManager ?: return
                        r1 = pkg.r1
                        r2 = pkg.r2
                        r1 = manager.rectToImagePos(r1)
                        r2 = manager.rectToImagePos(r2)
                        split = false
                        splitRect = if (pkg.action != null)
                            pkg.action!!.doSplit(manager, r1, r2, pkg.action!!)
                        else
                            null
                        split = splitRect != null
                        if (split && splitRect != null) {
                            updateRect.union(splitRect)
                        }
                        // After the queue empties on an ACTION_UP segment, the accumulated update
                        // rect is repainted unless drawing is accelerated; then the thread pauses
                        // 30 ms.
                        if (packages.isEmpty()) {
                            if (pkg.event?.actionMasked == PanelEvent.ACTION_UP) {
                                if (!PaintView.isAccelerate()) {
                                    manager.reDrawWidthPadding(updateRect)
                                    updateRect.setEmpty()
                                }
                                Utils.sleep(30)
                            }
                        }
                        // Once onTouch has cleared touching, the final UP segment unlocks the
                        // size, re-arms the one-second outline clear and marks the manager not
                        // busy.
                        if (!touching && packages.isEmpty()) {
                            if (pkg.event?.actionMasked == PanelEvent.ACTION_UP) {
                                pkg.action?.setLockSize(false)
                                touching = false
                                mHandler.removeMessages(0)
                                mHandler.sendEmptyMessageDelayed(0, 1000)
                                manager.busy = false
                            }
                        }
                    }
                    calculating = false
                } catch (e: Exception) {
                    throw IllegalStateException("erase thread semaphore: " + Utils.getStackTrace(e))
                }
            }
        }
    }

    /**
     * After materials come first, then before materials not already present by equals. Example:
     * after [A,C], before [A,B] gives [A,C,B].
     */
    fun getAllMaterials(): List<Material> {
        val ms = ArrayList<Material>()
        ms.addAll(mAfterMaterials)
        for (m in mBeforeMaterials) {
            if (!ms.contains(m)) {
                ms.add(m)
            }
        }
        return ms
    }

    /**
     * readObject must run first; otherwise the id lists are null and the !! throws. A material
     * whose id is in both lists is added to both.
     */
    override fun linkMaterial(lists: List<Material>) {
        var id = 0
        for (m in lists) {
            id = m.id
            if (mBeforeMaterialIdList!!.contains(id)) {
                mBeforeMaterials.add(m)
            }
            if (mAfterMaterialIdList!!.contains(id)) {
                mAfterMaterials.add(m)
            }
        }
    }


    /**
     * The manager argument is not consulted: accelerated drawing is used unless normal drawing is
     * forced.
     */
    private fun isAccDraw(manager: PanelManager): kotlin.Boolean {
        return (!mNormalDraw && PaintView.isAccelerate())
    }

    open var beforeMaterials: ArrayList<Material>
        get() = mBeforeMaterials
        set(list) {
            mBeforeMaterials = list
        }

    open var afterMaterials: ArrayList<Material>
        get() = mAfterMaterials
        set(list) {
            mAfterMaterials = list
        }

    /**
     * Layout: a count then that many 4-byte ids for the before list, the same for the after list,
     * and a third count and ids when readVersionId is 20190107 or later. A short read of a before
     * or after id returns false. The third list is stored only.
     */
    @Throws(Exception::class)
    override fun readObject(`in`: NoteInput): Boolean {
        super.readObject(`in`)
        var ret = 0
        val buf = ByteArray(4)
        var index = 0
        mBeforeMaterialIdList = ArrayList()
        mAfterMaterialIdList = ArrayList()
        mShapeMaterialIdList = ArrayList()
        var i: Int
        val size = Utils.readInputStreamInt(`in`, buf)
        i = 0
        while(i < size) {
            ret = `in`.read(buf)
            if (ret != 4) {
                return false
            }
            index = Utils.byteArrayToInt(buf)
            mBeforeMaterialIdList!!.add(index)
            i++
        }
        val size2 = Utils.readInputStreamInt(`in`, buf)
        i = 0
        while(i < size2) {
            ret = `in`.read(buf)
            if (ret != 4) {
                return false
            }
            index = Utils.byteArrayToInt(buf)
            mAfterMaterialIdList!!.add(index)
            i++
        }
        if (readVersionId >= 20190107) {
            val size3 = Utils.readInputStreamInt(`in`, buf)
            i = 0
            while(i < size3) {
                mShapeMaterialIdList!!.add(
                    Utils.readInputStreamInt(
                        `in`,
                        buf
                    )
                )
                i++
            }
        }
        return true
    }

    /**
     * Writes the before ids, the after ids and a zero count for the third list, the layout
     * readObject expects for version 20190107.
     */
    @Throws(Exception::class)
    override fun writeObject(out: NoteOutput): Boolean {
        if (serialVersionUID < serialVersionUID) {
            super.serialVersionUID = serialVersionUID
        }
        super.writeObject(out)
        var i: Int
        var size: Int
        size = mBeforeMaterials.size
        out.write(Utils.intToByteArray(size))
        i = 0
        while(i < size) {
            out.write(Utils.intToByteArray(mBeforeMaterials[i].id))
            i++
        }
        size = mAfterMaterials.size
        out.write(Utils.intToByteArray(size))
        i = 0
        while(i < size) {
            out.write(Utils.intToByteArray(mAfterMaterials[i].id))
            i++
        }
        out.write(Utils.intToByteArray(0))
        return true
    }

    companion object {

        /**
         * When true, isAccDraw returns false and each segment is drawn to screen immediately.
         */
        var mNormalDraw = false

        fun setNormalDraw(normal: kotlin.Boolean) {
            mNormalDraw = normal
        }

        /**
         * Default eraser size in screen pixels; the FLOAT pairs below are alternative sizes
         * applied by resetFloatSize and resetFloatNoteSize.
         */
        var DEFAULT_WIDTH: Float = 100f
        var DEFAULT_HEIGHT: Float = 70f


        var FLOAT_WIDTH: Float = 30f
        var FLOAT_HEIGHT: Float = 30f

        var FLOAT_NOTE_WIDTH: Float = 30f
        var FLOAT_NOTE_HEIGHT: Float = 30f


        /**
         * Builds the paint given to every new Eraser. With BlendMode.Clear, what it draws clears
         * pixels rather than adding colour. Until this runs, mErasePaint is null.
         */
        fun init(){
            val p = Paint()
            p.strokeCap = StrokeCap.Square
            p.style = PaintStyle.FILL_AND_STROKE
            p.color = getColor(Colors.TRANSPARENT )
            p.blendMode = BlendMode.Clear
            mErasePaint = p
        }

        /**
         * Scales the default size; factor 1.5 gives 150 by 105.
         */
        fun resetSize(factor: Float = 1f) {
            width = DEFAULT_WIDTH * factor
            height = DEFAULT_HEIGHT * factor
        }

        fun resetFloatSize() {
            width = FLOAT_WIDTH
            height = FLOAT_HEIGHT
        }

        fun resetFloatNoteSize() {
            width = FLOAT_NOTE_WIDTH
            height = FLOAT_NOTE_HEIGHT
        }

        /**
         * Current eraser size, shared by every instance and used for both the segment rects and
         * the outline.
         */
        var width: Float = DEFAULT_WIDTH
        var height: Float = DEFAULT_HEIGHT
        /**
         * Image-coordinate area redrawn at the end of the last stroke; getEffectRect hands out a
         * copy so callers cannot change it.
         */
        private val mEffectRect = Rect()


        fun getEffectRect(): Rect {
            return Rect(mEffectRect)
        }

        fun getEraserBitmap(): ImageBitmap? {
            return mEraserBitmap
        }

        fun setEraserBitmap(b: ImageBitmap?) {
            mEraserBitmap = b
        }

        /**
         * Draws the outline centred on (x,y), either as a round rect with radius 5 or as the
         * eraser bitmap. A bitmap whose size differs from width and height is rescaled and the
         * scaled copy cached. Returns the drawn bounds, or an empty rect when canvas is null.
         */
        fun drawEraser(canvas: Canvas?, x: Float, y: Float): Rect {
            if (canvas == null) {
                return Rect()
            }
            val w = width / 2
            val h = height / 2

            val radius = 5f
            if (mEraserPaint == null) {
                val paint = Paint()
                paint.style = PaintStyle.FILL
                paint.color = getColor( -0x30333334)
                paint.setAntiAlias(true)
                paint.setDither(true)
                mEraserPaint = paint
            }
            val rect = Rect()
            if (mEraserBitmap == null) {
                rect.set(x - w, y - h, x + w, y + h)
                val rectF = Rect(x - w, y - h, x + w, y + h)
                canvas.drawRoundRect(
                    rectF,
                    radius, radius,
                    mEraserPaint
                )

            } else {
                val left = x - w
                val top = y - h
                val bitmap: ImageBitmap? = mEraserBitmap
                if (bitmap != null) {
                    var bm: ImageBitmap = bitmap
                    if (bitmap.width != width.toInt() || bitmap.height != height.toInt()) {
                        bm = BitmapUtils.scaleBitmap(bitmap, width.toInt(), height.toInt())
                        mEraserBitmap = bm
                    }
                    rect.set(
                        left,
                        top,
                        left + bm.width,
                        top + bm.height
                    )
                    canvas.drawBitmap(
                        mEraserBitmap,
                        x - w,
                        y - h,
                        null
                    )
                }
            }
            return rect
        }


        /**
         * Same as the canvas version but draws on manager.canvas. Half sizes are truncated to Int,
         * and the corner radius is 2 dp converted to pixels.
         */
        fun drawEraser(manager: PanelManager, x: Float, y: Float): Rect {
            val w = (width / 2).toInt()
            val h = (height / 2).toInt()

            val radius = Utils.dpiTopixel(manager.context, 2f)
            if (mEraserPaint == null) {
                val paint = Paint()
                paint.style = PaintStyle.FILL
                paint.color = getColor( -0x30333334)
                paint.setAntiAlias(true)
                paint.setDither(true)
                mEraserPaint = paint
            }
            val rect = Rect()
            if (mEraserBitmap == null) {
                rect.set(x - w, y - h, x + w, y + h)
                val rectF = Rect(
                    x - w,
                    y - h, x + w, y + h
                )
                manager.canvas.drawRoundRect(
                    rectF,
                    radius, radius,
                    mEraserPaint
                )

            } else {
                val left = x - w
                val top = y - h
                val bitmap: ImageBitmap? = mEraserBitmap
                if (bitmap != null) {
                    var bm: ImageBitmap = bitmap
                    if (bitmap.width != width.toInt() || bitmap.height != height.toInt()) {
                        bm = BitmapUtils.scaleBitmap(bitmap, width.toInt(), height.toInt())
                        mEraserBitmap = bm
                    }
                    rect.set(
                        left,
                        top,
                        left + bm.width,
                        top + bm.height
                    )
                    manager.canvas.drawBitmap(
                        mEraserBitmap,
                        x - w,
                        y - h,
                        null
                    )
                }
            }
            return rect
        }


        /**
         * Shared live eraser; null means the next onTouch call starts a new stroke.
         */
        var mEraser: Eraser? = null
        private var mEraserPaint: Paint? = null
        var mErasePaint: Paint? = null
        private var mEraserBitmap: ImageBitmap? = null

        /**
         * Screen bounds of the last outline, cleared by mHandler one second after a stroke ends
         * unless a new touch cancels the message.
         */
        var mLastEraseRect = Rect()

        var mCalThread: CalThread? = null
        /**
         * Created with 100 permits; onTouch releases it after queueing and CalThread acquires it
         * before each pass.
         */
        var mCalSem = Semaphore(100)
        private const val ERASE_MARGIN = 20f

        /**
         * Starts the one CalThread the first time the companion object is initialised.
         */
        init {
            if (mCalThread == null) {
                mCalThread = CalThread()
                mCalThread?.start()
            }
        }

        fun setActiveErase(a: kotlin.Boolean) {
            sAtiveTouchEerase = a
        }

        /**
         * Sets the flag first, then releases, so a blocked acquire returns and the loop sees the
         * flag and stops.
         */
        fun terminateCalThread() {
            if (mCalThread != null) {
                mCalThread?.terminate = true
            }
            mCalSem.release()
        }

        /**
         * When true, the last pointer of each event drives the eraser instead of the id-0 or
         * nearest one.
         */
        var sAtiveTouchEerase: kotlin.Boolean = false
        const val PROPERTY_ACTIVE_ERASE = "persist.sys.active_erase"

        /** Shared by the touch thread and CalThread, so each call on the list takes its lock. */
        var packages: MutableList<ErasePackage> = Collections.synchronizedList(ArrayList())

        /** Set by CalThread from taking the first queued segment until the last one is split. */
        @Volatile
        private var calculating = false

        /**
         * Set on every onTouch call and cleared at stroke end; CalThread reads it to tell whether
         * the stroke is over.
         */
        var touching: kotlin.Boolean = false

        /**
         * Panel offset divided by scale, captured at each touch-down and used by both split
         * passes.
         */
        private var mOffsetX = 0f
        private var mOffsetY = 0f

        /**
         * Every message it receives clears the last outline rect; onTouch and CalThread send
         * message 0 with a one-second delay.
         */
        private val mHandler: Handler = object : Handler() {
            override fun onMessage(msg: Handler.Message) {
                mLastEraseRect.setEmpty()
            }
        }
    }


}
