package com.britefen.note.paint.core

import android.content.Context
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.action.SelectAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle

open class PanelManager {

    var isDoublePageMode: Boolean = false
        private set

    val isContinuous: Boolean

    var isSinglePageView: Boolean = false
        private set

    var isAutoCovertToText: Boolean = false
        private set

    val handWriteAi: HandWriteAi

    val penType: PenType

    val pageManager: PageManager

    val graphUtils: GraphUtils

    val clickSameMaxDistance: Float

    /**
     * 目前所有的笔画均在此画布上绘制，然后再绘制到相应的页面上
     */
    private var mWorkingCanvas: Canvas? = null

    /**
     * 目前所有的笔画均在此BITMAP上绘制，然后再绘制到相应的页面上
     */
    private var workingBitmap: ImageBitmap? = null

    private var width = 0

    private var height = 0


    open fun getWorkingCanvas(): Canvas? {
        // The flag is set even when the size is still zero, and then no bitmap is made.
        mDrawWorking = true
        try {
            if (width > 0 && height > 0) {
                // A size change recycles the old bitmap and clears the canvas, so a canvas is
                // never left drawing into a recycled bitmap.
                if (workingBitmap == null || workingBitmap!!.width != width || workingBitmap!!.height != height) {
                    workingBitmap?.let { if (!it.isRecycled) it.recycle() }
                    workingBitmap = createBitmap(
                        width,
                        height
                    )

                    mWorkingCanvas = null
                }
                if (mWorkingCanvas == null) {
                    workingBitmap?.let { mWorkingCanvas = createCanvas(it) }
                    XLog.dbg("getWorkingCanvas: $mWorkingCanvas, $workingBitmap")
                }
            }
        } catch (e: Exception) {
            // On failure the cached canvas is dropped and null is returned, so the next call tries
            // again.
            mWorkingCanvas = null
            return null
        }
        return mWorkingCanvas
    }

    private var mDrawWorking = false

    private val selectionManager: SelectionManager

    private val touchEventManager: TouchEventManager

    private val materialManager: MaterialManager

    private val preloadManager: PreloadManager

    private val mHandler: ManagerHandler

    private val pdfHelp: PdfHelp

    private var otherPanelManager: PanelManager? = null

    private lateinit var context: Context

    private lateinit var noteUserData: NoteUserData


    /**
     * 获得当前页
     * @return 当前页
     */
    val currentPage: Page?
        get() {
            val pages = currentPages
            val index = currentPageIndex
            // Returns null rather than throwing when the index is outside the page list.
            return pages.getOrNull(index)
        }

    fun findSuitPage(current: Int, x: Float, y: Float): Int {
        return current
    }

    fun findSuitPage(currentIndex: Int, material: Material, newMaterial: Boolean = true): Int {
        return currentIndex
    }

    fun actualSwipeVertical() = true

    fun getPageMargin() = 3

    fun pageCount() = 1

    val selectAction: SelectAction
        get() = selectionManager.selectAction

    fun getFixedPageHeight(currentPage: Page?, currentIndex: Int): Float {
        return PageSize.A4_Height
    }

    fun getFixedPageHeight(doc: NoteDocument?, page: Page?, index: Int): Float {
        return PageSize.A4_Height
    }

    open fun getFixedPageHeight(document: NoteDocument?, page: Page): Float {
        if (page.pageInfo != null) {
            val info = page.pageInfo
            if (info.height > 0 && info.width > 0) {
                // This changes pageInfo in place. When the height is below the width, only the
                // height is raised to the minimum. Otherwise both sides scale together, so a width
                // of half the minimum doubles both.
                if (info.width < NoteInfo.minPageWidth || info.height < NoteInfo.minPageWidth) {
                    if (info.height < info.width) {
                        info.height = NoteInfo.minPageWidth
                    } else {
                        val scale = NoteInfo.minPageWidth / info.width
                        info.height *= scale
                        info.width *= scale
                    }
                }
                return info.height
            }
        }
        if (page.isDocument) {
            return pdfHelp.getSuitPdfPageHeight(document!!, page)
        }else if(page.pageInfo==null) {
            return NoteInfo.A4_Page.height
        }else{
            // A landscape page with no usable size takes the A4 width as its height.
            return if(page.pageInfo.orientation== NoteInfo.PageOrientation.landscape)
                NoteInfo.A4_Page.width.toFloat()
            else
                NoteInfo.A4_Page.height
        }
    }

    val shapeMatrix: ShapeMatrix
        get() {
            val page = currentPage ?: return ShapeMatrix()
            val sc = page.getShapeMatrix(this)
            // Infinite offsets are reset to zero so later position maths stays finite.
            if (sc.offsetY.isInfinite()) {
                sc.offsetY = 0f
            }
            if (sc.offsetX.isInfinite()) {
                sc.offsetX = 0f
            }
            return sc
        }

    fun getDocument(index: Int): NoteDocument? {
        return null
    }

    fun getDocument(page: Page? = null): NoteDocument? {
        return null
    }

    fun getPage(index: Int): Page? {
        return currentPage
    }

