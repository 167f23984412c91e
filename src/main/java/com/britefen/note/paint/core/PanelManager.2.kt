package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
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
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.CustomBackgroundHelp
import com.britefen.note.paint.misc.MaterialList
import com.britefen.note.paint.misc.PanelActionCollection
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.ui.Colors
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.XLog

import kotlinx.coroutines.sync.Semaphore

open class PanelManager {
    enum class WorkMode {
        normal,
        templateEditing,
        reading,
        flashCards
    }

    var lockWrite = false

    private var mEraseAction: EraseAction? = null

    fun getMEraseAction(): EraseAction? {
        return mEraseAction
    }

    fun setMEraseAction(mEraseAction: EraseAction?) {
        this.mEraseAction = mEraseAction
    }

    private var mEraseMaterialAction: EraseMaterialAction? = null

    fun getMEraseMaterialAction(): EraseMaterialAction? {
        return mEraseMaterialAction
    }

    fun setMEraseMaterialAction(mEraseMaterialAction: EraseMaterialAction?) {
        this.mEraseMaterialAction = mEraseMaterialAction
    }

    private var mPolygonAction: PolygonAction? = null

    fun getMPolygonAction(): PolygonAction? {
        return mPolygonAction
    }

    fun setMPolygonAction(mPolygonAction: PolygonAction?) {
        this.mPolygonAction = mPolygonAction
    }
    private var mUserData: NoteUserData? = null

    /**
     * Zoom is bounded to 0.2x–9x and exposed read-only through getMinScale() and getMaxScale().
     */
    private val minScale = 0.2f
    private val maxScale = 9.0f

    fun getMinScale(): Float {
        return minScale
    }

    fun getMaxScale(): Float {
        return maxScale
    }

    private var keepMoveSelected = false

    open fun setKeepMoveSelected(selected: Boolean) {
        keepMoveSelected = selected
    }

    open fun isKeepMoveSelected(): Boolean {
        return keepMoveSelected
    }

    /**
     * Two-, three- and four-finger taps map to the fingerTap2..4 settings in mUserData. Any other
     * count, or a null mUserData, returns false.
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

        // Mirrors onTapListener but passes handle = false, so it only asks whether the tap would
        // be handled.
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

    /**
     * handle = true performs the mapped function. False only asks whether it applies.
     */
    private fun handleDoubleClickFunction(function: Int, handle: Boolean = true): Boolean {
        return false
    }


    /**
     * 刷新率
     */
    var refreshRate = 60

    /**
     * Both properties are views over the public _scrollDown and _scrollRight fields, so a write
     * through either name is seen by both.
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

    val panelActionCollection: PanelActionCollection = PanelActionCollection(this)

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

    private val mNetFunPens = ArrayList<Pen>()

    private val isQuickAutoShape = true

    var isOldSelect: Boolean = false
        private set

    private val customBackgroundHelp = CustomBackgroundHelp()

    var areaSelectAction: AreaSelectAction? = null

    var documentSelectAction: DocumentSelectAction? = null

    private val noResizeRect = Rect()

    /**
     * Helpers built with this receive a half-built manager, and properties declared below them are
     * not yet set. For example, width is still 0 here and canvas is still null, so their
     * constructors must not read such fields.
     */
    val rebuildThread = RebuildThread(this)

