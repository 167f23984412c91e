package com.britefen.note.paint.core

import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.util.VelocityTracker
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.ArrowInfo
import com.britefen.note.paint.utils.DecelerateInterpolator
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.Interpolator
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import kotlin.math.abs
import kotlin.math.hypot

class TouchEventManager(private val panelManager: PanelManager) {
    private var mPointLastx = 0f
    private var mPointLasty = 0f
    var mCheckEraseCount = 0
    private var mLastPenSize = 0f
    private var mLastPenCount = 0
    private var mPenDownEvent: PanelEvent? = null
    private var mutliPointTap = false
    private var multiTapLast = 0
    private var lastHandleTap = false
    private var minTouchSize = 0f
    private var maxTouchSize = 0f
    private var minTouchPressure = 0f
    private var maxTouchPressure = 0f
    private var sureHumanTouch = false
    var fakeTouch = false
    var stylusMove = false
    var isMovingBeforeTouchDown = false
        private set
    private var handlingMoveAiText = false
    private var moveTouchDownTime = 0L
    private var downTouchCount = 0
    private var touchEventCount = 0
    internal var moveAnimationTime = 0L
    private var quickMoveTime = 0
    private val checkMoveTime: Int
    private val touchMovePoints: MutableList<PointF> = ArrayList()
    private var mPreviousX = 0f
    private var mPreviousY = 0f
    private var cancelMove = false
    private var maxTouchPoint = 0
    private var showFlag = false
    private var mLastTime = 0L
    private var mHasPointUp = false
    private var lineMoveCount = 0
    private var zeroMoveCount = 0
    private var mDoubleTap = false
    private var lastDistance = 0f
    private var mLongPressed = false
    private var touchPoints: MutableList<PointF> = ArrayList()
    private var downShapeMatrix: ShapeMatrix = ShapeMatrix()
    private var letOffsetGo = false
    private var downIntervalTime = 0L
    private var maxTwoPointsDistance = 0f
    private var currentDownEvent: PanelEvent? = null
    private var mCurrentEvent: PanelEvent? = null
    private var mCancelAutoShape = false
    private var mLastShapeX = 0f
    private var mLastShapeY = 0f
    private var mAutoShapeCount = 0
    private var DISTANCE_SHAPE_AUTO = 0f
    private var mLastUpTime = 0L
    private var mMinFlingVelocity = 0
    private var mMaxFlingVelocity = 0
    private var mVelocityTracker: VelocityTracker? = null
    private val TIME_PAINT_SHAPE_AUTO: Int
    private var downPressure = 0f
    private val scaledMinimumFlingVelocity: Int
    private val scaledMaximumFlingVelocity: Int

