package com.britefen.note.paint.core

import androidx.compose.ui.graphics.ImageBitmap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteLocation
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

import java.util.ArrayList

open class PanelManager {
    var rebuildScreenThreads: List<RebuildScreenThread> = ArrayList()

    private lateinit var mNote: Note
    private lateinit var noteUserData: NoteUserData
    private var isDocumentNote = false
    private var updateSetPageIndex: Int = 0
    private lateinit var preloadManager: PreloadManager
    private lateinit var mode: Mode
    private lateinit var handWriteAi: HandWriteAi

    private var mainPanelManager: PanelManager? = null
    var sidePanelManager: PanelManager? = null
    private var otherPanelManager: PanelManager? = null

    open fun addMaterialChangedLisntener(listener: MaterialList.OnElementChangedListener<Material>) {
        mOnElementChangedListeners.add(listener)
    }

    /**
     * A null listener does nothing.
     */
    open fun removeMaterialChangedListener(listener: MaterialList.OnElementChangedListener<Material>?) {
        listener?.also { mOnElementChangedListeners.remove(it) }
    }

    private val mOnElementChangedListeners = ArrayList<MaterialList.OnElementChangedListener<Material>>()
    
    private var mRemoveAfterUp = false

    fun isShapeSticky(): Boolean = false

    /**
     * In continuous fixed-pages mode only the page that fits m is marked dirty, along with the
     * panel. A null m, or a page index outside 0..pageCount()-1, marks nothing. In other modes the
     * whole panel is marked dirty.
     */
    open fun setPageDirty(m: Material?) {
        if (isContinuousFixedPages()) {
            m ?: return
            val index = findSuitPage(getCurrentPageIndex(), m)
            if (index >= 0 && index < pageCount()) {
                val page = getPage(index) ?: return

                page.dirty = true
                setDirty(true)
            }
        } else {
            setDirty(true)
        }
    }

    fun canUseProFeature(): Boolean = true

    val globalSettings: PanelGlobalSettings
        get() = PanelGlobalSettings.getInstance()

    val isEraseRealtime: Boolean get() = true
    val isEraseBack: Boolean get() = noteUserData.eraseBack

    fun insertText(
        info: String,
        fontSize: Float,
        sx: Float,
        sy: Float,
        savePint: Boolean,
        selectIt: Boolean,
        fitFontSize: Boolean
    ): Text {
        TODO("Not yet implemented")
    }

    open fun setRemoveAfterUp(m: Boolean) {
        this.mRemoveAfterUp = m
    }

    open fun isRemoveAfterUp(): Boolean = mRemoveAfterUp

    fun hasNetPens(): Boolean = false

    fun hasNetErase(): Boolean = false

    /**
     * False when there is no current page.
     */
    open val isOriginalPdfPage: Boolean get() = getCurrentPage()?.run { isOriginalPdfPage(this) } ?: false
    /**
     * Image pages never count. A document page counts only when it has a docIndex, is marked
     * origin, and its background mode is not pdf.
     */
    open fun isOriginalPdfPage(page: Page): Boolean {
        val pageInfo = page.pageInfo
        return when {
            pageInfo.type == NoteInfo.PageType.image -> {
                false
            }
            //document normal pdf page
            pageInfo.type == NoteInfo.PageType.document && pageInfo.docIndex != null && pageInfo.backgroundMode != BackgroundType.pdf.ordinal && pageInfo.origin -> {
                true
            }
            else -> false
        }
    }

    val isPageUniqueMode: Boolean get() = false

    /**
     * False when the page is missing or the panel is not in fixed-page mode.
     */
    fun suitFixedPage(index: Int): Boolean {
        return getPage(index)?.run {
            if (isFixedPageMode)
                suitFixedPage(this, index)
            else
                false
        } ?: false
    }

    /**
     * Fits the page's shape matrix in place and returns true only when the fitted matrix differs
     * from the previous one.
     */
    fun suitFixedPage(page: Page, index: Int): Boolean {
        // This is built before the page's matrix is overwritten below, so the result compares the
        // previous layout with the fitted one.
        val oldSm = ShapeMatrix(page.getShapeMatrix(this))
        val sm = getSuitFixedPageMatrix(getDocument(page), page, index)
        page.getShapeMatrix(this).set(sm)
        return !oldSm.mathEquals(sm)
    }

    open fun setVersion(note: Note, version: Int) {
        note.version = version
        note.pages.forEach { page -> page.version = version }
    }

    open val version: Int get() = getNote().version

    /**
     * A panel without a main panel stores the index in pageIndex, and a panel attached to a main
     * panel stores it in pageIndex2. Redrawing is stopped before PDF info for the new index is
     * loaded.
     */
    fun setPageForce(index: Int) {
        if (mainPanelManager == null) {
            getNote().noteInfo.pageIndex = index
        } else {
            getNote().noteInfo.pageIndex2 = index
        }
        // -1 clears any pending page index.
        updateSetPageIndex = -1
        stopReDrawBitmap()
        loadPdfInfos(index)
    }