    fun toImageWidth(width: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix ?: this.shapeMatrix
        // This turns a screen width into image units. At scaleX 2, 10 screen pixels become 5.
        return width / sm.scaleX
    }

    fun setPageAndDirty(index: Int) {
        // Indexes out of range are ignored. With pageCount() at 1, only index 0 passes.
        if (index < 0 || index >= pageCount()) return
        if (index != currentPageIndex) {
            setPageForce(index)
            preloadManager.preloadPageCache(index)
            setNoteDirtyOnly(true)
        }
    }

    fun isContinuousFixedPages(): Boolean {
        return false
    }

    val noteName: String
        get() {
            checkNoteName(note.noteInfo, notePath)
            return note.noteInfo.name
        }

    open fun isHighlightMaterialJump(): Boolean {
        return noteUserData.highlightMaterialJump
    }

    open var maxStep = 0

    private var mShrinkActionCount = 0

    /**
     * 每次添加动作调用 addAction
     * @param page 页面
     * @param action 动作
     * @param uid 用户名
     */
    fun addAction(page: Page?, action: Action, uid: String = "") {
        if (page == null) {
            return
        }
        val actions = actions
        // The list is copied before the new action is added, so the trim below counts the old
        // size.
        val oldActions: List<Action> = ArrayList(actions.actions)

        action.page = page
        action.layer = page.currentLayer
        action.layerIndex = currentLayerIndex
        page.setUpdateUsn(true)
        page.setDirty(true)

        var convert = false
        val event = touchEventManager.currentEvent
        // A single short, still pen stroke counts as a tap: at most 40 points, no step between
        // neighbours over 2 dp, and held under 220 ms.
        if (event != null && action is PenAction && action.materials.size == 1) {
            val touchTime = event.eventTime - event.downTime
            if (action.materials[0] is Pen) {
                val pen = action.materials[0] as Pen
                if (pen.pointCount <= 40) {
                    var handled = true
                    for (i in 1 until pen.pointCount) {
                        val maxDistance = Utils.dpiTopixel(context, 2f)
                        if (Utils.pointDistance(pen.getPoint(i - 1)!!, pen.getPoint(i)!!) > maxDistance) {
                            handled = false
                            break
                        }
                    }
                    if (handled && touchTime < 220) {
                        // The stack is saved only once per burst of taps. The delayed message
                        // clears it 500 ms after the last tap, and each new tap restarts that
                        // delay.
                        if (!actions.hasSaveStack()) {
                            actions.saveCurrentStack()
                        }
                        mHandler.removeMessages(ManagerHandler.MSG_CLEAR_SAVE_ACTION_STACK)
                        mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_CLEAR_SAVE_ACTION_STACK, 500)
                        convert = true
                    }
                }
            }
        }

        // Any action other than a tap drops the saved stack at once.
        if (!convert) {
            actions.clearSaveStack()
        }
        actions.add(action)
        shrinkFirstAction(maxStep, oldActions)

        triggerActionChanged()

        if (action is EraseAction) {
            otherPanelManager?.let {
                it.unselectAllAndMaterial()
                it.reDraw()
            }

        }
    }

    /**
     * Trimming starts only once the snapshot holds more than twice max, then cuts it back to max.
     * With max 10, 25 entries remove 15, but 18 entries remove nothing.
     */
    private fun shrinkFirstAction(max: Int, actions: List<Action>) {
        if (max >= actions.size - max) {
            return
        }
        val removeCount = actions.size - max
        repeat(removeCount) {
            shrinkFirstAction(actions)
        }

        // After more than four trims, materials are also shrunk on a new thread, and any exception
        // there is swallowed.
        mShrinkActionCount++
        if (mShrinkActionCount > 4) {
            Utils.runInNewThread {
                try {
                    shrinkMaterials(currentPageIndex, false)
                } catch (e: Exception) {
                }
            }
        }
    }

    private fun shrinkFirstAction(actions: List<Action>) {
        val action = actions[0]
        val page = currentPage ?: return

        // Drops the oldest entry of the page stack and moves the current pointer back one, so it
        // keeps pointing at the same action.
        val pageSize = page.actionManager!!.actionStack!!.actions.size
        if (pageSize <= 0) {
            return
        }
        page.actionManager!!.actionStack!!.actions.removeAt(0)
        page.actionManager!!.actionStack!!.let { it.setCurrent(it.getCurrent() - 1) }
        action.free()
    }

    fun rectToScreenPos(rect: Rect, shape: ShapeMatrix? = null): Rect {
        val sm = shape ?: this.shapeMatrix
        // The rect is changed in place and returned as well.
        rect.set(
            toScreenPosX(rect.left, sm),
            toScreenPosY(rect.top, sm),
            toScreenPosX(rect.right, sm),
            toScreenPosY(rect.bottom, sm)
        )
        return rect
    }

    val materials: List<Material>
        get() = materialManager.getMaterials()

    fun isMoveOrZoom(status: Status): Boolean {
        return status == Status.zoom || status == Status.move
    }

    open var isHandlingRotationImage: Boolean = false

    @Volatile
    var initingFixedDrawing: Boolean = false

    @Volatile
    var emptyFixedBackground: Boolean = false

}
