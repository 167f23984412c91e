package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.input.pointer.PointerType
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.EraseMaterialAction
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Interpolator
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.NoteFileUtils

/**
 * Shared by every instance; setAllPanelMode walks this list, so a panel receives mode changes only
 * while it is in it.
 */
open class PanelManager {
    companion object {
        val openedPanels = mutableListOf<PanelManager>()
    }

    interface OnEditTextListener {
        fun onEditText(text: Text?, offset: Int)
    }

    // 定义两个变量，记录画布宽和高，用于边界参照
    var width: Int = 0
    var height: Int = 0
    lateinit var context: Context

    //==============================================MANAGERS=============================================
    // 触摸事件管理器
    lateinit var touchEventManager: TouchEventManager
    lateinit var materialRender: MaterialRender
    lateinit var materialManager: MaterialManager
    lateinit var backgroundManager: BackgroundManager
    lateinit var selectionManager: SelectionManager

    private lateinit var mHandler: ManagerHandler
    lateinit var mode: Mode
    lateinit var status: Status
    //==============================================ACTIONS=============================================
    private var mEraseAction: EraseAction? = null

    private var mEraseMaterialAction: EraseMaterialAction? = null

    var mDrawWorking = false

    open var isSinglePageView = false

    var isAutoCovertToText = false

    var otherPanelManager: PanelManager? = null

    /**
     * 存储连续页模式下的跨页Actions
     */
    var continuousActionStack = ActionStack()

    open var jumpLinkerListener: JumpLinkerListener? = null

    lateinit var mOnTouchListenerList: MutableList<OnTouchListener>

    /**
     * 保留上次Move的偏移量
     */
    var moveOffsetX = 0f

    /**
     * 临时记录下当前touchDown时的页码
     */
    private var _touchDownPage: Int = 0

    lateinit var normalPenAction: PenAction
        private set
    lateinit var funPenAction: FunPenAction
        private set
    var onActionChangedListener: OnActionChangedListener? = null

    public open var onEditTextListener: OnEditTextListener? = null

    private var mWorkingCanvas: Canvas? = null

    public open var busy: Boolean = false

    /**
     * Outside continuous fixed pages each page owns its stack. With no current page a fresh empty
     * stack is returned and is not kept, so anything pushed onto it is lost.
     */
    public fun getCurrentActions(userId: String): ActionStack {
        return if (!isContinuousFixedPages()) {
            getCurrentPage()?.actionManager?.actionStack
                ?: ActionStack()
        } else if (otherPanelManager != null && otherPanelManager?.isLinkZoom() == true) {
            otherPanelManager!!.continuousActionStack
        } else {
            continuousActionStack
        }
    }

    open fun filterCardEvent(point: PointF): Boolean {
        return touchEventManager.handlePluginFilterCardTouch(point)
    }

    public open fun isLinkZoom(): Boolean {
        return false
    }

    fun resetActionDone() {

    }

    fun isActionDone(): Boolean {
        return false
    }

    open fun reDraw(update: Boolean) {
        reDraw(null, update)
    }

    open fun reDraw(rect: Rect? = null, update: Boolean = true) {
        doReDraw(update, false, rect)
    }

    private fun doReDraw(updateScreen: Boolean, normalDraw: Boolean, rect: Rect?) {
        materialRender.doReDraw(updateScreen, normalDraw, rect)
    }

    fun unselectAllAndMaterial() {

    }

    open fun setAllPanelMode(m: Mode): Boolean {
        // Each opened panel and its paired panel get the mode, and true is returned whatever
        // setMode does.
        openedPanels.forEach {
            it.setMode(m, false, true)
            it.otherPanelManager?.setMode(m, false, true)
        }
        return true
    }

    open fun addOnTouchListener(listener: OnTouchListener) {
        mOnTouchListenerList.add(listener)
    }

    open fun removeOnTouchListener(listener: OnTouchListener) {
        mOnTouchListenerList.remove(listener)
    }

