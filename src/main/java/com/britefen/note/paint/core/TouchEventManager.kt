/*
 * Turns Compose pointer input into PanelEvents and decides, gesture by gesture, whether a touch
 * draws, erases, selects, inserts space, moves, zooms or flings the panel. onPanelManagerTouch
 * drops hover and wheel input, converts the event with rebased pointer ids and gesture-wide
 * timestamps, and passes it to panelManager. onTouch runs the checks that span a whole gesture:
 * plugins, palm and edge rejection, pressure erase, auto-shape sampling, long-press timing, and
 * page snapping and fling at the up. It then calls handleTouch, which lets handleMoveEvent claim
 * the event as a pan before dispatching on the current Status. Status, mode, the shape matrix and
 * the busy and operating flags live in panelManager and are reached through the delegating
 * properties at the end of the class, and timed follow-ups go through mHandler messages. Each down
 * resets the per-gesture counters, so the move and up logic relies on that gesture's down having
 * been seen first.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerId
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.util.VelocityTracker
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.PluginResult
import kotlin.math.hypot
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.drawable.BezierTool
import com.britefen.note.paint.drawable.DocumentSelector
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.ToastUtils
import com.britefen.note.paint.utils.recycle
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.utils.ArrowInfo
import com.britefen.note.paint.utils.DecelerateInterpolator
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.Interpolator
import kotlin.math.abs
import android.graphics.Color
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import com.britefen.note.paint.utils.getColor
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PanelTouchDelegate
import com.obtenor.paint.core.PluginResultType
import com.britefen.note.paint.utils.OvershootInterpolator
import kotlin.math.sqrt
import androidx.compose.runtime.internal.StabilityInferred
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.EraseMaterialAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.action.PolygonAction
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.drawLine
import com.britefen.note.paint.utils.XLog

/**
 * Routes each PanelEvent by the current Status. Several fields carry state from one event to the
 * next, so each event depends on the ones before it.
 *
 * Handles double-tap zooming and touch input in the panel; it keeps the first and last pointer
 * positions and the scale to go back to between events.
 */
@StabilityInferred(parameters = 0)
class TouchEventManager(val panelManager: PanelManager) {

    companion object{
        /**
         * Only switches the dbg logging helper below on or off.
         */
        private val debug_touch = true

        /**
         * Hold time in milliseconds (500) after the press. Within it, a single finger in
         * finger-pen mode does not scroll in handleMoveEvent. It is also part of the test that
         * reports a scale change when a multi-finger pan ends.
         */
        private var BASE_FILTER_TOUCH_EVENT_TIME = 50 * 10
        private var FILTER_TOUCH_EVENT_TIME = BASE_FILTER_TOUCH_EVENT_TIME
        /**
         * Distance in dp, turned into pixels in handleMoveEvent. A second finger that lands within
         * 500 ms of the press, while the primary point is still within this distance of the press,
         * is treated as accidental and does not pan.
         */
        private val FILTER_TOUCH_EVENT_DISTANCE = 40
        /**
         * Running mean of single-finger contact size, or of pressure when usePressure is set. It
         * sits in the companion object, so it and the counters below are shared by every
         * TouchEventManager in the process. handleMoveEvent seeds them once from the note data and
         * then keeps feeding them.
         */
        private var averageTouchSize: Float = 0.0f
        /**
         * isNotHandBack treats a touch whose largest contact value reaches the average times 1.6
         * as a palm.
         */
        private var averageMaxFactor: Float = 1.6f

        private var averageTouchCount = 0L
        /**
         * isNotHandBack accepts every touch as a finger until more than 10 samples have been
         * averaged.
         */
        private val minAverageTouchCount = 10
        private var totalTouchSize = 0.0f

        fun dbg(msg: String) {
            if (debug_touch) {
                XLog.dbg(msg)
            }
        }

    }

    /**
     * Pointer count of the last forwarded event, set to zero on an up. Zero means no gesture is in
     * progress, which is how hover moves are recognised and dropped.
     */
    var pointerCount=0

    /**
     * Entry point for Compose input. Returns false for events it ignores, so they stay unconsumed,
     * and true once the converted event has been handed to panelManager.onTouch.
     */
    fun onPanelManagerTouch(pointerEvent: PointerEvent):Boolean{
        val type = pointerEvent.type
        if(type == PointerEventType.Enter){
            // block hover enter
            return false
        }
        // A Move while no pointer is down is hover movement. Wheel Scroll events are not taken
        // here either, so both are left unconsumed.
        if(pointerCount == 0 && type == PointerEventType.Move
            || type == PointerEventType.Scroll
            ){
            return false
        }
        val event= pointerEvent2PanelEvent(pointerEvent)
        // pointerCount is updated only after conversion, so the hover test above always sees the
        // count from the previous event.
        if(event.isUp){
            pointerCount = 0
        }else{
            pointerCount = event.pointerCount
        }
        panelManager.onTouch(event)
        return true
    }

    /**
     * Previous converted event. Every later event of the gesture takes its downTime from here.
     */
    var lastEvent: PanelEvent?=null
    private var firstPointerId = 0L

    /**
     * Builds a PanelEvent with one TouchEvent per pointer change. All entries share one eventTime
     * and the gesture's downTime, so eventTime − downTime in every later handler is the time since
     * the press as measured by Utils.currentTime, not by the pointer's own uptime.
     */
    fun pointerEvent2PanelEvent(
        event: PointerEvent
    ): PanelEvent {
        val re = PanelEvent()

        val motionRawEventType = event.type
        if(event.changes.size == 1
            && motionRawEventType == PointerEventType.Press
        ){
            // a new single-pointer press starts a new gesture
            lastEvent = null
            // Compose numbers pointers on from the last gesture; the actions expect the
            // gesture's first pointer to be id 0, as MotionEvent gives it.
            firstPointerId = event.changes.first().id.value
        }
        // Each event after the first reuses the down time of the previous converted event, so the
        // gesture's start time carries forward. lastEvent is cleared only by a single-pointer
        // Press, so an event that starts with several pointers at once keeps the old start time.
        re.downTime = when(val last = lastEvent){
            null -> Utils.currentTime()
            else -> last.downTime
        }
        val downTime = re.downTime
        val eventTime = Utils.currentTime()

        val type = motionRawEventType

        re.type = type
        val primary = event.changes.firstOrNull()
        // The first change decides the event's pointer type; with no changes it is Unknown.
        re.pointerType = if(primary != null) primary.type else PointerType.Unknown
        val pointerCount = event.changes.size
        for (ox in event.changes) {
            val oe = TouchEvent()
            oe.eventTime = eventTime
            oe.downTime = downTime
            // Example: if Compose gives the press id 17 and a second finger id 18, they become 0
            // and 1. handleMoveEvent pans with the pointer whose id is 0, so this rebasing decides
            // which finger drives the pan.
            oe.id = PointerId(ox.id.value - firstPointerId)
            oe.x = ox.position.x
            oe.y = ox.position.y
            oe.type = motionRawEventType
            oe.pointerType=ox.type
            oe.pointerCount=pointerCount
            oe.pressure = ox.pressure

            re.touchEvents.add(oe)
        }
        re.eventTime = eventTime
        lastEvent=re

        return re
    }

    /**
     * Last point used as the origin of relative movement. handleMoveEvent, handlePaintEvent,
     * handleNCStatusEvent, the erase handlers, handleMoveAiText and onTouch all write it, so each
     * delta is measured from whatever point the last of them stored.
     */
    private var mPointLastx = 0f
    private var mPointLasty = 0f

    val pointLastx: Float
        get() = mPointLastx

    val pointLasty: Float
        get() = mPointLasty

    /*
     * 工具类处理手指点击位置，来设置擦除大小(细节通过，手指接触面大小区分）
     *
     * */
    private fun handleEraseSizeEvent(event: PanelEvent) {
            // Reads the contact size of the acting pointer. Each row of mSizes holds a threshold,
            // a width and a height. The first row whose threshold the size exceeds sets
            // EraseAction's width and height and switches status to erase_size: forced on a first
            // down, plain on an extra pointer down.
            var fingerSizeSimulatePen = -1f
            var action = event.actionMasked

            var pointCount = event.pointerCount

            mPointLastx = event.x
            mPointLasty = event.y
            fingerSizeSimulatePen = event.getSize(event.actionIndex)

            // The table depends on the device name. A short list of names keeps ERASER_SIZES, one
            // of those names then gets its own two-row table, every other named device uses
            // ERASER_STD_SIZES, and an event with no device gets a table with far higher
            // thresholds.
            var mSizes = PanelManager.ERASER_SIZES
            val inputDeviceError = event.device
            var deviceName = inputDeviceError?.name ?: ""


            // Two device names have their size forced to 0. Their size test below then matches no
            // positive threshold, but they can still enter hand erase through the multi-finger
            // rule further down.
            if (deviceName == "fts_ts2" || deviceName == "sec_touchscreen")
                fingerSizeSimulatePen = 0f


            if (deviceName == "NS virtual touch" || deviceName == "base virtual touch"
                || deviceName == "Vitual input for uart" ||  deviceName == "elan-touchscreen"){
            } else{
                mSizes = PanelManager.ERASER_STD_SIZES
            }

            if (deviceName == "elan-touchscreen"){

                mSizes = arrayOf(
                    floatArrayOf(2.016f, 140.0f, 210.0f),
                    floatArrayOf(0.807f, 75.0f, 112.0f)
                )
            }

            if(inputDeviceError == null) {
                mSizes = arrayOf(
                    floatArrayOf(200.016f, 140.0f, 210.0f),
                    floatArrayOf(200.807f, 75.0f, 112.0f)
                )
            }


            // For devices matched by needSizeDouble, the size is halved before it is compared, so
            // 1.8 becomes 0.9.
            if(needSizeDouble(event)){
                fingerSizeSimulatePen /= 2.0f
            }

            // Rows are tried in order and the loop stops at the first hit, so the row with the
            // largest threshold must come first. Example with the dedicated two-row table: size
            // 1.0 fails 2.016 and passes 0.807, giving a 75 × 112 eraser; size 2.5 passes the
            // first row and gets 140 × 210.
            for (i in mSizes.indices) {
                if (fingerSizeSimulatePen > mSizes[i][0]) {
                    // Pending clean-operating and set-paint-status messages are dropped, so
                    // neither runs after the switch to erase_size.
                    mHandler.removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
                    mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)

                    if (PanelManager.isDownEvent(action)) {
                        panelManager.setStatus(Status.erase_size, true)
                    } else if (action == PanelEvent.ACTION_POINTER_DOWN) {
                        panelManager.setStatus(Status.erase_size)
                    }
                    EraseAction.Companion.width = mSizes[i][1]
                    EraseAction.Companion.height = mSizes[i][2]
                    // The chosen size is kept so that handleTouch can reapply it on the next down
                    // while mInHandEraseMode stays set.
                    mHandEraseWidth = EraseAction.Companion.width
                    mHandEraseHeight = EraseAction.Companion.height

                    mInHandEraseMode = true
                    break
                }
            }

