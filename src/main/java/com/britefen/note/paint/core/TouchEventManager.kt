package com.britefen.note.paint.core

import androidx.compose.ui.input.pointer.PointerEvent
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.input.pointer.util.VelocityTracker
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.Utils
import com.obtenor.paint.core.PluginResult
import kotlin.math.hypot

class TouchEventManager(val panelManager: PanelManager) {

    /**
     * Companion state is shared by every TouchEventManager instance.
     */
    companion object{
        private val debug_touch = true

        /**
         * 50 * 10 = 500. FILTER_TOUCH_EVENT_TIME starts at this value.
         */
        private var BASE_FILTER_TOUCH_EVENT_TIME = 50 * 10
        private var FILTER_TOUCH_EVENT_TIME = BASE_FILTER_TOUCH_EVENT_TIME
        private val FILTER_TOUCH_EVENT_DISTANCE = 40
        private var averageTouchSize: Float = 0.0f
        private var averageMaxFactor: Float = 1.6f

        private var averageTouchCount = 0L
        private val minAverageTouchCount = 20
        private var totalTouchSize = 0.0f

    }

    var pointerCount=0

    /**
     * Returns true only when the event was converted and passed to panelManager. Dropped events
     * return false.
     */
    fun onPanelManagerTouch(pointerEvent: PointerEvent):Boolean{
        val type = pointerEvent.type
        if(type == PointerEventType.Enter){
            // block hover enter
            return false
        }
        // && binds tighter than ||, so Scroll is always dropped, while Move is dropped only when
        // no pointer is down. This filters hover moves between gestures.
        if(pointerCount == 0 && type == PointerEventType.Move
            || type == PointerEventType.Scroll
            ){
            return false
        }
        val event= pointerEvent2PanelEvent(pointerEvent)
        // Resetting to 0 on up makes the Move check above drop hover moves until the next press.
        if(event.isUp()){
            pointerCount = 0
        }else{
            pointerCount = event.pointerCount
        }
        panelManager.onTouch(event)
        return true
    }

    var lastEvent: PanelEvent?=null