    private fun handleTouchEvent(event: PanelEvent) {
        // Listeners run in the order they were added. Adding or removing one from inside a
        // callback changes the list while it is being iterated and throws
        // ConcurrentModificationException.
        for (listener in mOnTouchListenerList) {
            listener.onTouchListener(this, event)
        }
    }

    // --------------------------------MODE--------------------------------------------
    // 模式
    fun setModeValue(mode: Mode) {

    }

    /**
     * 用于直接设置状态机，不产生任何副作用！
     */
    open fun setStatusValue(m: Status) {
        status = m
    }

    /**
     * Set the working status the manager
     */
    fun setStatus(m: Status, force: Boolean = false): Boolean {
        // Without force, re-setting the same status or changing it during an operation is refused
        // and returns false. With force, both are allowed.
        if (!force) {
            if (m == status || isOperating()) {
                return false
            }
        }
        // erase action deal with erase material status
        if (status == Status.erase_material && this.mEraseMaterialAction != null) {
            this.mEraseMaterialAction?.erase?.let {
                materialManager.materials.remove(it)
            }
        }

        // Any status other than nc or paint cancels pending handwriting recognition.
        if (m != Status.nc && m != Status.paint) {
            if (isAutoCovertToText) {
                this.messageHandler.removeRecognize()
            }
        }

        // 记录下move起始操作时的初始偏移值
        if (m == Status.move) {
            moveOffsetX = getOffsetX()
        }

        // Again the previous status: leaving size-erase switches the touch manager to stylus-erase
        // mode and resets the erase action.
        if (status == Status.erase_size) {
            // 设置当前处于手写笔擦除模式
            touchEventManager.setMInHandEraseMode(true)
            mEraseAction?.clearStatus()
        }

        // Only a forced call with the same status gets here; it stops after the cleanup above and
        // returns true.
        if (m == status) {
            return true
        }

        if (isMoveOrZoom(m)) {
            setStopDrawBackground2(true)
        }

        val penAction = getPenAction()

        // A forced change is applied right away, and the block at the end is skipped. Forcing
        // therefore never calls initFixedDraw or handleStatusChanged and never releases the
        // working canvas.
        if (force) {
            status = m
        }

        if (m != Status.paint) {
            penAction.clearStatus()
        }

        // 连续页下，选择与擦除状态需要切换到对应的页面
        if (isContinuousFixedPages() && m in arrayOf(
                Status.doc_select,
                Status.area_select,
                Status.selection,
                Status.erase_size,
                Status.erase_material
            )
        ) {
            // For a selection, switch to the page holding the selected region if there is one,
            // otherwise back to the touch-down page.
            if (m == Status.selection) {
                // 拼选时，如果点选了某页的选区，则切换到对应页面；否则恢复到之前的页面
                getSelector().getSelectedPage()?.let {
                    setPageAndDirty(pageIndexOf(it))
                } ?: setPageAndDirty(getTouchDownPage())

            } else {
                // 恢复到当前的页面
                setPageAndDirty(getTouchDownPage())
            }
        }

        if (!force) {
            when (m) {
                Status.move, Status.zoom -> {
                    releaseWorkingCanvas()
                }
                Status.nc -> {
                    setDrawSelector(true)
                }
                else -> {}
            }

            // Checked before status is assigned below, so it compares against the previous status
            // and runs only when entering zoom or move.
            if ((m == Status.zoom && status != Status.zoom) ||
                (m == Status.move && status != Status.move)
            ) {
                initFixedDraw()
            }

            status = m
            handleStatusChanged()
        }

        return true
    }

    /**
     * @return the page index when touch down
     */
    fun getTouchDownPage(): Int {
        // The recorded touch-down page is used only for continuous fixed pages shown as several
        // pages; otherwise the current page index is used.
        return if (isContinuousFixedPages() && !isSinglePageView) {
            _touchDownPage
        } else {
            getCurrentPageIndex()
        }
    }

    /**
     * Records the page index when touch down
     */
    fun setTouchDownPage(value: Int) {
        _touchDownPage = value
    }

    fun handleStatusChanged() {

    }

