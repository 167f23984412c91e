package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix
import androidx.compose.ui.graphics.Paint
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.gson.NoteUserData
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.CustomBackgroundHelp
import kotlinx.coroutines.sync.Semaphore

open class PanelManager {

    /**
     * Offsets and scale are read from shapeMatrix on each access, so there is no copy to keep in
     * sync.
     */
    val offsetX: Float
        get() {
            return shapeMatrix.offsetX
        }

    val offsetY: Float
        get() {
            return shapeMatrix.offsetY
        }

    /**
     * Always false: a non-open val with a constant initializer.
     */
    val isQuickAutoShape: Boolean = false

    val customBackgroundHelp: CustomBackgroundHelp

    val noResizeRect: Rect
    val normalRedrawShapeMatrix: ShapeMatrix
    var workingBitmap: ImageBitmap? = null

    val redrawShapeMatrix: ShapeMatrix

    var redrawPageIndex: Int = 0

    var lastUpdatePageHeight: Float = 0.toFloat()

    var isSwipeVerticalSetting: Boolean = false
    var widthEdgeScale: Float = 0.toFloat()
    var edgeScale: Float = 0.toFloat()
    var noteUserData: NoteUserData
    /**
     * Only the reference is volatile; a new AtomicBoolean assigned here is seen by other threads,
     * but code that kept the old instance goes on using it.
     */
    @Volatile
    var updatingScreenLock: AtomicBoolean = AtomicBoolean()
    var isHorizontalContinuous: Boolean = false

    var inDrawingBackground: Boolean = false

    var updateSetPageIndex: Int = 0

    var mMoveBitmap: ImageBitmap? = null
    val mFixedMoveMatrix0: Matrix = Matrix()
    val mFixedMoveMatrix1: Matrix = Matrix()
    var mFixedInit: Boolean = false
    var backgroundBitmap: ImageBitmap? = null
    var mBgBitmap2: ImageBitmap? = null
    val mFixedShapeMatrix: ShapeMatrix
    var inFastMove: Boolean = false
    var isBeyondPaper: Boolean = false

    var mDrawWorking: Boolean = false
    var workingCanvas2: Canvas? = null
    var workingBitmap2: ImageBitmap? = null

    var laserAlpha: Int = 0
    var strokeAlpha: Int = 0

    var isMarkBottom: Boolean = false
    var mode: Mode

    var isDocumentNote: Boolean = false
        private set
    var updatePageShapeMatrix: ShapeMatrix

    var currentBitmap: ImageBitmap? = null
    var mWorkingCanvas: Canvas? = null

    var isHideBoard: Boolean = false
    var isDestroy: Boolean = false
        private set

    val scale: Float
        get() {
            return shapeMatrix.scaleX
        }

    var mFixedBitmap: ImageBitmap? = null
    var fixedBitmapHasBackground: Boolean = false
    var mFixedBitmapPdfPath: String = ""
    var hasFixedBitmap: Boolean = false
    var mFixedMoveShapeMatrix: ShapeMatrix
    var inMoveAnimation: Boolean = false
    var mFixedBitmapTmp: ImageBitmap? = null
    var isTouching: Boolean = false
    var isStopReDrawBitmap: Boolean = false
    /**
     * Volatile so a flag written on one thread is seen by others without locking.
     */
    @Volatile
    var fixedBitmapLock = false
    var isNoResize: Boolean = false
    @Volatile
    var drawingMaterial = false
    var loadNoteCounter = 0
    var isShowMaterials: Boolean = false
    val mFixedPaint: Paint = Paint()

    var mMoveShapeMatrix: MoveShape

    var mBuildingFixedBitmap: Boolean = false
    var mBuildingMoveBitmap: Boolean = false
    var mForceNormalDraw: Boolean = false

    /**
     * The base class is never in fixed-page mode; subclasses may override.
     */
    open val isFixedPageMode: Boolean
        get() = false

    var status: Status

    var canvas: Canvas
    val mHandler: ManagerHandler
    var width: Int = 0
    var height: Int = 0
    var context: Context

    val currentDownEvent: PanelEvent?
        get() {
            return touchEventManager.getCurrentDownEvent()
        }

    /**
     * Subclasses may return a different bitmap; by default this is mBgBitmap2.
     */
    open val backgroundBitmap2: ImageBitmap?
        get() = mBgBitmap2

    fun isInMoveAnimation(): Boolean {
        return inMoveAnimation
    }

    /**
     * True while panning, zooming or during a move animation; the status checks compare by
     * identity.
     */
    val isMoving: Boolean
        get() {
            return status === Status.move || status === Status.zoom || inMoveAnimation
        }

    val touchEventManager: TouchEventManager
    val materialRender: MaterialRender
    val materialManager: MaterialManager

    val noteFileManager: NoteFileManager

    val backgroundManager: BackgroundManager
    val preloadManager: PreloadManager
    val selectionManager: SelectionManager

    val multiMediaManager: MultiMediaManager
    val oldOfficeManager: OldOfficeManager

    /**
     * Any of the three selection kinds counts, so a text or area selection makes this true even
     * with no shape selected.
     */
    val isSelected: Boolean
        get() = (selectionManager.isSelected()
                || hasSelectedDocumentText()
                || hasSelectedArea())

    var mPanelNetManager: PanelNetManager? = null
    var mInNetPaint = false
    val mNetFunPens: ArrayList<Pen> = ArrayList()
    var mOperatingDelay: Long = 0

    /**
     * Coroutine semaphore: acquiring it suspends the caller instead of blocking the thread, so
     * rebuilds can wait without holding a thread.
     */
    val rebuildSemaphore: Semaphore

}
