package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.utils.NoteFileUtils

open class PanelManager {
    lateinit var mode: Mode
    lateinit var lastMode: Mode
    var width: Int = 0
    var height: Int = 0

    private val touchEventManager: TouchEventManager
    private val selectionManager: SelectionManager
    private val mHandler: ManagerHandler

    private var isAutoCovertToText = false

    private var _drawSelector: Boolean = false

    private lateinit var mNote: Note
    var showAdjust: Boolean = false

    var lastReDrawBackground: Long = 0
    private var _stopDrawBackground2: Boolean = false

    val reDrawBackgroundThread: ReDrawBackgroundThread
    var mBgCanvas: Canvas? = null
    var mErrorNote: Boolean = false
    var mainPanelManager: PanelManager? = null
        private set
    var otherPanelManager: PanelManager? = null
        private set
    private var subMode: Int = 0

    /**
     * Volatile, so a change made on one thread is seen by setMode on another.
     */
    @Volatile
    private var mOperating: Boolean = false

    var dependenceWidth: Boolean = false
    var cardsDependenceWidth: Boolean = false
    lateinit var continuousActionStack: ActionStack
    lateinit var userId: String

    private val pdfHelp: PdfHelp

    open fun getFixedPageWidth(document: NoteDocument?, page: Page?): Float {
        if(page == null)
        {
            return 595f;
        }
        val pageInfo = page.pageInfo

        if (pageInfo != null) {
            if (pageInfo.width > 0 && pageInfo.height > 0) {
                //如果小于最小页宽，则进行放大
                if (pageInfo.width < NoteInfo.Companion.getMinPageWidth() || pageInfo.height < NoteInfo.Companion.getMinPageWidth()) {
                    // For portrait pages only the width is raised to the minimum; the height is
                    // left as is.
                    if (pageInfo.width < pageInfo.height) {
                        //竖向
                        pageInfo.width = NoteInfo.Companion.getMinPageWidth()
                    } else {
                        //横向
                        pageInfo.width = pageInfo.width * (NoteInfo.Companion.getMinPageWidth() / pageInfo.height)
                        pageInfo.height = pageInfo.height * (NoteInfo.Companion.getMinPageWidth() / pageInfo.height)
                    }
                }
                // The adjusted size is written back into pageInfo, so later calls return it
                // directly.
                return pageInfo.width
            }
        }

        // Reached when pageInfo is missing or has a non-positive size.
        if (page.isDocument()) {
            return pdfHelp.getSuitPdfPageWidth(document!!, page)
        } else if (page.pageInfo == null) {
            return NoteInfo.A4_Page.width
        }

        // A landscape page takes the A4 height as its width.
        return if (page.pageInfo!!.orientation == NoteInfo.PageOrientation.landscape)
            NoteInfo.A4_Page.height.toFloat()
            else NoteInfo.A4_Page.width
    }

    fun getFixedPageWidth(doc: NoteDocument?, page: Page?, index: Int): Float {
        return getFixedPageWidth(doc, page)
    }

    /**
     * Lengths take only the scale, because the offset cancels out.
     */
    fun toScreenWidth(width: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: getShapeMatrix()
        return (width * shape.scaleX)
    }

    open var isDrawSelector: Boolean
        get() {
            return _drawSelector
        }
        set(draw) {
            _drawSelector = draw
        }

    fun rectToImagePos(r: Rect, sm: ShapeMatrix? = null): Rect {
        // The rect is changed in place, and the same instance is returned.
        r.set(toImagePosX(r.left, sm), toImagePosY(r.top, sm),
            toImagePosX(r.right, sm), toImagePosY(r.bottom, sm))
        return r
    }

    open fun toImagePosX(x: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix?:getShapeMatrix()
        // This is the inverse of toScreenPosX. With scale 2 and offset 10, image 50 maps to screen
        // 90 and back to 50. The scale must be nonzero.
        return ((sm.offsetX + x) / sm.scaleX)
    }

    open fun toImagePosY(y: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix?:getShapeMatrix()
        return ((sm.offsetY + y) / sm.scaleY)
    }