            //多点同时点击时，按擦除处理
            if (panelManager.status != Status.erase_size && pointCount > 2 && event.eventTime - event.downTime < 80) {
                // Three or more fingers pressed within 80 ms of the first press, when not already
                // erasing, count as a hand eraser if they are tightly grouped. gapLimit is the
                // small-gap bound in pixels (mPixelScale is 1). isBadTouch widens it to 30 for
                // three fingers and 35 for four or more.
                var gapLimit = 10f
                var minGap = 100.0f
                var maxGap = 0.0f
                if (isBadTouch) {
                    if (pointCount == 3) {
                        gapLimit = 30f
                    } else if (pointCount >= 4) {
                        gapLimit = 35f
                    }
                }
                // Every ordered pair is measured, so each distance is seen twice. maxGap ends
                // as the largest gap.
                for (i in 0..<pointCount) {
                    for (ind in 0..<pointCount) {

                        if (i != ind) {
                            val h = hypot(
                                event.getX(i) - event.getX(ind),
                                event.getY(i) - event.getY(ind)
                            )
                            if (h > maxGap) {
                                maxGap = h
                            } else if (h < minGap) {
                                minGap = h
                            }
                        }
                    }
                }

                // The hand eraser is accepted when some measured gap is below gapLimit and the
                // largest gap is below 60 px. Example with isBadTouch and three fingers: gaps of
                // 20, 25 and 50 pass, since 20 < 30 and 50 < 60, but a hand spread to 90 px does
                // not.
                if (minGap < gapLimit * mPixelScale && maxGap < 60 * mPixelScale) {
                    mHandler.removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
                    mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)

                    // A multi-finger hand erase always takes the table's last row, whatever the
                    // contact size.
                    EraseAction.Companion.width = mSizes[mSizes.size - 1][1]
                    EraseAction.Companion.height = mSizes[mSizes.size - 1][2]
                    if (PanelManager.isDownEvent(action)) {
                        panelManager.setStatus(Status.erase_size, true)
                    } else if (action == PanelEvent.ACTION_POINTER_DOWN) {
                        panelManager.setStatus(Status.erase_size)
                    }
                    mHandEraseWidth = EraseAction.Companion.width
                    mHandEraseHeight = EraseAction.Companion.height

                    mInHandEraseMode = true
                }
            }
    }

    /**
     * First point of the gesture, set on each down in handleNCStatusEvent. Finger-pen drawing
     * measures its starting distance from here and moves the point once drawing begins.
     */
    private var mFirstX = 0f
    private var mFirstY = 0f
    private val mWorkingMaterials: MutableList<Material> = ArrayList()
    /**
     * Counts consecutive quick-shape hits with the steel pen. It is reset at the end of
     * handleTouch on an up, but a recognised shape returns before that point. So more than 10
     * recognised steel-pen shapes in a row turn quick auto-shape off.
     */
    var autoShapeCount = 0
    /**
     * Whether something was already selected when this gesture went down; set on every down in
     * handleTouch.
     */
    var hasSelectedBeforeDown = false
    /**
     * Event counter for the pressure-erase window. It starts at 0 on a stylus down outside MOVE
     * mode and accelerated drawing, and at 200 otherwise or once the pen leaves the long-press
     * radius. It goes up by one per event, so only the first 80 or 150 events of a still stylus
     * press can start the eraser.
     */
    private var mCheckEraseCount = 0
    private var moveDown = false
    private val SPEN_ACTION_BUTTON_DOWN = 211
    private val SPEN_ACTION_BUTTON_MOVE = 212
    private val SPEN_ACTION_BUTTON_UP = 213
    private var mLastPenSize = -1.0f
    private var mLastPenCount = 0
    private var mPenDownEvent: PanelEvent? = null
    private var mSecondTouchEvent: PanelEvent? = null
    /**
     * True from each down until a pointer goes down again after one has lifted, that is, until a
     * pointer-down arrives whose count is not above the most seen so far. A multi-finger tap is
     * reported only while it stays true.
     */
    private var mutliPointTap = true
    private var multiTapLast = 0
    /**
     * Whether the last up was handled as a multi-finger tap.
     */
    private var lastHandleTap = false
    private val downPoints = arrayOfNulls<PointF>(10)
    /**
     * Contact size and pressure range of the current gesture. onTouch sets the minima to 2 and the
     * maxima to −2 on each down, so the gesture's first samples replace them.
     */
    private var minTouchSize = 1f
    private var maxTouchSize = 1f
    /**
     * Chooses whether maxTouchValue and the running average use pressure instead of contact size.
     * It is loaded from the note data and then switched to whichever value handleMoveEvent last
     * found usable.
     */
    private var usePressure = false
    private var minTouchPressure = 0.1f
    private var maxTouchPressure = 1f
    /**
     * Set when a down interrupts a running move animation. Such a touch is taken as deliberate, so
     * the palm checks that delay a fling or schedule a redraw at the up are skipped.
     */
    private var sureHumanTouch = false
    /**
     * Band of 15 dp along the screen edges; an up whose press began inside it does not fling. It
     * is lazy because the context comes from panelManager.
     */
    private val edgeWidth by lazy { Utils.dpiTopixel(panelManager.context, 15.0f) }
    var fakeTouch = false
    /**
     * Set when a stylus goes down beside the fixed page, which lets that stylus pan. Cleared on
     * each down in onTouch.
     */
    private var stylusMove = false
    /**
     * Whether a move animation was running when this gesture went down. If so, a single tap does
     * not reposition the linked side panel.
     */
    private var isMovingBeforeTouchDown = false
    val rms: MutableList<Material> = arrayListOf()
    // 是否正在移动 AI 文字块
    private var handlingMoveAiText = false
    /**
     * Time of the last down that did not land during a move, a zoom or a move animation.
     */
    var moveTouchDownTime = 0L
        private set
    /**
     * Counts downs. The delayed double-tap zoom compares it with the value it captured to see
     * whether a new press started during its 60 ms wait.
     */
    private var downTouchCount = 0
    /**
     * Events seen since the last down.
     */
    private var touchEventCount = 0
    /**
     * Token for the delayed fling. Each down stores the current time here, and a queued animation
     * runs only if the time it captured is still the stored one.
     */
    internal var moveAnimationTime = 0L
    /**
     * Results of the last beforeOnTouch pass, each carrying its delegate in obj, kept for
     * handlePluginPendingOnTouch.
     */
    private var delegateResultsBeforeOnTouch: MutableList<PluginResult> = ArrayList()
    /**
     * Counts consecutive quick nc-status touches, under 80 ms, whose moveAnimationSafeDistance
     * held at the up. Three in a row let the next short one fling.
     */
    private var quickMoveTime = 0
    /**
     * 120 ms. A pan shorter than this is checked for straightness before it may fling, and twice
     * this value is the default hold before a single finger pans.
     */
    private val checkMoveTime = 120
    /**
     * Positions sampled in nc or move status during the first 200 ms of a gesture.
     * GraphUtils.pointsIsLine on these decides whether a short flick is a straight swipe.
     */
    private val touchMovePoints: MutableList<PointF> = ArrayList()
    /**
     * Position of a first tap waiting for a second one; −1 means none. It is cleared when a
     * gesture uses several fingers, when more than 450 ms pass between an up and the next down,
     * and after a double tap is handled.
     */
    private var mPreviousX = -1.0f
    private var mPreviousY = -1.0f
    /**
     * Set when a second finger lands within 30 ms of the press while panning.
     */
    private var cancelMove = false
    private var canDoubleClickForUndo = true
    /**
     * Most pointers seen in this gesture. It is reset on down, so tap, zoom and fling checks at
     * the up can tell a one-finger gesture from a multi-finger one.
     */
    private var maxTouchPoint = 0
    private var showFlag: Boolean = false
    /**
     * Scale to return to when double-tap zoom in a free, non-fixed-page layout zooms back in from
     * minScale.
     */
    private var lastInfiniteScale: Float = 0f
    /**
     * Snapshot of all materials, taken on down in ERASE_SIZE mode.
     */
    private val mBackupMaterials: MutableList<Material> = ArrayList()
    private var mNeedReDraw = false
    private var mSending = false
    /**
     * Most fingers seen while panning. A multi-finger pan that changed the scale reports
     * handleOnScaleChanged at its up.
     */
    private var mMoveFingerCount = 0
    var mLastTime: Long = 0
    /**
     * Set once any pointer lifts. handleMoveEvent then stops panning for the rest of the gesture;
     * onTouch clears it on the next down.
     */
    private var mHasPointUp = false
    private var lastTouchRatio = -11f
    private var lineMoveCount = 0
    private var zeroMoveCount = 0
    private var writeAverageTouchSize = false
    private var readAverageTouchSize = false
    private var hasSaveAverageTouchSize = false
    private var touchDownPressure = 0f
    private var touchDownSize = 0f
    private val insertSpaceList: MutableList<Material> = ArrayList()
    private var insertSpaceStartY = 0f
    private var insertSpaceStartX = 0f
    /**
     * Cleared on each down. While set, a long press does not try long-press selection.
     */
    private var mDoubleTap = false
    private var mElePenMove = false
    private var lastDx = 0f
    private var lastDy = 0f
    /**
     * Length of the last paint step, set back to 10000 whenever a stroke starts or ends.
     */
    private var lastDistance = 10000.0f
    /**
     * Starts as true, which gives the multi-finger hand-erase check its wider finger-gap limits.
     */
    private var mBadTouch = true
    /**
     * Set when a long-press listener accepts the press. handleTouch then swallows every event
     * until onTouch clears the flag on the next down, which it does before calling handleTouch.
     */
    private var mLongPressed = false
    var touchPoints: MutableList<PointF> = ArrayList()
    /**
     * Shape matrix from the start of the gesture. Several up paths restore it to undo an
     * accidental zoom or pan, and a matrix equal to it means the view did not move.
     */
    var downShapeMatrix = ShapeMatrix()
    /**
     * Time of the previous event seen by handleTouch, used with mLastX and mLastY for the
     * far-second-press rule and by drawFlag.
     */
    private var mLastEventTime = 0L
    /**
     * Set when contact size or a multi-finger press chose hand erasing. While it stays set, each
     * later down returns to erase_size with the stored size.
     */
    var mInHandEraseMode = false
    private var mHandEraseWidth = 0f
    private var mHandEraseHeight = 0f
    /**
     * Pixel multiplier for the hand-erase gap limits; at 1 they stay in raw pixels.
     */
    private val mPixelScale = 1
    private var mLastX = 0f
    private var mLastY = 0f
    /**
     * Axis lock for panning. Until it is set, handleMoveEvent moves only along the swipe axis, and
     * onTouch zeroes the fling velocity across that axis.
     */
    private var letOffsetGo = false
    /**
     * Set when a two-finger gesture grabbed a selected material. The next up in selection status
     * returns to PAINT mode with the selector drawn.
     */
    private var mSmartMove = false
    /**
     * Time between the previous up and this down. It starts large, so the first gesture counts as
     * unhurried.
     */
    private var downIntervalTime = 100000L
    /**
     * Widest spread of two fingers. A short zoom whose fingers stayed within 115 dp is undone at
     * the up.
     */
    private var maxTwoPointsDistance = 0f
    /**
     * Copy of the event that started the gesture. Long-press, tap, direction and fling checks
     * measure from it.
     */
    var currentDownEvent: PanelEvent? = null
    var originalPanelEvent: PanelEvent? = null
        set(value) {
            // Keeps its own copy of the event
            field = if (value != null) {
                PanelEvent.obtain(value)
            } else value
        }
    /**
     * Event currently in onTouch, read later by drawFlag and handleLongPressed.
     */
    private var mCurrentEvent: PanelEvent? = null
    /**
     * Once set, auto-shape sampling stops for the rest of the gesture. Any non-move event other
     * than a down sets it, and each up clears it.
     */
    private var mCancelAutoShape = false
    private var mLastShapeX = 0f
    private var mLastShapeY = 0f
    private var mAutoShapeCount = 0
    /**
     * Long-press radius in pixels, recomputed on each sampled move.
     */
    private var DISTANCE_SHAPE_AUTO = 1.0f
    /**
     * Counts finger releases while moving and scaling are disabled. The scale-locked hint is shown
     * only when the count is 1.
     */
    var lockScaleHint: Int = 0
    private var mLastUpTime = 0L
    private var mMinFlingVelocity: Int = 0
    private var mMaxFlingVelocity: Int = 0
    /**
     * Created on first use, then fed the position of every event.
     */
    private var mVelocityTracker: VelocityTracker? = null
    /**
     * Delay in milliseconds before the auto-shape check once the pen stops. An up schedules it at
     * a quarter of this, 100 ms.
     */
    private val TIME_PAINT_SHAPE_AUTO = 400
    private var pressureErasing = false
    /**
     * Pressure at the moment the pressure eraser began; later pressure is measured relative to it.
     */
    internal var downPressure = 1.0f
    private var ocrLastCancelNotes: MutableList<String> = ArrayList()
    private var ocrNeverForThisNote = false
    private var ocrLastNotePath = ""
    /**
     * Both limits are 300, so any fling component whose magnitude reaches 300 is clamped to
     * exactly ±300 and anything slower becomes 0.
     */
    private val scaledMinimumFlingVelocity = 300
    private val scaledMaximumFlingVelocity = 300

    /**
     * Second stage after onTouch. It handles cancel and the down bookkeeping, sets status from the
     * mode unless an operation is running, may switch to hand erase, tries quick shape recognition
     * at the up, lets handleMoveEvent claim the event as a pan, and then dispatches on status.
     * Every up that reaches the end sets status back to nc.
     */
    fun handleTouch(event: PanelEvent): Boolean {
        if (mLongPressed) {
            return true
        }
        val action = event.actionMasked
        // A cancel while idle or painting throws away the unfinished pen stroke and stops here.
        if (status == Status.nc || status == Status.paint) {
            if (action == PanelEvent.ACTION_CANCEL) {
                if (penAction != null) {
                    penAction!!.clearPens(panelManager, true)
                }
                return true
            }
        }

        // Any pen stroke still open is dropped when a new press starts.
        if (PanelManager.isDownEvent(action)) {
            if (penAction != null) penAction!!.clearPens(panelManager, true)
            hasSelectedBeforeDown = panelManager.isSelected
        }

        if (PanelManager.isDownEvent(action)) {
            panelManager.mForceNormalDraw = false
            /* 非平板上短时间内在远处再次按下时，强制进入绘制状态 */
            if (!PaintView.isPad()) {
                val time = event.eventTime
                // Example: on a phone, a press 200 ms after the previous event and 700 px away
                // from it is forced into paint status.
                if (time - mLastEventTime < 250f) {
                    val x = event.getX()
                    val y = event.getY()
                    val distance: Double = hypot(x - mLastX, y - mLastY).toDouble()
                    if (distance > 600) {
                        setStatus(Status.paint, true)
                    }
                }
            }
        }

        /* 记录上次有效的touch事件 */
        mLastEventTime = event.eventTime
        mLastX = event.getX()
        mLastY = event.getY()

        if (PanelManager.isDownEvent(action)) {
            panelManager.mFixedInit = false
            // A move bitmap left from the previous gesture is recycled before the new gesture
            // starts.
            if (panelManager.mMoveBitmap != null) {
                panelManager.mMoveBitmap?.let { it.recycle() }
                panelManager.mMoveBitmap = null
            }
            moveDown = true
            panelManager.mBuildingMoveBitmap = false
            mLongPressed = false
            if (mInHandEraseMode) {
                mHandler.removeMessages(ManagerHandler.MSG_CLEAR_HAND_ERASE)
            }
        } else if (PanelManager.isUpEvent(action)) {
            moveDown = false
            panelManager.mFixedInit = false
        }
        if (mLongPressed) {
            return true
        }
        if (PanelManager.isDownEvent(action)) {
            mLongPressed = false
            mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)
        }

        panelManager.handleTouchCallBack(event)

        // Hand-erase mode lasts across gestures. A new down goes straight to erase_size with the
        // stored size, unless something is still working.
        if ((mInHandEraseMode && PanelManager.isDownEvent(action)
                    && !panelManager.isWorking() && panelManager.isSupportSizeErase())
        ) {
            panelManager.setStatus(Status.erase_size)
            if (mHandEraseWidth > 0 && mHandEraseHeight > 0) {
                EraseAction.width = mHandEraseWidth
                EraseAction.height = mHandEraseHeight
            }
        }
        /* 操作过程中不改变当前状态 */
        if (!((status == Status.paint) || (status == Status.move) || (status == Status.zoom)
                    || Status.erase_size == status || Status.erase_material == status
                    || (status == Status.zoom_move_selector))
        ) {
            // Status is chosen from the mode only when no operation status is active, so a running
            // stroke, pan, zoom or erase keeps its status until the up.
            setStatusByMode(event)
        }
        event.pointerCount
        if (PanelManager.isDownEvent(action)) {
            mPointLastx = event.getX()
            mPointLasty = event.getY()
            mWorkingMaterials.clear()
            /* 备份目前所有materials*/
            if (mode == Mode.ERASE_SIZE) {
                mBackupMaterials.addAll(materials)
            }
        }
        if (PanelManager.isUpEvent(action)) {
        }
        // Contact-size hand erase is checked on a down that is not already erasing. The second
        // check also covers extra pointer downs within 120 ms of the press while idle or panning.
        if (panelManager.isSupportSizeErase() && !panelManager.isWorking() && !panelManager.isForceErase()
            && status != Status.erase_size && PanelManager.isDownEvent(action)
        ) {
            handleEraseSizeEvent(event)
        }
        if (panelManager.isSupportSizeErase() && (action == PanelEvent.ACTION_POINTER_DOWN
                    || action == PanelEvent.ACTION_DOWN)
        ) {
            val deltaTime: Long = event.eventTime - event.downTime
            if (deltaTime < 120L && (status == Status.nc || status == Status.move)) {
                handleEraseSizeEvent(event)
            }
        }

        /* 抬起时尝试快速识别图形 */
        if (!panelManager.isDisableAutoShape && panelManager.isQuickAutoShape && mode === Mode.PAINT
            && (status === Status.nc || status === Status.paint)
        ) {
            // At the up of a stroke with quick auto-shape on, recognition runs immediately, and a
            // hit ends the gesture here, before any status handler.
            if (event.isUp) {
                val showLayer: Boolean? =
                    panelManager.currentPage?.getCurrentLayer()?.show
                // A hidden layer only gets a toast, unless the laser pen is in use.
                if (showLayer == false && !panelManager.usingLaserPen()) {
                    ToastUtils.showToast(panelManager.context, "R.string.layer_hide")
                } else if (!panelManager.usingLaserPen() && (PanelManager.isStylusEvent(event) || panelManager.isEnableFingerPen())
                    && mHandler.recogniseShape(-1f)
                ) {
                    clearPaintStatus()
                    if (panelManager.penType == PenType.TYPE_STEEL_PEN) {
                        autoShapeCount++
                    }
                    // autoShapeCount is not reset on this path because it returns before the up
                    // cleanup at the end of the method.
                    if (event.isUp && autoShapeCount > 10) {
                        disableQuickAutoShape()
                    }
                    return true
                }
            }
        }

        // A pan claimed here takes the event away from every status handler below.
        if (handleMoveEvent(event)) return true

        when (status) {
            Status.paint -> if (handlePaintEvent(event)) {
                return true
            }

            Status.nc -> {
                if (PanelManager.isDownEvent(action)) {
                    // A stylus pressing in nc status turns finger-pen off.
                    if (PanelManager.isStylusEvent(event) && isEnableFingerPen) {
                        panelManager.setEnableFingerPen(false)
                    }
                }
                if (handleNCStatusEvent(event)) {
                    return true
                }
            }

            // Order matters here. An existing selection gets the down first, then document text
            // selection, then area selection; free selection sees the event only if none of them
            // took it.
            Status.selection, Status.zoom_move_selector -> {
                val settings = PanelGlobalSettings.instance
                var handled = false
                //尝试直接发起选区
                if (event.isDown) {
                    if (status == Status.selection) {
                        val isSelected = panelManager.selectionManager.isSelected
                        val isShowMaterials = panelManager.isShowMaterials
                        //如果之前有选中内容,先尝试处理已选中的内容
                        if (isShowMaterials && isSelected) {
                            // justCheck is true unless the settings allow continuing after a
                            // selection.
                            val justCheck = !settings.isContinueAfterSelect
                            handled = handleSelect(event, justCheck)
                        }
                        if (!handled) {
                            val canSelectDocument = settings.canSelectDocument
                            val isTextSelectedMode =
                                panelManager.noteUserData.isTextSelectedMode()
                            // Each setting has three states: null follows the note's own selection
                            // mode, true always allows, false never does.
                            if (canSelectDocument == null && isTextSelectedMode
                                || canSelectDocument == true
                            ) {
                                handled = (tryMakeDocumentSelectAction(event) != null)
                            }
                        }
                        if (!handled) {
                            val canSelectArea = settings.canSelectArea
                            val isAreaSelectedMode =
                                panelManager.noteUserData.isAreaSelectedMode()
                            if (canSelectArea == null && isAreaSelectedMode
                                || canSelectArea == true
                            ) {
                                handled = (tryMakeAreaSelectionAction(event) != null)
                            }
                        }
                    }
                }
                //尝试移动自由选区
                if (!handled && panelManager.isShowMaterials) {
                    if (settings.canSelectFree != false) {
                        handleSelect(event)
                        // A two-finger grab of a selection, flagged by mSmartMove, ends with a
                        // return to PAINT mode and the selector shown.
                        if (PanelManager.isUpEvent(action) && mSmartMove) {
                            setMode(Mode.PAINT, net = false, event = true)
                            panelManager.isDrawSelector = true
                            mSmartMove = false
                        }
                    }
                }
            }

            Status.erase_material -> {
                if (panelManager.isShowMaterials) {
                    handleEraseMaterial(event)
                }
            }

            Status.erase_size -> {
                if (panelManager.isShowMaterials) {
                    handleEraseSize(event)
                }
            }

            Status.insert_space -> {
                handleInsertSpace(event)
            }

            Status.doc_select -> {
                //在另一页按下时，重建文档选择
                if (event.isDown) {
                    panelManager.documentSelectAction?.let { selectAction ->
                        if (selectAction.documentSelector
                                .selectedPageIndex != panelManager.getTouchDownPage()
                        ) {
                            // The old selector's area is redrawn while the selector is marked
                            // invalid, and then the action is replaced by a fresh one for the new
                            // page.
                            val ds = panelManager.documentSelectAction!!.documentSelector
                            ds.rectWithSelector(panelManager.shapeMatrix)
                            ds.unvalid()
                            panelManager.reDrawAroundMaterial(ds)
                            ds.valid()
                            panelManager.documentSelectAction!!.release()
                            panelManager.documentSelectAction = null
                            panelManager.documentSelectAction = DocumentSelectAction(panelManager)
                        }
                    }
                }
                // If the document selection does not take the event, a down releases it and, when
                // the settings allow, starts a new document or area selection, falling back to
                // free selection. An up may instead select a material under the finger.
                panelManager.documentSelectAction?.let { selectAction ->
                    if (!selectAction.onTouch(panelManager, event)) {
                        val settings = PanelGlobalSettings
                            .instance
                        if (event.isDown) {
                            releaseDocumentSelectAction()
                            var handled = false
                            if (settings.isContinueAfterDocumentSelect) {
                                val canSelectDocument = settings.canSelectDocument
                                val isTextSelectedMode =
                                    panelManager.noteUserData.isTextSelectedMode()
                                if (canSelectDocument == null && isTextSelectedMode
                                    || canSelectDocument == true
                                ) {
                                    handled = (tryMakeDocumentSelectAction(event) != null)
                                }
                                if (!handled) {
                                    val canSelectArea = settings.canSelectArea
                                    val isAreaSelectedMode =
                                        panelManager.noteUserData.isAreaSelectedMode()
                                    if (canSelectArea == null && isAreaSelectedMode
                                        || canSelectArea == true
                                    ) {
                                        handled = (tryMakeAreaSelectionAction(event) != null)
                                    }
                                }
                            }
                            if (!handled) {
                                setStatus(Status.selection)
                                handleSelect(event)
                            }
                        } else if (event.isUp) {
                            if (settings.isTrySelectMaterialOnDocSelectUpFail) {
                                if (trySelectMaterialOnUpEvent(event)) {
                                    releaseDocumentSelectAction()
                                }
                            }
                        }
                    }
                }
            }

            // Same flow as doc_select, driven by the area-select settings.
            Status.area_select -> {
                panelManager.areaSelectAction?.let { selectAction ->
                    if (!selectAction.onTouch(panelManager, event)) {
                        val settings = PanelGlobalSettings
                            .instance
                        if (event.isDown) {
                            releaseAreaSelectAction()
                            var handled = false
                            if (settings.isContinueAfterAreaSelect) {
                                val canSelectDocument = settings.canSelectDocument
                                val isTextSelectedMode =
                                    panelManager.noteUserData.isTextSelectedMode()
                                if (canSelectDocument == null && isTextSelectedMode
                                    || canSelectDocument == true
                                ) {
                                    handled = (tryMakeDocumentSelectAction(event) != null)
                                }
                                if (!handled) {
                                    val canSelectArea = settings.canSelectArea
                                    val isAreaSelectedMode =
                                        panelManager.noteUserData.isAreaSelectedMode()
                                    if (canSelectArea == null && isAreaSelectedMode
                                        || canSelectArea == true
                                    ) {
                                        handled = (tryMakeAreaSelectionAction(event) != null)
                                    }
                                }
                            }
                            if (!handled) {
                                setStatus(Status.selection)
                                handleSelect(event)
                            }
                        } else if (event.isUp) {
                            if (settings.isTrySelectMaterialOnAreaSelectUpFail) {
                                if (trySelectMaterialOnUpEvent(event)) {
                                    releaseAreaSelectAction()
                                }
                            }
                        }
                    }
                }
            }

            else -> {
                handleDrawShapeEvent(event)
            }
        }
        // Cleanup for every up that reaches this point.
        if (PanelManager.isUpEvent(action)) {
            autoShapeCount = 0
            /* 禁止缩放时手指滑动较远，提示缩放已锁定 */
            if (!panelManager.isEnableMoveAndScale() && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                // Example: a finger ending 200 dp from its press while scaling is locked shows the
                // hint only when lockScaleHint is 1, which is the second such release. Each
                // release also re-queues a message one second later.
                val radis = Utils.dpiTopixel(mContext, 150f)
                if (currentDownEvent != null) {
                    val e = currentDownEvent
                    val pRadius = Utils.pointDistance(
                        e!!.getX(),
                        e.getY(), event.getX(),
                        event.getY()
                    )

                    if (pRadius > radis && lockScaleHint == 1) {
                        panelManager.showTost("R.string.disable_scale_hint")
                    }
                }
                lockScaleHint++
                mHandler.removeMessages(ManagerHandler.MSG_LOCKED_SCALE_HINT)
                mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_LOCKED_SCALE_HINT, 1000)
            }

            panelManager.releaseWorkingCanvas()

            mSending = false
            if (status == Status.paint) {
                clearPaintStatus()
            } else {
                isOperating = false
            }
            if (status == Status.move) {
            }
            // Each up ends with status back at nc.
            setStatus(Status.nc)
            // In draw-shape mode a finished Bezier is selected at once; otherwise a once-only
            // shape mode goes back to PAINT.
            if (panelManager.isDrawShapeMode()) {
                val last = panelManager.materials.lastOrNull()
                if (last != null && last is BezierTool) {
                    panelManager.selectionManager.setSelectedMaterials(listOf(last), false)
                    panelManager.setMode(Mode.SELECTION)
                    panelManager.getSelector().draw(panelManager.canvas, panelManager.shapeMatrix)
                    panelManager.drawScreen()
                } else if (panelManager.isOnceDrawShape()) {
                    setMode(Mode.PAINT, true, true)
                }
            }
        }
        return true
    }

    /**
     * Forces nc, clears the done flag and the long-press and paint-status timers, then schedules
     * MSG_CLEAN_OPERATING after mOperatingDelay milliseconds. Removing the message first means
     * only one stays pending.
     */
    private fun clearPaintStatus() {
        setStatus(Status.nc, true)
        panelManager.resetActionDone()
        mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
        mHandler.removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
        mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)
        mHandler.sendEmptyMessageDelayed(
            ManagerHandler.MSG_CLEAN_OPERATING,
            panelManager.mOperatingDelay.toInt()
        )
    }

    /**
     * Builds a document selection for this event. Only if the action accepts the event is it
     * installed with doc_select status and SELECTION mode; otherwise the result is null and
     * nothing changes.
     */
    private fun tryMakeDocumentSelectAction(event: PanelEvent): DocumentSelectAction? {
        val action = DocumentSelectAction(panelManager)
        if (action.onTouch(panelManager, event)) {
            panelManager.documentSelectAction = action
            panelManager.isOperating = false
            panelManager.setStatus(Status.doc_select)
            panelManager.setMode(Mode.SELECTION)
            return action
        }
        return null
    }

    /**
     * The selector's screen rect is read before release, so its area can still be redrawn after
     * the action is gone.
     */
    fun releaseDocumentSelectAction() {
        panelManager.documentSelectAction?.let { action ->
            val ds: DocumentSelector = action.documentSelector
            panelManager.documentSelectAction = null
            val r: Rect = ds.rectWithSelector(panelManager.shapeMatrix)
            action.release()
            panelManager.reDrawWidthPadding(r)
        }
    }

    /// <summary>
    /// 尝试创建区域选择动作
    /// </summary>
    private fun tryMakeAreaSelectionAction(event: PanelEvent): AreaSelectAction? {
        // The area selection is installed only if it accepts the event. It then redraws a 20 × 20
        // image-unit square centred on the touch.
        val areaAction = AreaSelectAction(panelManager)
        if (areaAction.onTouch(panelManager, event)) {
            panelManager.isOperating = false
            panelManager.areaSelectAction = areaAction
            panelManager.setStatus(Status.area_select)
            panelManager.setMode(Mode.SELECTION)
            val imagex = panelManager.toImagePosX(event.x)
            val imagey = panelManager.toImagePosY(event.y)
            panelManager.reDrawWidthPadding(Rect().setWithCenter(imagex, imagey, 20f, 20f))
            return areaAction
        }
        return null
    }

    /**
     * As with document selection, the rect is taken before release and redrawn after it.
     */
    fun releaseAreaSelectAction() {
        val areaSelectAction = panelManager.areaSelectAction ?: return
        val areaSelector = areaSelectAction.areaSelector
        panelManager.areaSelectAction = null
        val originRect = areaSelector.rectWithSelector(panelManager.shapeMatrix)
        areaSelectAction.release()
        panelManager.reDrawWidthPadding(originRect)
    }

    /**
     * Picks a material at the up point on the page where the press began. Returns whether
     * panelManager handled it.
     */
    private fun trySelectMaterialOnUpEvent(event: PanelEvent): Boolean {
        if (!event.isUp) return false

        // 行为不是up，或上一次已经是cancel，则不査找选中物体
        if (originalPanelEvent?.actionMasked == PanelEvent.ACTION_CANCEL) return false

        val result: Boolean
//            Step 1: 取得按下时的页面下标
        val selectedPageIndex = panelManager.getTouchDownPage()

//            Step 2: 取得抬起的坐标点
        val upPoint = PointF(event.x, event.y)
        val m = PanelUtils.findSelected(panelManager, selectedPageIndex, upPoint)
//            Step 3: 执行选择
        result = panelManager.handleMaterialCheckInUp(upPoint, m)

        return result
    }

    /**
     * Largest contact value of the current gesture: pressure when usePressure is set, otherwise
     * size.
     */
    fun maxTouchValue(): Float = if (usePressure) maxTouchPressure else maxTouchSize

    fun hasTouchSizeInfo(): Boolean {
        return false
    }

    /**
     * 本次点触是否不是掌托
     */
    val isNotHandBack: Boolean
        get() {
            // Example with an average of 0.2 after 30 samples: the palm limit is 0.2 × 1.6 = 0.32,
            // so a touch peaking at 0.3 counts as a finger and one peaking at 0.4 does not. With
            // no average, or with 10 or fewer samples, every touch counts as a finger.
            val min = 0.000002
            if (averageTouchSize <= min)
                return true
            return averageTouchCount <= minAverageTouchCount
                    || (averageTouchSize >= min
                    && averageTouchCount >= minAverageTouchCount
                    && maxTouchValue() < averageTouchSize * averageMaxFactor)
        }

    /**
     * 更新点触面积与压力的最小值和最大值
     */
    fun updateTouchSize(event: PanelEvent) {
        // Stylus events with several pointers do not update the range.
        if (event.isStylus() && event.pointerCount > 1) return
        val touchSize = event.size
        val touchPressure = event.pressure
        if (touchSize < minTouchSize)
            minTouchSize = touchSize
        else if (touchSize > maxTouchSize)
            maxTouchSize = touchSize
        if (touchPressure < minTouchPressure)
            minTouchPressure = touchPressure
        else if (touchPressure > maxTouchPressure)
            maxTouchPressure = touchPressure
    }

    /**
     * Passes straight to panelManager.setMode; net and event both default to true.
     */
    fun setMode(mode: Mode, net: Boolean = true, event: Boolean = true) {
         panelManager.setMode(mode, net, event)
    }


    /**
     * Clears auto-shape on the active pen-box pen and on the pen at penIndex, when that index is
     * in range.
     */
    fun disableQuickAutoShape() {
        val data = panelManager.noteUserData
        data.penBoxData.pens.getOrNull(data.penBoxData.activated)?.let {
            it.autoShape = false
        }
        if (data.penIndex in data.pens.indices)
            data.pens.getOrNull(data.penIndex)?.let {
                it.isAutoShape = false
            }
    }

    // 是否启用快速自动图形
    val isQuickAutoShape: Boolean
        get() {
            // The first source that applies wins: float note, card sketch, card width, then the
            // active pen-box pen, then the pen at penIndex. The result is true when none of them
            // gives a value.
            val data = panelManager.noteUserData
            return if (panelManager.dependenceWidth) data.floatAutoShape
            else if (panelManager.isCardSketch) data.cardSteelPenAutoShape
            else if (panelManager.cardsDependenceWidth) {
                data.cardAutoShape
            } else
                data.penBoxData.pens.getOrNull(data.penBoxData.activated)?.autoShape ?: (
                        if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.isAutoShape
                                ?: true else true)
        }

    // 画笔的透明度
    val penAlpha: Int
        get() {
            // Same lookup order: the active pen-box pen, then the pen at penIndex, then a
            // constant.
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated
            return pens.getOrNull(activated)?.alpha ?: (
                    if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.alpha
                            ?: PanelConstants.defaultPenColor else PanelConstants.defaultPenColor)
        }


    // 画笔的颜色值
    val penColor: Int
        get() {
            // Pen-box pens store a color directly; an indexed pen resolves its color from
            // colorIndex and the custom colors; without either, the base pen color is used.
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated
            return pens.getOrNull(activated)?.color ?: (
                    if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.let { it.getColor(it.colorIndex, data.customPenColors) }
                            ?: panelManager.getBasePenColor() else panelManager.getBasePenColor())
        }


    // 画笔的粗细
    val penWidth: Float
        get() {
            // The pen width in dp is turned into pixels and divided by 1.7, and a TYPE_NITE_WRITER
            // pen is four times wider. Example: 3.4 px becomes 2 px, or 8 px for that pen type.
            // With no pen found the width is 2 px.
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated

            pens.getOrNull(activated)?.let {
                return if (it.type == PenType.TYPE_NITE_WRITER.ordinal) {
                    (Utils.dpiTopixel(mContext, it.width) * 4f) / 1.7f
                } else {
                    Utils.dpiTopixel(mContext, it.width) / 1.7f
                }
            }

            if (data.penIndex in data.pens.indices)
                data.pens.getOrNull(data.penIndex)?.let {
                    return if (it.type == PenType.TYPE_NITE_WRITER) {
                        (Utils.dpiTopixel(mContext, it.width) * 4f) / 1.7f
                    } else {
                        Utils.dpiTopixel(mContext, it.width) / 1.7f
                    }
                }
            return 2f
        }


    val isMarkBottom: Boolean
        get() {
            // Same lookup order as above; defaults to true.
            val data = panelManager.noteUserData
            return data.penBoxData.pens.getOrNull(data.penBoxData.activated)?.markBottom ?: (
                    if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.isMarkBottom
                            ?: true else true)
        }


    /**
     * 处理移动手写 AI 文字块
     *
     * @param event 相关事件参数
     * @return 是否正在移动 AI 文字块
     */
    fun handleMoveAiText(event: PanelEvent): Boolean {
        // Drags the last handwriting-AI text. Unless drag-to-move is on, the touch must land
        // inside the text to start; after that, handlingMoveAiText keeps the rest of the gesture
        // here. Each move shifts the text by the step since the last point and redraws the union
        // of its old and new bounds.
        val handWriteAiText =
            panelManager.handWriteAi.lastAiText ?: return false
        val page = panelManager.handWriteAi.workingPage ?: return false
        val handWriteRect = handWriteAiText.rect()
        val rect = Rect(handWriteRect)
        panelManager.rectToScreenPos(rect, page.getShapeMatrix(panelManager))
        // Drag-to-move reads raw screen coordinates instead of panel-relative ones.
        val x = if (panelManager.isDragTextToMove) event.rawX else event.x
        val y = if (panelManager.isDragTextToMove) event.rawY else event.y

        // 对于非拖放状态，触点必须落在文字块范围内
        if (!handlingMoveAiText &&
            !panelManager.isDragTextToMove &&
            !rect.contains(x, y)
        ) return false

        handlingMoveAiText = true

        // A down only records the press and its page; movement starts with the next event.
        if (event.isDown) {
            currentDownEvent = PanelEvent.obtain(event)
            downPageIndex = panelManager.getCurrentPageIndex()
            touchDownPage = panelManager.findSuitPage(downPageIndex, x, y)
        } else {
            if (panelManager.isDragTextToMove) {
                panelManager.handWriteAi.onHandWriteAiListener?.onTextStringChanged(panelManager, handWriteAiText)
            }
            // Step in screen pixels since the previous point, turned into image units for the
            // transform. Both axes go through toImageWidth, a plain length conversion, because a
            // step has no origin.
            val dxFromDown = x - mPointLastx
            val dyFromDown = y - mPointLasty
            val sm = ShapeMatrix()
            sm.offsetX = panelManager.toImageWidth(dxFromDown)
            sm.offsetY = panelManager.toImageWidth(dyFromDown)
            handWriteAiText.doTransform(sm)

            // 合并移动前后的区域并重绘
            handWriteRect.union(handWriteAiText.rect())
            // The bounds are padded by the text size in pixels times the panel scale before the
            // redraw.
            handWriteRect.outset(Utils.dpiTopixel(mContext, handWriteAiText.textSize) * panelManager.scale)
            panelManager.reDrawWidthPadding(handWriteRect)
            panelManager.drawScreen()
        }

        // 记录当前触点位置
        mPointLastx = x
        mPointLasty = y

        if (event.isUp) {
            panelManager.handWriteAi.onHandWriteAiListener?.onTextStringChanged(panelManager, handWriteAiText)
            handlingMoveAiText = false
        }

        return true
    }

    /**
     * First stage for each PanelEvent. It does gesture-wide bookkeeping and rejection, velocity
     * tracking, pressure erase, auto-shape sampling and long-press timing, plus page snapping and
     * fling at the up. It then calls handleTouch unless a move animation is running or the action
     * is done, and finally checks for taps at the up. It returns false only while busy or when an
     * up has no current page to fling.
     */
    fun onTouch(event: PanelEvent): Boolean {
        panelManager.isTouching = true
        // With automatic text conversion on, recognition is triggered again on every event, and a
        // pen-mode finger or drag-to-move may grab the AI text before anything else runs.
        if(panelManager.isAutoCovertToText) {//handle move text
            mHandler.sendRecognize()
            if ((handlingMoveAiText || event.isDown && panelManager.isPenModeAndFingerTouch(event)
                        || panelManager.isDragTextToMove) && !panelManager.isSelected) {
                if(event.isDown) {
                    handlingMoveAiText = false
                }
                if(handleMoveAiText(event)) {
                    return true
                }
            }
        }
        // may be replaced by a copy when a pressure erase starts
        var panelEvent = event
        // In DRAW_TEXT mode the stylus is ignored here.
        if(mode == Mode.DRAW_TEXT && PanelManager.isStylusEvent(panelEvent)) {
            return true
        }
        // A plugin that handles the event ends all further processing.
        if(handlePluginBeforeOnTouch(panelEvent)) {
            return true
        }
        // With finger-pen on, two fingers in SELECTION mode pan.
        if (panelManager.isEnableFingerPen() && mode == Mode.SELECTION && panelEvent.isFinger() && panelEvent.pointerCount >= 2) {
            setStatus(Status.move)
        }
        if(panelEvent.isDown) {
            // A pen-mode finger pressed during a move animation stops the animation and pans; any
            // other finger stops the material re-render.
            if(panelManager.inMoveAnimation && panelManager.isPenModeAndFingerTouch(panelEvent)) {
                panelManager.cancelMoveAnimation()
                setStatus(Status.move)
            } else if(panelEvent.isFinger()) {
                panelManager.materialRender.stopReDraw()
            }
            // downTouchCount lets a delayed double-tap zoom see that a new press happened in the
            // meantime.
            downTouchCount++
            if(Utils.currentTime() - mLastTime < 250
                && !panelManager.drawingMaterial
                && panelEvent.isStylus()
                && !panelManager.shapeMatrix.nearMathEquals(panelManager.normalRedrawShapeMatrix)
                && panelManager.redrawPageIndex == panelManager.getCurrentPageIndex()) {
                // A stylus press within 250 ms of the previous event, on the same page, snaps the
                // view back to the normal redraw matrix if it has drifted from it.
                dbg("set >>>>>>>>>>>>>>>>>>>>>>>>>>>>>. ${panelManager.shapeMatrix}, ${panelManager.normalRedrawShapeMatrix}")
                panelManager.shapeMatrix.set(panelManager.normalRedrawShapeMatrix)
            }
            touchEventCount = 0
            moveAnimationTime = Utils.currentTime()
            handlingMoveAiText = false
            stylusMove = false
            fakeTouch = false
            if(!inMoveAnimation && status != Status.move && status != Status.zoom) {
                moveTouchDownTime = Utils.currentTime()
            }
            isMovingBeforeTouchDown = inMoveAnimation
            // In only-one-pen mode, a new stylus or pen-mode finger press removes the last Pen
            // stroke and redraws its area.
            if(panelManager.isOnlyOnePen) {
                val material: Material? = panelManager.materials.lastOrNull()
                material?.let {
                if (it is Pen && (panelEvent.isStylus() || panelManager.isPenModeAndFingerTouch(panelEvent))) {
                    panelManager.materials.removeLast()
                    panelManager.reDrawWidthPadding(it.rect())
                }}
            }
            // Presses in the top 8 px by raw y (for fingers) or in the bottom 9 px of the panel
            // are marked done and swallowed.
            if(panelEvent.isFinger() && panelEvent.rawY < 8f) {
                panelManager.setActionDone()
                return true
            } else if(panelManager.height - panelEvent.y < 9f) {
                panelManager.setActionDone()
                return true
            }
            // Bitmap redraw is paused while the stylus is down.
            if(panelEvent.isStylus()) {
                panelManager.isStopReDrawBitmap = true
            }
        }
        touchEventCount++
        if(panelEvent.actionMasked == PanelEvent.ACTION_SCROLL) {
            // Mouse-wheel scroll switches status to move and re-arms a stop message 50 ms ahead on
            // every scroll event, so the stop fires 50 ms after the last one.
            val verticalScrollFactor = Utils.dpiTopixel(mContext, 12f)
            mHandler.removeMessages(ManagerHandler.MSG_STOP_MOUSE_SCROLL)
            mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_STOP_MOUSE_SCROLL, 50)
            if(status != Status.move) {
                setStatus(Status.move)
            }
            reDraw()
            return true
        }
        val currentTime = Utils.currentTime()
        val actionStatus = status
        mCurrentEvent = panelEvent
        var action = panelEvent.actionMasked
        // A pointer going down again after one has lifted ends multi-finger tap eligibility.
        if(mutliPointTap && action == PanelEvent.ACTION_POINTER_DOWN && maxTouchPoint >= panelEvent.pointerCount) {
            mutliPointTap = false
        }
        if(panelEvent.pointerCount > maxTouchPoint) {
            maxTouchPoint = panelEvent.pointerCount
        }
        if(panelEvent.pointerCount == 2) {
            val distance = Utils.pointDistance(panelEvent.getX(0), panelEvent.getY(0), panelEvent.getX(1), panelEvent.getY(1))
            if(distance > maxTwoPointsDistance) {
                maxTwoPointsDistance = distance
            }
        }
        // The next down reads mLastTime for the 250 ms snap rule.
        mLastTime = currentTime
        // A second finger landing within 30 ms of the press while panning cancels the pan. The
        // panel redraws and returns to nc, and in continuous fixed pages on a different page the
        // start matrix is restored.
        if(currentDownEvent != null && status == Status.move
            && panelEvent.eventTime - panelEvent.downTime < 30 && maxTouchPoint > 1) {//stop move
            cancelMove = true
            if(isContinuousFixedPages && downPageIndex != currentPageIndex) {
                shapeMatrix.set(downShapeMatrix)//cancel scale
            }
            panelManager.reDrawBackground()
            reDraw()
            setStatus(Status.nc, true)
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker()
        }
        val velocityTracker = mVelocityTracker!!
        // Velocity is negated, so it is positive when the finger moves up or left. isScrollDown is
        // set when the finger moves down.
        velocityTracker.addPosition(panelEvent.eventTime, panelEvent.position)
        mMinFlingVelocity = scaledMinimumFlingVelocity
        mMaxFlingVelocity = scaledMaximumFlingVelocity
        val velocityValue = velocityTracker.calculateVelocity()
        var velocityY = -velocityValue.y
        // Example: −120 is below 300 in magnitude and becomes 0; −480 is clamped to −300.
        velocityY = if (abs(velocityY) < mMinFlingVelocity) 0f
        else velocityY.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
        panelManager.isScrollDown = velocityY < 0
        var velocityX = -velocityValue.x
        // Horizontal velocity also stays 0 until the pan axis lock has been released.
        velocityX = if (abs(velocityX) < mMinFlingVelocity || !letOffsetGo) 0f
        else velocityX.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
        currentDownEvent?.let { downEvent ->
            panelManager.isScrollRight = panelEvent.x > downEvent.x
        }
        // Per-gesture reset on down: size and pressure ranges, tap counters, the shape origin and
        // the down interval.
        if(PanelManager.isDownEvent(action)) {
            if (PanelManager.isDownEvent(action)) {
                mPointLastx = panelEvent.x
                mPointLasty = panelEvent.y
            }
            if(mode != Mode.MOVE && panelEvent.isStylus()) {
                panelManager.resetActionDone()
            }
            panelManager.materialRender.updateNormalPanel = true
            mLastPenSize = 0f//for error touch of the big size
            mLastPenCount = 0
            mLastShapeX = panelEvent.x
            mLastShapeY = panelEvent.y
            mHasPointUp = false
            maxTouchPoint = 0
            zeroMoveCount = 0
            lineMoveCount = 0
            minTouchPressure = 2f
            maxTouchPressure = -2f
            minTouchSize = 2f
            maxTouchSize = -2f
            // Example: a press 300 ms after the last up gives downIntervalTime 300. Past 450 ms
            // the pending first tap is dropped.
            downIntervalTime = panelEvent.downTime - mLastUpTime
            if((panelEvent.downTime - mLastUpTime) > 450) {
                mPreviousX = -1f
                mPreviousY = -1f
            }
            // A down during a move animation stops it and takes over as a pan, and the touch is
            // trusted as a deliberate one.
            if(inMoveAnimation) {
                panelManager.cancelMoveAnimation()
                sureHumanTouch = true
                status = Status.move
                isOperating = false
            } else {
                sureHumanTouch = false
            }
        }
        updateTouchSize(panelEvent)
        // Any multi-finger event cancels a pending double tap.
        if(panelEvent.pointerCount > 1) {
            mPreviousX = -1f
            mPreviousY = -1f
        }
        // A stylus pressing above the pressure-eraser threshold calls removeLongMessage.
        if(panelManager.isEnablePressureEraser() && PanelManager.isStylusEvent(panelEvent)
            && panelManager.mode != Mode.SELECTION && panelManager.mode != Mode.MOVE) {
            val pressureEraserThreshold = panelManager.getPressureEraserThreshold()
            if(panelEvent.pressure > pressureEraserThreshold) {
                panelManager.removeLongMessage()
            }
        }
        if(action == PanelEvent.ACTION_POINTER_UP) {//for error touch
            mHasPointUp = true
        }
        // Contact sizes are summed per gesture; mLastPenSize starts at 0 on down.
        mLastPenSize += panelEvent.size
        mLastPenCount++
        mPenDownEvent = null
        // Time since the press, and straight-line distance from the press point.
        val intervalTime = panelEvent.eventTime - panelEvent.downTime
        var distance = if(currentDownEvent != null) {
            hypot((currentDownEvent!!.getX() - panelEvent.x), (currentDownEvent!!.getY() - panelEvent.y))
        } else 0f
        // Leaving the long-press radius pushes the erase counter out of range, so the pressure
        // eraser cannot start later in this gesture.
        val inLimitPress = distance < Utils.dpiTopixel(mContext, panelManager.getLongPressedDistance())
        if(!inLimitPress) mCheckEraseCount = 200
        // Only a stylus down outside MOVE mode and accelerated drawing opens the pressure-erase
        // window.
        if(PanelManager.isDownEvent(action)) {
            isPressureErasing = false
            if (!PaintView.isAccelerate() && mode != Mode.MOVE && PanelManager.isStylusEvent(panelEvent)) {
                mCheckEraseCount = 0
            } else {
                mCheckEraseCount = 200
            }
        }//for auto erase
        // Event budget for the pressure-erase window: 150 events on displays above 61 Hz, 80
        // otherwise.
        val rate = if(panelManager.refreshRate > 61) 150 else 80
        // a hard stylus press held for a while switches to the pressure eraser
        if(panelManager.isEnablePressureEraser() && intervalTime > 500 && intervalTime < 1200 && mCheckEraseCount < rate &&
            (status == Status.paint || status == Status.nc || status == Status.draw_shape)
            && !PanelManager.isUpEvent(action) && mode != Mode.MOVE && PanelManager.isStylusEvent(panelEvent)
            && !panelManager.usingLaserPen()
        ) {
            val pressureEraserThreshold = panelManager.getPressureEraserThreshold()
            // Example: a still stylus held 700 ms with pressure above the threshold switches to
            // the pressure-erase status; at 1300 ms it can no longer do so.
            if(panelEvent.pressure > pressureEraserThreshold && inLimitPress) {
                if(panelManager.cardsDependenceWidth) {
                    EraseAction.resetFloatSize()
                } else if(panelManager.dependenceWidth) {
                    EraseAction.resetFloatNoteSize()
                } else {
                    EraseAction.resetSize(0.8f)
                }
                // The working canvas is released before the status changes.
                panelManager.releaseWorkingCanvas()
                val penPressureErase = panelManager.getPenPressureErase()
                setStatus(penPressureErase, true)
                // For material erase, the flag is shown for 100 ms and then cleared from a new
                // thread.
                if(penPressureErase == Status.erase_material) {//for pressure erase
                    showFlag = true
                    drawScreen()
                    Utils.runInNewThread(100L) {
                        showFlag = false
                        drawScreen()
                    }
                }
                if(panelManager.isPressureEraseSize) {
                    isPressureErasing = true
                }
                downPressure = panelEvent.pressure
                // The event is copied and turned into a Press, so the eraser handler starts a
                // fresh stroke from this point while the caller's event stays unchanged.
                panelEvent = PanelEvent.obtain(panelEvent) ?: panelEvent
                panelEvent.touchEvents.firstOrNull()?.type = PointerEventType.Press
                action = panelEvent.actionMasked
            }
        }
        // Size grows with pressure beyond the start: pp = (p − start) + 0.6, times 1.3 above 0.9,
        // times another 1.2 above 0.99 (at least 1.3), then (pp + 0.3)². Example: start 0.6, now
        // 0.95 gives 0.95, 1.235, 1.535 and about 2.36; at the start pressure 0.5 it gives 0.6,
        // 0.9 and 0.81. Card and float notes use fixed sizes instead.
        if(isPressureErasing) {
            val yaliFactory: Float = panelEvent.pressure
            var pp = (panelEvent.pressure - downPressure) + 0.6f
            if(yaliFactory > 0.9f) {
                pp *= 1.3f
                if(yaliFactory > 0.99) {
                    pp *= 1.2f
                    if(pp < 1.3f) pp = 1.3f
                }
            }
            pp += 0.3f
            pp *= pp
            if(panelManager.cardsDependenceWidth) {
                EraseAction.resetFloatSize()
            } else if(panelManager.dependenceWidth) {
                EraseAction.resetFloatNoteSize()
            } else {
                EraseAction.resetSize(pp)
            }
        }
        mCheckEraseCount++
        if(oldOfficeManager.officeMaterial != null) {
        }
        // While panelManager is busy, for example during the background step of insert space,
        // events are refused.
        if(isBusy) {
            return false
        }
        val pointerCount = panelEvent.pointerCount
        val mStatus = status
        // Auto-shape sampling while the pen moves with one pointer. A move past the radius adds a
        // point and restarts the 400 ms timer, unless quick auto-shape is on; small moves count up
        // mAutoShapeCount.
        if (!mCancelAutoShape && (panelManager.isSupportStopShape() || panelManager.isQuickAutoShape)
            && !panelManager.isInRoom() && !panelManager.isActionDone()) {//auto shape
            if (pointerCount == 1 && action == PanelEvent.ACTION_MOVE &&
                (mStatus == Status.nc || mStatus == Status.paint || mStatus == Status.selection)
            ) {
                val ex = panelEvent.x
                val ey = panelEvent.y
                // distance here is the squared step from the last shape point, in squared pixels.
                distance = (ex - mLastShapeX) * (ex - mLastShapeX) + (ey - mLastShapeY) * (ey - mLastShapeY)
                DISTANCE_SHAPE_AUTO = Utils.dpiTopixel(mContext, panelManager.getLongPressedDistance())
                if (distance > DISTANCE_SHAPE_AUTO) {
                    // After more than 10 small moves, the next long step is skipped and the
                    // counter drops to 8, so only a few more small moves are needed before the
                    // next skip.
                    if(mAutoShapeCount > 10) {
                        mAutoShapeCount = 8//stop when move the pen more
                    } else {
                        val point = PointF(ex, ey)
                        if(!panelManager.isQuickAutoShape) {
                            mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
                            mHandler.sendEmptyMessageDelayed(
                                ManagerHandler.MSG_PAINT_SHAPE_AUTO,
                                TIME_PAINT_SHAPE_AUTO
                            )
                        }
                        touchPoints.add(point)
                        mAutoShapeCount = 0
                    }
                } else {
                    mAutoShapeCount++
                }
                // The reference point advances only while mAutoShapeCount is at most 1.
                if (mAutoShapeCount <= 1) {
                    mLastShapeX = ex
                    mLastShapeY = ey
                }
            } else {
                    // Any non-move event other than a down stops sampling for this gesture. An up
                    // of a stroke held over 300 ms schedules a quick check after 100 ms.
                    if(!PanelManager.isDownEvent(action)) {
                        mCancelAutoShape = true
                    }
                    if(!panelManager.isDisableAutoShape && panelManager.isQuickAutoShape && mode == Mode.PAINT) {
                        if(panelEvent.isUp && !panelManager.isDisableAutoShape){
                            if(intervalTime > 300 && !panelManager.isPenModeAndFingerTouch(panelEvent)) {//for auto shape
                                mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
                                mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_PAINT_SHAPE_AUTO, TIME_PAINT_SHAPE_AUTO / 4)
                            }
                        } else {
                            mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
                        }
                    } else {
                        mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
                    }
                mLastShapeX = -2f
                mLastShapeY = -2f
            }
        }
        // On down, a copy becomes currentDownEvent, multi-finger tapping is armed again and the
        // long-press timer restarts.
        if (PanelManager.isDownEvent(action)) {
            currentDownEvent = PanelEvent.obtain(panelEvent)
            mutliPointTap = true
            if(mode != Mode.DRAW_TEXT && !panelManager.isMark()) {
                mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                // Example: with a base time of 500 ms, a stylus press, or any press within 2 s of
                // the last up, waits 900 ms.
                var longPressTime = panelManager.getLongPressedTime()
                if(downIntervalTime < 2000 || PanelManager.isStylusEvent(panelEvent)) {
                    longPressTime += 400L
                }
                    mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_LONG_PRESSED, longPressTime.toInt())
            }
            // Without quick auto-shape, auto-shape is off for the whole gesture when stop-shape is
            // unsupported or the panel is in a room.
            if(!panelManager.isQuickAutoShape && (!panelManager.isSupportStopShape() || panelManager.isInRoom())) {
                mCancelAutoShape = true
            }
            touchPoints.clear()
            panelManager.isStopReDrawBitmap = false
            panelManager.mBuildingFixedBitmap = false
            mLongPressed = false
            mDoubleTap = false
        } else if (pointerCount > 1) {
            mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
        } else {
            // For a single-pointer move, the Manhattan distance from the press cancels the long
            // press once it passes the long-press radius. In selection status it counts only a
            // third, so 90 px becomes 30 px.
            val ex = panelEvent.x
            val ey = panelEvent.y
            if(currentDownEvent != null) {
                val downEvent = currentDownEvent!!
                val dispX = abs(ex - downEvent.getX())
                val dispY = abs(ey - downEvent.getY())
                distance = dispX + dispY
                if(mStatus == Status.selection) {
                    distance /= 3F
                }
                if(distance > Utils.dpiTopixel(mContext, panelManager.getLongPressedDistance())) {
                    mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                }
            }
        }
        val moveOrZoom = mStatus == Status.zoom || mStatus == Status.move
        if(panelEvent.isDown) {
            touchMovePoints.clear()
        }
        // Samples are taken only during the first 200 ms of the gesture.
        if(mStatus == Status.nc || mStatus == Status.move) {
            val eventTime = panelEvent.eventTime - panelEvent.downTime
            if(eventTime < 200) {
                touchMovePoints.add(PointF(panelEvent.x, panelEvent.y))
            }
        }
        // Up of a pan or of a pen-mode finger: snaps or flips pages, filters palms and accidental
        // zooms, detects multi-finger taps, and then may start a fling.
        if(panelManager.status != Status.paint && PanelManager.isUpEvent(action)
            && (panelManager.status == Status.move || panelManager.isPenModeAndFingerTouch(panelEvent))) {
            val eventTime = panelEvent.eventTime - panelEvent.downTime
            var ani = true
            // A page can be moved by a pan, or by a finger when both scaling and finger-pen are
            // off. A release within 10 dp of the press cannot move it, and outside fixed-page mode
            // neither can a press shorter than 100 ms.
            var canMovePage = mStatus == Status.move || !isEnableScale && !isEnableFingerPen && panelEvent.isFinger()
            var downUpTouchDistance = 1000f
            val minOffsetX = Utils.dpiTopixel(panelManager.context, 45f)
            val minOffsetY = Utils.dpiTopixel(panelManager.context, 100f)
            var offsetTouchX = 0f
            var offsetTouchY = 0f
            panelManager.touchEventManager.currentDownEvent?.let {
                downUpTouchDistance = Utils.pointDistanceEvent(it, panelEvent)
                offsetTouchX = abs(panelEvent.x - it.x)
                offsetTouchY = abs(panelEvent.y - it.y)
                if(downUpTouchDistance < Utils.dpiTopixel(panelManager.context, 10f)) {
                    canMovePage = false
                }
            }
            if(eventTime < 100 && !panelManager.isFixedPageMode) {
                canMovePage = false
            }
            val autoCenter = panelManager.noteUserData.autoCenter
            var currentIndex = panelManager.getCurrentPageIndex()
            val swipeVertical = panelManager.actualSwipeVertical()
            // single page view: snap the page back or move to the neighbouring page
            if(canMovePage && panelManager.isSinglePageView && !inMoveAnimation) {
                panelManager.getAdjustPage()
                var suitPage = false
                // suitPage means the current page sits at its fitted scale, so a flip fits the
                // next page as well.
                panelManager.currentPage?.let { page ->
                    val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page), page, currentIndex)
                    val startScale = page.getShapeMatrix(panelManager).scaleX
                    if(Utils.isFloatEqual(startScale, suitSm.scaleX)) {
                        suitPage = true
                    }
                }
                // A pending page index set elsewhere takes precedence over the current one.
                if(panelManager.updateSetPageIndex >= 0) {
                    currentIndex = panelManager.updateSetPageIndex
                }
                panelManager.getPage(currentIndex)?.let { page1 ->
                    var offsetPage = 0
                    val startScale = page1.getShapeMatrix(panelManager).scaleX
                    val pageCount = panelManager.pageCount()
                    val pageScreenRect = Rect(0f, 0f,
                        panelManager.pageManager.getPageWidthWithExtend(page1),
                        page1.getPageInfo().height)
                    panelManager.rectFToScreenPos(pageScreenRect, shapeMatrix)
                    // Snapping applies with auto-center; otherwise, vertically when the page is
                    // not taller than the view, and horizontally unless the page is smaller than
                    // the view in both directions.
                    if(autoCenter || (if(swipeVertical) !(pageScreenRect.height > height + 1)
                        else (!(pageScreenRect.height < height - 2) || !(pageScreenRect.width < width - 2)))) {
                        mMinFlingVelocity = scaledMinimumFlingVelocity
                        mMaxFlingVelocity = scaledMaximumFlingVelocity
                        val velocityValue1 = velocityTracker.calculateVelocity()
                        var velocityY1 = -velocityValue1.y
                        velocityY1 = if(!(abs(velocityY1) < mMinFlingVelocity) && (swipeVertical || letOffsetGo))
                            velocityY1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat()) else 0f
                        var velocityX1 = -velocityValue1.x
                        velocityX1 = if(!(abs(velocityX1) < mMinFlingVelocity) && (!swipeVertical || letOffsetGo))
                            velocityX1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat()) else 0f
                        // Flip threshold of 1500. Positive velocity means the finger moved up or
                        // left, which asks for the next page.
                        val moveNextV = 1500
                        val padding = Utils.dpiTopixel(panelManager.context, 10f)
                        // A flip happens only when the whole page, plus 10 dp, fits the view along
                        // the swipe axis.
                        if(swipeVertical && pageScreenRect.height < panelManager.height + padding) {
                            if(velocityY1 > moveNextV && currentIndex < pageCount) {
                                offsetPage = 1
                            } else if(velocityY1 < -moveNextV && currentIndex > 0) {
                                offsetPage = -1
                            }
                        } else if(!swipeVertical && pageScreenRect.width < panelManager.width + padding / 2) {
                            if(velocityX1 > moveNextV && currentIndex + 1 < pageCount) {
                                offsetPage = 1
                            } else if(velocityX1 < -moveNextV && currentIndex > 0) {
                                offsetPage = -1
                            }
                        }
                        dbg("offset Page: $offsetPage, $suitPage")
                        val rr = Rect(0f, 0f, panelManager.pageManager.getPageWidthWithExtend(page1), page1.getPageInfo().height)
                        panelManager.rectFToScreenPos(rr, page1.getShapeMatrix(panelManager))
                        // Correction that brings the page back into bounds. Nothing moves unless
                        // there is a correction or a flip.
                        val panelOffset = PanelHelper.singlePageCorrectRect(panelManager, page1)
                        if(panelOffset.hasOffset() || offsetPage != 0) {
                            val currentSm = ShapeMatrix(panelManager.shapeMatrix)
                            var offsetY = panelOffset.y
                            var offsetX = panelOffset.x
                            var onePageWidth = 0f
                            // In the vertical layout the target offsets are worked out for y; the
                            // horizontal branch below does the same for x.
                            if(panelManager.isSwipeVerticalSetting) {
                                offsetX = currentSm.offsetX + panelOffset.x
                                var onePageHeight = rr.height
                                if(onePageHeight < height) {
                                    onePageHeight = height.toFloat()
                                }
                                var emptySpace = height - rr.height
                                if(emptySpace < 0f) {
                                    emptySpace = 0f
                                }
                                if(offsetPage != 0 && currentIndex == panelManager.getCurrentPageIndex()) {
                                    // Example: with 5 pages, a forward flip from the last page
                                    // asks for index 5 and is clamped to 4.
                                    var nextPageIndex = currentIndex + offsetPage
                                    if(nextPageIndex < 0) {
                                        nextPageIndex = 0
                                    } else if(nextPageIndex >= pageCount) {
                                        nextPageIndex = pageCount - 1
                                    }
                                    var alreadySet = false
                                    // With a fitted page, the next page gets its own fitted matrix
                                    // and becomes current.
                                    if(suitPage) {
                                        panelManager.getPage(nextPageIndex)?.let { nextPage ->
                                            val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(nextPage),
                                                nextPage, nextPageIndex)
                                            offsetY = suitSm.offsetY
                                            offsetX = suitSm.offsetX
                                            panelManager.setPageIndexOnly(nextPageIndex, nextPage.getShapeMatrix(panelManager))
                                            val sm = nextPage.getShapeMatrix(panelManager)
                                            currentSm.offsetX = sm.offsetX
                                            currentSm.offsetY = sm.offsetY
                                            currentSm.scaleX = suitSm.scaleX
                                            alreadySet = true
                                        }
                                    }
                                    // Otherwise, a page shorter than the view is replaced by the
                                    // next page at the same scale, and a taller one scrolls by one
                                    // page height minus half the spare space.
                                    if(!alreadySet) {
                                        val pageHeight = panelManager.currentPage?.getPageInfo()?.height ?: PageSize.A4_Height
                                        onePageHeight = panelManager.toScreenWidth(pageHeight, currentSm)
                                        if(onePageHeight < height + 1) {
                                            panelManager.getPage(nextPageIndex)?.let { nextPage ->
                                                val suitSm = panelManager.getSuitScaleShapeMatrix(nextPage, currentSm.scaleX)
                                                offsetY = suitSm.offsetY
                                                offsetX = suitSm.offsetX
                                                panelManager.hasFixedBitmap = false
                                                val nextSm = nextPage.getShapeMatrix(panelManager)
                                                panelManager.setPageIndexOnly(nextPageIndex, nextSm)
                                                currentSm.offsetX = nextSm.offsetX
                                                currentSm.offsetY = nextSm.offsetY
                                                currentSm.scaleX = suitSm.scaleX
                                            }
                                        } else {
                                            // Example: page height 1000 px on screen, no spare
                                            // space and a flip of +1 give offsetY 1000.
                                            offsetY = onePageHeight * offsetPage - emptySpace / 2
                                        }
                                    }
                                } else if(suitPage) {
                                    // Without a flip, a fitted page is fitted again in place, or
                                    // on the touched page if that is not the current one.
                                    val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page1), page1, currentIndex)
                                    if(currentIndex == panelManager.getCurrentPageIndex()) {
                                        offsetX = currentSm.offsetX + panelOffset.x
                                        offsetY = currentSm.offsetY + panelOffset.y
                                    } else {
                                        panelManager.getPage(currentIndex)?.let { nextPage ->
                                            val suitSm1 = panelManager.getSuitScaleShapeMatrix(nextPage, suitSm.scaleX)
                                            offsetY = suitSm1.offsetY
                                            offsetX = suitSm1.offsetX
                                            panelManager.hasFixedBitmap = false
                                            val nextSm = nextPage.getShapeMatrix(panelManager)
                                            panelManager.setPageIndexOnly(currentIndex, nextSm)
                                            currentSm.offsetX = nextSm.offsetX
                                            currentSm.offsetY = nextSm.offsetY
                                            currentSm.scaleX = suitSm1.scaleX
                                        }
                                    }
                                    currentSm.scaleX = suitSm.scaleX
                                    offsetX = suitSm.offsetX
                                } else {
                                    offsetY = currentSm.offsetY + panelOffset.y
                                }
                            } else {
                                // The horizontal layout mirrors the vertical one, using widths
                                // instead of heights.
                                offsetY = currentSm.offsetY + panelOffset.y
                                onePageWidth = rr.width
                                if(onePageWidth < width) {
                                    onePageWidth = width.toFloat()
                                }
                                var emptySpace = width - rr.width
                                if(emptySpace < 0f) {
                                    emptySpace = 0f
                                }
                                if(offsetPage != 0 && currentIndex == panelManager.getCurrentPageIndex()) {
                                    var nextPageIndex = currentIndex + offsetPage
                                    if(nextPageIndex < 0) {
                                        nextPageIndex = 0
                                    } else if(nextPageIndex >= pageCount) {
                                        nextPageIndex = pageCount - 1
                                    }
                                    if(suitPage) {
                                        panelManager.getPage(nextPageIndex)?.let { nextPage ->
                                            val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(nextPage),
                                                nextPage, nextPageIndex)
                                            offsetY = suitSm.offsetY
                                            offsetX = suitSm.offsetX
                                            val nextSm = nextPage.getShapeMatrix(panelManager)
                                            panelManager.setPageIndexOnly(nextPageIndex, nextSm)
                                            currentSm.offsetX = nextSm.offsetX
                                            currentSm.offsetY = nextSm.offsetY
                                            currentSm.scaleX = suitSm.scaleX
                                        }
                                    } else {
                                        onePageWidth = panelManager.toScreenWidth(
                                            panelManager.pageManager.getPageWidthWithExtend(panelManager.currentPage!!), currentSm)
                                        if(onePageWidth < width) {
                                            panelManager.getPage(nextPageIndex)?.let { nextPage ->
                                                val suitSm = panelManager.getSuitScaleShapeMatrix(nextPage, currentSm.scaleX)
                                                offsetY = suitSm.offsetY
                                                offsetX = suitSm.offsetX
                                                panelManager.hasFixedBitmap = false
                                                val nextSm = nextPage.getShapeMatrix(panelManager)
                                                panelManager.setPageIndexOnly(nextPageIndex, nextSm)
                                                currentSm.offsetX = nextSm.offsetX
                                                currentSm.offsetY = nextSm.offsetY
                                                currentSm.scaleX = suitSm.scaleX
                                            }
                                        } else {
                                            offsetX = onePageWidth * offsetPage - emptySpace / 2
                                        }
                                    }
                                } else if(suitPage) {
                                    val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page1), page1, currentIndex)
                                    if(currentIndex == panelManager.getCurrentPageIndex()) {
                                        offsetX = currentSm.offsetX + panelOffset.x
                                    } else {
                                        panelManager.getPage(currentIndex)?.let { nextPage ->
                                            val suitSm1 = panelManager.getSuitScaleShapeMatrix(nextPage, suitSm.scaleX)
                                            offsetY = suitSm1.offsetY
                                            offsetX = suitSm1.offsetX
                                            panelManager.hasFixedBitmap = false
                                            val nextSm = nextPage.getShapeMatrix(panelManager)
                                            if(panelManager.isAutoCenter()) {
                                                panelManager.setPageIndexOnly(currentIndex, nextSm)
                                            }
                                            currentSm.offsetX = nextSm.offsetX
                                            currentSm.offsetY = nextSm.offsetY
                                            currentSm.scaleX = suitSm1.scaleX
                                        }
                                    }
                                    currentSm.scaleX = suitSm.scaleX
                                    offsetY = suitSm.offsetY
                                } else {
                                    offsetX = currentSm.offsetX + panelOffset.x
                                }
                            }
                            // Snap animations take 250 ms, or 350 ms with a flip.
                            var duration = 250
                            if(offsetPage != 0) {
                                duration += 100
                            }
                            // Without auto-center, staying on the pressed page clears the
                            // correction. A page change without a flip scrolls by whole page
                            // widths.
                            if(!autoCenter && offsetPage == 0 && downPageIndex == currentIndex) {
                                panelOffset.x = 0f
                                panelOffset.y = 0f
                            } else if(!swipeVertical && offsetPage == 0 && downPageIndex != currentIndex
                                && Utils.isZero(offsetX)) {
                                offsetX = onePageWidth * (currentIndex - downPageIndex)
                            } else if(!autoCenter && !swipeVertical && abs(offsetPage) == 1
                                && abs(currentIndex - panelManager.getRealDownPage()) == 1) {
                                val pageWidth = panelManager.toScreenWidth(panelManager.getPageWidthWithExtend(page1).width)
                                if(abs(pageWidth - panelManager.width) < 5f) {
                                    offsetX = onePageWidth * offsetPage
                                } else {
                                    val centerMatrix = panelManager.getSuitCenterPageMatrix(panelManager.currentDocument,
                                        page1, currentIndex)
                                    offsetX = centerMatrix.offsetX + onePageWidth * offsetPage
                                }
                            }
                            // The snap is animated when flipping with scaling disabled, or when
                            // the correction along the swipe axis exceeds 1 px; the fling further
                            // down is then turned off.
                            if(offsetPage != 0 && !isEnableScale
                                || swipeVertical && abs(panelOffset.y) > 1f
                                || !swipeVertical && abs(panelOffset.x) > 1f) {
                                ani = false
                                val toY = offsetY
                                if(!panelManager.hasFixedBitmap) {
                                    panelManager.reDrawBackground()
                                    panelManager.reDraw()
                                }
                                setStatus(Status.move, true)
                                panelManager.moveAnimation(panelManager.offsetX, panelManager.offsetY, offsetX, toY,
                                    startScale, currentSm.scaleX, false, duration.toLong(), true)
                            }
                        }
                    }
                }
            }
            // A short pan under 120 ms that may come from a palm schedules a redraw 300 ms later.
            if(!sureHumanTouch && eventTime < 120 && actionStatus == Status.move
                && downPageIndex == currentPageIndex && (!panelManager.touchEventManager.hasTouchSizeInfo()
                        || !panelManager.touchEventManager.isNotHandBack)) {
                mHandler.removeMessages(ManagerHandler.MSG_REDRAW)
                val msg = mHandler.obtainMessage(ManagerHandler.MSG_REDRAW, 1)
                mHandler.sendMessageDelayed(msg, 300)
            }
            // Multi-finger tap: 2 to 4 fingers, 30 to 400 ms long, no pointer pressed again, and
            // more than 200 ms since the last up. The listener decides whether the tap is handled.
            var handleTap = false
            if(maxTouchPoint >= 2 && mutliPointTap && downIntervalTime > 50) {
                val clickTime = 400
                val minClickTime = 30
                if(ani && eventTime > minClickTime && eventTime < clickTime && maxTouchPoint >= 2 && maxTouchPoint <= 4) {
                    if(maxTouchPoint < 2 && eventTime <= 50) {
                        multiTapLast = 0
                    } else {
                        if(downIntervalTime > 200) {
                            handleTap = panelManager.multiTabListener?.canHandleTap(panelManager, maxTouchPoint) ?: false
                            if(handleTap) {
                                panelManager.mHandler.sendHandleMultiTap(maxTouchPoint)
                            }
                        }
                        // An unhandled tap leaves its finger count in multiTapLast.
                        multiTapLast = if(handleTap) 0 else maxTouchPoint
                    }
                }
            } else {
                multiTapLast = 0
            }
            lastHandleTap = handleTap
            // A zoom shorter than 350 ms on the same page, whose fingers never spread more than
            // 115 dp apart, is undone.
            if(actionStatus == Status.zoom && panelEvent.eventTime - panelEvent.downTime < 350
                && downPageIndex == currentPageIndex
                && maxTwoPointsDistance < Utils.dpiTopixel(mContext, 115f)) {
                shapeMatrix.set(downShapeMatrix)
                panelManager.reDrawBackground()
                reDraw()
            }
            // On a single fixed page there is nothing to fling when the view did not move.
            if(!isContinuousFixedPages && isFixedPageMode && downShapeMatrix.mathEquals(shapeMatrix)) {
                ani = false
            }
            // Distance of the up from the last recorded point.
            val dd = Utils.pointDistance(mPointLastx, mPointLasty, panelEvent.x, panelEvent.y)
            val downUpDistance = Utils.dpiTopixel(mContext, 100f)
            val lastDistanceLimit = Utils.dpiTopixel(mContext, 20f)
            // Example with edgeWidth 40 px: a press at x = 30 never flings, and neither does one
            // within 40 px of the right or bottom edge.
            currentDownEvent?.let {
                // touches starting at the screen edge do not fling
                if(!(abs(it.x) < edgeWidth) && !(abs(it.y) < edgeWidth)) {
                    if(abs(it.x - panelManager.width) < edgeWidth || abs(it.y - panelManager.height) < edgeWidth) {
                        ani = false
                    }
                } else {
                    ani = false
                }
            }
            // A pan shorter than 120 ms that stayed within 100 dp flings only when its samples
            // form a line within tolerance 0.4.
            if(mStatus == Status.move && ani && eventTime < checkMoveTime && distance < downUpDistance) {
                ani = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            // A pen-mode finger swipe in vertical fixed pages that is fast (under 100 ms), tall
            // (over 100 dp) and narrow (under 45 dp) may still fling if it is straight.
            if(!ani && isNotHandBack && panelManager.isFixedPageMode && panelManager.actualSwipeVertical()
                && panelManager.isPenModeAndFingerTouch(panelEvent) && eventTime < 100
                && offsetTouchY > minOffsetY && offsetTouchX < minOffsetX) {
                ani = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            // Otherwise a short nc touch that shifted the view is put back where it started.
            if(!ani && eventTime < checkMoveTime && mStatus == Status.nc
                && !downShapeMatrix.mathEquals(shapeMatrix) && mode != Mode.DRAW_TEXT) {
                shapeMatrix.set(downShapeMatrix)
                panelManager.reDrawBackground()
                reDraw()
            }
            val hasTouchSize = panelManager.touchEventManager.hasTouchSizeInfo()
            val isNoteHandBack = panelManager.touchEventManager.isNotHandBack
            // moveAnimationSafeDistance is true when the finger travelled over 100 dp, or came to
            // rest within 20 dp of the last recorded point.
            var moveAnimationSafeDistance = distance > downUpDistance || dd < lastDistanceLimit
            ArrowInfo()
            var isLine = true
            if(eventTime < 150) {
                isLine = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            // A short, bent, nearby touch that may be a palm is neither flung nor counted by
            // moveAnimationSafeDistance.
            if(eventTime < 130 && downUpTouchDistance < minOffsetY && (!hasTouchSize || !isNoteHandBack) && !isLine) {
                ani = false
                moveAnimationSafeDistance = false
            }
            // Three such quick nc touches in a row open the fling below even for short ones.
            if(mStatus == Status.nc && eventTime < 80 && moveAnimationSafeDistance) {
                quickMoveTime++
            } else {
                quickMoveTime = 0
            }
            // fling the panel after a quick single finger move
            if((!panelEvent.isStylus() || panelManager.mode == Mode.MOVE) && ani
                && (autoCenter || !panelManager.isSinglePageView) && panelManager.isEnableMoveAndScale()
                && (mStatus == Status.move || mStatus == Status.nc) && maxTouchPoint == 1 && (quickMoveTime >= 3
                        || eventTime > 20 && (eventTime > checkMoveTime || moveAnimationSafeDistance))) {
                // Fling: the velocity divided by a per-layout factor gives the distance. Fixed
                // pages use 10 across the swipe axis and 0.5 to 1.5 along it, depending on speed.
                val page = panelManager.currentPage ?: return false
                mMinFlingVelocity = scaledMinimumFlingVelocity
                mMaxFlingVelocity = scaledMaximumFlingVelocity
                val velocityValue1 = velocityTracker.calculateVelocity()
                var velocityX1 = -velocityValue1.x
                velocityX1 = if(!(abs(velocityX1) < mMinFlingVelocity) && (letOffsetGo || !swipeVertical))
                    velocityX1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat()) else 0f
                var velocityY1 = -velocityValue1.y
                velocityY1 = if(abs(velocityY1) < mMinFlingVelocity && !letOffsetGo && !swipeVertical) 0f
                else velocityY1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
                // Only a speed over 500 on either axis starts a fling.
                if(abs(velocityY1) > 500f || abs(velocityX1) > 500f) {
                    panelManager.setStopDrawBackground2(true)
                    mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                    val fromX = offsetX
                    val fromY = offsetY
                    var scaleX = if(isFixedPageMode) 10f else 4f
                    var scaleY = scaleX
                    if(isContinuousFixedPages) {
                        scaleY = 1f
                        if(abs(velocityY1) < height) {
                            scaleY = 1f
                        }
                    }
                    if(panelManager.isSinglePageView) {
                        if(panelManager.isSwipeVerticalSetting) {
                            scaleY = 7f
                            scaleX = 7f
                        } else {
                            scaleX = 7f
                            scaleY = 7f
                        }
                    } else if(isFixedPageMode) {
                        if(swipeVertical) {
                            scaleX = 10f
                            val vy = abs(velocityY1)
                            scaleY = if(vy < 5000f) {
                                1.5f
                            } else if(vy > 14000f) {
                                0.5f
                            } else if(vy > 9000f) {
                                0.8f
                            } else {
                                1f
                            }
                        } else {
                            scaleX = if(abs(velocityX1) < 5000f) 1.5f else 1f
                            scaleY = 10f
                        }
                    } else {
                        panelManager.currentPage?.let { page1 ->
                            val rect = Rect(page1.materialRect)
                            panelManager.rectToScreenPos(rect)
                            if(rect.width > panelManager.width * 2) {
                                scaleX = 3f
                            }
                            if(rect.height > panelManager.height * 5) {
                                scaleY = 1f
                            } else if(rect.height > panelManager.height * 3.5) {
                                scaleY = 2f
                            } else if(rect.height > panelManager.height * 2.3) {
                                scaleY = 3f
                            }
                        }
                    }
                    if(isFixedPageMode && !swipeVertical) {
                        velocityY1 = 0f
                    }
                    // Example: velocityY 300 with scaleY 1.5 moves the offset by 200. In
                    // horizontal fixed pages the vertical velocity is zeroed first.
                    var toY = fromY + velocityY1 / scaleY
                    var toX = fromX + velocityX1 / scaleX
                    var interpolator: Interpolator? = null
                    var duration = -1
                    if(panelManager.isSinglePageView) {
                        var overDuration = 300
                        if(panelManager.isSwipeVerticalSetting) {
                            val screenHeight = panelManager.toScreenWidth(page.getPageInfo().height)
                            overDuration = (overDuration * (screenHeight / panelManager.height)).toInt()
                        } else {
                            val screenWidth = panelManager.toScreenWidth(page.getPageInfo().width)
                            overDuration = (overDuration * (screenWidth / panelManager.width)).toInt()
                        }
                    }
                    var moveAni = true
                    // Short flings ease out with the default curve. Longer vertical ones use a
                    // factor of 3 × speed / 5000 with the speed floored at 1000, so 1000 gives
                    // 0.6.
                    if(swipeVertical) {
                        if(panelManager.toScreenWidth(abs(fromY - toY)) < height * 1) {
                            interpolator = DecelerateInterpolator()
                        } else {
                            var vy = abs(velocityY1)
                            if(vy < 1000f) {
                                vy = 1000f
                            }
                            interpolator = DecelerateInterpolator(3f * vy / 5000)
                        }
                    } else {
                        if(panelManager.toScreenWidth(abs(fromX - toX)) < width * 1) {
                            interpolator = DecelerateInterpolator()
                        }
                        // With a single visible page whose clip lies wholly outside the panel, the
                        // board is reset instead of animated.
                        if(panelManager.materialRender.allVisibilityPages().size == 1) {
                            panelManager.getClipRect(page)?.let { r ->
                                val panelRect = Rect(0f, 0f, panelManager.width.toFloat(), panelManager.height.toFloat())
                                if(!panelRect.contains(r) && !Rect.intersects(panelRect, r)) {
                                    moveAni = false
                                    panelManager.resetBoard()
                                }
                            }
                        }
                    }
                    // Presses shorter than 40 ms do not animate.
                    if(intervalTime < 40 || PanelUtils.isXiaomiDevice && mStatus != Status.move) {
                        moveAni = false
                    }
                    // A suspected palm never flings.
                    if(!isNotHandBack) {
                        moveAni = false
                        Utils.dumpLine()
                    }
                    // Only a straight swipe, a confirmed finger or a press over 220 ms animates.
                    if(moveAni && (isLine || isNotHandBack && hasTouchSizeInfo() || intervalTime > 220)) {
                        if(pointerCount == 1 && !isNotHandBack && eventTime < 120 && !panelManager.isInMoveAnimation()
                            && !sureHumanTouch) {
                            val lastTouchEventCount = touchEventCount
                            val time = Utils.currentTime()
                            moveAnimationTime = time
                            Utils.runInUIThread(50L) {
                                // skipped when a newer touch has started meanwhile
                                if(moveAnimationTime == time) {
                                    panelManager.moveAnimation(fromX, fromY, toX, toY, -1f, -1f, false,
                                        duration.toLong(), true, interpolator)
                                }
                            }
                        } else {
                            panelManager.moveAnimation(fromX, fromY, toX, toY, -1f, -1f, false,
                                duration.toLong(), true, interpolator)
                        }
                    }
                }
            }
            // After a pan or zoom with nothing left animating, bitmap rebuild stops once drawing
            // is complete.
            if(!inMoveAnimation && moveOrZoom && panelManager.isCompletedDraw()) {
                panelManager.stopReDrawBitmap()
            }
        }
        // handleTouch is skipped while a move animation runs or once the action is marked done.
        var result = true
        if(!inMoveAnimation && !panelManager.isActionDone()) {
            result = handleTouch(panelEvent)
        }
        // Tap detection at the up. A one-finger touch that moved less than 6 dp, or 10.8 dp when a
        // first tap is pending, is offered as a double tap (except in zoom_move_selector) and then
        // as a single tap.
        if(!inMoveAnimation && PanelManager.isUpEvent(action)) {
            mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
            panelManager.resetActionDone()
            mCancelAutoShape = false
            mLastUpTime = panelEvent.eventTime
            var maxDistance = Utils.dpiTopixel(mContext, 6f)
            if(mPreviousX >= 0f && mPreviousY >= 0f) {
                maxDistance *= 1.8f
            }
            if(distance < maxDistance && maxTouchPoint == 1) {
                var isDbl = true
                if(mPreviousX >= 0f && mPreviousY >= 0f) {
                    isDbl = false
                }
                if(mStatus != Status.zoom_move_selector) {
                    handleDoubleEvent(panelEvent)
                }
                handleSingleEvent(panelEvent)
            }
            panelManager.isTouching = false
        }
        return result
    }

    /**
     * Asks every touch delegate in turn. Each one sees whether an earlier one already handled the
     * event, and all results are kept for the pending pass.
     */
    fun handlePluginBeforeOnTouch(event: PanelEvent): Boolean {
        delegateResultsBeforeOnTouch.clear()
        var handled = false
        for (delegate in PanelPluginManager.getPanelTouchDelegates()) {
            val result = delegate.beforeOnTouch(panelManager, event, handled)
            result.obj = delegate
            delegateResultsBeforeOnTouch.add(result)
            if (result.type === PluginResultType.handled) {
                handled = true
            }
        }
        return handled
    }

    /**
     * Second pass, in the same order, for delegates that answered pending. handled is passed
     * along, but nothing is returned.
     */
    fun handlePluginPendingOnTouch(event: PanelEvent) {
        var handled = false
        for (rBefore in delegateResultsBeforeOnTouch) {
            val delegate = rBefore.obj as? PanelTouchDelegate ?: continue
            if (rBefore.type === PluginResultType.pending) {
                val result = delegate.pendingOnTouch(panelManager, event, rBefore, handled)
                if (result.type === PluginResultType.handled) {
                    handled = true
                }
            }
        }
    }

    /**
     * The first delegate that claims the card point wins.
     */
    fun handlePluginFilterCardTouch(point: PointF): Boolean {
        var handled = false
        for (delegate in PanelPluginManager.getPanelTouchDelegates()) {
            handled = delegate.filterCardEvtnt(panelManager, point)
            if (handled) {
                return true
            }
        }
        return false
    }

    /**
     * Drops the pending first tap, so the next tap cannot complete a double tap.
     */
    fun cancelDoubleClick() {
        mPreviousX = -1f
        mPreviousY = -1f
    }

    fun isCancelMove(): Boolean {
        return cancelMove
    }

    fun getMaxTouchPoint(): Int {
        return maxTouchPoint
    }


    /**
     * Shows the flag for 100 ms: set it and draw, then clear it and redraw from a new thread.
     */
    fun showFlagOnce() {
        showFlag = true
        drawScreen()
        Utils.runInNewThread(100) {
            showFlag = false; drawScreen()
        }
    }

    fun drawFlag(canvas: Canvas) {
        if (!showFlag) return
        if (!PaintView.isPad()) return
        if (mCurrentEvent == null) return
        var x = 0f
        var y = 0f
        x = mLastX
        y = mLastY
        val mPaint = Paint()
        mPaint.color = Color.YELLOW.getColor()
        mPaint.style = PaintingStyle.Fill
        mPaint.isAntiAlias = true

        val flagRadius = Utils.dpiTopixel(mContext, 8f)
    }

    /**
     * Single tap. With a linked side panel, it first centres the side panel's view on the tapped
     * point. Unless the side panel took the tap, the top-most multimedia material under the point
     * then handles the click.
     */
    private fun handleSingleEvent(event: PanelEvent) {
        val sidePanel = panelManager.sidePanelManager
        if (sidePanel != null) {
            if (!isMovingBeforeTouchDown
                && panelManager.isLinkZoom() && !panelManager.isSelected
            ) {
                if (!panelManager.isFixedPageMode) {
                    // Size of the side panel's viewport in main-panel screen pixels.
                    val frameWidth = panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.width.toFloat()))
                    val frameHeight = panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.height.toFloat()))
                    // frame of the side panel, centered on the touch point
                    val centerX = event.x
                    val centerY = event.y
                    val halfWidth = frameWidth / 2
                    val halfHeight = frameHeight / 2
                    val frameRect = Rect(
                        centerX - halfWidth, centerY - halfHeight,
                        centerX + halfWidth, centerY + halfHeight
                    )
                    val imageX = panelManager.toImagePosX(frameRect.left)
                    val imageY = panelManager.toImagePosY(frameRect.top)
                    val targetX: Float = sidePanel.getOffsetXForPosition(0f, imageX)
                    val targetY: Float = sidePanel.getOffsetYForPosition(0f, imageY)
                    sidePanel.offset(targetX, targetY)
                    sidePanel.reRenderAll(true)
                } else {
                    // With fixed pages, the side panel switches to the tapped page and offsets by
                    // where the frame sits on that page, in side-panel pixels.
                    val pages: List<Page>? =
                        sidePanel.materialRender.allVisibilityPages()
                    val page = if (pages == null) null else pages.firstOrNull()
                    if (page != null) {
                        val pageIndex: Int =
                            panelManager.findSuitPage(
                                panelManager.getCurrentPageIndex(),
                                event.x,
                                event.y
                            )
                        val pageHere: Page? = panelManager.getPage(pageIndex)
                        if (pageHere != null) {
                            sidePanel.pageManager.setPage(pageIndex)
                            val frameWidth =
                                panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.width.toFloat()))
                            val frameHeight =
                                panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.height.toFloat()))
                            val pageRect: Rect? =
                                panelManager.getClipRectWithoutExtend(pageHere)
                            if (pageRect != null) {
                                val centerX = event.x
                                val centerY = event.y
                                val halfWidth = frameWidth / 2
                                val halfHeight = frameHeight / 2
                                val frameRect = Rect(
                                    centerX - halfWidth, centerY - halfHeight,
                                    centerX + halfWidth, centerY + halfHeight
                                )
                                // Example: a frame 300 px wide starting 150 px right of the page's
                                // left edge, with a side panel 600 px wide, gives targetX = 600 ×
                                // 0.5 = 300.
                                val targetX: Float =
                                    sidePanel.width * ((frameRect.left - pageRect.left) / frameWidth)
                                val targetY: Float =
                                    sidePanel.height * ((frameRect.top - pageRect.top) / frameHeight)
                                sidePanel.offset(targetX, targetY)
                                sidePanel.reDrawBackground()
                                sidePanel.reDraw()
                                return
                            }
                        }
                    }
                }
            }
        }
        val materials = panelManager.materialRender.getDrawedMaterialList()
        val size = materials.size
        // In SELECTION mode a stylus tap does not click media.
        if (mode === Mode.SELECTION) {
            if (event.isStylus()) {
                return
            }
        }
        // The list is scanned from the last drawn item to the first, so the top-most media under
        // the point wins.
        for (i in size - 1 downTo 0) {
            val n = materials.getOrNull(i) as? MaterialRender.MarkDraw
                ?: continue
            val m = n.pen
            if (MultiMediaManager.isMultiMedia(m)) {
                val rect: Rect = m.rect()
                val materialMatrix: ShapeMatrix = n.page.getShapeMatrix(panelManager)
                val x = panelManager.toImagePosX(event.x, materialMatrix)
                val y = panelManager.toImagePosY(event.y, materialMatrix)
                if (rect.contains(x, y)) {
                    if (m is MultiMediaManager.MultiMedia) {
                        m.onClicked()
                        panelManager.multiMediaManager
                            .handleOnClicked(panelManager, m)
                        return
                    }
                }
            }
        }
    }

    /**
     * Double tap. A first qualifying tap stores its position and may arm a delayed single click. A
     * second tap near it tries, in order, to click a material, to undo, to zoom and to call the
     * double-click listener.
     */
    private fun handleDoubleEvent(event: PanelEvent) {
        // A press held longer than 450 ms clears any pending first tap.
        val eventIntervalTime = event.eventTime - event.downTime
        if (eventIntervalTime > 450 && (eventIntervalTime > 120 ||
                    averageTouchCount > minAverageTouchCount &&
                    maxTouchValue() > averageTouchSize * (averageMaxFactor + 0.5))
        ) {
            //clear
            mPreviousX = -1f
            mPreviousY = -1f
            mHandler.removeSingleClick()
            return
        }
        var handled = false
        val xx = event.x
        val yy = event.y
        // A second tap with one finger while a first tap is pending.
        if (maxTouchPoint == 1 && mPreviousX >= 0 && mPreviousY >= 0) {
            mHandler.removeSingleClick()
            val clickSameDistance = Utils.pointDistance(mPreviousX, mPreviousY, xx, yy)
            // Taps closer together than clickSameMaxDistance count as the same spot.
            if (clickSameDistance < panelManager.clickSameMaxDistance) {
                if (panelManager.noteUserData.penDoubleClickLink || !PanelManager.isStylusEvent(event)) {
                    handled = panelManager.handleClickMaterial(xx, yy)
                }
                // 双击无效
                if (!handled) {
                    // Undo needs a stylus, taps within 4 dp of each other, less than 400 ms since
                    // the last up, undo enabled and possible, and no laser pen.
                    val maxDistance = Utils.dpiTopixel(mContext, 4f)
                    //双击撤销操作, 如果选中的marker, 需要撤销一下;
                    if (!panelManager.usingLaserPen() && canDoubleClickForUndo
                        && panelManager.isDoubleClickForUndo() && clickSameDistance < maxDistance && downIntervalTime < 400 && PanelManager.isStylusEvent(
                            event
                        ) && panelManager.canUndo()
                    ) {
                        val key = "";
                        //撤销3步(针对拷贝/插入/直接画marker处理)
                        val actionStack: ActionStack = panelManager.getCurrentActions(key)
                        // Two undos, then the saved stack is restored if there is one, then a
                        // third undo.
                        panelManager.undo(true)
                        panelManager.undo(true)
                        if (actionStack.hasSaveStack()) {
                            actionStack.restoreStack()
                        }

                        panelManager.undo(true)
                        handled = true
                        mPreviousX = -1f;
                        mPreviousY = -1f
                        return
                    }
                }
                // A stylus double tap that clicked a link removes the last two materials when they
                // are Pens with fewer than 10 points, and redraws their area.
                if (handled && panelManager.noteUserData.penDoubleClickLink
                    && PanelManager.isStylusEvent(event)
                ) {
                    val materials =
                        this.materials
                    val size = materials.size
                    if (size >= 2) {
                        var m: Material
                        // After a first removal the list still holds at least one item, so the
                        // second index is valid.
                        m = materials[size - 2]
                        var dirtyRect = Rect()
                        if (m is Pen) {
                            val pen: Pen = m
                            if (pen.pointCount < 10) {
                                dirtyRect.union(m.rect())
                                materials.removeAt(size - 2)
                            }
                        }
                        val l = materials.size
                        m = materials[l - 1]
                        if (m is Pen) {
                            val pen: Pen = m
                            if (pen.pointCount < 10) {
                                dirtyRect.union(m.rect())
                                materials.removeAt(l - 1)
                            }
                        }
                        // With nothing removed, a 10 × 10 image-unit square around the tap is
                        // redrawn.
                        val padding = 5f
                        if (dirtyRect.isEmpty) {
                            val imgX = panelManager.toImagePosX(xx)
                            val imgY = panelManager.toImagePosY(yy)
                            dirtyRect = PanelUtils.buildRect(
                                imgX - padding, imgY - padding,
                                imgX + padding, imgY + padding
                            )
                        }
                        panelManager.reDrawWidthPadding(dirtyRect)
                        drawScreen()
                    }
                }
                // An event with no device does not count as virtual.
                val device = event.device
                val virtual = device?.isVirtual ?: false
                if (!handled && (panelManager.isEnableScale()) && panelManager.isEnableDoubleClickZoom() && !isEnableFingerPen) {
                    // A finger double tap zooms if it comes from a virtual device, or if the press
                    // lasted over 40 ms and followed the last up by over 60 ms.
                    if (!PanelManager.isStylusEvent(event) && (virtual || eventIntervalTime > 40 && downIntervalTime > 60)) {
                        handled = true
                        if (maxTouchPoint <= 1) {
                            if (!hasTouchSizeInfo()
                                || (hasTouchSizeInfo() && isNotHandBack || eventIntervalTime > 100)
                            ) {
                                // A copy of the event is zoomed 60 ms later.
                                val e = PanelEvent.obtain(event)
                                if (e != null) {
                                    val count = downTouchCount
                                    // zoom only if no new touch started in the meantime
                                    Utils.runInUIThread(60) {
                                        if (!panelManager.isTouching && count == downTouchCount) {
                                            doubleClickZoom(e)
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The double-click listener gets the tap only if nothing else took it.
                if (!handled && panelManager.onDoubleClickListener != null) {
                    handled = panelManager.onDoubleClickListener!!.onDoubleClick(xx, yy)
                }
            }
            mPreviousX = -1f
            mPreviousY = -1f
        } else {
            // First tap: its position is stored unless several fingers took part.
            if (maxTouchPoint > 1) {
                mPreviousX = -1f
                mPreviousY = -1f
            } else {
                mPreviousX = xx
                mPreviousY = yy
            }

            // 当上一笔和当前笔时间差距小于一定的时间，不单击, 即只录入双击
            if (downIntervalTime > 400 && panelManager.isPenModeAndFingerTouch(event) && maxTouchPoint == 1) {
                // A pen-mode finger tap more than 400 ms after the last up schedules a single
                // click, after 10 ms with coverMark and 200 ms otherwise.
                mHandler.sendSingleClick(
                    xx,
                    yy,
                    if (panelManager.noteUserData.coverMark) 10 else 200
                )
            }
        }
    }

    /**
     * Switches between a fitted view and a zoomed one and animates there with overshoot. Fixed
     * pages switch between a fit-width zoom around the screen centre and the page's fitted matrix,
     * and single-page views between fit-width and fit-height. Free layouts switch between minScale
     * and the last scale.
     */
    private fun doubleClickZoom(event: PanelEvent) {
        panelManager.setStopDrawBackground2(true)
        val suitablePage: Page
        val vw = width
        val h = height
        // In continuous pages, the page under the screen centre becomes current first.
        if (isContinuousFixedPages) {
            //将屏幕中心和当前的fixedMatrix
            val index =
                panelManager.findSuitPage(currentPageIndex, ((vw) / 2).toFloat(), (h / 2).toFloat())
            panelManager.setPageAndDirty(index)
        }
        val page = panelManager.currentPage
        if (page == null) {
            return
        }
        val index = currentPageIndex
        suitablePage = page
        val pageWidth = panelManager.pageManager.getPageWidthWithExtend(suitablePage)
        val hasExtend = panelManager.hasExtendWidth()

        //双页这里要计算两页页宽
        var doublePageWidth = pageWidth
        // Double-page mode adds the facing page's width.
        if (panelManager.isDoublePageMode) {
            if (panelManager.isLeftPage(index)) {
                val right = panelManager.getPage(index + 1)
                if (right != null) {
                    doublePageWidth += panelManager.pageManager.getPageWidthWithExtend(right)
                }
            } else {
                val left = panelManager.getPage(index - 1)
                if (left != null) {
                    doublePageWidth += panelManager.pageManager.getPageWidthWithExtend(left)
                }
            }
        }
        val docHeight = panelManager.getFixedPageHeight(suitablePage, index)
        // Example: a 1200 px view and two 500-unit pages give fitWidthScale 1.2.
        val fitWidthScale = vw / doublePageWidth
        val fitHeightScale = h / docHeight
        val oldScale = scale
        val oldPageScale: Float = scale
        val oldOffsetX = offsetX
        val oldOffsetY = offsetY
        var toScale: Float = scale
        var toX: Float = offsetX
        var toY: Float = offsetY
        // Image point under the screen centre.
        var tmpX: Float = panelManager.toImagePosX(((vw) / 2).toFloat())
        var tmpY: Float = panelManager.toImagePosY((h / 2).toFloat())
        var targetXY = false

        //不可以移动或缩放就不需要继续操作了
        if (!panelManager.isEnableMoveAndScale()) {
            return
        }
        if (isFixedPageMode) {
            val boundary = panelManager.getSuitScaleShapeMatrix(page, toScale)
            val screenWidth = panelManager.toScreenWidth(doublePageWidth)

            // A narrow continuous page that is more than 5 px off its horizontal boundary, or any
            // single-page view, is only corrected.
            var needSinglePageCorrect = false
            if (isContinuousFixedPages) {
                if (screenWidth < width && Math.abs(offsetX - boundary.offsetX) > 5f) {
                    needSinglePageCorrect = true
                }
            }
            if (panelManager.isSinglePageView) {
                needSinglePageCorrect = true
            }
            // If the view is not at fit width (the scale differs by 0.02 or more, or the x offset
            // is at least 4 px without extended width), it zooms to fit width.
            if (!needSinglePageCorrect
                && isEnableScale
                && (!(Math.abs(oldPageScale - fitWidthScale) < 0.02)
                        || !(Math.abs(oldOffsetX) < 4f) && !hasExtend)
            ) { //当前在局部放大模式
                if (isEnableScale) toScale = fitWidthScale
                // Keeps the centre point centred: offset = scale × point − half the height.
                // Example: point y 800, scale 1.5, height 1000 gives toY 700.
                toY = toScale * tmpY - h / 2

                //获得原有边框的位置
                val tmpFixedPageMatrix = panelManager.getSuitScaleShapeMatrix(page, toScale)
                // Continuous pages centre on the tapped point instead.
                if (isContinuousFixedPages && !panelManager.isSinglePageView) {
                    //连续fixedPageMode时屏幕居中的Y，不再参与计算
                    targetXY = true
                    tmpY = panelManager.toImagePosY(event.y)
                    toY = toScale * tmpY - h / 2
                }

                //根据当前的window大小调整放大之后的offset
                val tmpDummyMatrix = ShapeMatrix()
                tmpDummyMatrix.offsetY = toY
                tmpDummyMatrix.scaleY = toScale
                tmpDummyMatrix.scaleX = tmpDummyMatrix.scaleY
                val shapeY1: Float = panelManager.toScreenPosY(docHeight, tmpDummyMatrix)
                val shapeY0: Float =
                    panelManager.toScreenPosY(0.toFloat(), tmpDummyMatrix)
                val shapeHeight = panelManager.toScreenWidth(docHeight, tmpDummyMatrix)

                //判断页面是否正常显示
                val pageErrored: Boolean
                val currentPage = panelManager.currentPage
                if (currentPage == null) {
                    return
                }

                val suitMatrix: ShapeMatrix = panelManager.getSuitFixedPageMatrix(
                    panelManager.getDocument(currentPage), currentPage,
                    panelManager.getCurrentPageIndex()
                )
                val originalShapeY0: Float = panelManager.toScreenPosY(0.0f, suitMatrix)
                val originalShapeY1: Float = panelManager.toScreenPosY(docHeight, suitMatrix)
                // On single fixed pages, a zoomed page shorter than the view, or pushed past its
                // fitted edges, is centred vertically.
                if (isContinuousFixedPages) {
                    pageErrored = false
                } else if (shapeHeight < h) {
                    pageErrored = true
                } else if (shapeY0 > originalShapeY0 || shapeY1 < originalShapeY1) {
                    pageErrored = true
                } else {
                    pageErrored = false
                }

                //页面显示不正常时竖直方向居中
                if (pageErrored) {
                    targetXY = true
                    toY = panelManager.getOffsetYForScreen(tmpDummyMatrix, (h - shapeHeight) / 2)
                }

                //修正使其不越界,页面变为固定页宽小于屏幕宽度时需要居中
                toX = if (toScale * doublePageWidth < vw) {
                    // A page narrower than the view after the zoom centres on the centre point.
                    // Otherwise the page's fitted x offset is used, or the page's own offset when
                    // the fitted one is −1.
                    toScale * tmpX - (vw) / 2
                } else {
                    if (Utils.isFloatEqual(-1f, tmpFixedPageMatrix.offsetX)) {
                        currentPage.getShapeMatrix(panelManager).offsetX
                    } else {
                        tmpFixedPageMatrix.offsetX
                    }
                }
            } else {
                //适合屏幕固定大小
                val dummyPageMatrix: ShapeMatrix = panelManager.getSuitFixedPageMatrix(
                    panelManager.getDocument(page), page,
                    index
                )
                // Already at fit width: a correction, or disabled scaling, only resets x;
                // otherwise the view jumps to the fitted matrix.
                if (needSinglePageCorrect || !isEnableScale) { //不允许缩放时只做偏移
                    toY = offsetY
                    toX = if (Utils.isFloatEqual(-1f, boundary.offsetX)) {
                        page.getShapeMatrix(panelManager).offsetX
                    } else {
                        boundary.offsetX
                    }
                } else {
                    toScale = dummyPageMatrix.scaleX
                    toX = dummyPageMatrix.offsetX
                    toY = dummyPageMatrix.offsetY
                }
                targetXY = true
            }


            //单页视图下比例未变化时，在适合宽度与适合高度之间切换
            if (panelManager.isSinglePageView && Utils.isFloatEqual(oldScale, toScale)) {
                // A single-page view whose scale did not change goes to fit height when it is at
                // fit width (within 2 px), and to fit width otherwise.
                val screenDocHeight: Float =
                    panelManager.toScreenWidth(docHeight, panelManager.shapeMatrix)
                val screenDocWidth: Float =
                    panelManager.toScreenWidth(doublePageWidth, panelManager.shapeMatrix)
                if (Math.abs(width - screenDocWidth.toInt()) < 2) {
                    toScale = height / docHeight
                    val dummySinglePageFitScaleH = ShapeMatrix()
                    dummySinglePageFitScaleH.scaleX = toScale
                    dummySinglePageFitScaleH.scaleY = toScale
                    dummySinglePageFitScaleH.offsetY = 0f
                    val offset: PanelOffset =
                        PanelHelper.singlePageCorrectRect(panelManager, page, dummySinglePageFitScaleH)
                    toX = offset.x
                    toY = offset.y
                } else {
                    toScale = width / doublePageWidth
                    val dummySinglePageFitScaleW = ShapeMatrix()
                    dummySinglePageFitScaleW.scaleX = toScale
                    dummySinglePageFitScaleW.scaleY = toScale
                    dummySinglePageFitScaleW.offsetX = 0f
                    val offset: PanelOffset =
                        PanelHelper.singlePageCorrectRect(panelManager, page, dummySinglePageFitScaleW)
                    toX = offset.x
                    toY = offset.y
                }
            }
        } else {
            // Free layout: at or below minScale the view goes back to the last scale, or to 1 if
            // that was at the minimum; otherwise it zooms out to minScale. The tapped point
            // becomes the centre.
            if (isEnableScale) {
                if (panelManager.scale <= panelManager.minScale) {
                    //还原到之前的记录
                    if (lastInfiniteScale < panelManager.minScale + 0.01) lastInfiniteScale =
                        1f
                    toScale = lastInfiniteScale
                } else {
                    toScale = panelManager.minScale
                }
                lastInfiniteScale = panelManager.scale
            }
            tmpX = panelManager.toImagePosX(event.x)
            tmpY = panelManager.toImagePosY(event.y)
            toY = toScale * tmpY - h / 2
            toX = toScale * tmpX - (vw) / 2
        }
        // Example: going from scale 1 to 3 in a free layout takes 350 × (2 × 0.5 + 1) = 700 ms;
        // fixed pages always take 350 ms.
        var animationTime = 350f
        if (!isFixedPageMode) {
            val relativeScale = Math.abs(oldScale - toScale)
            animationTime *= (relativeScale * 0.5f + 1f)
        }
        panelManager.moveAnimation(
            oldOffsetX, oldOffsetY, toX, toY, oldScale, toScale, false,
            (animationTime).toLong(), false, OvershootInterpolator(0.8f)
        )
    }

    /**
     * Idle status. A stylus in PAINT mode switches status to paint, finger-pen drawing starts
     * after 200 ms with one finger, and every event goes to the pen action unless the layer is
     * hidden.
     */
    private fun handleNCStatusEvent(event: PanelEvent): Boolean {
        val action = event.actionMasked

        //保存第一个点位置
        if (PanelManager.isDownEvent(action)) {
            mFirstX = event.x
            mFirstY = event.y
        }
        //特殊绘制处理
        if (mNeedReDraw) {
            panelManager.reDraw()
            mNeedReDraw = false
        }
        //如果当前是画笔模式，且输入了Stylus，则切换到Paint
        if (mode == Mode.PAINT && event.isStylus()) {
            setStatus(Status.paint)
        }
        //如果不是在发送消息并且当前是画笔模式，必须只有一个手指才能开始画线操作
        if (!mSending && event.isMove && mode == Mode.PAINT && isEnableFingerPen) {
            //移动超过一定距离，或者移动有一定的时间后,则进行画线操作
            val xx: Float = event.x - mFirstX
            val yy: Float = event.y - mFirstY
            val deltaTime = (event.eventTime - event.downTime).toFloat()
            // Any time past 200 ms is also past 120 ms, so drawing starts once 200 ms have passed
            // with one finger.
            val weight =
                (Math.abs(sqrt((xx * xx + yy * yy).toDouble())) > Utils.dpiTopixel(mContext, 14f)
                        || (deltaTime) > 120)
            if (weight && deltaTime > 200) {
                //只有当前手指数量不超过1时才开始画线
                if (event.pointerCount <= 1) {
                    setStatus(Status.paint)
                    isOperating = true //接管触摸事件
                    mFirstX = event.x
                    mFirstY = event.y
                }
            }
        }
        // A down resets PaintView's touch state; any other event updates the last point first.
        if (PanelManager.isDownEvent(action)) PaintView.doTouch(0f, 0f, action, 0) else {
            mPointLastx = event.x
            mPointLasty = event.y
        }

        // A distance is never negative, so this check lets every event through.
        val pathValidation = -1f
        val x: Float = event.x
        val y: Float = event.y
        val distance: Float = Utils.pointDistance(x, y, mPointLastx, mPointLasty)

        if ((distance > pathValidation)
            || PanelManager.isDownEvent(action)
            || ((action == PanelEvent.ACTION_POINTER_DOWN) || (action == PanelEvent.ACTION_POINTER_UP) || PanelManager.isUpEvent(
                action
            ))
        ) {

            //选中的图层是隐藏状态时，将不进行绘制操作
            //——激光笔不受影响
            val currentLayer = panelManager.currentPage?.getCurrentLayer()
            if (currentLayer != null
                && !currentLayer.show && !panelManager.usingLaserPen()
            ) {
                if (event.isUp) {
                    ToastUtils.showToast(
                        panelManager.context, "R.string.layer_hide"
                    )
                }
                return false
            }
            // The last point is updated after the event has gone to the pen action.
            penAction.onTouch(panelManager, event)

            //记录成功绘制过的点
            mPointLastx = x
            mPointLasty = y
        }
        handleAutoShape(event)
        return false
    }

    fun setHasPointUp(b: Boolean) {
        mHasPointUp = b
    }

    fun hasPointUp(): Boolean {
        return mHasPointUp
    }

    // 判断触摸是否用于移动屏幕，同时更新平均触屏大小
    private fun handleMoveEvent(e: PanelEvent): Boolean {
        // Decides whether the event pans the panel; true means it was used as movement. It also
        // learns the average finger contact used for palm detection.
        if (e.isDown) {
            touchDownPressure = e.getPressure()
            touchDownSize = e.getSize(0)
            if (!panelManager.isBeyondPaper && panelManager.isFixedPageMode
            ) {
                val page = panelManager.getPage(panelManager.getTouchDownPage())
                if (page != null) {
                    val clipRect = panelManager.getClipRect(page)
                    if (clipRect != null) {
                        if (e.isStylus()) {
                            // A stylus pressed more than toImageWidth(40) to the left or right of
                            // the page's clip starts a pan.
                            val screenOffset = panelManager.toImageWidth(40f)
                            if ((clipRect.left > e.getX() + screenOffset || clipRect.right < e.getX() - screenOffset)
                            ) {
                                stylusMove = true
                                panelManager.setStatus(Status.move)
                                return true
                            }
                        }
                    }
                }
            }
        }

        // No panning once any pointer has lifted, when moving and scaling are off, or in the
        // erase, zoom and selection statuses.
        if (hasPointUp()) {
            return false
        }
        if (!panelManager.isEnableMoveAndScale()) {
            return false
        }

        if (status == Status.erase_size || status == Status.erase_material ||
            status == Status.zoom_move_selector || status == Status.zoom ||
            status == Status.doc_select || status == Status.area_select
        ) {
            return false
        }
        val action = e.actionMasked
        // A first down never pans; only later events can.
        if (action == PanelEvent.ACTION_DOWN) {
            return false
        }
        val pointerCount = e.pointerCount
        // A stylus never pans unless it started beside the page, the mode is MOVE or the note is
        // read-only.
        if (!stylusMove && mode != Mode.MOVE && !panelManager.isOnlyRead()) {
            for (i in 0 until pointerCount) {
                //存在笔的时候，不滚动屏幕
                if (e.isStylus()) {
                    return false
                }
            }
        }
        if (PanelManager.isDownEvent(action) || PanelManager.isUpEvent(action)) {
            mMoveFingerCount = 0
            lastTouchRatio = -11f
            lineMoveCount = 0
            zeroMoveCount = 0
        }
        // The stored average is read once. It counts as 20 samples, so it passes the 10-sample
        // check straight away.
        if (!readAverageTouchSize) {
            if (panelManager.noteUserData.averageTouchSize > 0) {
                averageTouchSize = panelManager.noteUserData.averageTouchSize
            }
            usePressure = panelManager.noteUserData.averageTouchType == 1
            readAverageTouchSize = true
            dbg("averageTouchSize: $averageTouchSize")
            if (averageTouchSize > 0) {
                averageTouchCount = 20L
                totalTouchSize = averageTouchSize * averageTouchCount
                hasSaveAverageTouchSize = true//已经有记录触屏大小了，不需要考虑误操作了
            }
        }
        val timeDistance = e.eventTime - e.downTime
        var downDistance = 30f
        if (currentDownEvent != null) {
            downDistance = Utils.pointDistance(
                currentDownEvent!!.getX(), currentDownEvent!!.getY(), e.getX(), e.getY()
            )
        }
        val distanceThreshold = Utils.dpiTopixel(mContext, FILTER_TOUCH_EVENT_DISTANCE.toFloat())
        val timeThreshold: Long = 500
        var checkTime = false
        // Within 500 ms of the press, a single finger in finger-pen mode outside MOVE does not
        // pan; only the last point is tracked.
        if (timeDistance < FILTER_TOUCH_EVENT_TIME) {
            if (mode != Mode.MOVE && isEnableFingerPen
                && e.pointerCount == 1
            ) {
                checkTime = true
            }
            if (checkTime) {
                mPointLastx = e.getX()
                mPointLasty = e.getY()
                return false
            }
        } else {
            if (!isEnableFingerPen) {
                checkTime = false
            }
        }
        checkTime = false

        if (pointerCount > mMoveFingerCount) {
            mMoveFingerCount = pointerCount
        }

        // With scaling on and finger-pen off, two fingers landing within 500 ms of the press while
        // still within 40 dp of it do not pan yet.
        if (!isEnableFingerPen && isEnableScale) {
            //过快的双指有可能是误操作，放弃它
            if ((pointerCount > 1) && (timeDistance < timeThreshold) &&
                (downDistance < distanceThreshold)
            ) {
                return false
            }
        }
        // Hold time before a single finger pans in nc status: 240 ms by default.
        var minTime = checkMoveTime * 2
        //单指移动时，累计平均触屏大小
        if (e.isFinger() && e.pointerCount == 1 && (timeDistance > 80) && status == Status.move) {
            val size = e.getSize()
            val press = e.getPressure()
            val minSizeDiff = abs(size - touchDownSize)
            val minPressDiff = abs(press - touchDownPressure)
            val min = 0.0001
            // Readings of exactly 0 or 1 are not averaged, and size is preferred over pressure
            // when both are usable.
            val usePointSize = !Utils.isZero(size) && !Utils.isOneFloat(size)
            val usePointPressure = !Utils.isZero(press) && !Utils.isOneFloat(press)
            if ((minSizeDiff > min || minPressDiff > min || size > 0f || press > 0f)
            ) {
                if (usePointSize) {
                    usePressure = false
                    totalTouchSize += e.getSize()
                    averageTouchCount++
                    averageTouchSize = totalTouchSize / averageTouchCount
                } else if (usePointPressure) {
                    usePressure = true
                    totalTouchSize += e.getPressure()
                    averageTouchCount++
                    averageTouchSize = totalTouchSize / averageTouchCount
                }
            }
            // After more than 50 samples, the average is saved to the note once.
            val maxAtCount: Long = 50
            if (!writeAverageTouchSize && averageTouchCount > maxAtCount) {
                writeAverageTouchSize = true
                dbg("write average touch size: $averageTouchSize")
                panelManager.noteUserData
                    .averageTouchSize = averageTouchSize
                panelManager.noteUserData
                    .averageTouchType = if (usePressure) 1 else 0
            }
        }

        // Under 300 ms: phones pan after 10 ms. Pads with enough history use 10 ms for a finger,
        // 60 ms for a contact under twice the average, 360 ms above 2.5 times it, and 300 ms for a
        // reading of exactly 1 when the average is not 1. Finger-pen divides the time by 4, so 240
        // becomes 60.
        if ((timeDistance < 300)) {
            if (!Utils.isPadSize(mContext)) {//在手机上不考虑误操作的情况
                minTime = 10
            } else if (((hasSaveAverageTouchSize) || averageTouchCount > minAverageTouchCount)
                && (timeDistance > 10)
            ) {
                val currentTouchSize = maxTouchValue()
                if ((isNotHandBack)) {
                    minTime = 10
                } else if (currentTouchSize < averageTouchSize * 2) {
                    minTime = checkMoveTime / 2
                } else if (currentTouchSize > averageTouchSize * 2.5f) {
                    minTime = checkMoveTime * 3
                } else if (currentTouchSize > averageTouchSize * 3) {
                    minTime = 300
                } else if (Utils.isFloatEqual(currentTouchSize, 1f) && !Utils.isFloatEqual(
                        averageTouchSize, 1f
                    )
                ) {
                    minTime = 300
                }
            }
        }

        if (panelManager.isEnableFingerPen()) {
            //手指可当笔时，放宽移动的时间限制
            minTime /= 4
        }

        // Panning starts when no operation is running and one of these holds: two or more fingers,
        // MOVE mode, a pan already running, or a single finger in nc held past minTime (or
        // trusted).
        if (!isOperating && (status == Status.nc || status == Status.move ||
                    (action == PanelEvent.ACTION_POINTER_DOWN && status == Status.zoom) ||
                    (status == Status.selection &&
                            panelManager.selectionManager.selectAction.hasSelected()))
            && ((pointerCount >= 2) || (mode == Mode.MOVE) || (status == Status.move) ||
                    ((status == Status.nc) && (timeDistance > minTime || sureHumanTouch)))
        ) {
            // On pads, three or more fingers keep panning once a pan runs, but not when they land
            // quickly far from the press.
            if (PaintView.isPad() && pointerCount > 2) {
                if (status == Status.move) {
                    return true
                }
                if (timeDistance < timeThreshold && downDistance > distanceThreshold) {
                    //3指快速按下且离按下点较远时，不执行移动
                    return false
                }
            }
            // Panning in selection status releases the selected item.
            if (status == Status.selection) {
                panelManager.handleSelectedRelease(null)
            }
            val eraseMaterialAction = eraseMaterialAction
            if (status == Status.erase_material &&
                eraseMaterialAction != null
            ) {
                run {
                    val eraseMaterial = eraseMaterialAction.erase
                    if (eraseMaterial != null) {
                        panelManager.materialManager.removeMaterial(eraseMaterial)
                    }
                }
            }
            var motionInit = false
            if ((status != Status.erase) && (status != Status.paint)) {
                //正在写的状态中，不切换到move状态
                if (status != Status.move && !e.isUp) {
                    // Entering the pan prepares fixed drawing. With two fingers on a selected
                    // material, the event is sent to onTouch again, marked as a move of that
                    // material.
                    panelManager.initFixedDraw()
                    if (panelManager.isSupportMultiFingerMoveImage() && pointerCount == 2) {
                        panelManager.isDrawSelector = false
                        if (panelManager.handleCheckFirstSelected(e.getX(0), e.getY(0), e.getX(1), e.getY(1))) {
                            //把 move 的特征写进事件
                            e.source = -1
                            mSmartMove = true
                            panelManager.isDrawSelector = false
                            onTouch(e)
                            return true
                        }
                    }
                    // setFingerMotion gets its own copy of the event.
                    panelManager.setFingerMotion(
                        true, PanelEvent.obtain(e)
                    )
                    motionInit = true
                }
                // Zoom status returns after this preparation, and an up continues only if a pan
                // was running.
                if (status == Status.zoom) {
                    return false
                }
                if (e.isUp) {
                    if (status != Status.move) {
                        return false
                    }
                }
                setStatus(Status.move)
                var x = 0f
                var y = 0f
                if (PanelManager.isDownEvent(action)) {
                }
                var i = 0
                // Only the pointer with id 0, or the only pointer, drives the pan; this relies on
                // the ids rebased in pointerEvent2PanelEvent.
                while (i < pointerCount) {
                    if ((e.getPointerId(i).value == 0L) || (pointerCount == 1)) {
                        x = e.getX(i)
                        y = e.getY(i)
                        var offsetX = x - mPointLastx
                        var offsetY = y - mPointLasty
                        mPointLastx = x
                        mPointLasty = y
                        if (timeDistance <= FILTER_TOUCH_EVENT_TIME) {
                        }
                        // Axis lock: until the drag clearly follows an axis, only the swipe axis
                        // moves.
                        if (!(letOffsetGo)) {
                            // 第一移动时，判断一下是否为水平或垂直移动，如果不是就不移动
                            if (currentDownEvent != null) {
                                val downOffsetX = x - currentDownEvent!!.getX()
                                val downOffsetY = y - currentDownEvent!!.getY()
                                var compareOffsetX = abs(downOffsetX)
                                var currentThreshHold = minOffsetX
                                var compareOffsetY = downOffsetY
                                if (!(panelManager.actualSwipeVertical())) {
                                    compareOffsetY = abs(downOffsetY)
                                }

                                val compareOffsetAbsY = abs(compareOffsetY)
                                // Example with minOffsetX 20: dy 60 and dx 10 is mostly vertical,
                                // so the threshold becomes 46, and since 60 > 46 it becomes 66.
                                if ((compareOffsetAbsY / 2 > abs(compareOffsetX))) {
                                    currentThreshHold = minOffsetX * 2.3f
                                    if ((compareOffsetAbsY > currentThreshHold)) {
                                        currentThreshHold += minOffsetX
                                    }
                                } else if ((compareOffsetAbsY < minOffsetX) &&
                                    (compareOffsetAbsY / 3.5f > abs(compareOffsetX))
                                ) {
                                    currentThreshHold = minOffsetX * 1.5f
                                }
                                // Horizontal swipe layout in fixed pages: a clear vertical drag
                                // unlocks both axes, as does one that can scroll a tall page
                                // toward its hidden edge; anything else drops the vertical step.
                                if (!(panelManager.actualSwipeVertical())) {
                                    if (panelManager.isFixedPageMode && compareOffsetY < currentThreshHold) {
                                        compareOffsetX = abs(compareOffsetX)
                                        val page = panelManager.currentPage
                                        val pageHeight = panelManager.getFixedPageHeight(
                                            panelManager.getDocument(page), page, currentPageIndex
                                        )
                                        val pageWidth = panelManager
                                            .getFixedPageWidth(panelManager.getDocument(page), page, currentPageIndex)

                                        val pageImageHeight =
                                            panelManager.toScreenWidth(pageHeight)
                                        val pageImageWidth =
                                            panelManager.toScreenWidth(pageWidth)
                                        if ((compareOffsetY > currentThreshHold) && compareOffsetY > 5 &&
                                            (compareOffsetY / 2 > compareOffsetX)
                                        ) {
                                            letOffsetGo = true
                                        } else if (pageImageHeight - 2 > panelManager.height && compareOffsetY > 5.0f &&
                                            compareOffsetY / 2 > compareOffsetX
                                        ) {
                                            val pageTopPosY =
                                                panelManager.toScreenPosY(0f)
                                            val pageBottomPosY =
                                                panelManager.toScreenPosY(pageHeight)
                                            //加些条件，防止松开时还是往一个方向移动
                                            if ((pageTopPosY < 0f) && downOffsetY > 3.0f) {
                                                //页面顶部移出可视界面外
                                                letOffsetGo = true
                                            }
                                            if ((pageBottomPosY > panelManager.height) && downOffsetY < -3.0f) {
                                                //页面底部移出可视界面外
                                                letOffsetGo = true
                                            }
                                        } else {
                                            offsetY = 0f
                                        }
                                    } else {
                                        letOffsetGo = true
                                    }
                                } else {
                                    // Vertical swipe layout: the same with the axes swapped. The
                                    // cross-axis threshold is 5 dp when offsetThreshold is about
                                    // 1, and half the current threshold otherwise.
                                    if (panelManager.isFixedPageMode && compareOffsetX < currentThreshHold) {
                                        compareOffsetY = abs(compareOffsetY)
                                        val page = panelManager.currentPage
                                        val pageWidth = panelManager
                                            .getFixedPageWidth(panelManager.getDocument(page), page, currentPageIndex)

                                        val pageImageWidth =
                                            panelManager.toScreenWidth(pageWidth)
                                        if ((compareOffsetX > currentThreshHold) && compareOffsetX > 5 &&
                                            (compareOffsetX / 2 > compareOffsetY)
                                        ) {
                                            letOffsetGo = true
                                        } else if (pageImageWidth - Utils.dpiTopixel(panelManager.context, 5f) > panelManager.width && compareOffsetX > 5.0f &&
                                            compareOffsetX / 2 > compareOffsetY
                                        ) {
                                            val pageTopPosX =
                                                panelManager.toScreenPosX(0f)
                                            val pageBottomPosX =
                                                panelManager.toScreenPosX(pageWidth)
                                            //加些条件，防止松开时还是往一个方向移动
                                            currentThreshHold = if ((panelManager.offsetThreshold > 0.99)) {
                                                Utils.dpiTopixel(panelManager.context, 5f)
                                            } else {
                                                currentThreshHold / 2
                                            }
                                            if ((pageTopPosX < 0f) && downOffsetX > 3.0f &&
                                                compareOffsetX > currentThreshHold
                                            ) {
                                                //页面左边移出可视界面外
                                                letOffsetGo = true
                                            }
                                            if ((pageBottomPosX > panelManager.width) && downOffsetX < -3.0f &&
                                                compareOffsetX > currentThreshHold
                                            ) {
                                                //页面右边移出可视界面外
                                                letOffsetGo = true
                                            }
                                        } else {
                                            offsetX = 0f
                                        }
                                    } else {
                                        letOffsetGo = true
                                    }
                                }
                            }
                        }
                        // A tool that is neither a finger nor unknown stops here without panning,
                        // unless stylus panning, MOVE mode or read-only applies.
                        val toolType = e.getToolType(e.actionIndex)
                        if (!stylusMove && mode != Mode.MOVE &&
                            !panelManager.isOnlyRead() &&
                            (PanelEvent.TOOL_TYPE_FINGER != toolType) && (PanelEvent.TOOL_TYPE_UNKNOWN != toolType)
                        ) {
                            //非手指触摸时不移动屏幕
                            return false
                        }

                        // Skipped only for an up that left the view where it started.
                        if ((!(downShapeMatrix.mathEquals(shapeMatrix))) ||
                            !PanelManager.isUpEvent(action)
                        ) {
                            // 40 dp is the step limit during the first 50 ms.
                            var realMoveDistance = false
                            if (timeDistance < 50) {//按下后很短时间内，跳动过大的移动不处理
                                val dd = Utils.pointDistance(offsetX, offsetY)
                                if (dd < Utils.dpiTopixel(panelManager.context, 40f)) {
                                    realMoveDistance = true
                                }
                            } else {
                                realMoveDistance = true
                            }
                            if (realMoveDistance) {
                                // Offsets are passed negated to offsetRelative.
                                if (letOffsetGo) {
                                    panelManager.offsetRelative(-offsetX, -offsetY)
                                } else {
                                    if (panelManager.actualSwipeVertical()) {
                                        panelManager.offsetRelative(0f, -offsetY)
                                    } else {
                                        panelManager.offsetRelative(-offsetX, 0f)
                                    }
                                }
                            }
                        }

                        // Up of a pan: slow-draw devices set busy while the screen is redrawn, and
                        // a multi-finger pan that changed the scale reports it.
                        if (PanelManager.isUpEvent(action)) {
                            if (panelManager.isSlowDraw()) {
                                isBusy = true
                            }
                            if (panelManager.isInNetPaint()) {
                                panelManager.doDrawScreen(null, true)
                            }
                            panelManager.stopReDrawBitmap()
                            isBusy = false
                            if ((mMoveFingerCount > 1) &&
                                (timeDistance > FILTER_TOUCH_EVENT_TIME || isEnableFingerPen)
                            ) {
                                if ((!Utils.isFloatEqual(downShapeMatrix.scaleX, scale))) {
                                    panelManager.handleOnScaleChanged()
                                }
                            }
                        } else {
                            // A redraw is posted when the pan began, moved more than 0.01 px, or
                            // on a down.
                            if (motionInit || hypot(
                                    offsetX.toDouble(), offsetY.toDouble()
                                ) > 0.01 || action == PanelEvent.ACTION_DOWN
                            ) {
                                panelManager.postReDraw(!((action == PanelEvent.ACTION_UP)))
                            }

                            if (!(isEnableScale) && PanelManager.isUpEvent(action)) {
                                if ((!Utils.isFloatEqual(downShapeMatrix.scaleX, scale))) {
                                    panelManager.handleOnScaleChanged()
                                }
                            }
                        }
                        break
                    }
                    i++
                }
                return true
            }
            return true
        } else {
            // A single finger still idle 90 to 130 ms after the press starts fixed drawing and a
            // rebuild.
            if ((timeDistance > 90) && (timeDistance < 130) &&
                !isOperating && (status == Status.nc) && pointerCount == 1
            ) {
                panelManager.initFixedDraw()
                panelManager.startRebuild()
            }
        }
        // The end of a pan is reported with action code 10 and the shape matrix.
        if ((status == Status.move)) {
            if (PanelManager.isUpEvent(action)) {
                val m = shapeMatrix
                handleEventListener(10, null, m)
            }
        }
        return false
    }

    val shapeMatrix: ShapeMatrix
        get() = panelManager.shapeMatrix

    fun handleEventListener(action: Int, materials: List<Storeable>?, `object`: Any?) {
        panelManager.handleEventListener(action, materials, `object`)
    }



    /**
     * Paint status: a hidden layer blocks drawing. Downs, ups and pointer changes reach the pen
     * action with the step distance reset; moves reach it with the step measured.
     */
    private fun handlePaintEvent(e: PanelEvent):Boolean{
        if(panelManager.currentPage?.getCurrentLayer()?.show == false && !panelManager.usingLaserPen()){
            if(e.isUp){
                ToastUtils.showToast(panelManager.context, "R.string.layer_hide")
            }
            return false
        }
        val action = e.actionMasked
        val pointerCount: Int = e.pointerCount
        // Multi-finger painting lengthens the operating delay that clearPaintStatus uses.
        if (pointerCount > 1) {
            panelManager.mOperatingDelay = PanelManager.LONG_OPERATING_DELAY.toLong()
        }
        if (PanelManager.isDownEvent(action)) {
            PaintView.doTouch(
                0f,
                0f,
                action,
                0
            )
        }
        var dx = -1f
        var dy = -1f
        var dis = 10000f
        if (PanelManager.isDownEvent(action) || PanelManager.isUpEvent(action)
            || action == PanelEvent.ACTION_POINTER_DOWN || action == PanelEvent.ACTION_POINTER_UP
        ) {
            penAction.onTouch(panelManager, e) //多指触摸了，或者松开，结束单指触摸
            lastDistance = 10000f
        } else {
            dx = e.x - mPointLastx
            dy = e.y - mPointLasty
            dis = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
            mPointLastx = e.x
            mPointLasty = e.y
            lastDistance = dis
            penAction.onTouch(panelManager, e)
        }
        mPointLasty = e.y
        mPointLastx = e.x
        handleAutoShape(e)
        return false
    }

    private fun handleAutoShape(e: PanelEvent) {

    }

    /**
     * Insert space. The down draws a guide line and collects every material whose selection rect
     * starts below (INSERT_SPACE) or to the right of the press. Moves shift them by the distance
     * from the press. The up applies the shift in the background and records a MoveAndZoomAction.
     */
    private fun handleInsertSpace(e:PanelEvent):Boolean{
        //需要移动和平移画线
        val page = panelManager.currentPage?:return false
        val color = page.backgroundGridColor()
        val mPaint = Paint()
        mPaint.color = color.getColor()
        // Any other mode that reaches this method works horizontally.
        val vertical = panelManager.mode === Mode.INSERT_SPACE
        var sm:ShapeMatrix
        if(e.isDown){
            insertSpaceList.clear()
            panelManager.materialRender.quickRender = true
            panelManager.initFixedDraw()
            //按下的时候，找到要移动的列表
            insertSpaceStartY = panelManager.toImagePosY(e.y)
            insertSpaceStartX = panelManager.toImagePosX(e.x)
            if (vertical) {
                panelManager.materials.forEach {
                    if(it.selectionRect().top > insertSpaceStartY){
                        insertSpaceList.add(it)
                    }
                }
            }else{
                panelManager.materials.forEach {
                    if(it.selectionRect().left > insertSpaceStartX){
                        insertSpaceList.add(it)
                    }
                }
            }
            panelManager.mWorkingCanvas?.apply {
                clean()
                if(vertical){
                    drawLine(0f, e.y,panelManager.width.toFloat(),e.y,mPaint)
                }else{
                    drawLine(e.x, 0f,e.x,panelManager.height.toFloat(),mPaint)
                }
            }
            panelManager.drawScreen()
            return true
        }else{
            // The offset is measured from the press, not from the previous event.
            sm = ShapeMatrix()
            if(vertical){
                sm.offsetY = panelManager.toImagePosY(e.y) - insertSpaceStartY
            }else{
                sm.offsetX = panelManager.toImagePosX(e.x) - insertSpaceStartX
            }
        }
        if(!e.isUp) {
            insertSpaceList.forEach {
                it.transform(sm)
            }
            //线也要同步移动
            panelManager.mWorkingCanvas?.apply {
                clean()
                if(vertical){
                    drawLine(0f, e.y,panelManager.width.toFloat(),e.y,mPaint)
                }else{
                    drawLine(e.x, 0f,e.x,panelManager.height.toFloat(),mPaint)
                }
            }

            if (insertSpaceList.isNotEmpty()) {
                panelManager.reDraw()
            }
            panelManager.drawScreen()
        }

        // busy stays set until the background work ends, even if it fails, so onTouch refuses
        // events meanwhile.
        if(e.isUp && insertSpaceList.isNotEmpty()){
            panelManager.busy = true
            panelManager.materialRender.quickRender = false
            Utils.runInNewThread {
                try {
                    insertSpaceList.forEach {
                        it.doTransform(sm)
                    }
                    val action = MoveAndZoomAction(panelManager)
                    action.materials.addAll(insertSpaceList)
                    action.setShapeMatrix(sm)
                    panelManager.addAction(panelManager.currentPage, action)
                    panelManager.releaseWorkingCanvas()
                    reDraw()
                } finally {
                    panelManager.busy = false
                }
            }
        }

        return true
    }

    /**
     * Each press gets a fresh EraseAction. The up resets PaintView's canvas and re-arms the
     * hand-erase clear timer.
     */
    private fun handleEraseSize(e: PanelEvent):Boolean{
        val action = e.actionMasked
        if (panelManager.mEraseAction == null || PanelManager.isDownEvent(action)) {
            panelManager.mEraseAction = EraseAction()
        }
        Action.onTouch(panelManager.mEraseAction, panelManager, e)
        mPointLastx = e.x
        mPointLasty = e.y

        if (PanelManager.isUpEvent(action)) {
            PenAction.resetCanvas() //PaintView重置画布
            mHandler.removeMessages(ManagerHandler.MSG_CLEAR_HAND_ERASE)
            mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_CLEAR_HAND_ERASE, PanelManager.TIME_CLEAR_HAND_ERASE)
        }
        return false
    }

    /**
     * Each ACTION_DOWN gets a fresh action. After 300 ms isOperating is set, which keeps
     * handleMoveEvent from panning.
     */
    private fun handleEraseMaterial(e:PanelEvent):Boolean{
        val action = e.actionMasked
        if (eraseMaterialAction == null || action == PanelEvent.ACTION_DOWN) {
            eraseMaterialAction = EraseMaterialAction()
        }
        if(e.eventTime - e.downTime > 300L){
            isOperating = true
        }
        eraseMaterialAction!!.onTouch(panelManager, e)
        if (panelManager.isTransparentBackground()) {
            reDraw() //背景透明的情况,需要没次都擦除。
        }
        // The up clears operating, redraws and drops the action.
        if (PanelManager.isUpEvent(action)) {
            isOperating = false
            PaintView.doTouch(0f, 0f, PanelEvent.ACTION_UP, 0)
            reDraw()
            PenAction.resetCanvas()
            eraseMaterialAction = null
        }
        return false
    }

    fun reDraw(){
        panelManager.reDraw()
    }

    /**
     * Kept in panelManager, so every reader shares the same action.
     */
    var eraseMaterialAction:EraseMaterialAction?
        get() = panelManager.mEraseMaterialAction
        set(value) {
            panelManager.mEraseMaterialAction = value
        }

    /**
     * Runs when the long-press timer fires for the press event. It tries mind-map handling, then
     * the long-press listener, then document or area selection.
     */
    fun handleLongPressed(e : PanelEvent?){
        dbg("handleLongPressed: ${e?.actionMasked}, ${e?.pointerCount}")
        e?:return
        if(panelManager.isHandleLongPressedForTouchMind){
            handleLongPressForTouchMind(e)
            return
        }
        mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
        if (panelManager.isSupportLongPressedSelected() && !mDoubleTap) {
            val status = status
            var handle = false
            // A finger on a selectable material, with fingerLongPressed on, selects it first.
            handle =
                e.isFinger() && panelManager.noteUserData.fingerLongPressed && panelManager.handleCheckFirstSelected(
                    e.x,
                    e.y
                )
            if (!handle && panelManager.mOnLongPressedListener != null) {
                // isOperating is cleared before the listener runs, and restored if the listener
                // declines.
                val operating = isOperating
                isOperating = false //支持长按事件响应，先设置设置再触发长按
                if (panelManager.mOnLongPressedListener?.onLongPressed(e) == true) {
                    PaintView.touchUp() //触发长按 后续不处理事件。要在上面设置isOperating
                    mLongPressed = true
                    if (penAction != null) {
                        penAction!!.releasePens(panelManager, false)
                    }
                    if (PaintView.isAccelerate()) {
                    	val width = panelManager.getPenWidth()
                        val x = e.x
                        val y = e.y
                        Rect(x - width, y - width, x + width, y + width)
                    }
                } else {
                    isOperating = operating
                }
            }
            //长按弹出菜单 或者 笔模式，手指长按选择
            var checkDocumentSelect = (status !== Status.zoom_move_selector)
                    && (panelManager.mode === Mode.SELECTION || panelManager.noteUserData.isLongPressMenu())
                    && !inMoveAnimation
                    && !panelManager.isPenModeAndFingerTouch(mCurrentEvent)
            // Selection is offered in SELECTION mode or with the long-press menu, or for fingers
            // with fingerLongPressed on when finger-pen is off.
            if(!checkDocumentSelect && !panelManager.isEnableFingerPen()){
                checkDocumentSelect = (e.isFinger() && panelManager.noteUserData.fingerLongPressed)
            }
            //判断是否文档选择
            if (!handle && checkDocumentSelect) {
                if (panelManager.isDocumentNote) {
                    val oldAction = panelManager.documentSelectAction
                    // A document selection still in use is left alone; an idle one is released and
                    // its area redrawn.
                    if (oldAction?.handling() != true) {
                        if (oldAction != null) {
                            oldAction.release()
                            panelManager.reDrawWidthPadding(oldAction.documentSelector.rectWithSelector(panelManager.shapeMatrix))
                            panelManager.releaseWorkingCanvas()
                            panelManager.drawScreen()
                        }
                        val action = DocumentSelectAction(panelManager)
                        // The long-press event is copied as a fresh Press at the current time to
                        // start the selection.
                        PanelEvent.obtain(e)?.apply{
                            type = PointerEventType.Press
                            downTime = Utils.currentTime()
                            eventTime = downTime
                            if(action.onTouch(panelManager, this)){
                                panelManager.documentSelectAction = action
                                panelManager.isOperating = false
                                panelManager.setStatus(Status.doc_select)
                                panelManager.setAllPanelMode(Mode.SELECTION)
                                handle = true
                            }
                        }
                    }
                }
                //看看能否处理区域选中,已经选中的图片先处理，区域选中后处理
                if (!handle) {
                    // Otherwise an area selection is started at the point, replacing any existing
                    // one.
                    panelManager.handleSelectedMenu(e.x, e.y)
                    if (panelManager.areaSelectAction != null) {
                        panelManager.areaSelectAction?.release()
                    }
                    val areaAction = AreaSelectAction(panelManager)
                    panelManager.areaSelectAction = areaAction
                        PanelEvent.obtain(e)?.apply {
                            type = PointerEventType.Press
                            downTime = Utils.currentTime()
                            eventTime = downTime
                            areaAction.onTouch(panelManager, this )
                            panelManager.isOperating = false
                            panelManager.setStatus(Status.area_select)
                            panelManager.setAllPanelMode(Mode.SELECTION)
                            val imagex = panelManager.toImagePosX(e.x)
                            val imagey = panelManager.toImagePosY(e.y)
                            panelManager.reDrawWidthPadding(
                                Rect().setWithCenter(imagex, imagey, 20f, 20f)
                            )
                        }

                }
            }
        }
    }

    /**
     * Passes the event on a down, or when clickEvent is −1 or above 99. Returns whether the select
     * action handled it.
     */
    private fun handleSelect(e: PanelEvent, justCheck: Boolean = false): Boolean{
        val mSelectAction = panelManager.selectionManager.selectAction
        if((PanelManager.isDownEvent(e.actionMasked) || mSelectAction.clickEvent == -1 ||
                    mSelectAction.clickEvent > 99) && mSelectAction.handleTouch(panelManager, e, justCheck)){
            return true
        }else{
            return false
        }
    }

    private fun handleDrawShapeEvent(e: PanelEvent){
        val action = e.actionMasked
        if (panelManager.isDrawShapeMode()) {
            val show =
                panelManager.currentPage != null && panelManager.currentPage?.getCurrentLayer() != null && panelManager.currentPage?.getCurrentLayer()?.show == true
            if (!show) //当前图层没显示，就不画
            {
                if(e.isDown){
                    ToastUtils.showToast(panelManager.context, "R.string.layer_hide")
                }
                return
            }
            // A new polygon action per press, typed by subMode.
            if (panelManager.mPolygonAction == null //创建一次后上次未释放就不会再创建
                || PanelManager.isDownEvent(action)
            ) {
                panelManager.mPolygonAction = PolygonAction()
            }
            panelManager.mPolygonAction?.type = panelManager.subMode
        }
        if (status === Status.draw_shape) {
            panelManager.mPolygonAction?.onTouch(panelManager, e)
        }
    }

    /**
     * True for devices whose name contains a fixed marker; their contact size is halved.
     */
    private fun needSizeDouble(event: PanelEvent): Boolean {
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

    /**
     * The flag itself lives in panelManager; the properties below hold no state of their own and
     * read or write panelManager.
     */
    var isOperating: Boolean
        get() = panelManager.isOperating
        set(o) {
            panelManager.isOperating = o
        }

    val penAction: PenAction
        get() = panelManager.getPenAction()

    fun setStatus(status: Status, force: Boolean = false) {
        panelManager.setStatus(status, force)

    }

    fun drawScreen() {
        panelManager.drawScreen()
    }

    val isEnableFingerPen: Boolean
        get() = panelManager.isEnableFingerPen()

    val scale: Float
        get() = panelManager.scale

    var isBusy: Boolean
        get() = panelManager.busy
        set(busy) {
            panelManager.busy = busy
        }

    val isEnableScale: Boolean
        get() = panelManager.isEnableScale()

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

    /**
     * Ends auto-shape suppression and pressure erasing.
     */
    fun releaseStatus() {
        mCancelAutoShape = false
        pressureErasing = false
    }

    val materials: MutableList<Material>
        get() = panelManager.materials

    val isContinuousFixedPages: Boolean
        get() = panelManager.isContinuousFixedPages()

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
        get() = panelManager.getCurrentPageIndex()

    /**
     * Page where the gesture began, kept in panelManager.
     */
    var downPageIndex: Int
        get() = panelManager.getDownPageIndex()
        set(value) {
            panelManager.setDownPageIndex(value)
        }

    var touchDownPage: Int
        get() = panelManager.getTouchDownPage()
        set(value) {
            panelManager.setTouchDownPage(value)
        }

    var isPressureErasing: Boolean
        get() = pressureErasing
        set(p) {
            pressureErasing = p
        }

    /**
     * Picks the status for a new touch from the mode; read-only notes always pan.
     */
    fun setStatusByMode(event: PanelEvent) {
        if (panelManager.isOnlyRead()) {
            panelManager.initFixedDraw()
            setStatus(Status.move)
            return
        }

        val penModeAndFingerTouch = panelManager.isPenModeAndFingerTouch(event)
        val action = event.actionMasked

        when (mode) {
            Mode.PAINT -> {
                if (!isCancelMove()) {
                    // In PAINT mode, a single finger still moving 200 ms after the press pans when
                    // finger-pen is off.
                    if (maxTouchPoint <= 1 && status != Status.zoom && action == PanelEvent.ACTION_MOVE && event.eventTime - event.downTime > 200) {
                        if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                            panelManager.initFixedDraw()
                            setStatus(Status.move)
                        }
                    }
                }
            }
            // Insert space works for any tool when finger-pen is on; otherwise it does not start
            // for a pen-mode finger.
            Mode.INSERT_SPACE, Mode.INSERT_COLUMN_SPACE -> {
                if (panelManager.isEnableFingerPen()) {
                    setStatus(Status.insert_space)
                } else if (!panelManager.isPenModeAndFingerTouch(event)) {
                    setStatus(Status.insert_space)
                }
            }
            Mode.ERASE_SIZE -> {

                // A pen, or a finger in finger-pen mode, erases with a size that depends on the
                // note type; a plain finger pans on down.
                if (!penModeAndFingerTouch) {
                    setStatus(Status.erase_size)
                    if (panelManager.cardsDependenceWidth) {
                        EraseAction.resetFloatSize()
                    } else if (panelManager.dependenceWidth) {
                        EraseAction.resetFloatNoteSize()
                    } else {
                        EraseAction.resetSize()
                    }
                } else if (!isEnableFingerPen && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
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
                // With finger-pen on, whichever kind of selection already exists resumes.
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
                    // On down, excerpting a flashcard starts a new area selection; otherwise a
                    // press inside the selection keeps it moving.
                    if (event.actionMasked == PanelEvent.ACTION_DOWN) {
                        if (mode == Mode.EXCERPT_FLASHCARD) {
                            panelManager.areaSelectAction?.release()
                            val areaAction = AreaSelectAction(panelManager)
                            panelManager.areaSelectAction = areaAction
                        } else {
                            panelManager.setKeepMoveSelected(false)
                            selectedRect.set(panelManager.selectionManager.selectedRect)
                            panelManager.rectToScreenPos(selectedRect)
                            if (selectedRect.contains(event.x, event.y)) {
                                panelManager.setKeepMoveSelected(true)
                            }
                        }
                    }
                    // Selection continues for the selection statuses, for a stylus, or for a kept
                    // move.
                    if (status == Status.doc_select || status == Status.area_select || event.isStylus() || panelManager.isKeepMoveSelected()) {
                        if (panelManager.documentSelectAction != null) {
                            setStatus(Status.doc_select)
                        } else if (panelManager.areaSelectAction != null) {
                            setStatus(Status.area_select)
                        } else {
                            setStatus(Status.selection)
                        }
                        return
                    }
                    // A finger down while an area or text is selected does nothing more.
                    if (event.isDown) {
                        if (panelManager.hasSelectedArea() || panelManager.hasSelectedDocumentText()) {
                            return
                        }
                    }
                    // Otherwise the finger pans.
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

    /**
     * Pressure at the press, or 1 when no press has been recorded.
     */
    val lastEventPressure: Float
        get() = currentDownEvent?.pressure ?: 1f
}