    val messageHandler: ManagerHandler
        get() = mHandler

    // -----------------------------PEN-------------------------
    fun getPenWidth(): Float {
        return 10f
    }

    /// 获取笔的颜色
    fun getBasePenColor(): Int {
        return PanelConstants.basePenColor
    }

    fun getPenAction(): PenAction {
        return normalPenAction
    }

    open fun defaultPadding(): Float {
        return Utils.dpiTopixel(context, 24f)
    }

    fun reDrawWidthPadding(rect: Rect, updateScreen: Boolean = true, normalDraw: Boolean=false) {
        var toRect: Rect? = null
        toRect = PanelUtils.rectAddWidth(rect, toImageWidth(defaultPadding()))
        val screenRect = Rect(toRect)
        rectToScreenPos(screenRect, getShapeMatrix())
        val boardRect = Rect(0f, 0f, width.toFloat(), height.toFloat())
        // The padded rect is tested in screen coordinates, but the redraw is given the image-space
        // rect.
        if (boardRect.contains(screenRect) || Rect.intersects(boardRect, screenRect)) {
            doReDraw(updateScreen, normalDraw, toRect)
        }
    }

    fun setActionDone() {

    }

    fun releaseWorkingCanvas() {
        mDrawWorking = false
        // mDrawWorking is cleared even when there is no working canvas.
        if (mWorkingCanvas != null) {
            clean(mWorkingCanvas!!)
        }
    }

    fun _stopReDrawBitmap() {

    }

    fun handleMultiTap(tap: Int) {

    }

    fun reDrawBackground() {
        drawBackground(this)
    }

    fun clearFixedBitmap() {

    }

    fun clearHasFixedBitmap() {

    }

    fun handleSingleClick(x: Float, y: Float) {

    }

    fun usingLaserPen(): Boolean {
        return false
    }

    fun isPdfPageMode(p: Page? = null): Boolean {
        val currentPage = p ?: getCurrentPage()?: return false
        // 图片页不属于PDF页
        if (currentPage.pageInfo.type == NoteInfo.PageType.image) {
            return false
        }

        val docIndex = currentPage.pageInfo.docIndex
        // Image pages were excluded above even if they carry a docIndex. Otherwise a document
        // page, or any page with docIndex >= 0, counts as PDF.
        if (currentPage.pageInfo.type === NoteInfo.PageType.document || (docIndex != null && docIndex >= 0)) {
            return true
        }
        return false
    }

    fun isWorking(): Boolean {
        return false
    }