    /**
     * Rebuilds every cache bitmap at the current width and height. Earlier bitmaps and canvases
     * are replaced, not resized.
     */
    fun init() {
        val w = width
        val h = height
        // The bitmap was just assigned on the line above, so the !! cannot fail here.
        currentBitmap = createBitmap(w, h)
        canvas = createCanvas(currentBitmap!!)
        backgroundBitmap = createBitmap(w, h)
        mBgCanvas = createCanvas(backgroundBitmap!!)
        mBgBitmap2 = createBitmap(w, h)
        // 固定缓存位图按边缘比例在宽高上额外留出余量
        if (widthEdgeScale > 0f) {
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
        // init() is public and may run again. This guard keeps a second call from starting the
        // rebuild thread twice.
        if (!rebuildThread.running) {
            rebuildThread.start()
        }
        XLog.dbg("init canvas: $currentBitmap, $canvas")
    }

    private val normalRedrawShapeMatrix = ShapeMatrix()

    private val redrawShapeMatrix = ShapeMatrix()


    var lastUpdatePageHeight: Float = -1f

    private var isSwipeVerticalSetting: Boolean = true

    private var widthEdgeScale = 3f
    private var edgeScale = 3f

    private var noteUserData = NoteUserData()

    @Volatile
    private var updatingScreenLock: AtomicBoolean = AtomicBoolean(false)

    private var updateSetPageIndex = -1

    private val mFixedMoveMatrix0 = Matrix()
    private val mFixedMoveMatrix1 = Matrix()


    private var backgroundBitmap: ImageBitmap? = null

    private var mBgBitmap2: ImageBitmap? = null

    private val mFixedShapeMatrix = ShapeMatrix()

    var isBeyondPaper: Boolean = true

    private var laserAlpha = PanelConstants.FULL_ALPHA
    private var strokeAlpha = PanelConstants.FULL_ALPHA

    private var mode = Mode.PAINT
    private var lastMode = Mode.PAINT

    private var updatePageShapeMatrix = ShapeMatrix();
    private var currentBitmap: ImageBitmap? = null

    private var mFixedBitmap: ImageBitmap? = null
    private var mFixedBitmapPdfPath: String = ""
    private var mFixedMoveShapeMatrix: ShapeMatrix = ShapeMatrix()
    private var isShowMaterials: Boolean = true

    private val mFixedPaint: Paint = Paint()

    private var mMoveShapeMatrix = MoveShape();
    /**
     * kotlinx Semaphore(permits, acquiredPermits): all 100 permits start taken, so acquire()
     * suspends until something calls release().
     */
    private val rebuildSemaphore = Semaphore(100, 100)
    private var status = Status.nc
    /**
     * Placeholder so the non-null canvas has a value until init() replaces it with one backed by
     * currentBitmap.
     */
    private var canvas: Canvas = createCanvas(createBitmap(1, 1))
    private var width = 1920
    private var height = 1080
    private var context: Context = Context()
    private val touchEventManager =
        TouchEventManager(this)
    private val materialRender =
        MaterialRender(this)
    private val materialManager =
        MaterialManager(this)
    private val noteFileManager =
        NoteFileManager(this)
    private val backgroundManager =
        BackgroundManager(this)
    private val preloadManager =
        PreloadManager(this)
    private val selectionManager =
        SelectionManager(this)
    private val multiMediaManager =
        MultiMediaManager(this)
    private val oldOfficeManager =
        OldOfficeManager(this)
    private val mHandler = ManagerHandler(this)
    private val handWriteAi = HandWriteAi()
    private val penType = PenType.TYPE_STEEL_PEN
    private val pageManager = PageManager(this)
    private val isContinuous = true
    private val graphUtils =
        GraphUtils()
    private val clickSameMaxDistance = 20f
    private var mMaxStep = 50
    private var mPdfCacheIndex = -1

    private var _drawSelector = true

    private var mNote = Note()
    private val reDrawBackgroundThread =
        ReDrawBackgroundThread(this)
    private var subMode = -1
    private var continuousActionStack: ActionStack = ActionStack()
    private var userId = ""
    private val mOnTouchListenerList: MutableList<OnTouchListener> =
        ArrayList()

    private var _touchDownPage = -1
    var _scrollDown = true
    var _scrollRight = true

    private val normalPenAction = PenAction(this)
    private val funPenAction: FunPenAction = FunPenAction(null)

    private var mDefaultStickyColor = -0xdf9d51

    private var limitRelativeOffset = true

    private var _downPageIndex = -1

    private val mOnElementChangedListeners =
        ArrayList<MaterialList.OnElementChangedListener<Material>>()

    private var rebuildScreenThreads: MutableList<RebuildScreenThread> = ArrayList()

    private val pdfHelp = PdfHelp()

    private var mLongSelectedFillable = true

    private var mFillColor = Colors.TRANSPARENT

    private var noteLocationStack= NoteLocationStack(this)

    private var dragAreaWithMarks = true

    private val mOnNotePageChangeds: MutableList<OnNotePageChanged> = ArrayList()

    val workMode = WorkMode.normal

    init {
        init()
    }

}