    fun loadPdfInfos(index: Int, runInBackground: Boolean = true) {}

    open val isMoveAnywhere: Boolean get() = true

    fun indexOfPages(page: Page): Int = currentPages.indexOf(page)

    lateinit var pdfHelp: PdfHelp
        private set

    private var _isCanNotCancelCover: Boolean = false
    open var isCanNotCancelCover: Boolean
        get() {
            return this._isCanNotCancelCover
        }
        set(canNotCancelCover) {
            this._isCanNotCancelCover = canNotCancelCover
        }

    private var mLongSelectedFillable: Boolean = false
    open var isLongSelectedFillable: Boolean
        get() {
            return this.mLongSelectedFillable
        }
        set(s) {
            this.mLongSelectedFillable = s
        }

    private val mOnNotePageChangeds: MutableList<OnNotePageChanged> = ArrayList()

    private var mFillColor: Int = 0

    private var noteLocationListener: NoteLocationListener? = null
    var noteLocationStack: NoteLocationStack = NoteLocationStack()

    private var mAreaSelectListener: OnAreaSelectListener? = null
    private var mTextSelectListener: OnTextSelectListener? = null
    private var mFuncSelectListener: OnFuncSelectListener? = null


    private var dragAreaWithMarks: Boolean = false

    open fun setNoteLocationListener(listener: NoteLocationListener?) {
        this.noteLocationListener = listener
    }

