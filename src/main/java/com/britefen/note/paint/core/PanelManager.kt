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

open class PanelManager {

    var mWorkingCanvas: Canvas? = null

    var isBeyondPaper = false

    var _completedDraw = false

    var isDocumentNote = false

    var isSinglePageView = true

    var _drawSelector = true

    var isHideBoard = false

    var widthEdgeScale = 1f
    private var edgeScale = 1f

    var isDestroy = false

    /**
     * Reading this before a note is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var mNote: Note

    var _isCanNotCancelCover = false

    private var mUserData: NoteUserData? = null

    lateinit var noteUserData: NoteUserData

    var lastUpdatePageHeight = 0f

    private val workMode = WorkMode.normal

    var mOnSelectMoveListener: OnSelectMoveListener? = null

    var dragAreaWithMarks = false

    private var lockWrite = false

    /**
     * Property initializers run top to bottom, so this object receives a manager that is still
     * being built. Its constructor must not read members declared further down, because they still
     * hold defaults or unassigned lateinit values. The same rule holds for every helper below that
     * is created with this.
     */
    private val panelActionCollection = PanelActionCollection(this)

    private var isOldSelect = false

    private val rebuildThread = RebuildThread(this)

    private var mEraseAction: EraseAction? = null
    private var mEraseMaterialAction: EraseMaterialAction? = null

    /**
     * The scale bounds span a factor of ten, from 0.5 up to 5.
     */
    private val minScale = 0.5f
    private val maxScale = 5f

    private var keepMoveSelected = false

    var mPanelNetManager: PanelNetManager? = null

    var userId = ""

    var workingBitmap: ImageBitmap? = null

    private val normalRedrawShapeMatrix = ShapeMatrix()
    private val redrawShapeMatrix = ShapeMatrix()
    private var redrawPageIndex = 0

    private var isSwipeVerticalSetting = false

    @Volatile
    private var updatingScreenLock = AtomicBoolean(false)

    private var inDrawingBackground = false

    private var mErrorNote = false

    companion object {
        private const val VERSION_ADD_ACTION_MANAGER = 2
        private const val VERSION_ADD_MOVEABLE_BACKGROUND = 3
        private const val VERSION_NEW_NOTE_INFO_STRUCT = 4
        /**
         * Not const, so the value is read when the companion initializes rather than inlined at
         * compile time.
         */
        private val CURRENT_NOTE_VERSION = Version.latest.value
        private const val NOTE_PASSWORD_LENGTH = 32
        /**
         * These are negative sentinels, distinct from each other and from any index of zero or
         * above.
         */
        private const val READ_NOTE_INDEX_ALL = -1
        private const val READ_NOTE_INDEX_STORE = -2
        private const val READ_NOTE_INDEX_DOCUMENT = -3

        private const val continuousPageLine = 2.2f

        /**
         * The literal is above Int.MAX_VALUE, so it is a Long. toInt keeps the low 32 bits and
         * yields -775, the signed form of the same bit pattern.
         */
        private const val DEFAULT_BACKGROUND_COLOR = 0xfffffcf9.toInt()
        private var DEFAULT_BACKGROUND_MODE = BackgroundType.grid.ordinal
        private var DEFAULT_BACKGROUND_INTERVAL = PanelConstants.BACKGROUND_GRID_NORMAL

        /**
         * Companion state is shared by every PanelManager in the process, not held per panel. This
         * list is a plain mutable list with no synchronization.
         */
        private val notePool = NotePool()
        private val openedPanels = mutableListOf<PanelManager>()

        private const val APP_NOTE_NAME = "Note"
        private var OCR_FILE_SUFFIX = ".ocr"
        const val NOTE_FILE_SUFFIX = ".ncc"

        private val NOTE_NCC_FLAG = byteArrayOf(0xCC.toByte(), 0x6E, 0x6F, 0x74, 0x65)
        private var MAX_MOVE_DISTANCE = 200f

        const val LEFT_TOP_MARGIN = 1.0f
        const val OLD_FILE_FLAG = 85
        const val FILE_FLAG = 92
        const val PAGE_FLAG = 4660
        const val OLD_NOTE_NCC_HEAD_FLAG = 538320920
        const val NOTE_NCC_HEAD_FLAG = 538510377
        const val NOTE_NCC_END_FLAG = 538968336

        private val NOTE_NCC_HEAD = byteArrayOf(0xCE.toByte(), 0x6E, 0x6F, 0x74, 0x65)

        const val WRITE_MOVE_EVENT_DISTANCE = 600f
        const val WRITE_MOVE_EVENT_TIME = 250f
        const val TIME_UPDATE_SHAPEMATRIX = 60
        const val TIME_CLEAR_HAND_ERASE = 120
        const val TIME_CLEAR_IN_NET_PAINT = 500
        const val TIME_ON_LONG_PRSSED = 2000
        const val TIME_NET_SET_SHAPEMATRIX_DELAY = 2000
        const val TIME_NET_SET_CHANGE_BACKGROUND_COLOR = 1000

        private const val DEFAULT_OPERATING_DELAY = 50
        private const val LONG_OPERATING_DELAY = 550

        const val NOTE_WARE_INFO_FILE_RELATIVE_PATH = "note.flag"
        const val NOTE_ACTION_RECORDER_FILE_RELATIVE_PATH = "action_recorder.json"

        private const val MAX_COUNT_OF_DRAW = 10000

        /**
         * This table is reassignable and process-wide, so a change reaches every panel. The last
         * two columns match ERASER_STD_SIZES row by row (150/100, 100/70, 50/35); only the first
         * column differs.
         */
        private var ERASER_SIZES = arrayOf(
            floatArrayOf(24f, 150f, 100f),
            floatArrayOf(5.2f, 100f, 70f),
            floatArrayOf(3.5f, 50f, 35f)
        )
        private var ERASER_STD_SIZES = arrayOf(
            floatArrayOf(0.06f, 150f, 100f),
            floatArrayOf(0.023f, 100f, 70f),
            floatArrayOf(0.018f, 50f, 35f)
        )

        const val DRAG_DIRECTION_STAY = 0
        const val DRAG_DIRECTION_DOWN = 1
        const val DRAG_DIRECTION_UP = 2

        /**
         * There is a single listener for all panels. Setting it replaces whatever any other panel
         * set.
         */
        private var mOnLinkListener: OnLinkListener? = null
        private var linkInfo: LinkInfo? = null
    }