    fun offset(x: Float, y: Float) {
        if (isOperating()) {
            return
        }

        var x = x
        // NaN or infinite offsets become 0 so the matrix never holds values that cannot be drawn.
        if (x.isNaN() || x.isInfinite()) {
            x = 0f
        }

        var y = y
        if (y.isNaN() || y.isInfinite()) {
            y = 0f
        }

        getShapeMatrix().offsetX = x
        getShapeMatrix().offsetY = y

        // 页面锁定左上角时，限制页面不能偏移出左上边界
        if (!isFixedPageMode() && backgroundManager.isPageLockedLeftTop()) {
            // A page origin more than 1 px right of or below the screen edge is pulled back to
            // offset 0. The 1 px margin tolerates rounding.
            if (toScreenPosX(0f) > 1) {
                getShapeMatrix().offsetX = 0 * getScale()
            }

            if (toScreenPosY(0f) > 1) {
                getShapeMatrix().offsetY = 0 * getScale()
            }
        }

        // 此处需要保证 onlyShapeMatrixDirty = true
        if (!isFixedPageMode()) {
            val page = getCurrentPage() ?: return
            // If the page already has content changes that update the usn, mark everything dirty
            // but restore onlyShapeMatrixDirty as it was before setDirty. Otherwise mark the page
            // dirty for the matrix only, without a usn update.
            if(isDirty() && page.isDirty && page.isUpdateUsn) {
                val onlyShapeMatrixDirty = page.onlyShapeMatrixDirty
                setDirty(true)
                page.onlyShapeMatrixDirty = onlyShapeMatrixDirty
            } else {
                setNoteDirtyOnly(true)
                page.isDirty = true
                page.isUpdateUsn = false
                page.onlyShapeMatrixDirty = true
            }
        } else {
            getNoteInfo().getShapeMatrix().set(getShapeMatrix())
            setNoteDirtyOnly(true)
        }
        handleScrollStateChanged()

        NoteEventManager.handleNoteShapeMatrixChanging(this)

        // Debounced: each call removes the pending update and posts a new one. A burst of offsets
        // yields a single MSG_SHAPEMATRIX_UPDATE 60 ms after the last call.
        mHandler.removeMessages(ManagerHandler.MSG_SHAPEMATRIX_UPDATE)
        mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_SHAPEMATRIX_UPDATE, 60)
    }

    fun setDirty(dirty: Boolean, trigger: Boolean = true) {

    }

    fun isDirty(): Boolean {
        return false
    }

    fun setNoteDirtyOnly(dirty: Boolean) {
        getNote().isDirty = dirty
    }

    fun handleScrollStateChanged() {

    }

    fun scale(scale: Float, force: Boolean = false) {
        getShapeMatrix().scaleX = (scale)
        getShapeMatrix().scaleY = (scale)
    }

    fun updateNoteInfo(noteInfo: NoteInfo) {
        updateNoteInfo(noteInfo, getNotePath())
    }

    open fun updateNoteInfo(info: NoteInfo, path: String): Boolean {
        return NoteFileUtils.updateNoteInfo(info, path, this)
    }

    fun shrinkMaterials(index: Int, force: Boolean) {

    }

    fun sendShrinkMaterialsEvent() {

    }

    fun moveAnimation(
        offsetX: Float,
        offsetY: Float,
        toX: Float,
        toY: Float,
        fromScale: Float,
        toScale: Float,
        toMiddle: Boolean,
        duration: Long,
        stopByInvisible: Boolean,
        interpolator: Interpolator? = null
    ) {

    }

    fun handleTouchCallBack(event: PanelEvent) {

    }


    fun isSupportSizeErase(): Boolean {
        return false
    }

    fun isForceErase(): Boolean {
        return false
    }

    fun setEnableFingerPen(enable: Boolean) {

    }

    fun isEnableScale(): Boolean {
        return true
    }

    fun isOnlyRead(): Boolean {
        return false
    }

    open fun isEnableFingerPen(): Boolean {
        return true
    }

    fun isPenModeAndFingerTouch(event: PanelEvent?): Boolean {
        if (event == null) {
            return false
        }
        // True only when finger drawing is disabled and the pointer is a finger; a null event
        // gives false.
        if (!isEnableFingerPen() && event.pointerType == PointerType.Touch) {
            return true
        }
        return false
    }

    fun isSupportLongPressedSelected(): Boolean {
        return true
    }

    fun handleCheckFirstSelected(
        x: Float,
        y: Float,
        x2: Float? = null,
        y2: Float? = null
    ): Boolean {
        return false
    }

    fun reDrawAroundMaterial(material: Material) {
        // Single-page view and free pages redraw one padded rect. Continuous fixed pages let the
        // callback redraw around the material on each page it is visited on.
        if (isSinglePageView || !isFixedPageMode()) {
            // 处理单页模式和自由页
            reDrawWidthPadding(material.rect())
        } else {
            val currentSm = getShapeMatrix()
            iterateContinuousPages(
                this, getCurrentPageIndex(), true, currentSm, true, false,
                reDrawAroundMaterialCallback(material, this, currentSm)
            )
        }
    }

    fun isEnableMoveAndScale(): Boolean {
        return true
    }

    fun showTost(msg: String) {

    }

    fun isDrawShapeMode(): Boolean {
        return mode == Mode.DRAW_SHAPE
    }

    fun getSelector(): Selector {
        return selectionManager.selector
    }

    fun isOnceDrawShape(): Boolean {
        return false
    }

}
