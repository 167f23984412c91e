/*
 * Selection rectangle material drawn on the panel: startPoint and endPoint define the box in image
 * space, and draw() maps it to screen space, fills it translucently and, once building is false,
 * adds four corner marks. Colour comes from a companion-level areaColor shared by every selector
 * unless individualColor switches an instance to its own fill colour. The selected content can be
 * attached as a bitmap that is written to a PNG file on a background thread. A previous bitmap and
 * file are cleaned up on another thread, with both jobs serialised by bitmapSaverLocker. Transform
 * hooks are no-ops, so the box keeps its coordinates.
 */
package com.britefen.note.paint.drawable

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.core.PanelGlobalSettings
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.AtomicReference
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.ReentrantLock
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.drawRect
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle

import kotlin.math.min

/**
 * 选择框
 */
class AreaSelector : Material {

    /**
     * When true, draw() fills with getFillColor() instead of the shared areaColor; the corner
     * outline still uses areaColor.
     */
    var useIndividualColor = false

    var individualColor: Int
        get() {
            // Reading the shared colour lazily initialises it from the panel manager, but
            // areaColor!! throws if it is still null and no manager is attached.
            return if (useIndividualColor) {
                getFillColor()
            } else {
                if (areaColor == null && panelManager != null) {
                    initAreaColor(panelManager!!)
                }
                areaColor!!
            }
        }
        set(color) {
            setFillColor(color)
            this.useIndividualColor = true
        }

    /**
     * Atomic holders let the background save thread and callers read and replace the bitmap and
     * its path concurrently.
     */
    private val selectedBitmapPathValue = AtomicReference<String?>(null)
    private val selectedBitmapValue = AtomicReference<ImageBitmap?>(null)
    private val bitmapSaverLocker = ReentrantLock()

    var selectedBitmapPath: String?
        get() = selectedBitmapPathValue.get()
        /**
         * Written only by setAndSaveSelectedBitmap, and only after the PNG file has been saved.
         */
        private set(value) = selectedBitmapPathValue.set(value)


    var selectedBitmap: ImageBitmap?
        get() = selectedBitmapValue.get()
        private set(value) {
            selectedBitmapValue.set(value)
        }