    /**
     * The jump runs on a new thread. The busy flag is set before the thread starts and cleared
     * when the jump returns.
     */
    open fun backwardLocation() {
        if (noteLocationStack.canBackward()) {
            val offset = noteLocationStack.backward()
            offset?.also {
                setBusy(true)
                Utils.runInNewThread {
                    jumpToMaterial(this, it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                    setBusy(false)
                }
            }
        }
    }

    open fun forwardLocation() {
        if (noteLocationStack.canForward()) {
            val offset = noteLocationStack.forward()
            offset?.also {
                setBusy(true)
                Utils.runInNewThread {
                    jumpToMaterial(this, it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                    setBusy(false)
                }
            }
        }
    }

    /**
     * Unlike backward and forward, this also notifies the location listener once the jump has
     * finished.
     */
    open fun jumpToLocation(location: Int) {
        val offset = noteLocationStack.jumpTo(location)
        offset?.also {
            setBusy(true)
            Utils.runInNewThread {
                jumpToMaterial(this, it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                updateNoteLocation()
                setBusy(false)
            }
        }
    }

    open val noteLocations: List<NoteLocation>?
        get() = noteLocationStack.histories

    open fun updateNoteLocation() {
        noteLocationListener?.onChanged(noteLocationStack)
    }

    /**
     * A side panel drawing shapes uses the fill colour of the other panel. Every other case uses
     * this panel's own colour.
     */
    open fun getFillColor(): Int {
        if ((mode == Mode.DRAW_SHAPE) && otherPanelManager != null) {
            otherPanelManager?.also { oPm ->
                if (isSidePanelManager)
                    return oPm.mFillColor
            }
        }

        return mFillColor
    }

    open fun setFillColor(color: Int) {
        this.mFillColor = color
    }

    open fun setOnAreaSelectListener(listener: OnAreaSelectListener?) {
        mAreaSelectListener = listener
    }

    open fun handleAreaSelectStarted(x: Float, y: Float) {
        mAreaSelectListener?.onAreaSelectStarted(this, x, y)
    }

    open fun handleAreaSelecting(r: Rect?) {
        mAreaSelectListener?.onAreaSelecting(this, r)
    }

    open fun handleAreaSelectReleased(r: Rect?, bm: ImageBitmap?) {
        mAreaSelectListener?.onAreaSelectReleased(this, r, bm)
    }

    open fun setOnTextSelectListener(listener: OnTextSelectListener?) {
        mTextSelectListener = listener
    }

    open fun handleTextSelectStart() {
        mTextSelectListener?.onTextSelectStarted(this)
    }

    open fun handleTextSelecting(r: Rect?, text: String?) {
        mTextSelectListener?.onTextSelecting(this, r, text)
    }

    open fun handleTextSelectReleased(r: Rect?, text: String?, changed: Boolean) {
        mTextSelectListener?.onTextSelectReleased(this, r, text, changed)
    }

    open fun setOnFuncSelectListener(listener: OnFuncSelectListener?) {
        mFuncSelectListener = listener
    }

    open fun handleMaterialCheckInUp(upPosition: PointF, m: Material?): Boolean {
        return mFuncSelectListener?.onMaterialCheckInUpEvent(this, upPosition, m) ?: false
    }

    open fun isDragAreaWithMarks(): Boolean = dragAreaWithMarks

    open fun setDragAreaWithMarks(b: Boolean) {
        dragAreaWithMarks = b
    }

    fun backupNote(notePath: String) {
        XLog.dbg("backupNote Not yet implemented")
    }

    /**
     * Ignored when this panel has a main panel, so only a standalone panel replaces its note.
     */
    fun setNote(note: Note): Unit {
        if (mainPanelManager != null) {
            return
        }

        mNote = note
    }

    open fun _setNotePath(notePath: String?) {
        getNote().also {
            // A null path throws here.
            it.notePath = notePath!!
        }
    }

    /**
     * notePath must not be null. The path is stored only if the file exists, but the change events
     * below fire in either case.
     */
    open fun setNotePath(notePath: String?) {
        val file = File(notePath!!)

        if (file.exists()) {
            _setNotePath(file.absolutePath)
        }

        NoteEventManager.handleNoteChanged(this, getNotePath())
        handWriteAi.panelStatusChanged(true)
    }

    /**
     * Indexes outside 0..pageCount()-1 are ignored without any error. Valid ones also preload that
     * page's cache.
     */
    fun setCurrentPageIndex(index: Int) {
        XLog.dbg("currentPage: $index, page count = ${pageCount()}")
        if (index >= 0 && index < pageCount()) {
            setPageForce(index)
            preloadManager.preloadPageCache(index)
        }
    }

    open fun addOnNotePageChanged(listener: OnNotePageChanged) {
        mOnNotePageChangeds.add(listener)
    }

    open fun removeOnNotePageChanged(listener: OnNotePageChanged) {
        mOnNotePageChangeds.remove(listener)
    }

    fun handleNotePageChanged() {
        handleNotePageChanged(false)
    }

    /**
     * Registered listeners run first, then the global page-info event.
     */
    fun handleNotePageChanged(update: Boolean) {
        mOnNotePageChangeds.forEach { listener -> listener.onChanged(update) }
        NoteEventManager.handleNotePageInfoChanged(this)
    }

    interface NoteLocationListener {
        fun onChanged(notelocation: NoteLocationStack)
    }

    interface OnAreaSelectListener {
        fun onAreaSelectStarted(source: PanelManager, x: Float, y: Float): Unit
        fun onAreaSelecting(source: PanelManager, r: Rect?): Unit
        fun onAreaSelectReleased(source: PanelManager, r: Rect?, bm: ImageBitmap?): Unit
    }

    interface OnTextSelectListener {
        fun onTextSelectStarted(source: PanelManager)
        fun onTextSelecting(source: PanelManager, r: Rect?, text: String?)
        fun onTextSelectReleased(source: PanelManager, r: Rect?, text: String?, changed: Boolean)
    }

    interface OnFuncSelectListener {
        fun onMaterialCheckInUpEvent(source: PanelManager, upPosition: PointF, m: Material?): Boolean
    }

    interface OnNotePageChanged {
        fun onChanged(update: Boolean)
        fun onReset()
    }

    /**
     * 从PathInfoList判断是否为快速笔记，或FilePath本身是
     * */
    fun isFastNote(notePath: String): Boolean {
        val file = File(notePath)
        val name = "Fast Note"
        var fastP = ""
        // This joins the parts with exactly one slash. Both "/notes" and "/notes/" give
        // "/notes/Fast Note".
        fastP = if (NOTE_FILE_DIR[NOTE_FILE_DIR.length - 1] == '/') {
            NOTE_FILE_DIR + name
        } else {
            NOTE_FILE_DIR + "/" + name
        }

        // Any file under the fast-note directory counts at once. Otherwise the path-info list
        // decides, and the note counts when its parent id equals the fast-note folder's id.
        if (file.absolutePath.startsWith(fastP)) return true

        val pathInFileList = FilePathInfoManager2.infoList.getPathInfoFromPath(notePath, PathLocation.note, false)
        val fastPathInFileList = FilePathInfoManager2.infoList.getPathInfoFromVirtualPath(fastP, false, false)

        // If either path info is missing, the note is not a fast note.
        return if(pathInFileList != null && fastPathInFileList != null) {
            pathInFileList.pid == fastPathInFileList.id
        } else { false }
    }

    fun isDocumentNote(note: NoteInfo): Boolean = note.type == NoteInfo.NoteType.document

    /**
     * Only the limited note type is paper mode, and a null note is not.
     */
    open fun isPaperMode(note: NoteInfo?): Boolean {
        return note?.let {
            when {
                it.type == NoteInfo.NoteType.limited -> true
                else -> false
            }
        } ?: false
    }

}
