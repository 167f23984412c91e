package com.britefen.note.paint.core

import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Path

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.utils.addRect
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.utils.Utils

open class PanelManager {
    companion object

    private var width = 0
    private var height = 0
    private var widthEdgeScale: Float = 0f
    private var edgeScale: Float = 0f

    private lateinit var context: Context
    private lateinit var materialRender: MaterialRender
    var updateView: ((Rect?) -> Unit)? = null

    private lateinit var noteUserData: NoteUserData
    private var isContinuous: Boolean = false
    private var inDrawingBackground: Boolean = false

    /**
     * mutable state
     */
    private var mFixedInit: Boolean = false

    private var backgroundBitmap: ImageBitmap? = null
    private val mFixedShapeMatrix: ShapeMatrix = ShapeMatrix()
    private val redrawShapeMatrix: ShapeMatrix = ShapeMatrix()

    private var isBeyondPaper = false

    private var isDocumentNote: Boolean = false
    private var currentBitmap: ImageBitmap? = null

    private var mFixedBitmap: ImageBitmap? = null
    private var mFixedBitmapPdfPath: String = ""
    private var mFixedBitmapTmp: ImageBitmap? = null

    private var hasFixedBitmap = false

    private var mFixedMoveShapeMatrix: ShapeMatrix = ShapeMatrix()

    @Volatile private var fixedBitmapLock = false

    private val mFixedPaint: Paint = Paint()
    private var isShowMaterials: Boolean = false
    @Volatile private var initingFixedDrawing: Boolean = false

    private lateinit var preloadManager: PreloadManager
    @Volatile private var emptyFixedBackground: Boolean = false

    private var _completedDraw = false

    private lateinit var canvas: Canvas
    fun clipCanvas(canvas: Canvas) {
    }

    fun getClipRect(p: Page? = null): Rect? {
        val page = p ?: getCurrentPage() ?: return null
        return null
    }

    fun getClipRect(page: Page, sm: ShapeMatrix): Rect? {
        return null
    }

    open fun showContinuousMargin(): Float {
        return Utils.dpiTopixel(context, 3f)
    }

    private var mPdfCacheIndex: Int = 0