    fun pageIndexOf(page: Page?): Int {
        return 0
    }

    fun getSuitFixedPageMatrix(document: NoteDocument?, page: Page, index: Int): ShapeMatrix {
        return getSuitFixedPageMatrix(document, page, index, width.toFloat(), height.toFloat(), true)
    }

    fun getSuitFixedPageMatrix(document: NoteDocument?, page: Page, index: Int, width: Float, height: Float, fromWidth: Boolean = true): ShapeMatrix {
        val pm = ShapeMatrix()
        return pm
    }

    val note: Note
        get() {
            // Linked panels share the main panel's note; mNote is used only when there is no main
            // panel or this is it.
            return if (mainPanelManager != null && mainPanelManager != this) mainPanelManager!!.note else mNote
        }

    open fun getNote(path: String): Note {
        val note = Note()
        var noteInfo = NoteInfo()
        // Throws when the note info cannot be read from path.
        noteInfo = NoteFileUtils.getNoteInfo(path)!!
        note.setNoteInfo(noteInfo)

        return note
    }

    open fun drawBackground(
        canvas: Canvas, page: Page, r: Rect?) {
        drawBackgroud(this, currentDocument, noteInfo, canvas, page, r, page.getShapeMatrix(this), false, false)
    }
    open fun drawBackground(canvas: Canvas?, r: Rect?) {
        drawBackgroud(this, currentDocument, noteInfo, canvas, this.currentPage, r, getShapeMatrix(), false, false)
    }

    fun drawBackground(canvas: Canvas) {
        drawBackground(canvas, null)
    }

    fun rectFToScreenPos(r: Rect, sm: ShapeMatrix? = null): Rect {
        r.set(toScreenPosX(r.left, sm), toScreenPosY(r.top, sm),
            toScreenPosX(r.right, sm), toScreenPosY(r.bottom, sm))
        return r
    }

    open fun toScreenPosX(x: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: getShapeMatrix()
        return (x * shape.scaleX - shape.offsetX)
    }

    open fun toScreenPosY(y: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: getShapeMatrix()
        return (y * shape.scaleY - shape.offsetY)
    }

    open fun getOffsetXForScreen(sm: ShapeMatrix?, screenX: Float): Float {
        return -screenX
    }

    open fun getOffsetYForScreen(sm: ShapeMatrix?, screenY: Float): Float {
        return -screenY
    }

    open fun getOffsetXForStart(sm: ShapeMatrix, x: Float): Float {
        return getOffsetXForWidth(sm, x, 0f)
    }

    open fun getOffsetXForEnd(sm: ShapeMatrix, x: Float): Float {
        return getOffsetXForWidth(sm, x, width.toFloat())
    }

    open fun getOffsetXForWidth(sm: ShapeMatrix, x: Float, width: Float): Float {
        // This gives the offset that puts image x at screen position width: 0 for the left edge,
        // the panel width for the right edge.
        return x * sm.scaleX - width
    }

    open fun getOffsetYForStart(sm: ShapeMatrix, y: Float): Float {
        return getOffsetYForHeight(sm, y, 0f)
    }

    open fun getOffsetYForEnd(sm: ShapeMatrix, y: Float): Float {
        return getOffsetYForHeight(sm, y, height.toFloat())
    }

    open fun getOffsetYForHeight(sm: ShapeMatrix, y: Float, height: Float): Float {
        return y * sm.scaleY - height
    }

    open fun getPageScreenBottom(): Float {
        val h = getFixedPageHeight(currentPage, currentPageIndex)
        return toScreenPosY(h, null)
    }

    open fun getPageScreenRight(): Float {
        val w = getFixedPageWidth(currentPage, currentPageIndex)
        return toScreenPosX(w, null)
    }

    fun isTransparentBackground(): Boolean {
        return false
    }

    fun cornellCover(canvas: Canvas, page: Page, sm: ShapeMatrix?): Rect? {
        return null
    }

    open fun isStopDrawBackground2(): Boolean {
        return _stopDrawBackground2
    }

    open fun setStopDrawBackground2(stop: Boolean) {
        _stopDrawBackground2 = stop
    }