    fun pointerEvent2PanelEvent(
        event: PointerEvent
    ): PanelEvent {
        val re = PanelEvent()

        val motionRawEventType = event.type
        // Only a one-pointer Press starts a new gesture. A second finger pressing keeps the
        // existing downTime, so eventTime - downTime measures from the first contact.
        if(event.changes.size == 1
            && motionRawEventType == PointerEventType.Press
        ){
            // a new single-pointer press starts a new gesture
            lastEvent = null
        }
        // Every event in a gesture reuses the first event's downTime. Only the very first call, or
        // a call after a reset, stamps the current time.
        re.downTime = when(val last = lastEvent){
            null -> Utils.currentTime()
            else -> last.downTime
        }
        val downTime = re.downTime
        // One timestamp is read per call, so every TouchEvent in the batch shares it.
        val eventTime = Utils.currentTime()

        val type = motionRawEventType

        re.type = type
        val primary = event.changes.firstOrNull()
        // An event with no changes gets PointerType.Unknown.
        re.pointerType = if(primary != null) primary.type else PointerType.Unknown
        // This counts every change in the event, and each TouchEvent copies that count.
        val pointerCount = event.changes.size
        for (ox in event.changes) {
            val oe = TouchEvent()
            oe.eventTime = eventTime
            oe.downTime = downTime
            oe.id = ox.id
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
            var fingerSizeSimulatePen = -1f
            var action = event.actionMasked

            var pointCount = event.pointerCount

            mPointLastx = event.x
            mPointLasty = event.y
            // The size is read for the pointer at actionIndex, not always the first pointer.
            fingerSizeSimulatePen = event.getSize(event.actionIndex)

            // Each row is {size threshold, eraser width, eraser height}.
            var mSizes = PanelManager.ERASER_SIZES
            val inputDeviceError = event.device
            var deviceName = inputDeviceError?.name ?: ""


            // A size of 0 can only pass the check below for a row with a negative threshold.
            if (deviceName == "fts_ts2" || deviceName == "sec_touchscreen")
                fingerSizeSimulatePen = 0f


            // These names keep ERASER_SIZES and every other name gets ERASER_STD_SIZES. The table
            // that follows can still replace either.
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

            // This runs after the name checks, so a missing device overrides every table chosen
            // above.
            if(inputDeviceError == null) {
                mSizes = arrayOf(
                    floatArrayOf(200.016f, 140.0f, 210.0f),
                    floatArrayOf(200.807f, 75.0f, 112.0f)
                )
            }


            // Halving happens before the comparison, so a doubled-size report meets the same
            // thresholds.
            if(needSizeDouble(event)){
                fingerSizeSimulatePen /= 2.0f
            }

            // Rows are tried in order and the first row whose threshold is below the size wins, so
            // rows must run from largest threshold to smallest. With the two-row table above, a
            // size of 1.5 skips row 0 (1.5 is not above 2.016) and matches row 1, giving 75 x 112.
            for (i in mSizes.indices) {
                if (fingerSizeSimulatePen > mSizes[i][0]) {
                    mHandler.removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
                    mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)

                    // A first down sets the status with the extra flag and a later finger sets it
                    // without. Other actions only update the eraser size.
                    if (PanelManager.isDownEvent(action)) {
                        panelManager.setStatus(Status.erase_size, true)
                    } else if (action == PanelEvent.ACTION_POINTER_DOWN) {
                        panelManager.setStatus(Status.erase_size)
                    }
                    EraseAction.Companion.width = mSizes[i][1]
                    EraseAction.Companion.height = mSizes[i][2]
                    mHandEraseWidth = EraseAction.Companion.width
                    mHandEraseHeight = EraseAction.Companion.height

                    mInHandEraseMode = true
                    break
                }
            }

            //多点同时点击时，按擦除处理
            if (panelManager.status != Status.erase_size && pointCount > 2 && event.eventTime - event.downTime < 80) {
                var threold_1 = 10f
                var threold_2 = 100.0f
                var threold_3 = 0.0f
                // Bad touch loosens the closest-gap limit from 10 to 30 for three pointers and to
                // 35 for four or more.
                if (isBadTouch()) {
                    if (pointCount == 3) {
                        threold_1 = 30f
                    } else if (pointCount >= 4) {
                        threold_1 = 35f
                    }
                }
                // Every ordered pair is measured, so each distance is seen twice. threold_3 ends
                // as the largest gap.
                for (i in 0..<pointCount) {
                    for (ind in 0..<pointCount) {

                        if (i != ind) {
                            val h = hypot(
                                event.getX(i) - event.getX(ind),
                                event.getY(i) - event.getY(ind)
                            )
                            if (h > threold_3) {
                                threold_3 = h
                            } else if (h < threold_2) {
                                threold_2 = h
                            }
                        }
                    }
                }

                // With mPixelScale at 1, the limits are raw. For example, with three pointers and
                // no bad touch, the gap limit is 10 and the spread limit is 60.
                if (threold_2 < threold_1 * mPixelScale && threold_3 < 60 * mPixelScale) {
                    mHandler.removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
                    mHandler.removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)

                    // Grouped fingers get the last row, which is the smallest eraser in a table
                    // ordered as above.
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

    private var mFirstX = 0f
    private var mFirstY = 0f
    private val mWorkingMaterials: MutableList<Material> = ArrayList()
    var autoShapeCount = 0
    var hasSelectedBeforeDown = false
    private var mCheckEraseCount = 0
    private var moveDown = false
    private val SPEN_ACTION_BUTTON_DOWN = 211
    private val SPEN_ACTION_BUTTON_MOVE = 212
    private val SPEN_ACTION_BUTTON_UP = 213
    private var mLastPenSize = -1.0f
    private var mLastPenCount = 0
    private var mPenDownEvent: PanelEvent? = null
    private var mSecondTouchEvent: PanelEvent? = null
    private var mutliPointTap = true
    private var multiTapLast = 0
    private var lastHandleTap = false
    private val downPoints = arrayOfNulls<PointF>(10)
    private var minTouchSize = 0f
    private var maxTouchSize = 0f
    private var usePressure = false
    private var minTouchPressure = 0f
    private var maxTouchPressure = 0f
    private var sureHumanTouch = false
    private val edgeWidth by lazy { Utils.dpiTopixel(panelManager.context, 15.0f) }
    private var fakeTouch = false
    private var stylusMove = false
    private var isMovingBeforeTouchDown = false
    private val rms: MutableList<Material> = ArrayList()
    private var handlingMoveAiText = false
    private var moveTouchDownTime = 0L
    private var downTouchCount = 0
    private var touchEventCount = 0
    internal var moveAnimationTime = 0L
    private var delegateResultsBeforeOnTouch: MutableList<PluginResult> = ArrayList()
    private var quickMoveTime = 0
    private val checkMoveTime = 120
    private val touchMovePoints: MutableList<PointF> = ArrayList()
    private var mPreviousX = -1.0f
    private var mPreviousY = -1.0f
    private var cancelMove = false
    private var canDoubleClickForUndo = true
    private var maxTouchPoint = 0
    private var showFlag: Boolean = false
    private var lastInfiniteScale = 0.01f
    private val mBackupMaterials: MutableList<Material> = ArrayList()
    private var mNeedReDraw = false
    private var mSending = false
    private var mMoveFingerCount = 0
    private var mLastTime = 0L
    private var mHasPointUp = false
    private var lastTouchRatio = 0f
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
    private var mDoubleTap = false
    private var mElePenMove = false
    private var lastDx = 0f
    private var lastDy = 0f
    private var lastDistance = 10000.0f
    private var mBadTouch = true
    private var mLongPressed = false
    private var touchPoints: MutableList<PointF> = ArrayList()
    private var downShapeMatrix = ShapeMatrix()
    private var mLastEventTime = 0L
    private var mInHandEraseMode = false
    private var mHandEraseWidth = 0f
    private var mHandEraseHeight = 0f
    /**
     * Fixed at 1, so the distance limits in handleEraseSizeEvent are not scaled.
     */
    private val mPixelScale = 1
    private var mLastX = 0f
    private var mLastY = 0f
    private var letOffsetGo = false
    private var mSmartMove = false
    private var downIntervalTime = 100000L
    private var maxTwoPointsDistance = 0f
    private var currentDownEvent: PanelEvent? = null
    private var originalPanelEvent: PanelEvent? = null
    private var mCurrentEvent: PanelEvent? = null
    private var mCancelAutoShape = false
    private var mLastShapeX = 0f
    private var mLastShapeY = 0f
    private var mAutoShapeCount = 0
    private var DISTANCE_SHAPE_AUTO = 1.0f
    private var lockScaleHint = 0
    private var mLastUpTime = 0L
    private var mMinFlingVelocity: Int = 0
    private var mMaxFlingVelocity: Int = 0
    private var mVelocityTracker: VelocityTracker? = null
    private val TIME_PAINT_SHAPE_AUTO = 400
    private var pressureErasing = false
    private var downPressure = 1.0f
    private var ocrLastCancelNotes: MutableList<String> = ArrayList()
    private var ocrNeverForThisNote = false
    private var ocrLastNotePath = ""
    private val scaledMinimumFlingVelocity = 300
    private val scaledMaximumFlingVelocity = 300

}