    /**
     * Calls made while already initialised or while another init is running return at once.
     * initingFixedDrawing is cleared on every exit through the finally block.
     */
    fun initFixedDraw(releaseSelection: Boolean = true) {
        if (mFixedInit || initingFixedDrawing) return
        Utils.currentTime()
        // Captured before setStopDrawBackground2 runs, so every later check uses the value this
        // call started with.
        val pind = inDrawingBackground
        setStopDrawBackground2(true)

        Utils.currentTime()
        if (mFixedInit) return
        initingFixedDrawing = true
        hasFixedBitmap = false

        try {
            if (releaseSelection) {
                if (isSelected()) {
                    handleSelectedRelease(null)
                } else {
                    handleSelectedReleaseWithoutSetPage(null)
                }
            } else {
                handleSelectedReleaseWithoutSetPage(null)
            }

            // wait briefly for any running fixed bitmap work to finish
            var cc = 20
            while (fixedBitmapLock) {
                Utils.sleep(1)
                if (--cc < 0) break
            }
            if (!redrawShapeMatrix.nearMathEquals(getShapeMatrix())) {
                materialRender.stopReDraw()
                if (isFixedPageMode()) {
                }
            }

            // Returning here leaves hasFixedBitmap false and mFixedInit unset, so a later call
            // tries again; the finally block still clears initingFixedDrawing.
            if (mFixedBitmap == null || isRecycled(mFixedBitmap!!)) return
            val fc = mFixedBitmap ?: return
            val tt = mFixedBitmapTmp ?: return
            // While a document note is drawing its background, the frame is assembled in
            // mFixedBitmapTmp and copied into mFixedBitmap only after it is complete.
            val tc = if (pind && isDocumentNote) {
                createCanvas(tt)
            } else {
                createCanvas(fc)
            }

            clean(tc)

            tc.save()

            if(isPdfPageMode()) {
                val pis = PageInScreen()
                pis.first = getCurrentPageIndex()
                pis.last = getCurrentPageIndex()
                // Only the current page is preloaded. The scroll direction passed depends on the
                // swipe orientation.
                preloadManager.preloadPdfToMemory(pis,if(getSwipeOrientation() == SwipeOrientation.VERTICAL) isScrollDown() else isScrollRight() )
            }

            if (!isContinuousFixedPages()) {
                val s = ShapeMatrix(getShapeMatrix())
                // The scale factors cancel, so this is offsetX - width / (2 * widthEdgeScale), the
                // same margin as transX below; for example, width 1080 with widthEdgeScale 3
                // shifts by 180.
                s.offsetX =
                    (s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX) // to scale coord
                s.offsetY =
                    (s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY) // to scale coord

                cornellCover(tc, getCurrentPage()!!, s)
            } else {
                val ni = getNoteInfo()
                // The union of the page rectangles becomes the clip, so nothing is painted between
                // pages; the clip lasts until tc.restore() after the materials are drawn.
                if (!isBeyondPaper) {
                    val path = Path()
                    iterateContinuousPages(
                        this,
                        getCurrentPageIndex(),
                        true,
                        getShapeMatrix(),
                        true,
                        false
                    ) { p, sm, pindex ->
                        val s = ShapeMatrix(sm)
                        s.offsetX =
                            (s.offsetX - getWidth() / (getWidthEdgeScale() * 2) / s.scaleX * s.scaleX) // to scale coord
                        s.offsetY =
                            (s.offsetY - getHeight() / (getEdgeScale() * 2) / s.scaleY * s.scaleY) // to scale coord
                        // 处理页面剪切及合并流程的部分，默认不处理
                        if (hasExtendWidth()) { //this page paint in current panel
                            p.rect?.let { r ->
                                val nf =
                                    getPageExtendRect(this, ni, r, s)
                                if (nf != null) addRect(path, nf, PathDirection.CW)
                            }
                        } else {
                            getClipRect(p, s)?.let { r -> addRect(path, r, PathDirection.CW) }
                        }

                        false
                    }
                    tc.clipPath(path)
                }
                iterateContinuousPages(
                    this,
                    getCurrentPageIndex(),
                    true,
                    getShapeMatrix(),
                    true,
                    false
                ) { p, sm, pindex ->
                    val s = ShapeMatrix(sm)
                    s.offsetX =
                        (s.offsetX - getWidth() / (getWidthEdgeScale() * 2) / s.scaleX * s.scaleX) // to scale coord
                    s.offsetY =
                        (s.offsetY - getHeight() / (getEdgeScale() * 2) / s.scaleY * s.scaleY) // to scale coord
                    cornellCover(tc, p, s)
                    false
                }
            }

            val p = Paint()
            p.setAntiAlias(false)
            val transX = width / (widthEdgeScale * 2)
            val transY = height / (edgeScale * 2)
            var drawCache = false
            // The cached screen is reused only when the open PDF matches the one the fixed bitmap
            // was built for. Otherwise the background is left empty and emptyFixedBackground
            // records that.
            if (pind && isDocumentNote && isContinuous) {
                if (pind && isDocumentNote && isContinuous && getCurrentPdf() == mFixedBitmapPdfPath) {
                    Utils.currentTime()
                    tc.save()
                    tc.translate(transX, transY)
                    materialRender.updateScreen(tc, null, true)
                    tc.restore()
                    emptyFixedBackground = false
                    drawCache = true
                } else {
                    emptyFixedBackground = true
                }
            } else {
                backgroundBitmap?.let { bitmap -> drawBitmap(tc, bitmap, transX, transY, p) }
                emptyFixedBackground = false
            }

            // Materials are drawn only when the cached screen was not used, because that cache
            // already holds them.
            if (!drawCache && isShowMaterials) {
                currentBitmap?.let { bitmap -> drawBitmap(tc, bitmap, transX, transY, p) }

                // Darken is set after currentBitmap is drawn, so only the mark pens blend with
                // what is beneath them.
                p.blendMode = BlendMode.Darken

                materialRender.getMarkPens()
                    .forEach { md ->
                        val m = md.pen
                        val w = width
                        val h = height
                        if (m is Pen) {
                            val pen = m
                            // Each mark uses its own page's matrix, shifted by the same margin as
                            // the page content so the strokes line up with it.
                            val s = ShapeMatrix(md.page.getShapeMatrix(this))
                            s.offsetX =
                                (s.offsetX - w / (widthEdgeScale * 2) / s.scaleX * s.scaleX) //to scale coord
                            s.offsetY =
                                (s.offsetY - h / (edgeScale * 2) / s.scaleY * s.scaleY) //to scale coord

                            Pen.getPaint(pen.penInfo, p)
                            pen.draw(tc, s, p)
                        } else if (m is ShapeTool) {
                            val s = ShapeMatrix(md.page.getShapeMatrix(this))
                            s.offsetX =
                                (s.offsetX - w / (widthEdgeScale * 2) / s.scaleX * s.scaleX) //to scale coord
                            s.offsetY =
                                (s.offsetY - h / (edgeScale * 2) / s.scaleY * s.scaleY) //to scale coord
                            m.draw(tc, s, true)
                        }
                    }
            }
            tc.restore()
            // This is set only after a full render; it was cleared at the start of the call.
            hasFixedBitmap = true
            if (pind && isDocumentNote) {
                val bpt = mFixedBitmap
                if (bpt != null) {
                    val tmp = mFixedBitmapTmp
                    if (tmp != null) {
                        val tcf = createCanvas(bpt)
                        PanelUtils.cleanCanvas(tcf)
                        drawBitmap(tcf, tmp, 0.toFloat(), 0.toFloat(), mFixedPaint)
                    }
                }
            }

            // Both matrices are set to the view the fixed bitmap was drawn with.
            mFixedShapeMatrix.set(getShapeMatrix())
            mFixedMoveShapeMatrix.set(getShapeMatrix())

            // mFixedInit is checked again because the flag may have been set while this call was
            // rendering.
            if (mFixedInit) return
            mFixedInit = true
            // Outside PDF page mode, mPdfCacheIndex is set to -1.
            if (!isPdfPageMode()) {
                mPdfCacheIndex = -1
            }
        } finally {
            initingFixedDrawing = false
        }
    }

