package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.XLog

class TouchEventManager {
    private lateinit var panelManager: PanelManager
    private var maxTouchPoint: Int = 0
    var lastDy: Float = 0f
    var lastDistance: Float = 0f
    private var mBadTouch: Boolean = false
    private var mLongPressed = false
    lateinit var touchPoints: MutableList<PointF>
    lateinit var downShapeMatrix: ShapeMatrix
    var mInHandEraseMode = false
    var currentDownEvent: PanelEvent? = null
    var originalPanelEvent: PanelEvent? = null
        set(value) {
            // Keeps its own copy of the event
            field = if (value != null) {
                // Clearing with null stores null without obtaining anything.
                PanelEvent.obtain(value)
            } else value
        }
    private var mCurrentEvent: PanelEvent? = null

    private var mCancelAutoShape = false
    var lockScaleHint: Int = 0

    private var pressureErasing: Boolean = false

    internal var downPressure = 0f
    lateinit var ocrLastCancelNotes: MutableList<String>
    private fun needSizeDouble(event: PanelEvent): Boolean {
        // A null device counts as false. The name match is a case-insensitive substring test.
        event.device?.let {
            if (it.name.lowercase().contains("kjd")) {
                return true
            }
        }

        return false
    }

    var isBadTouch: Boolean
        get() = mBadTouch
        set(bad) {
            mBadTouch = bad
        }

    fun setLongPressed(pressed: Boolean) {
        mLongPressed = pressed
    }

    var isOperating: Boolean
        get() = panelManager.isOperating
        set(o) {
            panelManager.isOperating = o
        }

    val penAction: PenAction
        get() = panelManager.penAction

    fun setStatus(status: Status, force: Boolean = false) {
        panelManager.setStatus(status, force)

    }

    fun drawScreen() {
        panelManager.drawScreen()
    }

    val isEnableFingerPen: Boolean
        get() = panelManager.isEnableFingerPen

    val scale: Float
        get() = panelManager.scale

    var isBusy: Boolean
        get() = panelManager.busy
        set(busy) {
            panelManager.busy = busy
        }

    val isEnableScale: Boolean
        get() = panelManager.isEnableScale

    val minOffsetX: Float
        get() = panelManager.minOffsetX
    val mHandler: ManagerHandler
        get() = panelManager.mHandler
    var status: Status
        get() = panelManager.status
        set(value) {
            panelManager.status = value
        }
    var mode: Mode
        get() = panelManager.mode
        set(value) {
            panelManager.mode = value
        }
    val mContext: Context
        get() = panelManager.context

    val inMoveAnimation: Boolean
        get() = panelManager.inMoveAnimation
    val oldOfficeManager: OldOfficeManager
        get() = panelManager.oldOfficeManager

    val currentEvent: PanelEvent?
        get() = mCurrentEvent

    fun releaseStatus() {
        // Clears both gesture flags together at the end of a gesture.
        mCancelAutoShape = false
        pressureErasing = false
    }

    val materials: MutableList<Material>
        get() = panelManager.materials

    val isContinuousFixedPages: Boolean
        get() = panelManager.isContinuousFixedPages

    val width: Int
        get() = panelManager.width
    val height: Int
        get() = panelManager.height

    val isFixedPageMode: Boolean
        get() = panelManager.isFixedPageMode

    val offsetX: Float
        get() = panelManager.offsetX
    val offsetY: Float
        get() = panelManager.offsetY

    val currentPageIndex: Int
        get() = panelManager.currentPageIndex

    var downPageIndex: Int
        get() = panelManager.downPageIndex
        set(value) {
            panelManager.downPageIndex = value
        }

    var touchDownPage: Int
        get() = panelManager.touchDownPage
        set(value) {
            panelManager.touchDownPage = value
        }

    var isPressureErasing: Boolean
        get() = pressureErasing
        set(p) {
            pressureErasing = p
        }