    fun onTouch(event: PanelEvent): Boolean {
        panelManager.isTouching = true
        if(panelManager.isAutoCovertToText) {//handle move text
            mHandler.sendRecognize()
            // Moving recognised text takes priority over everything else, but never while
            // something is selected.
            if ((handlingMoveAiText || event.isDown() && panelManager.isPenModeAndFingerTouch(event)
                        || panelManager.isDragTextToMove) && !panelManager.isSelected) {
                if(event.isDown()) {
                    handlingMoveAiText = false
                }
                if(handleMoveAiText(event)) {
                    return true
                }
            }
        }
        // may be replaced by a copy when a pressure erase starts
        var panelEvent = event
        // In text drawing mode stylus events are consumed without effect.
        if(mode == Mode.DRAW_TEXT && PanelManager.isStylusEvent(panelEvent)) {
            return true
        }
        if(handlePluginBeforeOnTouch(panelEvent)) {
            return true
        }
        if (panelManager.isEnableFingerPen && mode == Mode.SELECTION && panelEvent.isFinger() && panelEvent.pointerCount >= 2) {
            setStatus(Status.move)
        }
        if(panelEvent.isDown()) {
            if(panelManager.inMoveAnimation && panelManager.isPenModeAndFingerTouch(panelEvent)) {
                panelManager.cancelMoveAnimation()
                setStatus(Status.move)
            } else if(panelEvent.isFinger()) {
                panelManager.materialRender.stopReDraw()
            }
            // A stylus down within 250 ms of the previous event of any kind puts back
            // normalRedrawShapeMatrix if the matrix drifted on the same page. mLastTime is updated
            // on every event below.
            downTouchCount++
            if(Utils.currentTime() - mLastTime < 250
                && !panelManager.drawingMaterial
                && panelEvent.isStylus()
                && !panelManager.shapeMatrix.nearMathEquals(panelManager.normalRedrawShapeMatrix)
                && panelManager.redrawPageIndex == panelManager.currentPageIndex) {
                dbg("set >>>>>>>>>>>>>>>>>>>>>>>>>>>>>. ${panelManager.shapeMatrix}, ${panelManager.normalRedrawShapeMatrix}")
                panelManager.shapeMatrix.set(panelManager.normalRedrawShapeMatrix)
            }
            touchEventCount = 0
            moveAnimationTime = Utils.currentTime()
            handlingMoveAiText = false
            stylusMove = false
            fakeTouch = false
            // The down time of a move is recorded only when not already flinging, moving or
            // zooming.
            if(!inMoveAnimation && status != Status.move && status != Status.zoom) {
                moveTouchDownTime = Utils.currentTime()
            }
            isMovingBeforeTouchDown = inMoveAnimation
            // Only one pen stroke is kept. A new stylus or pen-mode finger down removes the last
            // stroke if it is a Pen, and its area is redrawn.
            if(panelManager.isOnlyOnePen) {
                val material: Material? = panelManager.materials.lastOrNull()
                material?.let {
                if (it is Pen && (panelEvent.isStylus() || panelManager.isPenModeAndFingerTouch(panelEvent))) {
                    panelManager.materials.removeLast()
                    panelManager.reDrawWidthPadding(it.rect())
                }}
            }
            // Edge touches are swallowed. The top check uses rawY, so the screen top, and applies
            // to fingers only. The bottom check uses the panel y for any input.
            if(panelEvent.isFinger() && panelEvent.rawY < 8f) {
                panelManager.setActionDone()
                return true
            } else if(panelManager.height - panelEvent.y < 9f) {
                panelManager.setActionDone()
                return true
            }
            if(panelEvent.isStylus()) {
                panelManager.setStopReDrawBitmap(true)
            }
        }
        touchEventCount++
        if(panelEvent.actionMasked == PanelEvent.ACTION_SCROLL) {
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
        // A pointer going down without raising the highest count seen means a finger was lifted
        // and put back, so the gesture no longer counts as a clean multi-finger tap. For example,
        // with two fingers, one lifts and returns: the count is 2 and the max is 2.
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
        mLastTime = currentTime
        // Several pointers within 30 ms of down while already moving is treated as an accidental
        // move. It is cancelled, and in continuous pages the matrix from down is restored if the
        // page changed.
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
        velocityTracker.addPosition(panelEvent.eventTime, panelEvent.position)
        mMinFlingVelocity = scaledMinimumFlingVelocity
        mMaxFlingVelocity = scaledMaximumFlingVelocity
        val velocityValue = velocityTracker.calculateVelocity()
        var velocityY = -velocityValue.y
        // The velocity is negated against finger motion. Values under the minimum become 0 and the
        // rest are clamped to ±max. For example, with min 50 and max 8000, a raw y of 30 gives 0
        // and a raw y of 9000 gives -8000.
        velocityY = if (abs(velocityY) < mMinFlingVelocity) 0f
        else velocityY.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
        // scrollDown is true when the finger moves downward.
        panelManager.scrollDown = velocityY < 0
        var velocityX = -velocityValue.x
        // Horizontal velocity counts only while letOffsetGo is set.
        velocityX = if (abs(velocityX) < mMinFlingVelocity || !letOffsetGo) 0f
        else velocityX.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
        currentDownEvent?.let { downEvent ->
            panelManager.scrollRight = panelEvent.x > downEvent.x
        }
        if(PanelManager.isDownEvent(action)) {
            if (PanelManager.isDownEvent(action)) {
                mPointLastx = panelEvent.x
                mPointLasty = panelEvent.y
            }
            if(mode != Mode.MOVE && panelEvent.isStylus()) {
                panelManager.resetActionDone()
            }
            panelManager.materialRender.setUpdateNormalPanel(true)
            // These accumulate the contact size and event count from down onward.
            mLastPenSize = 0f//for error touch of the big size
            mLastPenCount = 0
            mLastShapeX = panelEvent.x
            mLastShapeY = panelEvent.y
            mHasPointUp = false
            maxTouchPoint = 0
            zeroMoveCount = 0
            lineMoveCount = 0
            // Min and max start inverted, at 2 and -2, so the first sample updates both bounds.
            minTouchPressure = 2f
            maxTouchPressure = -2f
            minTouchSize = 2f
            maxTouchSize = -2f
            // -1 means there was no recent tap. It is kept only if this down comes within 450 ms
            // of the last up. A second pointer clears it as well.
            if((panelEvent.downTime - mLastUpTime) > 450) {
                mPreviousX = -1f
                mPreviousY = -1f
            }
            // A down during a fling stops it and continues as a move known to come from a human.
            if(inMoveAnimation) {
                panelManager.cancelMoveAnimation()
                sureHumanTouch = true
                status = Status.move
                setOperating(false)
            } else {
                sureHumanTouch = false
            }
        }
        updateTouchSize(panelEvent)
        if(panelEvent.pointerCount > 1) {
            mPreviousX = -1f
            mPreviousY = -1f
        }
        // A stylus press above the eraser threshold cancels the pending long press.
        if(panelManager.isEnablePressureEraser && PanelManager.isStylusEvent(panelEvent)
            && panelManager.mode != Mode.SELECTION && panelManager.mode != Mode.MOVE) {
            val pressureEraserThreshold = panelManager.pressureEraserThreshold
            if(panelEvent.pressure > pressureEraserThreshold) {
                panelManager.removeLongMessage()
            }
        }
        if(action == PanelEvent.ACTION_POINTER_UP) {//for error touch
            mHasPointUp = true
        }
        mLastPenSize += panelEvent.size
        mLastPenCount++
        mPenDownEvent = null
        val intervalTime = panelEvent.eventTime - panelEvent.downTime
        var distance = if(currentDownEvent != null) {
            hypot((currentDownEvent!!.getX() - panelEvent.x), (currentDownEvent!!.getY() - panelEvent.y))
        } else 0f
        val inLimitPress = distance < Utils.dpiTopixel(mContext, panelManager.longPressedDistance)
        // Leaving the long-press radius also pushes the counter to 200. Once the pen drifts,
        // pressure erase is off for the rest of the stroke.
        if(!inLimitPress) mCheckEraseCount = 200
        // On down the counter starts at 0 only for stylus input outside MOVE mode without
        // acceleration. Any other touch starts at 200, which is above both limits in rate, so
        // pressure erase cannot start during that gesture.
        if(PanelManager.isDownEvent(action)) {
            isPressureErasing = false
            if (!PaintView.isAccelerate && mode != Mode.MOVE && PanelManager.isStylusEvent(panelEvent)) {
                mCheckEraseCount = 0
            } else {
                mCheckEraseCount = 200
            }
        }//for auto erase
        // This is an event budget, not a time. The counter grows by one per event, so pressure
        // erase must trigger within the first 80 events, or 150 on displays above 61 Hz, and
        // between 500 and 1200 ms after down.
        val rate = if(panelManager.refreshRate > 61) 150 else 80
        // a hard stylus press held for a while switches to the pressure eraser
        if(panelManager.isEnablePressureEraser && intervalTime > 500 && intervalTime < 1200 && mCheckEraseCount < rate &&
            (status == Status.paint || status == Status.nc || status == Status.draw_shape)
            && !PanelManager.isUpEvent(action) && mode != Mode.MOVE && PanelManager.isStylusEvent(panelEvent)
            && !panelManager.usingLaserPen()
        ) {
            val pressureEraserThreshold = panelManager.pressureEraserThreshold
            if(panelEvent.pressure > pressureEraserThreshold && inLimitPress) {
                if(panelManager.cardsDependenceWidth) {
                    EraseAction.resetFloatSize()
                } else if(panelManager.dependenceWidth) {
                    EraseAction.resetFloatNoteSize()
                } else {
                    EraseAction.resetSize(0.8f)
                }
                panelManager.releaseWorkingCanvas()
                val penPressureErase = panelManager.penPressureErase
                // erase_material shows the indicator for about 100 ms: drawn now, then cleared and
                // redrawn from another thread.
                setStatus(penPressureErase, true)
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
                // The erase works on a copy whose first pointer is marked as Press, so the steps
                // below treat it as the start of an erase stroke. If obtain returns null the
                // original event is used. action is read again so the later checks see the changed
                // type.
                panelEvent = PanelEvent.obtain(panelEvent) ?: panelEvent
                panelEvent.touchEvents.firstOrNull()?.type = PointerEventType.Press
                action = panelEvent.actionMasked
            }
        }
        // The eraser width follows pressure relative to the press that started the erase. For
        // example, with a start pressure of 0.5, a current pressure of 0.5 gives (0.6 + 0.3)² =
        // 0.81. A current pressure of 0.95 gives ((0.45 + 0.6) × 1.3 + 0.3)² ≈ 2.77. The floor of
        // 1.3 applies only above 0.99, after both multipliers. In card or note width modes pp is
        // ignored.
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
        // When busy the event is reported unhandled, after the counters above were updated.
        if(isBusy()) {
            return false
        }
        val pointerCount = panelEvent.pointerCount
        val mStatus = status
        if (!mCancelAutoShape && (panelManager.isSupportStopShape || panelManager.isQuickAutoShape)
            && !panelManager.isInRoom && !panelManager.isActionDone) {//auto shape
            if (pointerCount == 1 && action == PanelEvent.ACTION_MOVE &&
                (mStatus == Status.nc || mStatus == Status.paint || mStatus == Status.selection)
            ) {
                val ex = panelEvent.x
                val ey = panelEvent.y
                // In the auto-shape block distance holds the squared step from the last anchor
                // point.
                distance = (ex - mLastShapeX) * (ex - mLastShapeX) + (ey - mLastShapeY) * (ey - mLastShapeY)
                DISTANCE_SHAPE_AUTO = Utils.dpiTopixel(mContext, panelManager.longPressedDistance)
                if (distance > DISTANCE_SHAPE_AUTO) {
                    // After more than 10 still events, the first large step only lowers the count
                    // to 8 and leaves the anchor in place. The next large step records a point.
                    if(mAutoShapeCount > 10) {
                        mAutoShapeCount = 8//stop when move the pen more
                    } else {
                        val point = PointF(ex, ey)
                        if(!panelManager.isQuickAutoShape) {
                            mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
                            // Posting again on every recorded point means the shape message fires
                            // TIME_PAINT_SHAPE_AUTO after the last significant movement.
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
                // The anchor follows the pen only while it is moving. Small steps made while still
                // pile up against a fixed anchor until they pass the threshold.
                if (mAutoShapeCount <= 1) {
                    mLastShapeX = ex
                    mLastShapeY = ey
                }
            } else {
                    // Any other event than a down, such as a second pointer or a non-shape status,
                    // cancels auto shape until the next up resets the flag.
                    if(!PanelManager.isDownEvent(action)) {
                        mCancelAutoShape = true
                    }
                    if(!panelManager.isDisableAutoShape && panelManager.isQuickAutoShape && mode == Mode.PAINT) {
                        if(panelEvent.isUp() && !panelManager.isDisableAutoShape){
                            // With quick auto shape, a stylus stroke longer than 300 ms posts the
                            // shape message at a quarter of the usual delay when lifted.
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
                // -2 marks that no anchor point is set.
                mLastShapeX = -2f
                mLastShapeY = -2f
            }
        }
        if (PanelManager.isDownEvent(action)) {
            currentDownEvent = PanelEvent.obtain(panelEvent)
            mutliPointTap = true
            if(mode != Mode.DRAW_TEXT && !panelManager.isMark) {
                mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                var longPressTime = panelManager.longPressedTime
                // Stylus touches, and touches with downIntervalTime under 2000, wait 400 ms longer
                // for a long press.
                if(downIntervalTime < 2000 || PanelManager.isStylusEvent(panelEvent)) {
                    longPressTime += 400L
                }
                    mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_LONG_PRESSED, longPressTime.toInt())
            }
            // Auto shape stays off for this gesture unless quick auto shape is on, or stop-shape
            // is supported outside a room.
            if(!panelManager.isQuickAutoShape && (!panelManager.isSupportStopShape || panelManager.isInRoom)) {
                mCancelAutoShape = true
            }
            touchPoints.clear()
            panelManager.setStopReDrawBitmap(false)
            panelManager.mBuildingFixedBitmap = false
            mLongPressed = false
            mDoubleTap = false
        } else if (pointerCount > 1) {
            mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
        } else {
            val ex = panelEvent.x
            val ey = panelEvent.y
            if(currentDownEvent != null) {
                val downEvent = currentDownEvent!!
                val dispX = abs(ex - downEvent.getX())
                val dispY = abs(ey - downEvent.getY())
                // The Manhattan distance from the down point replaces the earlier value here. This
                // is the distance the up handling at the end compares against the tap tolerance.
                // For example, a move of 3 px by 4 px counts as 7.
                distance = dispX + dispY
                if(mStatus == Status.selection) {
                    // In selection the finger may travel three times as far before the long press
                    // is dropped. A 10 dp limit becomes 30 dp.
                    distance /= 3F
                }
                if(distance > Utils.dpiTopixel(mContext, panelManager.longPressedDistance)) {
                    mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                }
            }
        }
        val moveOrZoom = mStatus == Status.zoom || mStatus == Status.move
        if(panelEvent.isDown()) {
            touchMovePoints.clear()
        }
        // Points from the first 200 ms of a free or moving gesture feed the straight-line checks
        // done on up.
        if(mStatus == Status.nc || mStatus == Status.move) {
            val eventTime = panelEvent.eventTime - panelEvent.downTime
            if(eventTime < 200) {
                touchMovePoints.add(PointF(panelEvent.x, panelEvent.y))
            }
        }
        if(panelManager.status != Status.paint && PanelManager.isUpEvent(action)
            && (panelManager.status == Status.move || panelManager.isPenModeAndFingerTouch(panelEvent))) {
            val eventTime = panelEvent.eventTime - panelEvent.downTime
            var ani = true
            // && binds tighter than ||. A page move needs move status, or a finger while both
            // scaling and finger pen are off.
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
                // Ups within 10 dp of the down point, or within 100 ms outside fixed page mode,
                // never turn or snap a page.
                if(downUpTouchDistance < Utils.dpiTopixel(panelManager.context, 10f)) {
                    canMovePage = false
                }
            }
            if(eventTime < 100 && !panelManager.isFixedPageMode) {
                canMovePage = false
            }
            val autoCenter = panelManager.noteUserData.autoCenter
            var currentIndex = panelManager.currentPageIndex
            val swipeVertical = panelManager.actualSwipeVertical()
            // single page view: snap the page back or move to the neighbouring page
            if(canMovePage && panelManager.isSinglePageView && !inMoveAnimation) {
                panelManager.getAdjustPage()
                var suitPage = false
                panelManager.currentPage?.let { page ->
                    val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page), page, currentIndex)
                    val startScale = page.getShapeMatrix(panelManager).scaleX
                    if(Utils.isFloatEqual(startScale, suitSm.scaleX)) {
                        suitPage = true
                    }
                }
                if(panelManager.updateSetPageIndex >= 0) {
                    currentIndex = panelManager.updateSetPageIndex
                }
                panelManager.getPage(currentIndex)?.let { page1 ->
                    var offsetPage = 0
                    val startScale = page1.getShapeMatrix(panelManager).scaleX
                    val pageCount = panelManager.pageCount()
                    val pageScreenRect = Rect(0f, 0f,
                        panelManager.pageManager.getPageWidthWithExtend(page1),
                        page1.pageInfo.height)
                    panelManager.rectFToScreenPos(pageScreenRect, shapeMatrix)
                    // Snapping applies with autoCenter. When swiping vertically it also applies if
                    // the page is no taller than the screen plus 1 px. When swiping horizontally
                    // it applies if the page reaches to within 2 px of the screen in either
                    // dimension.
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
                        // Turning a page needs a fling faster than 1500 px/s. The page must also
                        // fit the screen plus padding: 10 dp vertically, 5 dp horizontally. The
                        // next index is clamped to the valid range below.
                        val moveNextV = 1500
                        val padding = Utils.dpiTopixel(panelManager.context, 10f)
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
                        val rr = Rect(0f, 0f, panelManager.pageManager.getPageWidthWithExtend(page1), page1.pageInfo.height)
                        panelManager.rectFToScreenPos(rr, page1.getShapeMatrix(panelManager))
                        val panelOffset = PanelHelper.singlePageCorrectRect(panelManager, page1)
                        if(panelOffset.hasOffset() || offsetPage != 0) {
                            val currentSm = ShapeMatrix(panelManager.shapeMatrix)
                            var offsetY = panelOffset.y
                            var offsetX = panelOffset.x
                            var onePageWidth = 0f
                            if(panelManager.isSwipeVerticalSetting) {
                                offsetX = currentSm.offsetX + panelOffset.x
                                var onePageHeight = rr.height
                                if(onePageHeight < height) {
                                    onePageHeight = height.toFloat()
                                }
                                // The page's empty space is split on both sides. For example, with
                                // a screen 2000 px tall and a page 1600 px tall, emptySpace is 400
                                // and the target is one page height minus 200.
                                var emptySpace = height - rr.height
                                if(emptySpace < 0f) {
                                    emptySpace = 0f
                                }
                                if(offsetPage != 0 && currentIndex == panelManager.currentPageIndex) {
                                    var nextPageIndex = currentIndex + offsetPage
                                    if(nextPageIndex < 0) {
                                        nextPageIndex = 0
                                    } else if(nextPageIndex >= pageCount) {
                                        nextPageIndex = pageCount - 1
                                    }
                                    var alreadySet = false
                                    // A page shown at its fit scale hands over to the next page's
                                    // own fit matrix instead of keeping the current scale.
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
                                    if(!alreadySet) {
                                        val pageHeight = panelManager.currentPage?.pageInfo?.height ?: PageSize.A4_Height
                                        onePageHeight = panelManager.toScreenWidth(pageHeight, currentSm)
                                        // A page shorter than the screen jumps to the next page at
                                        // the same scale. A taller one scrolls by one page height.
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
                                            offsetY = onePageHeight * offsetPage - emptySpace / 2
                                        }
                                    }
                                } else if(suitPage) {
                                    val suitSm = panelManager.getSuitFixedPageMatrix(panelManager.getDocument(page1), page1, currentIndex)
                                    if(currentIndex == panelManager.currentPageIndex) {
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
                                offsetY = currentSm.offsetY + panelOffset.y
                                onePageWidth = rr.width
                                if(onePageWidth < width) {
                                    onePageWidth = width.toFloat()
                                }
                                var emptySpace = width - rr.width
                                if(emptySpace < 0f) {
                                    emptySpace = 0f
                                }
                                if(offsetPage != 0 && currentIndex == panelManager.currentPageIndex) {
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
                                    if(currentIndex == panelManager.currentPageIndex) {
                                        offsetX = currentSm.offsetX + panelOffset.x
                                    } else {
                                        panelManager.getPage(currentIndex)?.let { nextPage ->
                                            val suitSm1 = panelManager.getSuitScaleShapeMatrix(nextPage, suitSm.scaleX)
                                            offsetY = suitSm1.offsetY
                                            offsetX = suitSm1.offsetX
                                            panelManager.hasFixedBitmap = false
                                            val nextSm = nextPage.getShapeMatrix(panelManager)
                                            if(panelManager.isAutoCenter) {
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
                            // The animation lasts 250 ms, or 350 ms when turning a page.
                            var duration = 250
                            if(offsetPage != 0) {
                                duration += 100
                            }
                            // Without autoCenter, a release on the same page with no page change
                            // drops the correction, so no snap animation starts.
                            if(!autoCenter && offsetPage == 0 && downPageIndex == currentIndex) {
                                panelOffset.x = 0f
                                panelOffset.y = 0f
                            } else if(!swipeVertical && offsetPage == 0 && downPageIndex != currentIndex
                                && Utils.isZero(offsetX)) {
                                offsetX = onePageWidth * (currentIndex - downPageIndex)
                            } else if(!autoCenter && !swipeVertical && abs(offsetPage) == 1
                                && abs(currentIndex - panelManager.realDownPage) == 1) {
                                val pageWidth = panelManager.toScreenWidth(panelManager.getPageWidthWithExtend(page1).width)
                                if(abs(pageWidth - panelManager.width) < 5f) {
                                    offsetX = onePageWidth * offsetPage
                                } else {
                                    val centerMatrix = panelManager.getSuitCenterPageMatrix(panelManager.currentDocument,
                                        page1, currentIndex)
                                    offsetX = centerMatrix.offsetX + onePageWidth * offsetPage
                                }
                            }
                            // The first term is (offsetPage != 0 && !isEnableScale). The other
                            // terms start a snap when the correction along the swipe axis exceeds
                            // 1 px.
                            if(offsetPage != 0 && !isEnableScale
                                || swipeVertical && abs(panelOffset.y) > 1f
                                || !swipeVertical && abs(panelOffset.x) > 1f) {
                                // Clearing ani here keeps the fling below from also running.
                                ani = false
                                val toY = offsetY
                                if(!panelManager.hasFixedBitmap) {
                                    panelManager.reDrawBackground()
                                    panelManager.reDraw()
                                }
                                setStatus(Status.move, true)
                                panelManager.moveAnimation(panelManager.offsetX, panelManager.offsetY, offsetX, toY,
                                    startScale, currentSm.scaleX, false, duration, true)
                            }
                        }
                    }
                }
            }
            // A move shorter than 120 ms whose source is uncertain schedules a redraw 300 ms
            // later.
            if(!sureHumanTouch && eventTime < 120 && actionStatus == Status.move
                && downPageIndex == currentPageIndex && (!panelManager.touchEventManager.hasTouchSizeInfo()
                        || !panelManager.touchEventManager.isNotHandBack())) {
                mHandler.removeMessages(ManagerHandler.MSG_REDRAW)
                val msg = mHandler.obtainMessage(ManagerHandler.MSG_REDRAW, 1)
                mHandler.sendMessageDelayed(msg, 300)
            }
            var handleTap = false
            // A multi-finger tap needs 2 to 4 fingers, 30 to 400 ms, and downIntervalTime over 50.
            // It is only offered to the listener above 200. multiTapLast records the finger count
            // when the tap was not handled.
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
                        multiTapLast = if(handleTap) 0 else maxTouchPoint
                    }
                }
            } else {
                multiTapLast = 0
            }
            lastHandleTap = handleTap
            // A pinch shorter than 350 ms on the same page, with the fingers never more than 115
            // dp apart, is undone.
            if(actionStatus == Status.zoom && panelEvent.eventTime - panelEvent.downTime < 350
                && downPageIndex == currentPageIndex
                && maxTwoPointsDistance < Utils.dpiTopixel(mContext, 115f)) {
                shapeMatrix.set(downShapeMatrix)
                panelManager.reDrawBackground()
                reDraw()
            }
            if(!isContinuousFixedPages && isFixedPageMode && downShapeMatrix.mathEquals(shapeMatrix)) {
                ani = false
            }
            val dd = Utils.pointDistance(mPointLastx, mPointLasty, panelEvent.x, panelEvent.y)
            val downUpDistance = Utils.dpiTopixel(mContext, 100f)
            val lastDistanceLimit = Utils.dpiTopixel(mContext, 20f)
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
            // A quick short move flings only if the points from its first 200 ms form a straight
            // line.
            if(mStatus == Status.move && ani && eventTime < checkMoveTime && distance < downUpDistance) {
                ani = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            // In vertical fixed pages, a fast pen-mode finger swipe that is mostly vertical may
            // fling again if straight: more than 100 dp down and under 45 dp across.
            if(!ani && isNotHandBack() && panelManager.isFixedPageMode && panelManager.actualSwipeVertical()
                && panelManager.isPenModeAndFingerTouch(panelEvent) && eventTime < 100
                && offsetTouchY > minOffsetY && offsetTouchX < minOffsetX) {
                ani = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            // A quick free gesture that moved the view without qualifying for a fling puts the
            // matrix back.
            if(!ani && eventTime < checkMoveTime && mStatus == Status.nc
                && !downShapeMatrix.mathEquals(shapeMatrix) && mode != Mode.DRAW_TEXT) {
                shapeMatrix.set(downShapeMatrix)
                panelManager.reDrawBackground()
                reDraw()
            }
            val hasTouchSize = panelManager.touchEventManager.hasTouchSizeInfo()
            val isNoteHandBack = panelManager.touchEventManager.isNotHandBack()
            // A distance counts as safe when the finger moved more than 100 dp from down, or ended
            // within 20 dp of where it went down.
            var moveAnimationSafeDistance = distance > downUpDistance || dd < lastDistanceLimit
            ArrowInfo()
            var isLine = true
            if(eventTime < 150) {
                isLine = GraphUtils.pointsIsLine(touchMovePoints, 0.4f)
            }
            if(eventTime < 130 && downUpTouchDistance < minOffsetY && (!hasTouchSize || !isNoteHandBack) && !isLine) {
                ani = false
                moveAnimationSafeDistance = false
            }
            // Three quick safe releases in a row enable the fling even for very short gestures.
            if(mStatus == Status.nc && eventTime < 80 && moveAnimationSafeDistance) {
                quickMoveTime++
            } else {
                quickMoveTime = 0
            }
            // fling the panel after a quick single finger move
            if((!panelEvent.isStylus() || panelManager.mode == Mode.MOVE) && ani
                && (autoCenter || !panelManager.isSinglePageView) && panelManager.isEnableMoveAndScale
                && (mStatus == Status.move || mStatus == Status.nc) && maxTouchPoint == 1 && (quickMoveTime >= 3
                        || eventTime > 20 && (eventTime > checkMoveTime || moveAnimationSafeDistance))) {
                // With no current page the event is reported unhandled, and handleTouch and the up
                // handling are skipped.
                val page = panelManager.currentPage ?: return false
                mMinFlingVelocity = scaledMinimumFlingVelocity
                mMaxFlingVelocity = scaledMaximumFlingVelocity
                val velocityValue1 = velocityTracker.calculateVelocity()
                var velocityX1 = -velocityValue1.x
                // Horizontal velocity needs the minimum and either letOffsetGo or a horizontal
                // swipe. Vertical velocity is zeroed only when it is small, letOffsetGo is off and
                // the swipe is horizontal.
                velocityX1 = if(!(abs(velocityX1) < mMinFlingVelocity) && (letOffsetGo || !swipeVertical))
                    velocityX1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat()) else 0f
                var velocityY1 = -velocityValue1.y
                velocityY1 = if(abs(velocityY1) < mMinFlingVelocity && !letOffsetGo && !swipeVertical) 0f
                else velocityY1.coerceIn(-mMaxFlingVelocity.toFloat(), mMaxFlingVelocity.toFloat())
                // A fling needs more than 500 px/s on either axis.
                if(abs(velocityY1) > 500f || abs(velocityX1) > 500f) {
                    panelManager.stopDrawBackground2 = true
                    mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
                    val fromX = offsetX
                    val fromY = offsetY
                    // The travel is velocity divided by the scale. For example, 4000 px/s with
                    // scaleY 4 moves 1000 px. In vertical fixed pages under 5000 px/s the divisor
                    // is 1.5, so the same fling goes about 2667 px.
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
                            // On a free canvas, wide content flings further sideways and taller
                            // content flings further vertically.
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
                    var toY = fromY + velocityY1 / scaleY
                    var toX = fromX + velocityX1 / scaleX
                    var interpolator: Interpolator? = null
                    var duration = -1
                    if(panelManager.isSinglePageView) {
                        var overDuration = 300
                        if(panelManager.isSwipeVerticalSetting) {
                            val screenHeight = panelManager.toScreenWidth(page.pageInfo.height)
                            overDuration = (overDuration * (screenHeight / panelManager.height)).toInt()
                        } else {
                            val screenWidth = panelManager.toScreenWidth(page.pageInfo.width)
                            overDuration = (overDuration * (screenWidth / panelManager.width)).toInt()
                        }
                    }
                    var moveAni = true
                    if(swipeVertical) {
                        // A fling shorter than one screen uses the default decelerate curve.
                        // Longer ones use a factor of 3·vy/5000 with vy at least 1000, so the
                        // factor is at least 0.6. For example, 10000 px/s gives 6.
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
                        // When the only visible page would sit fully off screen, the board is
                        // reset instead of animating.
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
                    if(intervalTime < 40 || PanelUtils.isXiaomiDevice() && mStatus != Status.move) {
                        moveAni = false
                    }
                    if(!isNotHandBack()) {
                        moveAni = false
                        Utils.dumpLine()
                    }
                    // The fling runs only for straight moves, for known hand touches, or for
                    // gestures longer than 220 ms.
                    if(moveAni && (isLine || isNotHandBack() && hasTouchSizeInfo() || intervalTime > 220)) {
                        if(pointerCount == 1 && !isNotHandBack() && eventTime < 120 && !panelManager.isInMoveAnimation
                            && !sureHumanTouch) {
                            val lastTouchEventCount = touchEventCount
                            val time = Utils.currentTime()
                            // Every down also writes moveAnimationTime, which is how a newer touch
                            // cancels the delayed fling.
                            moveAnimationTime = time
                            Utils.runInUIThread(50L) {
                                // skipped when a newer touch has started meanwhile
                                if(moveAnimationTime == time) {
                                    panelManager.moveAnimation(fromX, fromY, toX, toY, -1f, -1f, false,
                                        duration, true, interpolator)
                                }
                            }
                        } else {
                            panelManager.moveAnimation(fromX, fromY, toX, toY, -1f, -1f, false,
                                duration, true, interpolator)
                        }
                    }
                }
            }
            // Background bitmap drawing stops after a move or zoom once drawing has finished.
            if(!inMoveAnimation && moveOrZoom && panelManager.isCompletedDraw()) {
                panelManager.stopReDrawBitmap()
            }
        }
        // During a fling, or once the action is done, handleTouch is skipped and the event still
        // counts as handled.
        var result = true
        if(!inMoveAnimation && !panelManager.isActionDone) {
            result = handleTouch(panelEvent)
        }
        if(!inMoveAnimation && PanelManager.isUpEvent(action)) {
            mHandler.removeMessages(ManagerHandler.MSG_LONG_PRESSED)
            panelManager.resetActionDone()
            mCancelAutoShape = false
            mLastUpTime = panelEvent.eventTime
            // The tap tolerance is 6 dp, widened 1.8 times to 10.8 dp when a tap came shortly
            // before.
            var maxDistance = Utils.dpiTopixel(mContext, 6f)
            if(mPreviousX >= 0f && mPreviousY >= 0f) {
                maxDistance *= 1.8f
            }
            // Only single-pointer releases count as taps. The double-tap handler is skipped in
            // zoom_move_selector, but the single-tap handler always runs.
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
            // isTouching is cleared only on an up outside a fling. It is set again at the start of
            // every event.
            panelManager.isTouching = false
        }
        return result
    }
}