    private fun getSwipeOrientation(): SwipeOrientation {
        // Only the value 1 selects horizontal swiping; any other value gives vertical.
        return if(noteUserData.panelSwipeOrientation == 1) {
            SwipeOrientation.HORIZONTAL
        } else {
            SwipeOrientation.VERTICAL
        }
    }

    fun getCurrentPdf(): String {
        return ""
    }

    fun isMoveRealtime(): Boolean {
        return true
    }

    fun isMoveLoadPart(): Boolean {
        return true
    }

    fun getCurrentPageIndex(): Int {
        return 0
    }

    fun getSuitBitmap(
        index: Int,
        withBg: Boolean,
        bitmap: ImageBitmap?,
        origin: MoveShape
    ): ImageBitmap {
        return ImageBitmap(0, 0)
    }

    fun pointsInScreen(): Int {
        return 1
    }

    open fun updateScreen(canvas: Canvas, rect: Rect?) {
        materialRender.updateScreen(canvas, rect)
    }

    fun drawScreen(
        rect: Rect? = null,
        update: Boolean = true,
        immediate: Boolean = true
    ) {
        if(update) {
            // updateView always runs on the UI thread, and only when update is true; a null rect
            // is passed through unchanged.
            Utils.runInUIThreadWitchCheck {
                updateView?.invoke(rect)
            }
        }
    }

    fun hasSelectedArea(): Boolean = false

    fun hasSelectedDocumentText(): Boolean {
        return false
    }

    fun stopReDrawBitmap() {
    }

    fun getNoteInfo(): NoteInfo = getNote().noteInfo

    open fun getNoteInfo(path: String): NoteInfo? {
        return NoteFileUtils.getNoteInfo(path)
    }

    fun releaseWorkingCanvas2() {
    }

    open fun isCompletedDraw(): Boolean {
        return _completedDraw
    }

    fun isStatusCanNotSetPage(status:Status): Boolean {
        // These are the statuses in which the current page must not be changed.
        return status == Status.zoom || status == Status.move || status == Status.selection || status == Status.erase_material || status == Status.erase_size
    }

    fun hasExtendWidth(): Boolean {
        return false
    }

    fun drawFinger(canvas: Canvas) {

    }

    fun triggerPageChangeEvent(dirty: Boolean = true) {

    }

    open fun setCompletedDraw(c:Boolean) {
        _completedDraw = c
    }


    fun getFixedPageWidth(page: Page?, i: Int): Float {
       return getFixedPageWidth(null,page)
    }

}