    fun setAndSaveSelectedBitmap(bitmap: ImageBitmap?, path: String?) {
        val oldBitmap = this.selectedBitmap
        val oldPath = this.selectedBitmapPath
        this.selectedBitmap = bitmap
        // The path is cleared at once and becomes non-null only after the new bitmap has been
        // written, so a stale path never points at the old image.
        this.selectedBitmapPath = null
        // Cleanup runs only when there was an old file or the old bitmap reports itself recycled;
        // it is scheduled with runInNewThread(1000).
        if (oldPath != null || (oldBitmap != null && oldBitmap.isRecycled())) {
            Utils.runInNewThread(1000) {
                var locked = false
                try {
                    // If the lock is not obtained by tryLock(10000), the cleanup is skipped;
                    // exceptions are swallowed.
                    locked = bitmapSaverLocker.tryLock(10000)
                    if (locked) {
                        oldBitmap?.let {
                            it.recycle()
                        }
                        oldPath?.let {
                            val f = File(it)
                            if (f.exists()) {
                                f.delete()
                            }
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    if (locked) {
                        try {
                            bitmapSaverLocker.unlock()
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        }
        if (bitmap != null && !bitmap.isRecycled() && path != null) {
            Utils.runInNewThread {
                var locked = false
                try {
                    locked = bitmapSaverLocker.tryLock(10000)
                    if (locked) {
                        BitmapUtils.saveBitmapToPngFile(bitmap, path)
                        // A newer call may have replaced the bitmap while this one was saving; the
                        // path is published only if this bitmap is still the current one.
                        if (bitmap == selectedBitmap) {
                            selectedBitmapPath = path
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    if (locked) {
                        try {
                            bitmapSaverLocker.unlock()
                        } catch (e: Exception) {

                        }
                    }
                }
            }
        }
    }

    var selectedPageIndex = 0

    val startPoint: PointF = PointF()
    val endPoint: PointF = PointF()


    /**
     * While true, draw() paints only the translucent fill and returns before the corner marks.
     */
    var building = false

    /**
     * Computed once, from the context of the first panel manager present when first read.
     */
    val crossWidth: Float by lazy {
        Utils.dpiTopixel(
            panelManager?.context,
            13.0f
        )
    }

    constructor() : super()
    constructor(manager: PanelManager) : super(manager) {
        // The no-arg constructor skips this, so the shared colour is initialised later by draw()
        // or the individualColor getter.
        initAreaColor(manager)
    }


    override fun newInstance(manager: PanelManager): Material {
        return AreaSelector(manager)
    }


    override fun draw(canvas: Canvas, shape: ShapeMatrix) {

        val pa = Paint()

        val manager = panelManager ?: return

        val areaColor2 = if (areaColor == null) {
            initAreaColor(manager)
            areaColor!!
        } else areaColor!!

        pa.color = if (useIndividualColor) {
            getColor(getFillColor())
        } else {
            getColor(areaColor2)
        }
        pa.alpha = getAlphaAbs(80)

        pa.style = PaintStyle.FILL
        pa.strokeWidth = Utils.dpiTopixel(manager.context, DEFAULT_STROKE_WIDTH)


        val lineRect = Rect()
        lineRect.left = startPoint.x
        lineRect.top = startPoint.y
        lineRect.right = endPoint.x
        lineRect.bottom = endPoint.y
        lineRect.sort()
        // The stored points are in image coordinates; rectToScreenPos maps the box into screen
        // space with the current shape matrix.
        val r = manager.rectToScreenPos(lineRect, shape)
        canvas.drawRect(r, pa)
        if (building) {
            return
        }
        pa.color = getColor(areaColor2)
        pa.alpha = getAlphaAbs(PanelConstants.FULL_ALPHA)

        pa.style = PaintStyle.STROKE


        // 四个角的选择框标记
        val rf = Rect(r)
        // With isLimitHandlerSize, each arm is clamped to just under half the side so opposite
        // marks never meet: a 30-wide box with crossWidth 40 gives min(40, 14) = 14, leaving a
        // 2-unit gap between the left and right arms.
        val crossHeight = if (isLimitHandlerSize) {
            min(crossWidth, rf.height / 2f - 1f)
        } else {
            crossWidth
        }
        // This local shadows the lazy property, and it is computed after crossHeight, which has
        // already read the unclamped property.
        val crossWidth = if (isLimitHandlerSize) {
            min(crossWidth, rf.width / 2f - 1f)
        } else {
            crossWidth
        }
        // One path holds four L-shaped marks, each starting on the vertical arm, running to the
        // corner and then along the horizontal arm.
        val path = Path()
        path.moveTo(rf.left, rf.top + crossHeight)
        path.lineTo(rf.left, rf.top)
        path.lineTo(rf.left + crossWidth, rf.top)

        path.moveTo(rf.right - crossWidth, rf.top)
        path.lineTo(rf.right, rf.top)
        path.lineTo(rf.right, rf.top + crossHeight)

        path.moveTo(rf.left, rf.bottom - crossHeight)
        path.lineTo(rf.left, rf.bottom)
        path.lineTo(rf.left + crossWidth, rf.bottom)

        path.moveTo(rf.right - crossWidth, rf.bottom)
        path.lineTo(rf.right, rf.bottom)
        path.lineTo(rf.right, rf.bottom - crossHeight)
        canvas.drawPath(path, pa)

    }


    /**
     * The box is enlarged by the width of DocumentSelectAction.rightSelect, converted to image
     * units, so hit tests can include the adjacent selector; without a manager or rightSelect it
     * equals rect().
     */
    fun rectWithSelector(shapeMatrix: ShapeMatrix): Rect {
        val r = rect()
        this.panelManager?.let {
            DocumentSelectAction.rightSelect
                ?.let { select -> r.outset(it.toImageWidth(select.width.toFloat(), shapeMatrix)) }
        }
        return r
    }

    override fun rect(): Rect {
        val rf = Rect()
        val p1 = startPoint
        val p2 = endPoint
        rf.left = p1.x
        rf.top = p1.y
        rf.right = p2.x
        rf.bottom = p2.y
        // The corners are passed through sort(), so start and end may be dragged in any direction.
        rf.sort()
        return rf
    }

    override fun isFillable(): Boolean {
        return false
    }

    override fun inMaterial(x: Float, y: Float): Boolean {
        return super.inMaterial(x, y)
    }

    override fun intersect(dst: Rect): Boolean {
        return PanelUtils.isRectImpact(dst, rect())
    }

    override fun intersectRegion(region: Path): Boolean {
        return super.intersectRegion(region)
    }

    override fun isInRegion(manager: PanelManager, region: Path): Boolean {

        val regionRect = com.britefen.note.paint.Rect(
            rect()
        )
        // The region is tested against the box after rectToScreenPos, so the comparison happens in
        // screen space.
        manager.rectToScreenPos(regionRect)
        return PanelUtils.regionContainsRect(
            region,
            regionRect
        )
    }

    /**
     * Tests the segment against the four edges in turn and returns on the first hit, so a segment
     * lying wholly inside the box without touching an edge returns false.
     */
    override fun isCross(x1: Float, y1: Float, x2: Float, y2: Float): Boolean {

        val rf = rect()
        var cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.top, rf.left, rf.bottom)
        if (cross) {
            return cross
        }
        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.top, rf.right, rf.top)
        if (cross) {
            return cross
        }
        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.right, rf.top, rf.right, rf.bottom)
        if (cross) {
            return cross
        }
        cross = PanelUtils.isIntersectLine(x1, y1, x2, y2, rf.left, rf.bottom, rf.right, rf.bottom)
        return cross
    }


    override fun doTransform(shapeMatrix: ShapeMatrix) {

    }

    override fun undoTransform(shapeMatrix: ShapeMatrix) {

    }

    override fun transform(matrix: Matrix) {

    }

    override fun transform(shapeMatrix: ShapeMatrix) {

    }


    companion object {

        /**
         * Shared by all selectors; clears the corner-mark clamping everywhere when set to false.
         */
        var isLimitHandlerSize = true

        const val DEFAULT_STROKE_WIDTH = 3.0f

        /**
         * One colour for every selector; setAreaColor overrides it globally, and initAreaColor
         * fills it from PanelGlobalSettings.primaryColor only if it is still unset.
         */
        private var areaColor: Int? = null

        fun setAreaColor(value: Int) {
            areaColor = value
        }

        fun initAreaColor(manager: PanelManager) {
            if (areaColor == null) {
                areaColor = PanelGlobalSettings.primaryColor
            }
        }


    }
}
