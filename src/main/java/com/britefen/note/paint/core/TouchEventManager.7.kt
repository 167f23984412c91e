package com.britefen.note.paint.core

import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.Utils
import kotlin.math.abs
import kotlin.math.hypot

class TouchEventManager(
    private val panelManager: PanelManager
) {
    private var mPointLastx = 0f
    private var mPointLasty = 0f
    private var usePressure = false
    private var sureHumanTouch = false
    private var stylusMove = false
    private val checkMoveTime: Int
    private var mMoveFingerCount = 0
    private var lastTouchRatio = -11f
    private var lineMoveCount = 0
    private var zeroMoveCount = 0
    private var writeAverageTouchSize = false
    private var readAverageTouchSize = false
    private var hasSaveAverageTouchSize = false
    private var touchDownPressure = 0f
    private var touchDownSize = 0f

    private var downShapeMatrix = ShapeMatrix()
    private var letOffsetGo = false
    private var mSmartMove = false
    private var currentDownEvent: PanelEvent? = null

    // 判断触摸是否用于移动屏幕，同时更新平均触屏大小
    private fun handleMoveEvent(e: PanelEvent): Boolean {
        if (e.isDown()) {
            touchDownPressure = e.getPressure()
            touchDownSize = e.getSize(0)
            if (!panelManager.isBeyondPaper() && panelManager.isFixedPageMode()
            ) {
                val page = panelManager.getPage(panelManager.touchDownPage)
                if (page != null) {
                    val clipRect = panelManager.getClipRect(page)
                    if (clipRect != null) {
                        if (e.isStylus()) {
                            // A stylus that goes down more than 40 screen units to the left or
                            // right of the page's clip rect starts a move at once. stylusMove then
                            // lets this stylus get past the stylus and tool-type checks further
                            // down.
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
        // A plain down never moves the screen here; only the stylus case above does.
        if (action == PanelEvent.ACTION_DOWN) {
            return false
        }
        val pointerCount = e.getPointerCount()
        // A stylus stops scrolling unless stylusMove, MOVE mode or read-only applies.
        if (!stylusMove && mode != Mode.MOVE && !panelManager.isOnlyRead()) {
            for (i in 0 until pointerCount) {
                //存在笔的时候，不滚动屏幕
                if (e.isStylus()) {
                    return false
                }
            }
        }
        // Every pointer down or up restarts the finger count and move counters.
        if (PanelManager.isDownEvent(action) || PanelManager.isUpEvent(action)) {
            mMoveFingerCount = 0
            lastTouchRatio = -11f
            lineMoveCount = 0
            zeroMoveCount = 0
        }
        if (!readAverageTouchSize) {
            if (panelManager.getNoteUserData().averageTouchSize > 0) {
                averageTouchSize = panelManager.getNoteUserData().averageTouchSize
            }
            usePressure = panelManager.getNoteUserData().averageTouchType == 1
            readAverageTouchSize = true
            dbg("averageTouchSize: $averageTouchSize")
            // A stored average is counted as 20 samples, so new samples shift it slowly. For
            // example, a stored 0.3 gives a total of 6.0; one new sample of 0.5 makes 6.5/21 ≈
            // 0.31.
            if (averageTouchSize > 0) {
                averageTouchCount = 20L
                totalTouchSize = averageTouchSize * averageTouchCount
                hasSaveAverageTouchSize = true//已经有记录触屏大小了，不需要考虑误操作了
            }
        }
        val timeDistance = e.eventTime - e.getDownTime()
        var downDistance = 30f
        if (currentDownEvent != null) {
            downDistance = Utils.pointDistance(
                currentDownEvent!!.getX(), currentDownEvent!!.getY(), e.getX(), e.getY()
            )
        }
        val distanceThreshold = Utils.dpiTopixel(mContext, FILTER_TOUCH_EVENT_DISTANCE.toFloat())
        val timeThreshold: Long = 500
        var checkTime = false
        // Early single-finger events with finger-pen enabled only record the last point. The first
        // real move offset is then measured from the newest point, not the down point.
        if (timeDistance < FILTER_TOUCH_EVENT_TIME) {
            if (mode != Mode.MOVE && isEnableFingerPen()
                && e.getPointerCount() == 1
            ) {
                checkTime = true
            }
            if (checkTime) {
                mPointLastx = e.getX()
                mPointLasty = e.getY()
                return false
            }
        } else {
            if (!isEnableFingerPen()) {
                checkTime = false
            }
        }
        checkTime = false

        // This keeps the most fingers seen since the last down or up.
        if (pointerCount > mMoveFingerCount) {
            mMoveFingerCount = pointerCount
        }

        if (!isEnableFingerPen() && isEnableScale()) {
            //过快的双指有可能是误操作，放弃它
            if ((pointerCount > 1) && (timeDistance < timeThreshold) &&
                (downDistance < distanceThreshold)
            ) {
                return false
            }
        }
        var minTime = checkMoveTime * 2
        //单指移动时，累计平均触屏大小
        if (e.isFinger() && e.getPointerCount() == 1 && (timeDistance > 80) && status == Status.move) {
            val size = e.getSize()
            val press = e.getPressure()
            val minSizeDiff = abs(size - touchDownSize)
            val minPressDiff = abs(press - touchDownPressure)
            val min = 0.0001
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
            val maxAtCount: Long = 50
            // This is written at most once per instance, after more than 50 samples. With a seeded
            // count of 20, that means 31 new ones.
            if (!writeAverageTouchSize && averageTouchCount > maxAtCount) {
                writeAverageTouchSize = true
                dbg("write average touch size: $averageTouchSize")
                panelManager.getNoteUserData()
                    .setAverageTouchSize(averageTouchSize)
                panelManager.getNoteUserData()
                    .setAverageTouchType(if (usePressure) 1 else 0)
            }
        }

        if ((timeDistance < 300)) {
            if (!Utils.isPadSize(mContext)) {//在手机上不考虑误操作的情况
                minTime = 10
            } else if (((hasSaveAverageTouchSize) || averageTouchCount > minAverageTouchCount)
                && (timeDistance > 10)
            ) {
                val currentTouchSize = maxTouchValue()
                // Below twice the average touch size the wait is halved; above 2.5 times it is
                // tripled. Between those it stays at checkMoveTime × 2. For example, with an
                // average of 0.2, a touch of 0.35 halves the wait and 0.6 triples it.
                if ((isNotHandBack())) {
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

        // A move starts only while nothing else is operating and the status allows it. It also
        // needs one of these: two or more fingers, MOVE mode, a move already running, or one idle
        // finger held longer than minTime (or sureHumanTouch).
        if (!isOperating() && (status == Status.nc || status == Status.move ||
                    (action == PanelEvent.ACTION_POINTER_DOWN && status == Status.zoom) ||
                    (status == Status.selection &&
                            panelManager.getSelectionManager().getSelectAction().hasSelected()))
            && ((pointerCount >= 2) || (mode == Mode.MOVE) || (status == Status.move) ||
                    ((status == Status.nc) && (timeDistance > minTime || sureHumanTouch)))
        ) {
            // On a pad with three or more fingers, an ongoing move is consumed without any offset.
            // A quick press far from the down point is ignored.
            if (PaintView.isPad() && pointerCount > 2) {
                if (status == Status.move) {
                    return true
                }
                if (timeDistance < timeThreshold && downDistance > distanceThreshold) {
                    //3指快速按下且离按下点较远时，不执行移动
                    return false
                }
            }
            if (status == Status.selection) {
                panelManager.handleSelectedRelease(null)
            }
            val eraseMaterialAction = getEraseMaterialAction()
            if (status == Status.erase_material &&
                eraseMaterialAction != null
            ) {
                run {
                    val obj: Any? = eraseMaterialAction.erase
                    if (obj != null) {
                        val en = obj as Material
                        panelManager.getMaterialManager().removeMaterial(en)
                    }
                }
            }
            var motionInit = false
            if ((status != Status.erase) && (status != Status.paint)) {
                //正在写的状态中，不切换到move状态
                if (status != Status.move && !e.isUp()) {
                    panelManager.initFixedDraw()
                    if (panelManager.isSupportMultiFingerMoveImage() && pointerCount == 2) {
                        panelManager.setDrawSelector(false)
                        // A two-finger start on a selected item is marked as a move by source -1
                        // and is handled by onTouch instead.
                        if (panelManager.handleCheckFirstSelected(e.getX(0), e.getY(0), e.getX(1), e.getY(1))) {
                            //把 move 的特征写进事件
                            e.setSource(-1)
                            mSmartMove = true
                            panelManager.setDrawSelector(false)
                            onTouch(e)
                            return true
                        }
                    }
                    panelManager.setFingerMotion(
                        true, PanelEvent.obtain(e)
                    )
                    motionInit = true
                }
                if (status == Status.zoom) {
                    return false
                }
                // An up event never starts a move; it only ends one already running.
                if (e.isUp()) {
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
                while (i < pointerCount) {
                    // Only pointer id 0, or the only pointer, drives the offset, and the loop
                    // stops after it. If pointer 0 lifts while others stay, no offset is applied
                    // but the event is still consumed.
                    if ((e.getPointerId(i).value == 0L) || (pointerCount == 1)) {
                        x = e.getX(i)
                        y = e.getY(i)
                        var offsetX = x - mPointLastx
                        var offsetY = y - mPointLasty
                        mPointLastx = x
                        mPointLasty = y
                        if (timeDistance <= FILTER_TOUCH_EVENT_TIME) {
                        }
                        // Until letOffsetGo is set, movement stays on the main swipe axis. The
                        // drag from the down point decides whether both axes are released.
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
                                // When the vertical drag clearly dominates, the lock threshold
                                // becomes 2.3 × minOffsetX, or 3.3 × once passed. For example,
                                // with minOffsetX 10, absY 30 and absX 5 give 23, then 33. A
                                // small, nearly pure vertical drag uses 1.5 ×.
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
                                if (!(panelManager.actualSwipeVertical())) {
                                    if (panelManager.isFixedPageMode() && compareOffsetY < currentThreshHold) {
                                        compareOffsetX = abs(compareOffsetX)
                                        val page = panelManager.getCurrentPage()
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
                                        } else if (pageImageHeight - 2 > panelManager.getHeight() && compareOffsetY > 5.0f &&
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
                                            if ((pageBottomPosY > panelManager.getHeight()) && downOffsetY < -3.0f) {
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
                                    if (panelManager.isFixedPageMode() && compareOffsetX < currentThreshHold) {
                                        compareOffsetY = abs(compareOffsetY)
                                        val page = panelManager.getCurrentPage()
                                        val pageWidth = panelManager
                                            .getFixedPageWidth(panelManager.getDocument(page), page, currentPageIndex)

                                        val pageImageWidth =
                                            panelManager.toScreenWidth(pageWidth)
                                        if ((compareOffsetX > currentThreshHold) && compareOffsetX > 5 &&
                                            (compareOffsetX / 2 > compareOffsetY)
                                        ) {
                                            letOffsetGo = true
                                        } else if (pageImageWidth - Utils.dpiTopixel(panelManager.context, 5f) > panelManager.getWidth() && compareOffsetX > 5.0f &&
                                            compareOffsetX / 2 > compareOffsetY
                                        ) {
                                            val pageTopPosX =
                                                panelManager.toScreenPosX(0f)
                                            val pageBottomPosX =
                                                panelManager.toScreenPosX(pageWidth)
                                            //加些条件，防止松开时还是往一个方向移动
                                            currentThreshHold = if ((panelManager.getOffsetThreshold() > 0.99)) {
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
                                            if ((pageBottomPosX > panelManager.getWidth()) && downOffsetX < -3.0f &&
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
                        // The tool type is read from the pointer that caused the action. Any tool
                        // other than finger or unknown stops scrolling, unless one of the
                        // exemptions applies.
                        val toolType = e.getToolType(e.getActionIndex())
                        if (!stylusMove && mode != Mode.MOVE &&
                            !panelManager.isOnlyRead() &&
                            (PanelEvent.TOOL_TYPE_FINGER != toolType) && (PanelEvent.TOOL_TYPE_UNKNOWN != toolType)
                        ) {
                            //非手指触摸时不移动屏幕
                            return false
                        }

                        // An up event with the matrix unchanged since down applies no offset.
                        if ((!(downShapeMatrix.mathEquals(shapeMatrix))) ||
                            !PanelManager.isUpEvent(action)
                        ) {
                            var realMoveDistance = false
                            // Within 50 ms of down, a jump of 40dp or more is dropped as noise.
                            if (timeDistance < 50) {//按下后很短时间内，跳动过大的移动不处理
                                val dd = Utils.pointDistance(offsetX, offsetY)
                                if (dd < Utils.dpiTopixel(panelManager.context, 40f)) {
                                    realMoveDistance = true
                                }
                            } else {
                                realMoveDistance = true
                            }
                            if (realMoveDistance) {
                                if (letOffsetGo) {
                                    // Offsets are negated. A 10px finger drag to the right passes
                                    // -10.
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

                        if (PanelManager.isUpEvent(action)) {
                            if (panelManager.isSlowDraw()) {
                                // Busy is set only for slow drawing but is always cleared after
                                // the redraw stops.
                                setBusy(true)
                            }
                            if (panelManager.isInNetPaint()) {
                                panelManager.doDrawScreen(null, true)
                            }
                            panelManager.stopReDrawBitmap()
                            setBusy(false)
                            // Scale handling runs only when more than one finger took part and the
                            // gesture was longer than the filter time, or finger-pen is on.
                            if ((mMoveFingerCount > 1) &&
                                (timeDistance > FILTER_TOUCH_EVENT_TIME || isEnableFingerPen())
                            ) {
                                if ((!Utils.isFloatEqual(downShapeMatrix.getScaleX(), scale))) {
                                    panelManager.handleOnScaleChanged()
                                }
                            }
                        } else {
                            // Redraw only for a new move, a real shift above 0.01px, or a down
                            // event.
                            if (motionInit || hypot(
                                    offsetX.toDouble(), offsetY.toDouble()
                                ) > 0.01 || action == PanelEvent.ACTION_DOWN
                            ) {
                                panelManager.postReDraw(!((action == PanelEvent.ACTION_UP)))
                            }

                            if (!(isEnableScale()) && PanelManager.isUpEvent(action)) {
                                if ((!Utils.isFloatEqual(downShapeMatrix.getScaleX(), scale))) {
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
            // An idle single finger held 90–130 ms without moving prepares the fixed draw and
            // rebuild ahead of time.
            if ((timeDistance > 90) && (timeDistance < 130) &&
                !isOperating() && (status == Status.nc) && pointerCount == 1
            ) {
                panelManager.initFixedDraw()
                panelManager.startRebuild()
            }
        }
        if ((status == Status.move)) {
            if (PanelManager.isUpEvent(action)) {
                val m = shapeMatrix
                // When a move ends, the listener gets event 10 with the current matrix.
                handleEventListener(10, null, m)
            }
        }
        return false
    }
}
