/*
 * Holds the state and drawing logic for one note drawing panel. It keeps the open note, its
 * bitmaps and canvases, the current mode and status, pen settings, and helper managers that each
 * receive `this` when built. Image and screen coordinates are linked through the current page's
 * ShapeMatrix: screen = image * scale - offset, and image = (offset + screen) / scale. A panel
 * that has `mainPanelManager` set reads the main panel's Note and stores its page in `pageIndex2`.
 * The companion object holds shared path helpers, file constants and the `openedPanels` list.
 * Construction ends by calling init(), which sizes every bitmap from `width` and `height` and
 * starts the rebuild thread.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.EraseMaterialAction
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.action.PolygonAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.CustomBackgroundHelp
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.misc.PanelActionCollection
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelConstants
import com.obtenor.paint.core.NotePool
import kotlinx.coroutines.sync.Semaphore
import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.SelectAction
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.isRecycled
import com.britefen.note.paint.utils.recycle
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.extends_.setAntiAlias
import com.britefen.note.paint.utils.addRect
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.PathDirection
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.SaveNoteResult
import androidx.compose.ui.input.pointer.PointerType
import com.britefen.note.paint.drawable.Selector
import com.britefen.note.paint.utils.Interpolator
import android.graphics.Color
import com.britefen.note.paint.action.PasteAction
import com.britefen.note.paint.drawable.AdvanceMaterial
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.OfficeMaterial
import com.britefen.note.paint.storage.Storeable
import com.obtenor.paint.core.PanelPluginManager
import kotlin.math.abs
import com.britefen.note.paint.gson.NoteLocation
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.storage.File
import java.util.ArrayList
import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.storage.currentRootDirectory
import com.britefen.note.paint.utils.FileUtils

open class PanelManager {

    /**
     * When false, initFixedDraw clips the continuous-page snapshot to the union of the visible
     * pages' rectangles, so nothing is drawn outside the paper.
     */
    var isBeyondPaper = false

    var _completedDraw = false

    /**
     * Used in initFixedDraw together with the background-drawing flag. When both are true, the
     * snapshot is drawn into mFixedBitmapTmp and copied into mFixedBitmap only at the end, so a
     * cached PDF screen can be reused.
     */
    var isDocumentNote = false

    /**
     * When true, getTouchDownPage and getDownPageIndex return the current page index instead of
     * the recorded down page. reDrawAroundMaterial also uses the single padded-rectangle redraw
     * instead of iterating continuous pages.
     */
    var isSinglePageView = true

    var _drawSelector = true

    var isHideBoard = false

    /**
     * These divide the screen size to give the extra margin of the fixed snapshot bitmap.
     * widthEdgeScale applies to the width and edgeScale to the height. With 1920x1080 and both set
     * to 1, the fixed bitmap is 3840x2160 and the screen area sits at (960, 540) inside it.
     */
    var widthEdgeScale = 1f
    var edgeScale = 1f

    var isDestroy = false

    private var mNote = Note()

    var _isCanNotCancelCover = false

    private var mUserData: NoteUserData? = null

    var lastUpdatePageHeight = 0f

    val workMode = WorkMode.normal

    var mOnSelectMoveListener: OnSelectMoveListener? = null

    var lockWrite = false

    val panelActionCollection = PanelActionCollection(this)

    /**
     * When setStatus leaves erase_size, clearStatus is called on this action. Its reset/restore
     * state therefore depends on setStatus being called on every status change.
     */
    internal var mEraseAction: EraseAction? = null
    /**
     * When setStatus leaves erase_material, its `erase` material is removed from the material
     * list, so the eraser indicator does not stay on the page.
     */
    internal var mEraseMaterialAction: EraseMaterialAction? = null

    /**
     * Exposed through getMinScale and getMaxScale. scale() writes the value it is given, so
     * callers must keep zoom inside 0.5 to 5 themselves.
     */
    internal val minScale = 0.5f
    internal val maxScale = 5f

    private var keepMoveSelected = false

    var mPanelNetManager: PanelNetManager? = null

    var userId = ""

    /**
     * initFixedDraw compares redrawShapeMatrix with the live matrix and stops the running material
     * redraw when they differ, because that redraw's output would no longer match the view.
     */
    val normalRedrawShapeMatrix = ShapeMatrix()
    val redrawShapeMatrix = ShapeMatrix()

    companion object {
        private const val VERSION_ADD_ACTION_MANAGER = 2
        private const val VERSION_ADD_MOVEABLE_BACKGROUND = 3
        private const val VERSION_NEW_NOTE_INFO_STRUCT = 4
        val CURRENT_NOTE_VERSION = Version.latest.value
        const val NOTE_PASSWORD_LENGTH = 32
        // Negative sentinels that can never be page indexes. readNote passes READ_NOTE_INDEX_ALL
        // to ask NoteFileUtils for every page.
        const val READ_NOTE_INDEX_ALL = -1
        const val READ_NOTE_INDEX_STORE = -2
        const val READ_NOTE_INDEX_DOCUMENT = -3

        const val continuousPageLine = 2.2f

        const val DEFAULT_BACKGROUND_COLOR = 0xfffffcf9.toInt()
        var DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal
        var DEFAULT_BACKGROUND_INTERVAL = PanelConstants.BACKGROUND_GRID_NORMAL

        // Created once and shared by every PanelManager in the process, because it lives in the
        // companion object.
        val notePool = NotePool()
        // Shared list of panel managers. setAllPanelMode walks it to switch all panels, and
        // inOpenedPanelDir checks their note paths against a folder.
        val openedPanels = mutableListOf<PanelManager>()

        const val APP_NOTE_NAME = "Note"
        var OCR_FILE_SUFFIX = ".ocr"
        const val NOTE_FILE_SUFFIX = ".ncc"

        val NOTE_NCC_FLAG = byteArrayOf(0xCC.toByte(), 0x6E, 0x6F, 0x74, 0x65)
        // offsetRelative converts this to pixels with dpiTopixel. When limiting is active, a
        // single step larger than that in either axis is dropped, not clamped.
        var MAX_MOVE_DISTANCE = 200f

        const val LEFT_TOP_MARGIN = 1.0f
        const val OLD_FILE_FLAG = 85
        const val FILE_FLAG = 92
        const val PAGE_FLAG = 4660
        const val OLD_NOTE_NCC_HEAD_FLAG = 538320920
        const val NOTE_NCC_HEAD_FLAG = 538510377
        const val NOTE_NCC_END_FLAG = 538968336
        // Offset of the page count: after the head ints (flag, version, background, flag).
        const val NOTE_PAGE_COUNT_OFFSET = 16L

        val NOTE_NCC_HEAD = byteArrayOf(0xCE.toByte(), 0x6E, 0x6F, 0x74, 0x65)

        const val WRITE_MOVE_EVENT_DISTANCE = 600f
        const val WRITE_MOVE_EVENT_TIME = 250f
        // Delay passed to the handler after each offset() call. offset removes the pending
        // MSG_SHAPEMATRIX_UPDATE before posting a new one, so a burst of moves produces one update
        // after the last move.
        const val TIME_UPDATE_SHAPEMATRIX = 60
        const val TIME_CLEAR_HAND_ERASE = 120
        const val TIME_CLEAR_IN_NET_PAINT = 500
        const val TIME_ON_LONG_PRSSED = 2000
        const val TIME_NET_SET_SHAPEMATRIX_DELAY = 2000
        const val TIME_NET_SET_CHANGE_BACKGROUND_COLOR = 1000

        // Seeds mOperatingDelay, converted to Long for handler use.
        const val DEFAULT_OPERATING_DELAY = 50
        const val LONG_OPERATING_DELAY = 550

        const val NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag"
        const val NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json"

        const val MAX_COUNT_OF_DRAW = 10000

        // Each row holds three sizes. setMode(ERASE_SIZE) copies row 0's first two values into
        // EraseAction.width and EraseAction.height, which gives 24 and 150 with the defaults. The
        // third column is not read here.
        var ERASER_SIZES = arrayOf(
            floatArrayOf(24f, 150f, 100f),
            floatArrayOf(5.2f, 100f, 70f),
            floatArrayOf(3.5f, 50f, 35f)
        )
        var ERASER_STD_SIZES = arrayOf(
            floatArrayOf(0.06f, 150f, 100f),
            floatArrayOf(0.023f, 100f, 70f),
            floatArrayOf(0.018f, 50f, 35f)
        )

        const val DRAG_DIRECTION_STAY = 0
        const val DRAG_DIRECTION_DOWN = 1
        const val DRAG_DIRECTION_UP = 2

        // Both are shared by all panels. pasteLink reads linkInfo and does nothing when it is
        // null, so a copied link can be pasted into any open panel.
        var mOnLinkListener: OnLinkListener? = null
        var linkInfo: LinkInfo? = null

        // These paths are recomputed on every read from File.currentRootDirectory(), so a change
        // of root directory shows up in all derived paths without restarting.
        val TEMP_DIR get() = "$appRootDir/temp/"
        val TEMP_IMAGE_DIR get() = "$TEMP_DIR/image/"
        val NOTE_DIR: String
            get() = "${File.currentRootDirectory().absolutePath}/$APP_NOTE_NAME"
        val RECYCLED_NOTE_DIR: String
            get() = "$NOTE_DIR/recycled"
        val BACKUP_NOTE_DIR: String
            get() = "$NOTE_DIR/backup"
        val PDF_DOC_DIR: String
            get() = "$NOTE_DIR/note/.pdf/"
        val storageDirectory: String get() = File.currentRootDirectory().absolutePath
        val NOTE_FILE_DIR: String
            get() = "${File.currentRootDirectory().absolutePath}/$APP_NOTE_NAME/note"
        val resourceTempDirectory: String
            get() = "$NOTE_DIR/.resource_temp/"

        fun updateNoteInfo(noteInfo: NoteInfo, notePath: String, manager: PanelManager) {
            NoteFileUtils.updateNoteInfo(noteInfo, notePath, manager)
        }

        // The test is a case-sensitive suffix match on the absolute path with the same text as
        // NOTE_FILE_SUFFIX. The file itself is not opened or checked.
        fun isNoteFile(file: File): Boolean {
            return file.absolutePath.endsWith(".ncc")
        }

        fun isNotePath(path: String): Boolean {
            return path.endsWith(".ncc")
        }

        // Limited and document notes have fixed-size pages. Every other note type is treated as
        // free, with no clip rectangle and no page width.
        fun isFixedPageMode(info: NoteInfo): Boolean {
            return info.type == NoteInfo.NoteType.limited || info.type == NoteInfo.NoteType.document
        }

        val appRootDir: String get() = NOTE_DIR

        // A null path gives false. Otherwise this is a plain string prefix test of the absolute
        // path against NOTE_DIR with "flash" appended directly, with no separator in between.
        fun isFlash(path: String?): Boolean {
            if (path == null) return false
            return File(path).absolutePath.startsWith(File("${NOTE_DIR}flash").absolutePath)
        }

        // A prefix test on the absolute path string, not on path segments, so a sibling folder
        // whose name begins with the note folder's name also matches. inNoteDir below does the
        // same test.
        fun isInNoteDir(path: String): Boolean {
            val ap = File(path).absolutePath
            return ap.startsWith(NOTE_FILE_DIR)
        }

        fun inNoteDir(path: String): Boolean {
            return File(path).absolutePath.startsWith(NOTE_FILE_DIR)
        }

        fun inBackup(path: String): Boolean {
            return File(path).absolutePath.startsWith(BACKUP_NOTE_DIR)
        }

        fun inRecycled(path: String): Boolean {
            return File(path).absolutePath.startsWith(RECYCLED_NOTE_DIR)
        }

        // Returns true when any opened panel's note path begins with the given absolute path. This
        // means the path is the open note itself or a folder that holds it, which callers can use
        // before moving or deleting.
        fun inOpenedPanelDir(notePath: String): Boolean {
            val path = File(notePath).absolutePath
            for (m in openedPanels) {
                if (m.getNotePath().startsWith(path)) {
                    return true
                }
            }
            return false
        }

        // Turns an absolute path into one relative to appRootDir. After the FileUtils clean-up,
        // the first match of the root is removed and a leading slash is dropped, so
        // "/r/Note/note/a.ncc" with root "/r/Note" becomes "note/a.ncc". The root text is used as
        // a regular expression pattern and is not anchored.
        fun removeAppDir(path: String): String {
            var path = path
            val noteDir = FileUtils.removeLastSeparator(appRootDir)
            path =
                FileUtils.removeDoubleSeparator(FileUtils.removeLastSeparator(path))
            path = path.replaceFirst(noteDir.toRegex(), "")
            if (path.startsWith("/")) {
                path = path.substring(1)
            }
            return path
        }

        // Inverse of removeAppDir. An empty path gives the root itself; otherwise the root, a
        // slash and the path are joined and passed through removeDoubleSeparator, so "note/a.ncc"
        // becomes "<root>/note/a.ncc".
        fun addAppDir(path: String): String {
            val file = File(appRootDir)
            return if (path.isEmpty()) {
                file.absolutePath
            } else {
                FileUtils.removeDoubleSeparator(file.absolutePath + "/" + path)
            }
        }

        // Clipboard files for pasted materials and pages live under the store folder and are
        // recomputed from the current root on every call.
        val STORE_DIR get() = "$NOTE_DIR/store/"
        fun PASTER_MATERIALS_TEMP_FILE_PATH() = "${STORE_DIR}/paster.temp"
        fun PASTER_PAGE_TEMP_FILE_PATH() = "${STORE_DIR}/paster_page.temp"
        fun PASTER_PAGE_TEMP_FILE_DIR() = "${STORE_DIR}/paster_page"

        // Only Press counts as a down event. Moves and other types are neither down nor up here.
        fun isDownEvent(action: PointerEventType) = action == PointerEventType.Press

        // Exit counts as an up event together with Release, so a pointer leaving the panel ends a
        // gesture the same way as lifting it.
        fun isUpEvent(action: PointerEventType) =
            action == PointerEventType.Release || action == PointerEventType.Exit

        fun isStylusEvent(event: PanelEvent) = event.isStylus()

        // Same approach as removeAppDir, but relative to NOTE_FILE_DIR, which is the note
        // subfolder. The prefix is also used as an unanchored regular expression.
        fun removeNoteDir(path: String): String {
            val prefix = FileUtils.removeLastSeparator(NOTE_FILE_DIR)
            return path.replaceFirst(prefix.toRegex(), "").let {
                if (it.startsWith("/")) it.substring(1)
                else it
            }
        }

        // Inverse of removeNoteDir. An empty path gives the note folder itself, and any other path
        // is joined under it with doubled separators collapsed.
        fun addNoteDir(path: String): String {
            val file = File(noteFileDir)
            return if (path.isEmpty()) {
                file.absolutePath
            } else {
                FileUtils.removeDoubleSeparator(file.absolutePath + "/" + path)
            }
        }

        fun checkNoteName(noteInfo: NoteInfo, path: String?) {

        }

        fun calculateGridColor(color: Int): Int {
            return Utils.calculateContrastingColor(color)
        }

        fun setOnLinkListener(l: OnLinkListener?) {
            mOnLinkListener = l
        }

        fun hasLinkInfo(): Boolean {
            return linkInfo != null
        }

        val backupNoteDir: String
            get() = ""
        val noteFileDir: String
           get() = NOTE_FILE_DIR
        val pdfDocDir: String
            get() = ""

        // The flag file is kept inside the note folder, and its backup one level up in NOTE_DIR,
        // so losing the note folder does not lose the backup.
        val noteWareInfoFilePath: String
            get() = "${NOTE_FILE_DIR}/note.flag"
        val noteWareInfoFileBackupPath: String
            get() = "$NOTE_DIR/note.flag"
        val noteWareInfoFileRelativePath: String
            get() = "note.flag"
        val netSyncTempFilePath: String
            get() = "$TEMP_DIR/net.temp"
        val noteDataInfoFileRelativePath: String
            get() = "note_data.json"
        val noteDataInfoFilePath: String
            get() = "$NOTE_FILE_DIR/$noteDataInfoFileRelativePath"
        val noteActionRecorderFileRelativePath: String
            get() = "action_recorder.json"
        val noteActionRecorderFilePath: String
            get() = "$NOTE_FILE_DIR/$noteActionRecorderFileRelativePath"
    }

    enum class WorkMode {
        normal, templateEditing, reading, flashCards
    }

    internal var mPolygonAction: PolygonAction? = null

    /**
     * Assigned by init() and bound to currentBitmap. Reading it before init() has run throws
     * UninitializedPropertyAccessException.
     */
    lateinit var canvas: Canvas

    /**
     * Handler for delayed work. addAction uses it to clear the saved action stack, and offset uses
     * it to post a debounced shape-matrix update.
     */
    val mHandler = ManagerHandler(this)

    /**
     * Each helper is built with `this` while the class is still initialising, before init() runs.
     * A helper constructor that reads fields declared further down sees default values: width is 0
     * and references are null.
     */
    val touchEventManager = TouchEventManager(this)
    val materialRender = MaterialRender(this)
    val materialManager = MaterialManager(this)
    val noteFileManager = NoteFileManager(this)
    val backgroundManager = BackgroundManager(this)
    val preloadManager = PreloadManager(this)
    val selectionManager = SelectionManager(this)
    val multiMediaManager = MultiMediaManager(this)
    val oldOfficeManager = OldOfficeManager(this)
    val handWriteAi = HandWriteAi(this)
    val pageManager = PageManager(this)

    var refreshRate = 0

    var _scrollDown = false

    var _scrollRight = false

    var mOperatingDelay = DEFAULT_OPERATING_DELAY.toLong()

    val noResizeRect = Rect()

    /**
     * Written by setMode just before the mode changes. Reading it before the first mode change
     * throws, because it is lateinit.
     */
    private lateinit var lastMode: Mode

    var updatePageShapeMatrix = ShapeMatrix()

    var isAutoCovertToText = false

    var showAdjust = true
    /**
     * Always true, so isContinuousFixedPages is the same as isFixedPageMode, and fixed-page notes
     * always take the continuous-page paths.
     */
    val isContinuous = true

    /**
     * Set to true by initFixedDraw and whenever setStatus enters move or zoom, so background
     * drawing stops while the snapshot is in use.
     */
    var _stopDrawBackground2 = false
    val reDrawBackgroundThread = ReDrawBackgroundThread(this)

    val graphUtils = GraphUtils()
    val clickSameMaxDistance = 10f
    private var _handlingRotationImage = false
    /**
     * Starting value for maxStep, the number of undo actions kept before addAction trims the
     * oldest ones.
     */
    private var mMaxStep = 50
    /**
     * Counts trims made by shrinkFirstAction. From the fifth trim on, every trim also starts
     * shrinkMaterials on a new thread.
     */
    private var mShrinkActionCount = 0

    /**
     * Drawn through mBgCanvas. initFixedDraw copies it into the fixed snapshot at the (transX,
     * transY) offset unless a cached document screen is used.
     */
    var backgroundBitmap: ImageBitmap? = null
    var mBgBitmap2: ImageBitmap? = null
    /**
     * Larger than the screen by the edge margins, so a moved or zoomed view can be shown from it
     * without redrawing. It is filled by initFixedDraw.
     */
    var mFixedBitmap: ImageBitmap? = null
    /**
     * The matrix that was current when the snapshot was taken. Later movement is measured against
     * it to place the snapshot.
     */
    val mFixedShapeMatrix = ShapeMatrix()
    var mFixedMoveShapeMatrix = ShapeMatrix()

    /**
     * initFixedDraw waits on this for at most 21 one-unit sleeps and then continues even if it is
     * still set.
     */
    @Volatile
    var fixedBitmapLock = false

    /**
     * Set for the whole body of initFixedDraw and cleared in its finally block, so a nested or
     * concurrent call returns at once.
     */
    @Volatile
    private var initingFixedDrawing = false

    /**
     * Set by initFixedDraw when a document note had background drawing in progress but the cached
     * PDF screen did not match. The snapshot then has no background.
     */
    @Volatile
    var emptyFixedBackground = false

    /**
     * initFixedDraw sets this to -1 after a first successful init on a page that is not in PDF
     * page mode.
     */
    private var mPdfCacheIndex = 0

    var mMoveBitmap: ImageBitmap? = null

    internal var subMode = 0

    private var _jumpLinkerListener: JumpLinkerListener? = null
    private val mOnTouchListenerList = mutableListOf<OnTouchListener>()
    /**
     * Written only by setRealDownPage. getDownPageIndex returns it when the view is not
     * single-page.
     */
    private var _downPageIndex = 0

    /**
     * One pen action is reused for every stroke. getPenAction returns it, and setStatus calls
     * clearStatus on it whenever the new status is not paint.
     */
    private val normalPenAction = PenAction(this)

    private var mOnActionChangedListener: OnActionChangedListener? = null
    private var _onEditTextListener: OnEditTextListener? = null
    private var limitRelativeOffset = false
    internal var layerChangedListener: OnLayerChangedListener? = null
    var actionsDirty = false
    private val mOnElementChangedListeners = ArrayList<MaterialList.OnElementChangedListener<Material>>()
    private var mRemoveAfterUp = false

    private var mLongSelectedFillable = false
    private var noteLocationListener: NoteLocationListener? = null
    private var mOnAreaSelectListener: OnAreaSelectListener? = null
    private var mOnTextSelectListener: OnTextSelectListener? = null
    private var mOnFuncSelectListener: OnFuncSelectListener? = null
    private val mOnNotePageChangeds = mutableListOf<OnNotePageChanged>()

    interface NoteLocationListener {
        fun onChanged(noteLocationStack: NoteLocationStack)
    }

    interface OnEditTextListener {
        fun onEditText(text: Text?, offset: Int)
    }

    interface OnTextSelectListener {
        fun onTextSelecting(manager: PanelManager, textRect: Rect?, text: String?)
        fun onTextSelectStarted(manager: PanelManager)
        fun onTextSelectReleased(manager: PanelManager, textRect: Rect?, text: String?, changed: Boolean)

    }

    interface OnFuncSelectListener {
        fun onMaterialCheckInUpEvent(manager: PanelManager, upPosition: PointF, material: Material?): Boolean
    }

    interface OnAreaSelectListener {
        fun onAreaSelectStarted(manager: PanelManager, x: Float, y: Float)
        fun onAreaSelecting(manager: PanelManager, rect: Rect?)
        fun onAreaSelectReleased(manager: PanelManager, rect: Rect?, bitmap: ImageBitmap?)
    }

    interface OnDoubleClickListener {
        fun onDoubleClick(x: Float, y: Float): Boolean
    }

    interface OnNotePageChanged {
        fun onChanged(update: Boolean)
        fun onReset()
    }

    var mDefaultStickyColor = 0

    private var mFillColor = 0x7800EEff

    /**
     * drawScreen invokes this on the UI thread with the rectangle it was given, which may be null.
     */
    var updateView: ((Rect?) -> Unit)? = null

    fun getMEraseAction(): EraseAction? {
        return mEraseAction
    }

    fun setMEraseAction(mEraseAction: EraseAction?) {
        this.mEraseAction = mEraseAction
    }

    fun getMEraseMaterialAction(): EraseMaterialAction? {
        return mEraseMaterialAction
    }

    fun setMEraseMaterialAction(mEraseMaterialAction: EraseMaterialAction?) {
        this.mEraseMaterialAction = mEraseMaterialAction
    }

    fun getMPolygonAction(): PolygonAction? {
        return mPolygonAction
    }

    fun setMPolygonAction(mPolygonAction: PolygonAction?) {
        this.mPolygonAction = mPolygonAction
    }

    fun getMinScale(): Float {
        return minScale
    }

    fun getMaxScale(): Float {
        return maxScale
    }

    open fun setKeepMoveSelected(selected: Boolean) {
        keepMoveSelected = selected
    }

    open fun isKeepMoveSelected(): Boolean {
        return keepMoveSelected
    }

    /**
     * Maps two-, three- and four-finger taps to the fingerTap2, fingerTap3 and fingerTap4 settings
     * in mUserData. canHandleTap asks the same handler with handle set to false, so it can check
     * without acting. Other pointer counts, or a null mUserData, give false.
     */
    val multiTabListener = object : MultiTapListener {
        override fun onTapListener(manager: PanelManager, pointCount: Int): Boolean {
            when (pointCount) {
                2 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap2)
                    }
                }

                3 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap3)
                    }
                }

                4 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap4)
                    }
                }
            }
            return false
        }

        override fun canHandleTap(manager: PanelManager, pointCount: Int): Boolean {
            when (pointCount) {
                2 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap2, false)
                    }
                }

                3 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap3, false)
                    }
                }

                4 -> {
                    mUserData?.let {
                        return handleDoubleClickFunction(it.fingerTap4, false)
                    }
                }
            }
            return false
        }
    }

    private fun handleDoubleClickFunction(function: Int, handle: Boolean = true): Boolean {
        return false
    }


    /**
     * Read by initFixedDraw as the preload direction for PDF pages when the swipe orientation is
     * vertical. isScrollRight is used when it is horizontal.
     */
    var isScrollDown: Boolean
        get() = _scrollDown
        set(value) {
            _scrollDown = value
        }

    var isScrollRight: Boolean
        get() = _scrollRight
        set(value) {
            _scrollRight = value
        }

    var minOffsetX: Float = 20f

    var isPressureEraseSize: Boolean = false
        private set
    var isOnlyOnePen = false
        private set

    var isDragTextToMove: Boolean = false

    /**
     * 是否画图卡
     */
    var isCardSketch: Boolean = false
        private set

    val offsetThreshold: Float
        get() = 0.3f

    val currentDocument: NoteDocument?
        get() = null

    /**
     * 长按事件监听
     */
    var mOnLongPressedListener: OnLongPressedListener? = null

    open fun setOnLongPressedListener(onLongPressedListener: OnLongPressedListener) {
        mOnLongPressedListener = onLongPressedListener
    }

    /**
     * 是否处理长按 思维导图相关
     */
    var isHandleLongPressedForTouchMind: Boolean = false

    /**
     * 是否关闭图形识别
     */
    var isDisableAutoShape: Boolean = false

    var isOldSelect: Boolean = false
        private set

    val customBackgroundHelp = CustomBackgroundHelp()

    var areaSelectAction: AreaSelectAction? = null

    var documentSelectAction: DocumentSelectAction? = null

    /**
     * A single thread for the whole manager. init() starts it only when it is not running, so
     * later calls to init() do not start it twice.
     */
    val rebuildThread = RebuildThread(this)

    /**
     * Creates the drawing surfaces at the current width and height: the materials layer with its
     * canvas, the background with mBgCanvas, a second background, and the fixed snapshot with its
     * tmp copy. Calling it again replaces the references with new bitmaps.
     */
    fun init() {
        val w = width
        val h = height
        currentBitmap = createBitmap(w, h)
        canvas = createCanvas(currentBitmap!!)
        backgroundBitmap = createBitmap(w, h)
        mBgCanvas = createCanvas(backgroundBitmap!!)
        mBgBitmap2 = createBitmap(w, h)
        // 固定缓存位图按边缘比例在宽高上额外留出余量
        if (widthEdgeScale > 0f) {
            // Margin example: width 1920 with widthEdgeScale 2 gives 1920 + 960 = 2880 pixels. The
            // height uses edgeScale in the same way.
            mFixedBitmap = createBitmap(
                (width + width / widthEdgeScale).toInt(),
                (height + height / edgeScale).toInt()
            )
            mFixedBitmapTmp = createBitmap(
                (width + width / widthEdgeScale).toInt(),
                (height + height / edgeScale).toInt()
            )
        } else {
            mFixedBitmap = createBitmap(width, height)
            mFixedBitmapTmp = createBitmap(width, height)
        }
        // Guarded so that a second init() does not start the thread again.
        if (!rebuildThread.running) {
            rebuildThread.start()
        }
        XLog.dbg("init canvas: $currentBitmap, $canvas")
    }

    /**
     * Source of the settings read by canBeSelected (selectType), canBeErased (onlyEraseStroke),
     * getSwipeOrientation, isEraseBack and isHighlightMaterialJump. multiTabListener reads the
     * separate mUserData field instead.
     */
    var noteUserData = NoteUserData()

    var strokeAlpha = PanelConstants.FULL_ALPHA

    var mode = Mode.PAINT

    var isShowMaterials: Boolean = true

    var mMoveShapeMatrix = MoveShape();
    /**
     * Created with all 100 permits already acquired, so acquire suspends until some caller
     * releases a permit.
     */
    val rebuildSemaphore = Semaphore(100, 100)
    var status = Status.nc
    /**
     * Defaults used by the init block during construction. getWorkingCanvas rebuilds its bitmap
     * when these change, but the bitmaps made by init() keep their size until init() runs again.
     */
    var width = 1920
    var height = 1080
    var context: Context = Context()
    var penType = PenType.TYPE_STEEL_PEN

    private val funPenAction: FunPenAction = FunPenAction(null)

    var rebuildScreenThreads: MutableList<RebuildScreenThread> = ArrayList()

    val pdfHelp = PdfHelp()

    /**
     * History of visited places in the note. backwardLocation, forwardLocation and jumpToLocation
     * take entries from it and jump to their note, page and matrix.
     */
    var noteLocationStack= NoteLocationStack(this)

    val offsetX: Float
        get() {
            return shapeMatrix.offsetX
        }

    val offsetY: Float
        get() {
            return shapeMatrix.offsetY
        }

    val isQuickAutoShape: Boolean = false

    var redrawPageIndex: Int = 0

    var isSwipeVerticalSetting: Boolean = false
    @Volatile
    var updatingScreenLock: AtomicBoolean = AtomicBoolean(false)
    var isHorizontalContinuous: Boolean = false

    var inDrawingBackground: Boolean = false

    var updateSetPageIndex: Int = 0

    val mFixedMoveMatrix0: Matrix = Matrix()
    val mFixedMoveMatrix1: Matrix = Matrix()
    var mFixedInit: Boolean = false
    var inFastMove: Boolean = false

    var mDrawWorking: Boolean = false
    var workingCanvas2: Canvas? = null
    var workingBitmap2: ImageBitmap? = null

    var laserAlpha: Int = 0

    var isMarkBottom: Boolean = false

    /**
     * The rendered materials layer. initFixedDraw copies it into the snapshot at the screen offset
     * when materials are shown and no cached screen was used.
     */
    var currentBitmap: ImageBitmap? = null

    /**
     * Only scaleX is read. scale() keeps scaleX and scaleY equal, so this stands for both.
     */
    val scale: Float
        get() {
            return shapeMatrix.scaleX
        }

    var fixedBitmapHasBackground: Boolean = false
    var mFixedBitmapPdfPath: String = ""
    var hasFixedBitmap: Boolean = false
    var inMoveAnimation: Boolean = false
    var mFixedBitmapTmp: ImageBitmap? = null
    var isTouching: Boolean = false
    var isStopReDrawBitmap: Boolean = false
    var isNoResize: Boolean = false
    @Volatile
    var drawingMaterial = false
    var loadNoteCounter = 0
    val mFixedPaint: Paint = Paint()

    var mBuildingFixedBitmap: Boolean = false
    var mBuildingMoveBitmap: Boolean = false
    var mForceNormalDraw: Boolean = false

    /**
     * Limited and document notes show fixed pages; subclasses may override.
     */
    open val isFixedPageMode: Boolean
        get() = PanelManager.isFixedPageMode(note.noteInfo)

    val currentDownEvent: PanelEvent?
        get() {
            return touchEventManager.currentDownEvent
        }

    open val backgroundBitmap2: ImageBitmap?
        get() = mBgBitmap2

    fun isInMoveAnimation(): Boolean {
        return inMoveAnimation
    }

    /**
     * A running move animation counts as moving even when the status is neither move nor zoom.
     */
    val isMoving: Boolean
        get() {
            return status === Status.move || status === Status.zoom || inMoveAnimation
        }

    /**
     * Combines the material selection with document text and area selection. Any one of them makes
     * the panel count as having a selection.
     */
    val isSelected: Boolean
        get() = (selectionManager.isSelected
                || hasSelectedDocumentText()
                || hasSelectedArea())

    var mInNetPaint = false
    val mNetFunPens: ArrayList<Pen> = ArrayList()

    var isDoublePageMode: Boolean = false
        private set

    /**
     * 目前所有的笔画均在此画布上绘制，然后再绘制到相应的页面上
     */
    var mWorkingCanvas: Canvas? = null

    /**
     * 目前所有的笔画均在此BITMAP上绘制，然后再绘制到相应的页面上
     */
    var workingBitmap: ImageBitmap? = null

    /**
     * Returns a canvas sized to the panel. It rebuilds the bitmap whenever the size changed,
     * recycling the old one. mDrawWorking is set before any check and stays set even on failure;
     * releaseWorkingCanvas clears it. With a zero width or height, the existing canvas is returned
     * unchanged, and it may be null.
     */
    open fun getWorkingCanvas(): Canvas? {
        mDrawWorking = true
        try {
            if (width > 0 && height > 0) {
                if (workingBitmap == null || workingBitmap!!.width != width || workingBitmap!!.height != height) {
                    workingBitmap?.let { if (!it.isRecycled()) it.recycle() }
                    workingBitmap = createBitmap(
                        width,
                        height
                    )

                    // The old canvas is bound to the recycled bitmap, so it is dropped here and
                    // rebuilt below on the new bitmap.
                    mWorkingCanvas = null
                }
                if (mWorkingCanvas == null) {
                    workingBitmap?.let { mWorkingCanvas = createCanvas(it) }
                    XLog.dbg("getWorkingCanvas: $mWorkingCanvas, $workingBitmap")
                }
            }
        } catch (e: Exception) {
            // Any failure while allocating clears the canvas and returns null, so callers must
            // handle null.
            mWorkingCanvas = null
            return null
        }
        return mWorkingCanvas
    }

    /**
     * 获得当前页
     * @return 当前页
     */
    val currentPage: Page?
        get() {
            // An index outside the page list gives null instead of throwing, so callers such as
            // shapeMatrix and getClipRect fall back when no page exists.
            val pages = getCurrentPages()
            val index = getCurrentPageIndex()
            return pages.getOrNull(index)
        }

    fun actualSwipeVertical() = getSwipeOrientation() == SwipeOrientation.VERTICAL

    fun pageCount() = getCurrentPages().size

    val selectAction: SelectAction
        get() = selectionManager.selectAction

    /**
     * The index is not used. A null page falls back to the A4 height from PageSize.
     */
    fun getFixedPageHeight(currentPage: Page?, currentIndex: Int): Float {
        return if (currentPage == null) PageSize.A4_Height else getFixedPageHeight(getDocument(currentPage), currentPage)
    }

    fun getFixedPageHeight(doc: NoteDocument?, page: Page?, index: Int): Float {
        return if (page == null) PageSize.A4_Height else getFixedPageHeight(doc, page)
    }

    /**
     * Works out a page's height in image units. A PageInfo with a positive size is enlarged to the
     * minimum page width: a wide page only has its height raised to the minimum, while a tall page
     * is scaled so its width equals the minimum. Because this and getFixedPageWidth both rewrite
     * the same PageInfo in place, whichever runs first sets the size the other reads.
     */
    open fun getFixedPageHeight(document: NoteDocument?, page: Page): Float {
        if (page.getPageInfo() != null) {
            val info = page.getPageInfo()
            if (info.height > 0 && info.width > 0) {
                // Example for a tall page with minimum M: a 100 x 200 page gets the factor M /
                // 100, so it becomes M wide and 2M tall.
                if (info.width < NoteInfo.minPageWidth || info.height < NoteInfo.minPageWidth) {
                    if (info.height < info.width) {
                        info.height = NoteInfo.minPageWidth.toFloat()
                    } else {
                        val scale = NoteInfo.minPageWidth / info.width
                        info.height *= scale
                        info.width *= scale
                    }
                }
                return info.height
            }
        }
        // Document pages take their height from the PDF. This needs a non-null document, because
        // the `!!` throws otherwise. Pages without info use A4, and landscape pages use the A4
        // width as their height.
        if (page.isDocument()) {
            return pdfHelp.getSuitPdfPageHeight(document!!, page)
        }else if(page.getPageInfo()==null) {
            return NoteInfo.A4_Page.height.toFloat()
        }else{
            return if(page.getPageInfo().orientation== NoteInfo.PageOrientation.landscape)
                NoteInfo.A4_Page.width.toFloat()
            else
                NoteInfo.A4_Page.height.toFloat()
        }
    }

    /**
     * Returns the current page's own matrix object, so writes through it, as in offset() and
     * scale(), change the page. With no current page, a new matrix is returned on every call, and
     * writes to it are lost.
     */
    val shapeMatrix: ShapeMatrix
        get() {
            val page = currentPage ?: return ShapeMatrix()
            val sc = page.getShapeMatrix(this)
            // Infinite offsets are reset to 0 in the page's matrix itself. NaN is not checked
            // here; offset() handles NaN when offsets are set.
            if (sc.offsetY.isInfinite()) {
                sc.offsetY = 0f
            }
            if (sc.offsetX.isInfinite()) {
                sc.offsetX = 0f
            }
            return sc
        }

    // A note has one document (its PDF); every page shows from it.
    fun getDocument(index: Int): NoteDocument? {
        return note.noteDocuments.firstOrNull()
    }

    fun getDocument(page: Page? = null): NoteDocument? {
        return note.noteDocuments.firstOrNull()
    }

    fun getPage(index: Int): Page? {
        return getCurrentPages().getOrNull(index)
    }

    /**
     * Converts a screen length to image units. At scale 2, a 24-pixel padding becomes 12 image
     * units.
     */
    fun toImageWidth(width: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix ?: this.shapeMatrix
        return width / sm.scaleX
    }

    /**
     * Out-of-range indexes are ignored. Selecting the page that is already current is also a
     * no-op, so there is no preload and no dirty flag in that case.
     */
    fun setPageAndDirty(index: Int) {
        if (index < 0 || index >= pageCount()) return
        if (index != getCurrentPageIndex()) {
            setPageForce(index)
            preloadManager.preloadPageCache(index)
            setNoteDirtyOnly(true)
        }
    }

    fun isContinuousFixedPages(): Boolean {
        return isFixedPageMode && isContinuous
    }

    val noteName: String
        get() {
            checkNoteName(note.noteInfo, getNotePath())
            return note.noteInfo.name
        }

    open fun isHighlightMaterialJump(): Boolean {
        return noteUserData.highlightMaterialJump
    }

    open var maxStep = mMaxStep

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
        val actions = getActions()
        val oldActions: List<Action> = ArrayList(actions.actions)

        action.page = page
        action.layer = page.getCurrentLayer()
        action.layerIndex = getCurrentLayerIndex()
        page.isUpdateUsn = true
        page.setDirty(true)

        // Tap detection: a single Pen with at most 40 points, every step no longer than 2 dp, and
        // a touch time under 220 in event-time units counts as a tap-like stroke.
        var convert = false
        val event = touchEventManager.currentEvent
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
                        if (!actions.hasSaveStack()) {
                            actions.saveCurrentStack()
                        }
                        // Any pending clear is removed before posting a new one, so the saved
                        // stack lives 500 handler units after the last tap-like stroke, not after
                        // the first.
                        mHandler.removeMessages(ManagerHandler.MSG_CLEAR_SAVE_ACTION_STACK)
                        mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_CLEAR_SAVE_ACTION_STACK, 500)
                        convert = true
                    }
                }
            }
        }

        // A normal stroke ends the tap window at once, so an older snapshot cannot be restored
        // over real drawing.
        if (!convert) {
            actions.clearSaveStack()
        }
        actions.add(action)
        // Uses the list copied before add. With maxStep 50, trimming starts only when that list
        // has more than 100 actions.
        shrinkFirstAction(maxStep, oldActions)

        triggerActionChanged()

        // Erasing in this panel changes content shown by the linked panel, so that panel drops its
        // selection and redraws.
        if (action is EraseAction) {
            otherPanelManager?.let {
                it.unselectAllAndMaterial()
                it.reDraw()
            }

        }
    }

    /**
     * Returns early unless there are more than twice `max` actions. Otherwise it removes size -
     * max entries from the front. Example with max 50 and 101 old actions: 51 removals, each one
     * freeing old action i, taken as the first element of the sublist starting at i.
     */
    private fun shrinkFirstAction(max: Int, actions: List<Action>) {
        if (max >= actions.size - max) {
            return
        }
        val removeCount = actions.size - max
        // Each removal always takes index 0 of the current page's stack, while the freed action
        // comes from the given list. The two must therefore refer to the same actions in the same
        // order.
        repeat(removeCount) {
            shrinkFirstAction(actions.subList(it, actions.size))
        }

        // The counter is never reset here, so from the fifth trim on, every trim starts a material
        // shrink on a new thread. Any exception there is caught and ignored.
        mShrinkActionCount++
        if (mShrinkActionCount > 4) {
            Utils.runInNewThread {
                try {
                    shrinkMaterials(getCurrentPageIndex(), false)
                } catch (e: Exception) {
                }
            }
        }
    }

    /**
     * Removes the oldest entry from the current page's action stack and frees the given list's
     * first action. With no page, or an empty stack, it returns without freeing anything.
     */
    private fun shrinkFirstAction(actions: List<Action>) {
        val action = actions[0]
        val page = currentPage ?: return

        val pageSize = page.actionManager!!.actionStack!!.actions.size
        if (pageSize <= 0) {
            return
        }
        page.actionManager!!.actionStack!!.actions.removeAt(0)
        // Removing the first entry shifts every index down by one, so the stack's `current` index
        // is lowered to keep pointing at the same action.
        page.actionManager!!.actionStack!!.let { it.current = it.current - 1 }
        action.free()
    }

    /**
     * Converts the rectangle in place and returns the same object, so callers that need the image
     * rectangle again must pass a copy.
     */
    fun rectToScreenPos(rect: Rect, shape: ShapeMatrix? = null): Rect {
        val sm = shape ?: this.shapeMatrix
        rect.set(
            toScreenPosX(rect.left, sm),
            toScreenPosY(rect.top, sm),
            toScreenPosX(rect.right, sm),
            toScreenPosY(rect.bottom, sm)
        )
        return rect
    }

    val materials: MutableList<Material>
        get() = materialManager.getMaterials()

    fun isMoveOrZoom(status: Status): Boolean {
        return status == Status.zoom || status == Status.move
    }

    open var isHandlingRotationImage: Boolean = false

    /**
     * Does nothing when getClipRect returns null, which happens for free pages and when there is
     * no current page.
     */
    fun clipCanvas(canvas: Canvas) {
        getClipRect()?.let { canvas.clipRect(it) }
    }

    fun getClipRect(p: Page? = null): Rect? {
        val page = p ?: currentPage ?: return null
        return getClipRect(page, page.getShapeMatrix(this))
    }

    /**
     * Fixed-page notes only. The page's image rectangle, 0 to page width and 0 to page height, is
     * first passed to getPageExtendRect; if that gives null, the page is projected to screen with
     * the given matrix.
     */
    fun getClipRect(page: Page, sm: ShapeMatrix): Rect? {
        if (!isFixedPageMode) return null
        val i = pageIndexOf(page)
        return getPageExtendRect(getNoteInfo(), Rect(0f, 0f, getFixedPageWidth(page, i), getFixedPageHeight(page, i)), sm) ?: getClipRectWithoutExtend(page, sm)
    }

    open fun showContinuousMargin(): Float {
        return Utils.dpiTopixel(context, 3f)
    }

    /**
     * Builds the move/zoom snapshot in mFixedBitmap. The snapshot includes page covers, the
     * background (or a cached document screen), the materials layer, and mark pens blended with
     * Darken, all shifted by the edge margins. It releases the selection first, waits briefly for
     * fixedBitmapLock, and records the matrices the snapshot was taken with. It returns early if a
     * snapshot is already valid or a build is in progress.
     */
    fun initFixedDraw(releaseSelection: Boolean = true) {
        if (mFixedInit || initingFixedDrawing) return
        Utils.currentTime()
        // The background-drawing flag is read before it is stopped, because its value at entry
        // decides whether to draw into the tmp bitmap and whether a cached PDF screen may be
        // reused.
        val pind = inDrawingBackground
        setStopDrawBackground2(true)

        Utils.currentTime()
        // Checked again after stopping background drawing, in case another path finished a
        // snapshot meanwhile.
        if (mFixedInit) return
        initingFixedDrawing = true
        hasFixedBitmap = false

        try {
            if (releaseSelection) {
                if (isSelected) {
                    handleSelectedRelease(null)
                } else {
                    handleSelectedReleaseWithoutSetPage(null)
                }
            } else {
                handleSelectedReleaseWithoutSetPage(null)
            }

            // wait briefly for any running fixed bitmap work to finish
            var cc = 20
            // Waits at most 21 sleeps of one unit each for other fixed-bitmap work, then continues
            // even if the lock is still held.
            while (fixedBitmapLock) {
                Utils.sleep(1)
                if (--cc < 0) break
            }
            // A redraw that started under a different matrix would finish with content for the
            // wrong view, so it is stopped before the snapshot is taken.
            if (!redrawShapeMatrix.nearMathEquals(shapeMatrix)) {
                materialRender.stopReDraw()
                if (isFixedPageMode) {
                }
            }

            // Returning here still runs the finally block, so initingFixedDrawing is cleared,
            // while hasFixedBitmap and mFixedInit stay false.
            if (mFixedBitmap == null || mFixedBitmap!!.isRecycled()) return
            val fc = mFixedBitmap ?: return
            val tt = mFixedBitmapTmp ?: return
            // For a document note whose background was being drawn, drawing goes into the tmp
            // bitmap. The visible snapshot is then replaced only once the tmp is complete.
            val tc = if (pind && isDocumentNote) {
                createCanvas(tt)
            } else {
                createCanvas(fc)
            }

            tc.clean()

            // Matched by the restore after the mark pens, so the clip path set below does not
            // outlive this build.
            tc.save()

            // Only the current page is preloaded. The direction follows the scroll flag for the
            // active swipe orientation.
            if(isPdfPageMode()) {
                val pis = PageInScreen()
                pis.first = getCurrentPageIndex()
                pis.last = getCurrentPageIndex()
                preloadManager.preloadPdfToMemory(pis,if(getSwipeOrientation() == SwipeOrientation.VERTICAL) isScrollDown else isScrollRight )
            }

            // Offset example: width 1920 and widthEdgeScale 1 give width / 2 = 960. The division
            // and multiplication by scaleX cancel out. Subtracting 960 from offsetX adds 960 to
            // every screen x, because screen = x * scale - offset, so content lands where the
            // bitmaps are drawn at transX.
            if (!isContinuousFixedPages()) {
                val s = ShapeMatrix(shapeMatrix)
                s.offsetX =
                    (s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX) // to scale coord
                s.offsetY =
                    (s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY) // to scale coord

                cornellCover(tc, currentPage!!, s)
            } else {
                val ni = getNoteInfo()
                // Builds the union of all visible pages' rectangles, in shifted coordinates, and
                // clips to it, so backgrounds and strokes outside the paper are not drawn.
                if (!isBeyondPaper) {
                    val path = Path()
                    iterateContinuousPages(
                        getCurrentPageIndex(),
                        true,
                        shapeMatrix,
                        true,
                        false
                    ) { p, sm, pindex ->
                        val s = ShapeMatrix(sm)
                        s.offsetX =
                            (s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX) // to scale coord
                        s.offsetY =
                            (s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY) // to scale coord
                        // 处理页面剪切及合并流程的部分，默认不处理
                        if (hasExtendWidth()) { //this page paint in current panel
                            p.getRect()?.let { r ->
                                val nf =
                                    getPageExtendRect(ni, r, s)
                                if (nf != null) path.addRect(nf, PathDirection.CW)
                            }
                        } else {
                            getClipRect(p, s)?.let { r -> path.addRect(r, PathDirection.CW) }
                        }

                        false
                    }
                    tc.clipPath(path)
                }
                // A second pass over the same pages with the same shifted matrices draws each
                // page's cover into the clipped canvas.
                iterateContinuousPages(
                    getCurrentPageIndex(),
                    true,
                    shapeMatrix,
                    true,
                    false
                ) { p, sm, pindex ->
                    val s = ShapeMatrix(sm)
                    s.offsetX =
                        (s.offsetX - width / (widthEdgeScale * 2) / s.scaleX * s.scaleX) // to scale coord
                    s.offsetY =
                        (s.offsetY - height / (edgeScale * 2) / s.scaleY * s.scaleY) // to scale coord
                    cornellCover(tc, p, s)
                    false
                }
            }

            val p = Paint()
            p.setAntiAlias(false)
            // These are the same margins subtracted from the offsets above, so bitmaps drawn at
            // (transX, transY) line up with the shifted page content.
            val transX = width / (widthEdgeScale * 2)
            val transY = height / (edgeScale * 2)
            var drawCache = false
            // The cached screen is reused only for a document note with background drawing in
            // progress whose current PDF still matches mFixedBitmapPdfPath. Otherwise the
            // background is left empty and marked as such.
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
                // Notes that are not documents, or whose background was not being drawn, copy the
                // ready background bitmap instead.
                backgroundBitmap?.let { bitmap -> tc.drawBitmap(bitmap, transX, transY, p) }
                emptyFixedBackground = false
            }

            // Skipped when the cached screen was drawn, because that pass already included the
            // materials through materialRender.updateScreen.
            if (!drawCache && isShowMaterials) {
                currentBitmap?.let { bitmap -> tc.drawBitmap(bitmap, transX, transY, p) }

                // Mark pens are blended with Darken over the materials layer. Each one uses its
                // own page's matrix, shifted by the same margins.
                p.blendMode = BlendMode.Darken

                materialRender.getMarkPens()
                    .forEach { md ->
                        val m = md.pen
                        val w = width
                        val h = height
                        if (m is Pen) {
                            val pen = m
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
            hasFixedBitmap = true
            // Copies the finished tmp bitmap into the snapshot after cleaning it, in the same case
            // where drawing went to the tmp.
            if (pind && isDocumentNote) {
                val bpt = mFixedBitmap
                if (bpt != null) {
                    val tmp = mFixedBitmapTmp
                    if (tmp != null) {
                        val tcf = createCanvas(bpt)
                        PanelUtils.cleanCanvas(tcf)
                        tcf.drawBitmap(tmp, 0.toFloat(), 0.toFloat(), mFixedPaint)
                    }
                }
            }

            // Both matrices record the view at the time of the snapshot. Moves are later measured
            // from mFixedMoveShapeMatrix to place the snapshot.
            mFixedShapeMatrix.set(shapeMatrix)
            mFixedMoveShapeMatrix.set(shapeMatrix)

            if (mFixedInit) return
            mFixedInit = true
            // Reached once per valid snapshot, because mFixedInit now blocks rebuilds until
            // something clears it.
            if (!isPdfPageMode()) {
                mPdfCacheIndex = -1
            }
        } finally {
            initingFixedDrawing = false
        }
    }

    /**
     * Only the value 1 selects horizontal. Any other stored value, including unknown ones, falls
     * back to vertical.
     */
    private fun getSwipeOrientation(): SwipeOrientation {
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
        // The side panel keeps its page in pageIndex2, as setPageForce stores it.
        return if (mainPanelManager == null) note.noteInfo.pageIndex else note.noteInfo.pageIndex2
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

    /**
     * Only the `update` flag matters here. When it is true, updateView is posted to the UI thread
     * with the rectangle; when it is false, nothing happens.
     */
    fun drawScreen(
        rect: Rect? = null,
        update: Boolean = true,
        immediate: Boolean = true
    ) {
        if(update) {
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

    fun getNoteInfo(): NoteInfo = note.noteInfo

    open fun getNoteInfo(path: String): NoteInfo? {
        return NoteFileUtils.getNoteInfo(path)
    }

    /**
     * Recycles and drops the second working surface. A later user must create it again.
     */
    fun releaseWorkingCanvas2() {
        workingBitmap2?.let { if (!it.isRecycled()) it.recycle() }
        workingBitmap2 = null
        workingCanvas2 = null
    }

    open fun isCompletedDraw(): Boolean {
        return _completedDraw
    }

    /**
     * While zooming, moving, selecting or erasing, these statuses do not allow changing the page.
     */
    fun isStatusCanNotSetPage(status:Status): Boolean {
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


    /**
     * The index is not used. The page's document comes from getDocument, which always returns the
     * note's first document.
     */
    fun getFixedPageWidth(page: Page?, i: Int): Float {
       return getFixedPageWidth(getDocument(page),page)
    }

    var lastReDrawBackground: Long = 0

    var mBgCanvas: Canvas? = null
    var mErrorNote: Boolean = false
    /**
     * When set, this panel reads the main panel's Note, stores its page in pageIndex2, copies mode
     * and subMode on each touch, and ignores setNote.
     */
    var mainPanelManager: PanelManager? = null
        private set
    /**
     * The linked panel. setMode is forwarded to it when isLinkZoom is true, erasing clears its
     * selection, and getCurrentActions may use its continuous stack.
     */
    var otherPanelManager: PanelManager? = null
        private set

    /**
     * While set, setMode, offset, offsetRelative and a non-forced setStatus return without
     * changing anything.
     */
    @Volatile
    private var mOperating: Boolean = false

    var dependenceWidth: Boolean = false
    var cardsDependenceWidth: Boolean = false

    /**
     * Works out a page's width in image units. A null page gives 595. A PageInfo with a positive
     * size is raised to the minimum page width in place, and pages without a size fall back to the
     * PDF or A4, with landscape using the A4 height as the width.
     */
    open fun getFixedPageWidth(document: NoteDocument?, page: Page?): Float {
        if(page == null)
        {
            return 595f;
        }
        val pageInfo = page.getPageInfo()

        if (pageInfo != null) {
            if (pageInfo.width > 0 && pageInfo.height > 0) {
                //如果小于最小页宽，则进行放大
                if (pageInfo.width < NoteInfo.minPageWidth || pageInfo.height < NoteInfo.minPageWidth) {
                    // Tall pages only get the width raised to the minimum M. Wide pages are scaled
                    // by M / height: 400 x 200 becomes 2M x M. The width is computed first, while
                    // the height still holds its old value.
                    if (pageInfo.width < pageInfo.height) {
                        //竖向
                        pageInfo.width = NoteInfo.minPageWidth.toFloat()
                    } else {
                        //横向
                        pageInfo.width = pageInfo.width * (NoteInfo.minPageWidth / pageInfo.height)
                        pageInfo.height = pageInfo.height * (NoteInfo.minPageWidth / pageInfo.height)
                    }
                }
                return pageInfo.width
            }
        }

        if (page.isDocument()) {
            return pdfHelp.getSuitPdfPageWidth(document!!, page)
        } else if (page.getPageInfo() == null) {
            return NoteInfo.A4_Page.width.toFloat()
        }

        return if (page.getPageInfo()!!.orientation == NoteInfo.PageOrientation.landscape)
            NoteInfo.A4_Page.height.toFloat()
            else NoteInfo.A4_Page.width.toFloat()
    }

    fun getFixedPageWidth(doc: NoteDocument?, page: Page?, index: Int): Float {
        return getFixedPageWidth(doc, page)
    }

    /**
     * Converts an image length to screen pixels. It is the inverse of toImageWidth: 12 image units
     * at scale 2 give 24 pixels.
     */
    fun toScreenWidth(width: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: shapeMatrix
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
        r.set(toImagePosX(r.left, sm), toImagePosY(r.top, sm),
            toImagePosX(r.right, sm), toImagePosY(r.bottom, sm))
        return r
    }

    /**
     * Example: with offsetX 100 and scale 2, screen x 300 maps to image x 200, and
     * toScreenPosX(200) gives 2 * 200 - 100 = 300 again.
     */
    open fun toImagePosX(x: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix?:this.shapeMatrix
        return ((sm.offsetX + x) / sm.scaleX)
    }

    open fun toImagePosY(y: Float, shapeMatrix: ShapeMatrix? = null): Float {
        val sm = shapeMatrix?:this.shapeMatrix
        return ((sm.offsetY + y) / sm.scaleY)
    }

    /**
     * Returns -1 for a page that is not in the current list. The width and height helpers called
     * with it do not use the index.
     */
    fun pageIndexOf(page: Page?): Int {
        return getCurrentPages().indexOf(page)
    }

    fun getSuitFixedPageMatrix(document: NoteDocument?, page: Page, index: Int): ShapeMatrix {
        return getSuitFixedPageMatrix(document, page, index, width.toFloat(), height.toFloat(), true)
    }

    /**
     * fromWidth is not passed on. The width and height are truncated to Int before calling the
     * integer overload.
     */
    fun getSuitFixedPageMatrix(document: NoteDocument?, page: Page, index: Int, width: Float, height: Float, fromWidth: Boolean = true): ShapeMatrix {
        return getSuitFixedPageMatrix(document, page, index, width.toInt(), height.toInt())
    }

    /**
     * A side panel returns the main panel's Note object, so pages, info and dirty flags are shared
     * between the two.
     */
    val note: Note
        get() {
            return if (mainPanelManager != null && mainPanelManager != this) mainPanelManager!!.note else mNote
        }

    /**
     * Builds a Note holding only the info read from the file. The `!!` throws when NoteFileUtils
     * gives no info for the path.
     */
    open fun getNote(path: String): Note {
        val note = Note()
        var noteInfo = NoteInfo()
        noteInfo = NoteFileUtils.getNoteInfo(path)!!
        note.noteInfo = noteInfo

        return note
    }

    /**
     * This overload draws with the given page's own matrix. The next overload uses the current
     * page and the live matrix.
     */
    open fun drawBackground(
        canvas: Canvas, page: Page, r: Rect?) {
        drawBackgroud(currentDocument, getNoteInfo(), canvas, page, r, page.getShapeMatrix(this), false, false)
    }
    open fun drawBackground(canvas: Canvas?, r: Rect?) {
        drawBackgroud(currentDocument, getNoteInfo(), canvas, this.currentPage, r, shapeMatrix, false, false)
    }

    fun drawBackground(canvas: Canvas) {
        drawBackground(canvas, null)
    }

    fun rectFToScreenPos(r: Rect, sm: ShapeMatrix? = null): Rect {
        r.set(toScreenPosX(r.left, sm), toScreenPosY(r.top, sm),
            toScreenPosX(r.right, sm), toScreenPosY(r.bottom, sm))
        return r
    }

    /**
     * Projects an image x to the screen: x * scale - offsetX. With scale 2 and offset 100, image
     * 200 lands at 300.
     */
    open fun toScreenPosX(x: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: shapeMatrix
        return (x * shape.scaleX - shape.offsetX)
    }

    open fun toScreenPosY(y: Float, sm: ShapeMatrix? = null): Float {
        val shape = sm ?: shapeMatrix
        return (y * shape.scaleY - shape.offsetY)
    }

    /**
     * With screen = x * scale - offset, an offset of -screenX puts image 0 at screenX.
     */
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

    /**
     * Gives the offset that places image x at screen position `width`. For example, x 500, scale 2
     * and width 1920 give -920, and 1000 - (-920) = 1920. Start passes 0 to put x at the left
     * edge; End passes the panel width to put it at the right edge.
     */
    open fun getOffsetXForWidth(sm: ShapeMatrix, x: Float, width: Float): Float {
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

    /**
     * The current page's bottom edge projected with the live matrix. The right-edge helper below
     * does the same with the page width.
     */
    open fun getPageScreenBottom(): Float {
        val h = getFixedPageHeight(currentPage, getCurrentPageIndex())
        return toScreenPosY(h, null)
    }

    open fun getPageScreenRight(): Float {
        val w = getFixedPageWidth(currentPage, getCurrentPageIndex())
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

    /**
     * Fixed-page notes pass -1, -1 instead of a position. Free notes insert at the screen centre.
     * linkInfo is not cleared, so it can be pasted again.
     */
    fun pasteLink(): Boolean {
        val linkInfo = linkInfo ?: return false
        if (isFixedPageMode) {
            insertLink(linkInfo, -1F, -1F, true)
        } else {
            insertLink(linkInfo, width / 2.toFloat(), height / 2.toFloat(), true)
        }
        return true
    }

    @Throws(Exception::class)
    internal open fun readNote(fin: NoteByteInputStream, password: String?, outPages: MutableList<Page>): NoteInfo? {
        return NoteFileUtils.readNote(this, fin, password, outPages, READ_NOTE_INDEX_ALL, false)
    }

    open fun getSubMode(): Int {
        return subMode
    }

    fun setSubMode(mode: Int) {
        subMode = mode
    }

    /**
     * A side panel first copies the main panel's mode and subMode so both react the same way. The
     * touch manager, then plugins, then registered listeners see the event. Only the touch
     * manager's result is returned.
     */
    open fun onTouch(event: PanelEvent): Boolean {
        if (mainPanelManager != null) {
            mode = mainPanelManager!!.mode
            subMode = mainPanelManager!!.getSubMode()
        }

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

    /**
     * Switches the drawing mode. It returns true at once when the mode is unchanged, and false
     * when the mode is out of range or an operation is running. Leaving selection releases and
     * redraws before the new mode is stored.
     */
    open fun setMode(m: Mode, net: Boolean = true, event: Boolean = true): Boolean {
        val old = mode
        if (mode == m) {
            return true
        }

        // Only values from PAINT up to, but not including, MAX are accepted.
        if (m < Mode.PAINT || m >= Mode.MAX || isOperating) {
            return false
        }

        // Recorded before any change, so it holds the mode that was active before this call.
        lastMode = mode
        if (mode != Mode.PAINT && isAutoCovertToText) {
            mHandler.removeRecognize()
        }
        // The selection is released while mode still reads SELECTION, so release handlers see the
        // old mode.
        if (mode == Mode.SELECTION && m != Mode.SELECTION) {
            handleSelectedRelease(null)
            MoveAndZoomAction.release()
            unselectAllAndMaterial()
            reDraw()
        }
        mode = m
        if (mode == Mode.SELECTION) {
            selectAction.beforeActionIndex = getActions().getCurrentActionIndex()
            handleSelectedDown()
        } else {
            releaseSelectActions()
        }
        // Each switch to size erasing resets the eraser to the first row of ERASER_SIZES, which is
        // 24 by 150 by default.
        if (mode == Mode.ERASE_SIZE) {
            EraseAction.width = ERASER_SIZES[0][0]
            EraseAction.height = ERASER_SIZES[0][1]
        }
        if(event) {
            triggerModeChangedEvent(old, mode)
        }
        resetActionDone()

        // The new mode is already stored, so when the linked panel forwards the call back, it
        // stops at the unchanged-mode check and the two calls do not recurse.
        if (isLinkZoom() && otherPanelManager != null) {
            otherPanelManager!!.setMode(m, net, event)
        }
        return true
    }

    fun triggerModeChangedEvent(old: Mode, mode: Mode) {
    }

    fun releaseSelectActions() {
    }

    /**
     * Resolves through getCurrentActions with this panel's userId.
     */
    open fun getActions() : ActionStack {
        return this.getCurrentActions(userId);
    }

    open fun getSelectedMaterials() : List<Material> {
        return selectionManager.selectedMaterials
    }

    /**
     * 存储连续页模式下的跨页Actions
     */
    var continuousActionStack = ActionStack()

    open var jumpLinkerListener: JumpLinkerListener? = null

    /**
     * 保留上次Move的偏移量
     */
    var moveOffsetX = 0f

    /**
     * 临时记录下当前touchDown时的页码
     */
    private var _touchDownPage: Int = 0

    var onActionChangedListener: OnActionChangedListener? = null

    public open var onEditTextListener: OnEditTextListener? = null

    public open var busy: Boolean = false

    /**
     * The userId argument is not used. Free or single pages use the current page's stack, or a
     * fresh ActionStack when there is no page, and anything added to that fresh stack is lost.
     * Continuous pages share one stack, taken from the linked panel when it is link-zoomed.
     */
    public fun getCurrentActions(userId: String): ActionStack {
        return if (!isContinuousFixedPages()) {
            currentPage?.actionManager?.actionStack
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
        selectionManager.unselectAllAndMaterial()
    }

    /**
     * Applies the mode to every opened panel and its linked panel with net set to false, and
     * always reports true whatever each setMode returned.
     */
    open fun setAllPanelMode(m: Mode): Boolean {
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

    /**
     * Iterates the live list, so a listener that adds or removes listeners from inside
     * onTouchListener causes a ConcurrentModificationException.
     */
    private fun handleTouchEvent(event: PanelEvent) {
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
        // Without force, a status equal to the current one, or a running operation, is refused.
        // With force, the status is stored right away and the later block with snapshot building
        // and handleStatusChanged is skipped. The steps after this run in order, so cleanup for
        // the old status happens before the new one takes effect.
        if (!force) {
            if (m == status || isOperating) {
                return false
            }
        }
        // erase action deal with erase material status
        if (status == Status.erase_material && this.mEraseMaterialAction != null) {
            // Leaving erase_material removes its eraser material from the page's materials, so the
            // indicator is not kept as content.
            this.mEraseMaterialAction?.erase?.let {
                materialManager.getMaterials().remove(it)
            }
        }

        if (m != Status.nc && m != Status.paint) {
            if (isAutoCovertToText) {
                this.messageHandler.removeRecognize()
            }
        }

        // 记录下move起始操作时的初始偏移值
        if (m == Status.move) {
            // The horizontal offset at the start of a move is kept so the move can be measured
            // from it.
            moveOffsetX = offsetX
        }

        // Checks the old status. Leaving erase_size turns on hand-erase mode and clears the erase
        // action.
        if (status == Status.erase_size) {
            // 设置当前处于手写笔擦除模式
            touchEventManager.mInHandEraseMode = true
            mEraseAction?.clearStatus()
        }

        // Reached with an equal status only when force is true. The cleanup above has run, but
        // nothing else changes.
        if (m == status) {
            return true
        }

        if (isMoveOrZoom(m)) {
            setStopDrawBackground2(true)
        }

        val penAction = getPenAction()

        // With force, status is stored here, before the pen reset and the page switch that follow.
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
            // Continuous pages: selecting moves to the page of the selected area, or to the
            // touch-down page when nothing is selected. The other listed statuses return to the
            // touch-down page.
            if (m == Status.selection) {
                // 拼选时，如果点选了某页的选区，则切换到对应页面；否则恢复到之前的页面
                getSelector().selectedPage?.let {
                    setPageAndDirty(pageIndexOf(it))
                } ?: setPageAndDirty(getTouchDownPage())

            } else {
                // 恢复到当前的页面
                setPageAndDirty(getTouchDownPage())
            }
        }

        // Without force: entering move or zoom releases the working canvas, and entering nc
        // re-enables drawing the selector.
        if (!force) {
            when (m) {
                Status.move, Status.zoom -> {
                    releaseWorkingCanvas()
                }
                Status.nc -> {
                    isDrawSelector = true
                }
                else -> {}
            }

            // The status is already known to differ from m, so this runs for every entry into zoom
            // or move. initFixedDraw then sees the old status, and it returns early when a
            // snapshot is still valid.
            if ((m == Status.zoom && status != Status.zoom) ||
                (m == Status.move && status != Status.move)
            ) {
                initFixedDraw()
            }

            // Stored only after the snapshot, so code that runs during initFixedDraw still sees
            // the previous status.
            status = m
            handleStatusChanged()
        }

        return true
    }

    /**
     * @return the page index when touch down
     */
    fun getTouchDownPage(): Int {
        // Only continuous fixed pages in a multi-page view use the recorded touch-down page;
        // otherwise the current index is returned.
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
    private var mPenWidth = 10f
    private var mPenColor = Color.BLACK

    fun getPenWidth(): Float {
        return mPenWidth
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

    /**
     * Widens the rectangle by defaultPadding converted to image units, so at scale 2 the margin is
     * half the padding in pixels. The material redraw runs only if the widened rectangle,
     * projected to the screen, touches the board.
     */
    fun reDrawWidthPadding(rect: Rect, updateScreen: Boolean = true, normalDraw: Boolean=false) {
        var toRect: Rect? = null
        // The padding is converted with the live matrix, so the margin stays the same number of
        // pixels at any zoom.
        toRect = PanelUtils.rectAddWidth(rect, toImageWidth(defaultPadding()))
        val screenRect = Rect(toRect)
        rectToScreenPos(screenRect, shapeMatrix)
        val boardRect = Rect(0f, 0f, width.toFloat(), height.toFloat())
        if (boardRect.contains(screenRect) || Rect.intersects(boardRect, screenRect)) {
            doReDraw(updateScreen, normalDraw, toRect)
        }
    }

    fun setActionDone() {

    }

    /**
     * Keeps the bitmap and only clears its content, so the next getWorkingCanvas call reuses it
     * without allocating.
     */
    fun releaseWorkingCanvas() {
        mDrawWorking = false
        if (mWorkingCanvas != null) {
            mWorkingCanvas!!.clean()
        }
    }

    fun _stopReDrawBitmap() {

    }

    fun handleMultiTap(tap: Int) {

    }

    fun reDrawBackground() {
        drawBackground()
    }

    fun clearFixedBitmap() {

    }

    fun clearHasFixedBitmap() {

    }

    fun handleSingleClick(x: Float, y: Float) {

    }

    fun usingLaserPen(): Boolean {
        return penType == PenType.TYPE_LASER || penType == PenType.TYPE_LASER_LINE
    }

    /**
     * Image pages are never PDF pages. A page counts as PDF when its type is document or when it
     * has a docIndex of 0 or more. With no page, the result is false.
     */
    fun isPdfPageMode(p: Page? = null): Boolean {
        val currentPage = p ?: this.currentPage?: return false
        // 图片页不属于PDF页
        if (currentPage.getPageInfo().type == NoteInfo.PageType.image) {
            return false
        }

        val docIndex = currentPage.getPageInfo().docIndex
        if (currentPage.getPageInfo().type === NoteInfo.PageType.document || (docIndex != null && docIndex >= 0)) {
            return true
        }
        return false
    }

    fun isWorking(): Boolean {
        return false
    }

    /**
     * Sets the absolute view offset of the current page. It is refused while an operation runs,
     * and NaN or infinite values become 0. For free notes the page is marked dirty; for fixed
     * notes the offset is copied into the note info. A debounced update follows.
     */
    fun offset(x: Float, y: Float) {
        if (isOperating) {
            return
        }

        var x = x
        if (x.isNaN() || x.isInfinite()) {
            x = 0f
        }

        var y = y
        if (y.isNaN() || y.isInfinite()) {
            y = 0f
        }

        // These writes go into the current page's own matrix. With no page, they land in a
        // temporary matrix and are lost.
        shapeMatrix.offsetX = x
        shapeMatrix.offsetY = y

        // 页面锁定左上角时，限制页面不能偏移出左上边界
        if (!isFixedPageMode && backgroundManager.isPageLockedLeftTop()) {
            // With the page locked at its top-left corner, an offset that would show the page
            // origin more than 1 pixel right or below the edge is reset to 0. An offsetX of -50
            // puts the origin at 50, so it is reset to 0.
            if (toScreenPosX(0f) > 1) {
                shapeMatrix.offsetX = 0 * scale
            }

            if (toScreenPosY(0f) > 1) {
                shapeMatrix.offsetY = 0 * scale
            }
        }

        // 此处需要保证 onlyShapeMatrixDirty = true
        if (!isFixedPageMode) {
            // With no current page, the method returns here and skips the scroll-state update, the
            // shape-matrix event and the debounced message.
            val page = currentPage ?: return
            // An already dirty page keeps its onlyShapeMatrixDirty value across setDirty. A clean
            // page is marked as changed only in its matrix, with no USN update.
            if(isDirty() && page.isDirty() && page.isUpdateUsn) {
                val onlyShapeMatrixDirty = page.onlyShapeMatrixDirty
                setDirty(true)
                page.onlyShapeMatrixDirty = onlyShapeMatrixDirty
            } else {
                setNoteDirtyOnly(true)
                page.setDirty(true)
                page.isUpdateUsn = false
                page.onlyShapeMatrixDirty = true
            }
        } else {
            // Fixed-page notes keep one view matrix in the note info, so it is copied there rather
            // than marking the page.
            getNoteInfo().shapeMatrix.set(shapeMatrix)
            setNoteDirtyOnly(true)
        }
        handleScrollStateChanged()

        NoteEventManager.handleNoteShapeMatrixChanging(this)

        // Removing the pending message first means many quick offsets produce a single update
        // after the last one.
        mHandler.removeMessages(ManagerHandler.MSG_SHAPEMATRIX_UPDATE)
        mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_SHAPEMATRIX_UPDATE, TIME_UPDATE_SHAPEMATRIX)
    }

    fun setDirty(dirty: Boolean, trigger: Boolean = true) {

    }

    fun isDirty(): Boolean {
        return false
    }

    fun setNoteDirtyOnly(dirty: Boolean) {
        note.dirty = dirty
    }

    fun handleScrollStateChanged() {

    }

    /**
     * Writes the same factor into scaleX and scaleY of the current page's matrix. The minScale to
     * maxScale range is not applied here.
     */
    fun scale(scale: Float, force: Boolean = false) {
        shapeMatrix.scaleX = (scale)
        shapeMatrix.scaleY = (scale)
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

    /**
     * True only when finger drawing is disabled and the pointer is a finger. Stylus, mouse and a
     * null event give false.
     */
    fun isPenModeAndFingerTouch(event: PanelEvent?): Boolean {
        if (event == null) {
            return false
        }
        if (!isEnableFingerPen() && event.pointerType == PointerType.Touch) {
            return true
        }
        return false
    }

    fun isSupportLongPressedSelected(): Boolean {
        return true
    }

    /**
     * Single-page views and free notes redraw one padded rectangle. A continuous multi-page view
     * passes every visible page to the redraw runner with the current matrix.
     */
    fun reDrawAroundMaterial(material: Material) {
        if (isSinglePageView || !isFixedPageMode) {
            // 处理单页模式和自由页
            reDrawWidthPadding(material.rect())
        } else {
            val currentSm = shapeMatrix
            iterateContinuousPages(
                getCurrentPageIndex(), true, currentSm, true, false,
                PanelManagerReDrawAroundMaterial(material, this, currentSm)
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

    var onDoubleClickListener: OnDoubleClickListener? = null
        set(value) {
            field = value
        }

    /**
     * Locked advanced materials are excluded when checkLocked is true. With selectType 1, only
     * pens that are not marks can be selected. Otherwise the material needs a current page, and
     * its current layer must be visible; a page with no current layer counts as visible.
     */
    fun canBeSelected(material: Material, checkLocked: Boolean = true): Boolean {
        if (checkLocked && material is AdvanceMaterial) {
            if (material.isLocked()) {
                return false
            }
        }
        // In this mode, every material that is not a Pen is refused, whatever its layer.
        if (noteUserData.selectType == 1) {
            if (material is Pen) {
                if (material.isMark) {
                    return false
                } else {
                    return true
                }
            }
            return false
        }

        currentPage ?: return false
        return currentPage!!.getCurrentLayer()?.show ?: true
    }

    fun cancelMoveAnimation() {

    }

    fun isEnablePressureEraser(): Boolean {
        return true
    }

    fun getPressureEraserThreshold(): Float {
        return 0.3f
    }

    /**
     * Depends only on the global eraser mode: onlyPen allows pens that are not marks, onlyMark
     * allows marks, and any other mode allows everything.
     */
    open fun canPenBeErased(material: Material): Boolean {
        val eraserMode = globalSettings.eraserMode
        when (eraserMode) {
            EraserMode.onlyPen -> {
                return material is Pen && !material.isMark
            }

            EraserMode.onlyMark -> {
                return material.isMark
            }

            else -> {
                return true
            }
        }
    }

    /**
     * Adds rules on top of canPenBeErased. Locked advanced materials are refused in every mode. In
     * the default mode, onlyEraseStroke protects media, images and text, hidden layers protect
     * their content, and audio recorders are never erased.
     */
    open fun canBeErased(material: Material): Boolean {
        if (material is AdvanceMaterial && material.isLocked()) {
            return false
        }
        val eraserMode = globalSettings.eraserMode
        when (eraserMode) {
            EraserMode.onlyPen -> {
                return material is Pen && !material.isMark
            }

            EraserMode.onlyMark -> {
                return material.isMark
            }

            else -> {
                if (noteUserData.onlyEraseStroke && (MultiMediaManager.isMultiMedia(material) || (material is Image) || (material is Text))) {
                    return false
                }
                if (currentPage != null) {
                    // The `!!` throws when the current page has no current layer.
                    val currentLayer = currentPage!!.getCurrentLayer()!!
                    if (!currentLayer.show) {
                        return false
                    }
                }
                return material !is AudioRecorder
            }
        }
    }


    fun removeLongMessage() {

    }

    fun getLongPressedDistance(): Float {
        return 5f
    }

    fun getLongPressedTime(): Long {
        return 650
    }

    fun getPenPressureErase(): Status {
        return Status.erase_size
    }

    open fun setDefaultStickyColor(color: Int) {
        this.mDefaultStickyColor = color
    }

    open fun getDefaultStickyColor(): Int {
        return this.mDefaultStickyColor
    }

    fun isSupportStopShape(): Boolean {
        return false
    }

    fun isInRoom(): Boolean {
        return false
    }

    fun isMark(): Boolean {
        return false
    }

    // 是否支持多指单指移动图片
    fun isSupportMultiFingerMoveImage(): Boolean {
        return false
    }

    fun setFingerMotion(b: Boolean, unMultiDoEvent: PanelEvent?) {

    }

    /**
     * Clears the limit for this one call and then puts back the previous value.
     */
    open fun offsetRelative(x: Float, y: Float, noLimit: Boolean) {
        val lastLimit = limitRelativeOffset
        if (noLimit) {
            limitRelativeOffset = false
        }
        offsetRelative(x, y)
        limitRelativeOffset = lastLimit
    }

    /**
     * Moves the view by a relative amount. When limiting is on, the mode is not text drawing and
     * quick render is off, a step larger than MAX_MOVE_DISTANCE in dp on either axis is dropped
     * completely. If that distance were 400 pixels, a step of 500 would be ignored, not shortened
     * to 400.
     */
    open fun offsetRelative(x: Float, y: Float) {
        if (isOperating) return

        if (limitRelativeOffset && context != null && mode != Mode.DRAW_TEXT && !materialRender.quickRender) {
            val maxDistance = Utils.dpiTopixel(context, MAX_MOVE_DISTANCE)
            if (abs(x) > maxDistance || abs(y) > maxDistance) {
                return
            }
        }
        // The new absolute offset goes through offset(), so NaN handling, the top-left lock and
        // dirty marking apply to relative moves too.
        val dx = shapeMatrix.offsetX + x
        val dy = shapeMatrix.offsetY + y
        offset(dx, dy)
    }

    fun handleEventListener(
        eventListenerAction: Int, materials: List<Storeable>?, objects: Any?
    ) {
    }

    fun isSlowDraw(): Boolean {
        return false
    }

    fun isInNetPaint(): Boolean {
        return false
    }

    fun doDrawScreen(rect: Rect? = null, update: Boolean = true) {
    }

    fun handleOnScaleChanged() {

    }

    fun postReDraw(fastRefresh: Boolean) {
        reDraw()
    }

    fun startRebuild() {}

    open fun getOffsetXForPosition(paddingX: Float, x: Float): Float {
        return x * scale - paddingX
    }

    open fun getOffsetYForPosition(paddingY: Float, y: Float): Float {
        return y * scale - paddingY
    }

    /**
     * With enableBg true, both redraws run on a new thread and the call returns at once. In both
     * cases the background is redrawn before the materials.
     */
    fun reRenderAll(enableBg: Boolean = false) {
        if (enableBg) {
            Utils.runInNewThread {
                reDrawBackground()
                reDraw()
            }
        } else {
            reDrawBackground()
            reDraw()
        }
    }


    // Only the index and that page's matrix change: no redraw, preload or page event.
    fun setPageIndexOnly(index: Int, shapeMatrix: ShapeMatrix) {
        if (mainPanelManager == null) note.noteInfo.pageIndex = index else note.noteInfo.pageIndex2 = index
        // A missing page leaves only the stored index changed.
        getPage(index)?.getShapeMatrix(this)?.set(shapeMatrix)
    }

    fun isAutoCenter(): Boolean {
        return false
    }

    fun getPageWidthWithExtend(page: Page): Rect {
        return Rect()
    }

    fun resetBoard() {

    }

    /**
     * The page's full rectangle in image units, projected to the screen with the given matrix or
     * the page's own matrix.
     */
    fun getClipRectWithoutExtend(page: Page, shapeMatrix: ShapeMatrix? = null): Rect? {
        val i = pageIndexOf(page)
        return rectFToScreenPos(Rect(0f, 0f, getFixedPageWidth(page, i), getFixedPageHeight(page, i)), shapeMatrix ?: page.getShapeMatrix(this))
    }


    fun isDoubleClickForUndo(): Boolean {
        return false
    }

    fun isEnableDoubleClickZoom(): Boolean {
        return true
    }

    fun canUndo(): Boolean {
        return true
    }

    // 是否为左页面
    fun isLeftPage(index: Int): Boolean {
        return true
    }

    fun getPenColor(): Int {
        return mPenColor
    }

    fun setPenColor(color: Int) {
        mPenColor = color
    }

    fun isSupportMultiPen(): Boolean {
        return false
    }

    fun isTripleFlash(): Boolean {
        return false
    }

    fun handleDrawEventListener(rect: Rect) {

    }

    fun isEnablePathPrediction(): Boolean {
        return true
    }

    fun getMaxPen(): Int {
        return 1
    }

    fun setPenWidth(width: Float) {
        mPenWidth = width
    }

    fun getNotePath(): String {
        return note.notePath
    }

    fun getCurrentLayerIndex(): Int {
        return getNoteInfo().currentLayer
    }

    open fun getLayerChangedListener(): OnLayerChangedListener? {
        return layerChangedListener
    }

    open fun setOnLayerChangedListener(listener: OnLayerChangedListener?) {
        layerChangedListener = listener
    }

    /**
     * Indexes outside the current page's layers are ignored. Choosing the layer that is already
     * current does not notify listeners.
     */
    open fun setCurrentLayerIndex(index: Int) {
        if (index >= 0 && currentPage != null && index < currentPage!!.getAllLayers().size) {
            if (getNoteInfo().currentLayer == index) return
            getNoteInfo().currentLayer = index
            triggerActionChanged()
        }
    }

    /**
     * Draws the materials on one page. Selectors are skipped, and unless `all` is set or no
     * rectangle is given, only materials that intersect the rectangle are drawn. Bottom mark pens
     * and shapes on document pages are held back and drawn after everything else; on other pages
     * they are drawn in list order with the shared Darken paint.
     */
    open fun drawMaterials(canvas: Canvas, sm: ShapeMatrix, materialList: List<Material>, imageRect: Rect?, all: Boolean,
        page: Page
    ) {
        val paint = Paint()
        paint.blendMode = BlendMode.Darken
        val bottomRects = mutableListOf<Material>()
        val isDoc = page.isDocument()
        var officeMaterial: OfficeMaterial? = null
        materialList.forEach { material ->
            if (material !is Selector) {
                // When `all` is false and a rectangle is given, materials outside it are skipped,
                // which keeps partial redraws cheap.
                if (all || imageRect == null || material.intersect(
                        imageRect
                    )
                ) {
                    // Office materials are not drawn in this loop. Only the last one found is
                    // remembered.
                    if (material is OfficeMaterial) {
                        officeMaterial = material
                    } else {
                        // Each material is drawn with drawImmediate forced on, and its own setting
                        // is restored afterwards. Deferred bottom marks are drawn later, after
                        // their flag has been restored.
                        val isDrawImmediate =
                            material.isDrawImmediate()
                        material.setDrawImmediate(true)
                        // On document pages, bottom marks are drawn last so they stay above the
                        // PDF content drawn before them.
                        if (material.isMark && material.isBottom) {
                            if (material is Pen) {
                                if (isDoc) {
                                    bottomRects.add(material)
                                } else {
                                    Pen.getPaint(material.penInfo, paint)
                                    material.draw(canvas, sm, paint)
                                }
                            } else if (material is ShapeTool) {
                                if (isDoc) {
                                    bottomRects.add(material)
                                } else {
                                    material.draw(
                                        canvas, sm, true
                                    )
                                }
                            } else {
                                material.draw(
                                    canvas, sm
                                )
                            }
                        } else {
                            material.draw(canvas, sm)
                        }
                        material.setDrawImmediate(
                            isDrawImmediate
                        )
                    }
                }
            }
        }
        // Runs after the main loop, in the order the bottom marks were found, reusing the same
        // paint.
        bottomRects.forEach { material ->
            when (material) {
                is Pen -> {
                    Pen.getPaint(material.penInfo, paint)
                    material.draw(canvas, sm, paint)
                }

                is ShapeTool -> {
                    material.draw(canvas, sm, true)
                }

                else -> {
                    material.draw(canvas, sm)
                }
            }
        }
    }


    /**
     * Returns the shared Note's list, so a side panel sees and indexes the main panel's pages.
     */
    fun getCurrentPages(): List<Page> {
        return note.pages
    }

    fun unselectAll() {
        selectionManager.unselectAll()
    }

    fun clearAreaSelectAction() {
    }

    fun isSidePanelManager(): Boolean {
        return false
    }

    fun isLockWrite(): Boolean {
        return false
    }

    /**
     * Builds a new path in the temp folder from "n", Utils.getUUID32() and the note suffix. The
     * file is not created here.
     */
    fun generateTempNotePath(): String {
        return TEMP_DIR + "/n" + Utils.getUUID32() + ".ncc"
    }

    fun isDefaultBackgroundMovable(): Boolean {
        return true
    }

    fun saveCurrentNote() {
        noteFileManager.saveNote()
    }

    /**
     * Notifies the move listener, then every plugin delegate. A null rectangle means the selection
     * was released; otherwise the delegates receive the selected materials.
     */
    open fun onSelectRelease(selectedRect: Rect?) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectRelease(selectedRect)
        }
        PanelPluginManager.getPanelSelectDelegates().forEach {
            if (selectedRect == null) {
                it.afterSelectedRelease(this@PanelManager)
            } else {
                it.afterSelectedUp(this@PanelManager, this.getSelectedMaterials())
            }
        }
    }

    open fun setOnSelectMoveListener(mOnSelectMoveListener: OnSelectMoveListener?) {
        this.mOnSelectMoveListener = mOnSelectMoveListener
    }

    open fun hideSelectedMenu() {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.hideContentMenu()
        }
    }

    open fun handleAreaMenu(selectedRect: Rect?) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectArea(selectedRect)
        }
    }

    open fun handleSelectedMenu(x: Float, y: Float) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onContentMenu(x, y)
        }
    }

    /**
     * A single-page view returns the current index; otherwise it returns the value set by
     * setRealDownPage. setDownPageIndex writes the touch-down page instead.
     */
    fun getDownPageIndex(): Int {
        return if (isSinglePageView) getCurrentPageIndex() else _downPageIndex
    }

    fun setDownPageIndex(page: Int) {
        this._touchDownPage = page
    }

    fun getRealDownPage(): Int {
        return this._downPageIndex
    }

    fun setRealDownPage(page: Int) {
        this._downPageIndex = page
    }

    /**
     * On continuous pages with a selection, the view first returns to the page where the touch
     * began, then the release is reported.
     */
    open fun handleSelectedRelease(selectedRect: Rect?) {
        if (isContinuousFixedPages() && isSelected) {
            setPageAndDirty(getTouchDownPage())
        }
        handleSelectedReleaseWithoutSetPage(selectedRect)
    }

    open fun handleSelectedReleaseWithoutSetPage(selectedRect: Rect?) {
        onSelectRelease(selectedRect)
    }

    open fun handleSelectedText(rect: Rect, text: String, isAll: Boolean) {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectText(rect, text, isAll)
        }
    }

    open fun getSelectedText(): String? {
        return this.documentSelectAction?.documentSelector?.selectedText
    }

    open fun handleSelectedText(isAll: Boolean) {
        if (mOnSelectMoveListener != null && this.documentSelectAction != null) {
            this.mOnSelectMoveListener!!.onSelectText(
                this.documentSelectAction!!.documentSelector.rect(),
                this.documentSelectAction!!.documentSelector.selectedText,
                isAll
            )
        }
    }

    open fun handleSelectedMove(rect: Rect?) {
        PasteAction.resetOffsetShapeMatrix()
        if (mOnSelectMoveListener != null) this.mOnSelectMoveListener!!.onSelectMove(rect)
    }

    open fun handleSelectedDown() {
        if (mOnSelectMoveListener != null) {
            this.mOnSelectMoveListener!!.onSelectDown()
        }
    }

    var sidePanelManager: PanelManager? = null

    open fun addMaterialChangedLisntener(listener: MaterialList.OnElementChangedListener<Material>) {
        mOnElementChangedListeners.add(listener)
    }

    open fun removeMaterialChangedListener(listener: MaterialList.OnElementChangedListener<Material>?) {
        listener?.also { mOnElementChangedListeners.remove(it) }
    }

    fun isShapeSticky(): Boolean = false

    /**
     * Continuous pages mark only the page found for the material. A null material, or an index
     * outside the page list, changes nothing. Other notes mark the whole note.
     */
    open fun setPageDirty(m: Material?) {
        if (isContinuousFixedPages()) {
            m ?: return
            // The search starts from the current page index.
            val index = findSuitPage(getCurrentPageIndex(), m)
            if (index >= 0 && index < pageCount()) {
                val page = getPage(index) ?: return

                page.setDirty(true)
                setDirty(true)
            }
        } else {
            setDirty(true)
        }
    }

    fun canUseProFeature(): Boolean = true

    val globalSettings: PanelGlobalSettings
        get() = PanelGlobalSettings.instance

    val isEraseRealtime: Boolean get() = true
    val isEraseBack: Boolean get() = noteUserData.eraseBack

    open fun setRemoveAfterUp(m: Boolean) {
        this.mRemoveAfterUp = m
    }

    open fun isRemoveAfterUp(): Boolean = mRemoveAfterUp

    fun hasNetPens(): Boolean = false

    fun hasNetErase(): Boolean = false

    open val isOriginalPdfPage: Boolean get() = currentPage?.run { isOriginalPdfPage(this) } ?: false
    /**
     * True only for document pages that have a docIndex, whose background mode is not PDF, and
     * whose origin flag is set. Image pages are always false.
     */
    open fun isOriginalPdfPage(page: Page): Boolean {
        val pageInfo = page.getPageInfo()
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
     * Returns false for a missing page or a free note. Otherwise it fits the page and reports
     * whether its matrix changed.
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
     * Replaces the page's matrix with the fitted one and compares against a copy taken first. It
     * returns true only when the view really changed.
     */
    fun suitFixedPage(page: Page, index: Int): Boolean {
        val oldSm = ShapeMatrix(page.getShapeMatrix(this))
        val sm = getSuitFixedPageMatrix(getDocument(page), page, index)
        page.getShapeMatrix(this).set(sm)
        return !oldSm.mathEquals(sm)
    }

    open fun setVersion(note: Note, version: Int) {
        note.version = version
        note.pages.forEach { page -> page.version = version }
    }

    open val version: Int get() = note.version

    /**
     * No range check is made here; setPageAndDirty and setCurrentPageIndex check the index first.
     * The main panel writes pageIndex and a side panel writes pageIndex2, matching
     * getCurrentPageIndex.
     */
    fun setPageForce(index: Int) {
        if (mainPanelManager == null) {
            note.noteInfo.pageIndex = index
        } else {
            note.noteInfo.pageIndex2 = index
        }
        updateSetPageIndex = -1
        stopReDrawBitmap()
        loadPdfInfos(index)
    }

    fun loadPdfInfos(index: Int, runInBackground: Boolean = true) {}

    open val isMoveAnywhere: Boolean get() = true

    fun indexOfPages(page: Page): Int = getCurrentPages().indexOf(page)

    open var isCanNotCancelCover: Boolean
        get() {
            return this._isCanNotCancelCover
        }
        set(canNotCancelCover) {
            this._isCanNotCancelCover = canNotCancelCover
        }

    open var isLongSelectedFillable: Boolean
        get() {
            return this.mLongSelectedFillable
        }
        set(s) {
            this.mLongSelectedFillable = s
        }

    private var mAreaSelectListener: OnAreaSelectListener? = null
    private var mTextSelectListener: OnTextSelectListener? = null
    private var mFuncSelectListener: OnFuncSelectListener? = null


    private var dragAreaWithMarks: Boolean = false

    open fun setNoteLocationListener(listener: NoteLocationListener?) {
        this.noteLocationListener = listener
    }

    /**
     * busy is set on the calling thread and cleared on the worker after the jump. Unlike
     * jumpToLocation, the location listener is not notified afterwards.
     */
    open fun backwardLocation() {
        if (noteLocationStack.canBackward()) {
            val offset = noteLocationStack.backward()
            offset?.also {
                busy = true
                Utils.runInNewThread {
                    jumpToMaterial(it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                    busy = false
                }
            }
        }
    }

    open fun forwardLocation() {
        if (noteLocationStack.canForward()) {
            val offset = noteLocationStack.forward()
            offset?.also {
                busy = true
                Utils.runInNewThread {
                    jumpToMaterial(it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                    busy = false
                }
            }
        }
    }

    /**
     * Jumps to a given history entry on a new thread, then notifies the location listener so the
     * history view can follow.
     */
    open fun jumpToLocation(location: Int) {
        val offset = noteLocationStack.jumpTo(location)
        offset?.also {
            busy = true
            Utils.runInNewThread {
                jumpToMaterial(it.noteId, it.pageId, 0, true, offset.shapeMatrix, null)
                updateNoteLocation()
                busy = false
            }
        }
    }

    open val noteLocations: List<NoteLocation>?
        get() = noteLocationStack.histories

    open fun updateNoteLocation() {
        noteLocationListener?.onChanged(noteLocationStack)
    }

    /**
     * The linked panel's colour is used only in shape drawing mode, when a linked panel exists and
     * this panel reports itself as a side panel.
     */
    open fun getFillColor(): Int {
        if ((mode == Mode.DRAW_SHAPE) && otherPanelManager != null) {
            otherPanelManager?.also { oPm ->
                if (isSidePanelManager())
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
        noteFileManager.backupNotes(notePath, false)
    }

    /**
     * Ignored on a side panel, because its note getter always reads the main panel's Note.
     */
    fun setNote(note: Note): Unit {
        if (mainPanelManager != null) {
            return
        }

        mNote = note
    }

    open fun _setNotePath(notePath: String?) {
        note.also {
            it.notePath = notePath!!
        }
    }

    /**
     * The path is stored only when the file exists, but the change events fire anyway, so with a
     * missing file listeners see the old path. A null path throws through the `!!`.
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
     * Unlike setPageAndDirty, this also reloads the current page, and it does not mark the note
     * dirty.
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

    fun handleNotePageChanged(update: Boolean) {
        mOnNotePageChangeds.forEach { listener -> listener.onChanged(update) }
        NoteEventManager.handleNotePageInfoChanged(this)
    }

    /**
     * 从PathInfoList判断是否为快速笔记，或FilePath本身是
     * */
    fun isFastNote(notePath: String): Boolean {
        // Two tests: the absolute path lies under the note folder's "Fast Note" subfolder, or the
        // path's entry in the path list has the virtual "Fast Note" folder as its parent.
        val file = File(notePath)
        val name = "Fast Note"
        var fastP = ""
        // Adds a separator only when the note folder does not already end with one, so the prefix
        // never has a doubled slash.
        fastP = if (NOTE_FILE_DIR[NOTE_FILE_DIR.length - 1] == '/') {
            NOTE_FILE_DIR + name
        } else {
            NOTE_FILE_DIR + "/" + name
        }

        if (file.absolutePath.startsWith(fastP)) return true

        // Both entries must exist. When either lookup fails, the note is not counted as a fast
        // note.
        val pathInFileList = FilePathInfoManager2.infoList.getPathInfoFromPath(notePath, PathLocation.note, false)
        val fastPathInFileList = FilePathInfoManager2.infoList.getPathInfoFromVirtualPath(fastP, false, false)

        return if(pathInFileList != null && fastPathInFileList != null) {
            pathInFileList.pid == fastPathInFileList.id
        } else { false }
    }

    fun isDocumentNote(note: NoteInfo): Boolean = note.type == NoteInfo.NoteType.document

    /**
     * Only limited notes count as paper mode. Document notes do not, even though isFixedPageMode
     * includes them.
     */
    open fun isPaperMode(note: NoteInfo?): Boolean {
        return note?.let {
            when {
                it.type == NoteInfo.NoteType.limited -> true
                else -> false
            }
        } ?: false
    }

    /**
     * Stand-in: the e-cloud's volume is the answer of its own service, which this build has no
     * client for, so the sizes stay as they are known (totalSize -1 until one is given).
     */
    fun getUVolume(showLog: Boolean) {
        if (showLog) XLog.dbg("volume: ${ECloudManager.volumeUsedSize} of ${ECloudManager.totalSize}")
    }

    fun doReDrawMoveBitmapTask() {
        MoveBitmapUpdate(materialRender).invoke()
    }

    fun setErrorState(state: String) {
        mErrorNote = true
        showTost(state)
    }

    fun runInIOThread(function: () -> Unit): Boolean {
        Utils.runInIOThread(0L, function)
        return true
    }

    fun writeNote(note: Note, out: NoteOutput): Boolean {
        return SaveNoteResult(note, this, out).invoke()
    }

    fun setNoteInfo(info: NoteInfo) {
        note.noteInfo = info
    }

    @Throws(Exception::class)
    open fun newNoteLoad(manager: PanelManager, path: String, password: String?): Note? {
        // The page is created for the manager before the note is restored into it
        Page(manager)
        // A null password becomes an empty string. For a side panel, the returned note is the main
        // panel's.
        manager.noteFileManager.restoreNote(path, password ?: "")
        return manager.note
    }

    /**
     * Callback for each visited page with its matrix and index.
     */
    interface ContinuousPageRunner {
        fun run(page: Page, sm: ShapeMatrix, pageIndex: Int): Boolean
    }

    /**
     * Placed last in the class body, so every property initializer has already run when init()
     * executes. If it ran earlier, init() would see a width of 0 and a null rebuildThread, and
     * later initializers such as mBgCanvas = null would overwrite what init() assigned.
     */
    init {
        init()
    }

}

fun drawToPanelManager(canvas: Canvas) {
}