    fun getBackgroundCanvas(): Canvas? {
        return mBgCanvas
    }

    fun pasteLink(): Boolean {
        // linkInfo lives in the companion object, so a copied link is shared by every panel.
        val linkInfo = linkInfo ?: return false
        val link = linkInfo
        if (isFixedPageMode()) {
            insertLink(this, link, -1F, -1F, true)
        } else {
            // The link is placed at the panel centre; a 1080 by 1920 panel gives 540, 960.
            insertLink(this, link, width / 2.toFloat(), height / 2.toFloat(), true)
        }
        return true
    }

    @Throws(Exception::class)
    open fun readNote(fin: NoteByteInputStream, password: String?, outPages: MutableList<Page>): NoteInfo? {
        return NoteFileUtils.readNote(this, fin, password, outPages, READ_NOTE_INDEX_ALL, false)
    }

    open fun getSubMode(): Int {
        return subMode
    }

    fun setSubMode(mode: Int) {
        subMode = mode
    }

    open fun onTouch(event: PanelEvent): Boolean {
        // A secondary panel copies the main panel's mode and subMode before each touch, so both
        // read gestures the same way.
        if (mainPanelManager != null) {
            mode = mainPanelManager!!.mode
            subMode = mainPanelManager!!.getSubMode()
        }

        // Only this result is returned; the plugin and panel handlers below run whatever it is.
        val ret = touchEventManager.onTouch(event)
        touchEventManager.handlePluginPendingOnTouch(event)
        handleTouchEvent(event)

        return ret
    }

    open var isOperating: Boolean
        get() {
            return mOperating
        }
        set(o) {
            mOperating = o
        }

    open fun setMode(m: Mode, net: Boolean = true, event: Boolean = true): Boolean {
        val old = mode
        if (mode == m) {
            return true
        }

        // Rejected modes fall outside PAINT up to MAX, or arrive while an operation is running;
        // false tells the caller the mode stayed as it was. Re-setting the current mode returns
        // true earlier, even while operating.
        if (m < Mode.PAINT || m >= Mode.MAX || isOperating) {
            return false
        }

        lastMode = mode
        if (mode != Mode.PAINT && isAutoCovertToText) {
            mHandler.removeRecognize()
        }
        // Leaving SELECTION drops the handles, move and zoom state and the selection, then
        // redraws, all before the mode field changes.
        if (mode == Mode.SELECTION && m != Mode.SELECTION) {
            handleSelectedRelease(null)
            MoveAndZoomAction.release()
            unselectAllAndMaterial()
            reDraw()
        }
        mode = m
        if (mode == Mode.SELECTION) {
            // The action index is recorded on entering selection, so later steps can tell which
            // actions came after it.
            getSelectAction().beforeActionIndex = getActions().currentActionIndex
            handleSelectedDown()
        } else {
            releaseSelectActions()
        }
        if (mode == Mode.ERASE_SIZE) {
            // The first row gives the eraser width and height, 24 by 64.
            EraseAction.width = ERASER_SIZES[0][0]
            EraseAction.height = ERASER_SIZES[0][1]
        }
        if(event) {
            triggerModeChangedEvent(old, mode)
        }
        resetActionDone()

        // Linked panels get the same mode. If the other panel links back, its own call returns at
        // the same-mode check, so this does not recurse.
        if (isLinkZoom() && otherPanelManager != null) {
            otherPanelManager!!.setMode(m, net, event)
        }
        return true
    }

    fun triggerModeChangedEvent(old: Mode, mode: Mode) {
    }

    fun releaseSelectActions() {
    }

    open fun getActions() : ActionStack {
        return this.getCurrentActions(userId);
    }

    open fun getSelectedMaterials() : List<Material> {
        return selectionManager.getSelectedMaterials()
    }

    companion object {
        private val READ_NOTE_INDEX_ALL = 0
        private var ERASER_SIZES = arrayOf(floatArrayOf(24f, 64f), floatArrayOf(48f, 96f), floatArrayOf(72f, 128f), floatArrayOf(96f, 160f), floatArrayOf(120f, 192f))
        var linkInfo: LinkInfo? = null
    }
}