    fun setStatusByMode(event: PanelEvent) {
        // Read-only panels always pan, whatever the mode, and nothing else here runs.
        if (panelManager.isOnlyRead) {
            panelManager.initFixedDraw()
            setStatus(Status.move)
            return
        }

        val penModeAndFingerTouch = panelManager.isPenModeAndFingerTouch(event)
        val action = event.actionMasked

        when (mode) {
            Mode.PAINT -> {
                if (!isCancelMove()) {
                    // A lone finger that has been moving for more than 200 ms since its down event
                    // turns into panning when the finger pen is off. For example, down at 1000 and
                    // a move at 1250 gives 250, which switches. Zoom and multi-touch gestures are
                    // left alone.
                    if (maxTouchPoint <= 1 && status != Status.zoom && action == PanelEvent.ACTION_MOVE && event.eventTime - event.downTime > 200) {
                        if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                            panelManager.initFixedDraw()
                            setStatus(Status.move)
                        }
                    }
                }
            }
            Mode.INSERT_SPACE, Mode.INSERT_COLUMN_SPACE -> {
                // With the finger pen on, any tool inserts space. Otherwise a finger in pen mode
                // does not.
                if (panelManager.isEnableFingerPen) {
                    setStatus(Status.insert_space)
                } else if (!panelManager.isPenModeAndFingerTouch(event)) {
                    setStatus(Status.insert_space)
                }
            }
            Mode.ERASE_SIZE -> {

                if (!penModeAndFingerTouch) {
                    setStatus(Status.erase_size)
                    // The card width rule is checked first, so it wins when both width flags are
                    // set.
                    if (panelManager.cardsDependenceWidth) {
                        EraseAction.resetFloatSize()
                    } else if (panelManager.dependenceWidth) {
                        EraseAction.resetFloatNoteSize()
                    } else {
                        EraseAction.resetSize()
                    }
                } else if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                    // In pen mode a finger switches to move only on ACTION_DOWN, so later events
                    // of the gesture keep the status that the down event set.
                    if (action == PanelEvent.ACTION_DOWN) {
                        setStatus(Status.move)
                    }
                }
            }
            Mode.ERASE_MATERIAL -> {
                if (!penModeAndFingerTouch) {
                    setStatus(Status.erase_material)
                } else if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                    if (action == PanelEvent.ACTION_DOWN) {
                        setStatus(Status.move)
                    }
                }
            }
            Mode.SELECTION, Mode.EXCERPT_FLASHCARD -> {
                // EXCERPT_FLASHCARD never takes this branch, even with the finger pen on.
                if (isEnableFingerPen && Mode.EXCERPT_FLASHCARD != mode) {
                    if (panelManager.documentSelectAction != null) {
                        setStatus(Status.doc_select)
                    } else {
                        if (panelManager.areaSelectAction != null) {
                            setStatus(Status.area_select)
                        } else {
                            setStatus(Status.selection)
                        }
                    }
                } else {
                    val selectedRect = Rect()
                    if (event.actionMasked == PanelEvent.ACTION_DOWN) {
                        if (mode == Mode.EXCERPT_FLASHCARD) {
                            // Any previous area action is released before it is replaced, so only
                            // one is active at a time.
                            panelManager.areaSelectAction?.release()
                            val areaAction = AreaSelectAction(panelManager)
                            panelManager.areaSelectAction = areaAction
                        } else {
                            // The flag is reset on every down event and set again only when the
                            // touch lands inside the selection. A local copy is converted to
                            // screen coordinates, so the selection manager's rectangle stays in
                            // page coordinates.
                            panelManager.isKeepMoveSelected = false
                            selectedRect.set(panelManager.selectionManager.selectedRect)
                            panelManager.rectToScreenPos(selectedRect)
                            if (selectedRect.contains(event.x, event.y)) {
                                panelManager.isKeepMoveSelected = true
                            }
                        }
                    }
                    // A stylus, a drag of the current selection, or a gesture already in a select
                    // status keeps selecting. The document action takes precedence over the area
                    // action, which takes precedence over plain selection.
                    if (status == Status.doc_select || status == Status.area_select || event.isStylus || panelManager.isKeepMoveSelected) {
                        if (panelManager.documentSelectAction != null) {
                            setStatus(Status.doc_select)
                        } else if (panelManager.areaSelectAction != null) {
                            setStatus(Status.area_select)
                        } else {
                            setStatus(Status.selection)
                        }
                        return
                    }
                    // A finger down while something is selected returns without changing the
                    // status, so the selection is not dropped by starting a pan.
                    if (event.isDown) {
                        if (panelManager.hasSelectedArea() || panelManager.hasSelectedDocumentText()) {
                            return
                        }
                    }
                    // Any other finger touch pans the page.
                    panelManager.initFixedDraw(false)
                    setStatus(Status.move)
                }
            }
            Mode.MOVE -> {
                setStatus(Status.move)
            }
            Mode.DRAW_SHAPE -> {
                if (!penModeAndFingerTouch) {
                    setStatus(Status.draw_shape)
                } else if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                    if (action == PanelEvent.ACTION_DOWN) {
                        setStatus(Status.move)
                    }
                }
            }
            Mode.DRAW_TEXT -> {
                if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                    if (action == PanelEvent.ACTION_DOWN) {
                        setStatus(Status.move)
                    }
                }
            }
            else -> {

            }
        }
    }

    val lastEventPressure: Float
        get() = currentDownEvent?.pressure ?: 1f

    var ocrNeverForThisNote = false

    lateinit var ocrLastNotePath: String
    val scaledMinimumFlingVelocity: Int = 0

    val scaledMaximumFlingVelocity: Int = 0

    companion object {

        /**
         * Touch debug logging runs only in debug builds.
         */
        private val debug_touch = BuildConfig.DEBUG
        var BASE_FILTER_TOUCH_EVENT_TIME = 300
        /**
         * Copied from the base value once, when the class loads, so later changes to the base are
         * not picked up automatically.
         */
        var FILTER_TOUCH_EVENT_TIME = BASE_FILTER_TOUCH_EVENT_TIME
        /**
         * Scaled by the screen factor and truncated. For example, a scale of 2.5 gives 100.
         */
        val FILTER_TOUCH_EVENT_DISTANCE = (40 * PainterUtils.scale).toInt()

        var averageTouchSize = 0f
        var averageMaxFactor = 0f
        var averageTouchCount: Long = 0
        var totalTouchSize = 0f
        val minAverageTouchCount = 500

        fun dbg(msg: String) {
            if (debug_touch) {
                XLog.dbg(msg)
            }
        }
    }

}