    enum class WorkMode {
        normal, templateEditing, reading, flashCards
    }

    private var mPolygonAction: PolygonAction? = null

    /**
     * Reading any of these lateinit members before assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var status: Status
    private lateinit var canvas: Canvas
    private var width = 0
    private var height = 0
    private lateinit var context: Context

    private val multiTabListener: MultiTapListener = MultiTapListener()

    private val mHandler = ManagerHandler(this)

    private val touchEventManager = TouchEventManager(this)
    private val materialRender = MaterialRender(this)
    private val materialManager = MaterialManager(this)
    private val noteFileManager = NoteFileManager(this)
    private val backgroundManager = BackgroundManager(this)
    private val preloadManager = PreloadManager(this)
    private val selectionManager = SelectionManager(this)
    private val multiMediaManager = MultiMediaManager(this)
    private val oldOfficeManager = OldOfficeManager(this)
    private val handWriteAi = HandWriteAi(this)
    private val pageManager = PageManager(this)

    private var isPressureEraseSize = false

    private var refreshRate = 0

    var _scrollDown = false

    var _scrollRight = false

    private var isTouching = false

    private var isOnlyOnePen = false

    private var isDragTextToMove = false

    private var isCardSketch = false

    private var mOnLongPressedListener: OnLongPressedListener? = null

    private var isHandleLongPressedForTouchMind = false

    private var minOffsetX = 0f

    private var isDisableAutoShape = false

    private var areaSelectAction: AreaSelectAction? = null
    private var documentSelectAction: DocumentSelectAction? = null

    private var isHorizontalContinuous = false

    private var mInNetPaint = false

    private val mNetFunPens = ArrayList<Pen>()

    /**
     * Starts at DEFAULT_OPERATING_DELAY, which is 50; LONG_OPERATING_DELAY is 550.
     */
    private var mOperatingDelay = DEFAULT_OPERATING_DELAY.toLong()

    private val isQuickAutoShape = false

    val customBackgroundHelp = CustomBackgroundHelp(this)

    private val noResizeRect = Rect()

    private var laserAlpha = 0
    private var strokeAlpha = 0

    private lateinit var mode: Mode
    private lateinit var lastMode: Mode

    private var isMarkBottom = false

    private var updatePageShapeMatrix = ShapeMatrix()
    private var currentBitmap: ImageBitmap? = null

    private var mDrawWorking = false
    private var workingCanvas2: Canvas? = null
    private var workingBitmap2: ImageBitmap? = null

    var isAutoCovertToText = false
    private var isDoublePageMode = false

    var showAdjust = true
    val isContinuous = true

    var _stopDrawBackground2 = false
    private var lastReDrawBackground = 0L
    private val reDrawBackgroundThread = ReDrawBackgroundThread(this)
    private var mBgCanvas: Canvas? = null

    private val graphUtils = GraphUtils()
    private val clickSameMaxDistance = 10f
    private var _handlingRotationImage = false
    private var mMaxStep = 0
    private var mShrinkActionCount = 0

    private var updateSetPageIndex = 0

    var backgroundBitmap: ImageBitmap? = null
    var mBgBitmap2: ImageBitmap? = null
    var mFixedBitmap: ImageBitmap? = null
    private var mFixedBitmapTmp: ImageBitmap? = null
    private var fixedBitmapHasBackground = false
    private var hasFixedBitmap = false
    private val mFixedShapeMatrix = ShapeMatrix()
    private var mFixedMoveShapeMatrix = ShapeMatrix()
    private var mFixedInit = false
    private val mFixedPaint = Paint()

    /**
     * Volatile makes writes to these flags visible across threads. A read followed by a write is
     * still not atomic.
     */
    @Volatile
    private var fixedBitmapLock = false

    @Volatile
    private var initingFixedDrawing = false

    @Volatile
    private var emptyFixedBackground = false

    private var mPdfCacheIndex = 0

    /**
     * Both arrays start as nine zeros, which is not an identity matrix, until values are written.
     */
    val mFixedMoveMatrix0 = FloatArray(9)
    val mFixedMoveMatrix1 = FloatArray(9)
    var mMoveBitmap: ImageBitmap? = null
    private lateinit var mMoveShapeMatrix: MoveShape

    private var inFastMove = false
    private var inMoveAnimation = false
    private var isStopReDrawBitmap = false
    private var isNoResize = false

    @Volatile
    private var drawingMaterial = false

    private var loadNoteCounter = 0
    private var isShowMaterials = false

    /**
     * With one permit, at most one holder at a time. acquire suspends the coroutine instead of
     * blocking the thread.
     */
    private val rebuildSemaphore = Semaphore(1)
    /**
     * The declared type is a read-only List, so changes come from assigning a new list, not from
     * adding to this one.
     */
    private var rebuildScreenThreads: List<RebuildScreenThread> = ArrayList()
    private var mBuildingFixedBitmap = false
    private var mBuildingMoveBitmap = false
    private var mForceNormalDraw = false

    private var mainPanelManager: PanelManager? = null
    private var otherPanelManager: PanelManager? = null
    private var sidePanelManager: PanelManager? = null

    private var subMode = 0

    @Volatile
    private var mOperating = false

    private var dependenceWidth = false
    private var cardsDependenceWidth = false

    private var _jumpLinkerListener: JumpLinkerListener? = null
    private val mOnTouchListenerList = mutableListOf<OnTouchListener>()
    private var moveOffsetX = 0f
    private var _touchDownPage = 0
    private var _downPageIndex = 0

    private val normalPenAction = PenAction(this)
    private val funPenAction = FunPenAction(this)

    private var mOnActionChangedListener: OnActionChangedListener? = null
    private var _onEditTextListener: OnEditTextListener? = null
    private var busy = false
    private var limitRelativeOffset = false
    private var onDoubleClickListener: OnDoubleClickListener? = null
    private var layerChangedListener: OnLayerChangedListener? = null
    private var actionsDirty = false
    private val mOnElementChangedListeners = ArrayList<MaterialList.OnElementChangedListener<Material>>()
    private var mRemoveAfterUp = false

    private val pdfHelp = PdfHelp(this)

    private var mLongSelectedFillable = false
    private var noteLocationListener: NoteLocationListener? = null
    private var mOnAreaSelectListener: OnAreaSelectListener? = null
    private var mOnTextSelectListener: OnTextSelectListener? = null
    private var mOnFuncSelectListener: OnFuncSelectListener? = null
    private lateinit var noteLocationStack: NoteLocationStack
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

    var continuousActionStack = ActionStack()

    /**
     * The top bit is clear, so this literal already fits in an Int and needs no toInt.
     */
    private var mFillColor = 0x7800EEff

    val penType = PenType()

    private var mFixedBitmapPdfPath = ""

    /**
     * Null until set, so callers must invoke it through ?.invoke.
     */
    private var updateView: ((Rect) -> Unit)? = null


}
