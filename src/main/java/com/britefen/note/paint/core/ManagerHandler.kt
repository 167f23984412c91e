/*
 * Schedules delayed and debounced panel work for a PanelManager and carries it out when each
 * message arrives. Most send methods cancel any pending message of the same code before posting a
 * new one, so repeated calls restart the timer and the work runs once, after the calls stop.
 * onMessage picks one branch by message code, and most branches first check the manager's touch,
 * animation, selection or status state, then either act or drop the message. recogniseShape turns
 * the current touch points into a recognised shape material on a suitable page. The top, bottom,
 * minTop, minBottom and first fields hold working state for the auto-position pass of
 * MSG_SHAPEMATRIX_UPDATE.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Matrix
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.AddMaterialAction
import com.britefen.note.paint.action.FunPenAction
import com.britefen.note.paint.drawable.CircleTool
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.ShapeTool
import com.britefen.note.paint.utils.GraphUtils
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.synchronized_
import com.britefen.note.paint.postConcat
import com.britefen.note.paint.postScale
import com.britefen.note.paint.preScale
import com.britefen.note.paint.setMatrix
import com.britefen.note.paint.setTranslate
import kotlin.math.abs

/**
 * 界面管理器 Handler
 *
 * 处理异步消息的调度和响应逻辑。
 */
class ManagerHandler(val panelManager: PanelManager): Handler() {

    /**
     * Snap targets for auto-position, reset on each pass to a quarter and three quarters of the
     * panel height. For example, a height of 2000 gives 500 and 1500.
     */
    private var minTop = 0f
    private var minBottom = 0f
    /**
     * Reset to -1 on each auto-position pass. top is set only when page 0 is the first page
     * visited and its screen top is above 0. bottom is set only when the last page's screen bottom
     * is 0 or more, so -1 means the value was not recorded.
     */
    var top = 0f
    var bottom = 0f
    /**
     * Set true before the page iteration and cleared by its first callback, so a value still true
     * afterwards means no page was visited.
     */
    var first = false
    private var lastAiText: MultiText? = null

    companion object {
        /**
         * Delay posted with MSG_DELETE_TEMP_DELETE_PAGE before the temporary page is freed.
         */
        val TIME_DELETE_TEMP_DELETE_PAGE = 10000
        /**
         * Each code selects one branch of onMessage, so the codes must stay distinct.
         * MSG_CHECK_NET_PAINT, MSG_FLASH_UI and MSG_FLASH_UI_ALL have no branch there and pass
         * through onMessage with no effect.
         */
        val MSG_CLEAN_OPERATING = 1
        val MSG_SET_PAINT_STATUS = 2
        val MSG_CLEAR_HAND_ERASE = 3
        val MSG_CLEAR_IN_NET_PAINT = 4
        val MSG_CHECK_NET_PAINT = 5
        val MSG_LONG_PRESSED = 6
        val MSG_NET_SET_SHAPEMATRIX = 7
        val MSG_FLASH_UI = 8
        val MSG_FLASH_UI_ALL = 9
        val MSG_DRAW_FIXED_SCREEN = 10
        val MSG_NET_CHANGE_BACKGROUND_COLOR = 11
        val MSG_NET_CLEAR_NET_PEN = 12
        val MSG_PAINT_SHAPE_AUTO = 13
        val MSG_SHRINK_MATERIALS = 14
        val MSG_SHAPEMATRIX_UPDATE = 15
        val MSG_DELETE_TEMP_DELETE_PAGE = 16
        val MSG_SINGLE_CLICK = 17
        val MSG_REDRAW = 18
        val MSG_LOCKED_SCALE_HINT = 19
        val MSG_CLEAR_SAVE_ACTION_STACK = 20
        val MSG_STOP_MOUSE_SCROLL = 21
        val MSG_STOP_REDRAW = 22
        val MSG_CLEAR_FIXED_DRAW = 23
        val MSG_SET_STOP_REDRAW_FALSE = 24
        val MSG_UPDATE_NOTE_INFO = 25
        val MSG_HANDLE_MULTI_TAP_FUNCTION = 26
        val MSG_RECOGNIZE_HW = 27
        val MSG_PANEL_MOVING = 28
        val MSG_DRAG_SELECTION = 29
        val MSG_DISAPPEAR_LASER = 30
        val MSG_MOUSE_SCROLL_EVENT = 31

        private var recognizeHwEmptyTime = 0
    }

    fun removeDisappearLaser() {
        removeMessages(MSG_DISAPPEAR_LASER)
    }

    /**
     * Together with the MSG_DISAPPEAR_LASER branch this forms a fade loop. Each tick lowers
     * laserAlpha by 12 and reposts while the result is above 0. Starting from 60, the ticks give
     * 48, 36, 24, 12 and 0; the fifth tick draws at 0 and stops the loop.
     */
    fun sendDisappearLaser() {
        removeDisappearLaser()
        sendEmptyMessageDelayed(MSG_DISAPPEAR_LASER, 16)
    }

    fun sendRecognize() {
        // Debounce: every stroke restarts the 800 wait, so handwriting conversion runs only after
        // 800 passes with no new call.
        removeMessages(MSG_RECOGNIZE_HW)
        sendEmptyMessageDelayed(MSG_RECOGNIZE_HW, 800)
    }

    fun removeRecognize() {
        this.removeMessages(MSG_RECOGNIZE_HW)
    }

    fun sendDragSelection() {
        // Does not cancel earlier posts, so several calls can queue several drags until
        // removeDragSelection clears them.
        sendEmptyMessageDelayed(MSG_DRAG_SELECTION, 1300)
    }

    fun removeDragSelection() {
        removeMessages(MSG_DRAG_SELECTION)
    }

    fun removeHandleMultiTap() {
        removeMessages(MSG_HANDLE_MULTI_TAP_FUNCTION)
    }

    fun sendHandleMultiTap(maxPoint: Int) {
        // maxPoint travels in arg1. The tap is dropped if a finger is still down when the 250
        // delay ends.
        removeMessages(MSG_HANDLE_MULTI_TAP_FUNCTION)
        val msg = obtainMessage(MSG_HANDLE_MULTI_TAP_FUNCTION)
        msg.arg1 = maxPoint
        sendMessageDelayed(msg, 250)
    }

    fun sendDeleteTempDeletePage() {
        removeMessages(MSG_DELETE_TEMP_DELETE_PAGE)
        sendEmptyMessageDelayed(MSG_DELETE_TEMP_DELETE_PAGE, TIME_DELETE_TEMP_DELETE_PAGE)
    }

    fun sendClearNetFunPensNow() {
        // Cancels any delayed clear queued by sendClearNetFunPens.
        removeMessages(MSG_NET_CLEAR_NET_PEN)
        sendEmptyMessage(MSG_NET_CLEAR_NET_PEN)
    }

    fun sendEmptyMessage(msg: Int) {
        // 空实现
    }

    fun sendClearNetFunPens() {
        // Each call pushes the clearing of mNetFunPens back by 2000, so the pens stay while new
        // ones keep arriving.
        removeMessages(MSG_NET_CLEAR_NET_PEN)
        sendEmptyMessageDelayed(MSG_NET_CLEAR_NET_PEN, 2000)
    }

    fun sendSingleClick(x: Float, y: Float, delay: Int) {
        // The coordinates are packed into the integer args at ten times their value, keeping one
        // decimal. For example, x = 123.47 becomes 1234 and is read back as 123.4, and -5.37
        // becomes -53 and is read back as -5.3.
        removeMessages(MSG_SINGLE_CLICK)
        val single = obtainMessage(MSG_SINGLE_CLICK)
        single.arg1 = (x * 10).toInt()
        single.arg2 = (y * 10).toInt()
        sendMessageDelayed(single, delay)
    }

    fun removeSingleClick() {
        removeMessages(MSG_SINGLE_CLICK)
    }

    /**
     * 识别手绘图形
     */
    fun recogniseShape(penWidth: Float): Boolean {
        // Cancels a pending MSG_PAINT_SHAPE_AUTO so the same stroke is not recognised twice.
        removeMessages(MSG_PAINT_SHAPE_AUTO)
        val manager = panelManager
        val rect = GraphUtils.calculateRect(manager.touchEventManager.touchPoints)
        // Strokes smaller than 10 in both width and height are rejected unless quick auto shape is
        // on. A stroke of 8 by 30 still passes, because its height is 10 or more.
        if (!manager.isQuickAutoShape && rect.width < 10 && rect.height < 10) {
            return false
        }
        // A null result means no shape matched; the method returns false and leaves the panel
        // untouched.
        val shape = manager.graphUtils.recogniseShape(manager.touchEventManager.touchPoints, penWidth)
        if (shape != null) {
            // Pads the stroke bounds by the pen width times the scale, plus four times 4dp in
            // pixels, so the redraw covers the painted edge of the raw stroke. For example, pen 3
            // at scale 2 with 4dp equal to 8px pads by 6 + 32 = 38.
            PanelUtils.rectAddWidth(rect, (manager.getPenWidth() * manager.scale ).toInt() + 4 * Utils.dpiTopixel(manager.context, 4f))
            // The action and the shape are linked in both directions, so undoing the action knows
            // which material to remove.
            val action: Action = AddMaterialAction(shape)
            shape.addAction(action)
            action.materials.add(shape)
            val shapeRect = shape.rect()
            // The padded stroke bounds are joined with the bounds of the recognised shape, so one
            // redraw erases the raw ink and paints the new shape.
            manager.rectToScreenPos(rect)
            rect.union(shapeRect)
            PanelUtils.rectAddWidth(rect, manager.getPenWidth() * 2 / manager.scale)
            val dstRect = Rect()
            // 自动绘制完成
            action.setAuto()
            // With no current page the shape is discarded and false is returned, even though
            // recognition succeeded.
            var page = manager.currentPage ?: return false
            val currentPage = page
            val currIndex = manager.getCurrentPageIndex()
            val index = manager.findSuitPage(currIndex, shape)
            var isLine = false
            // A two-point ShapeTool that is not a CircleTool is treated as a line, but only while
            // the current event is not an up event. Such a line is kept on the current page and
            // never moved to another page.
            if (shape is ShapeTool && shape !is CircleTool) {
                isLine = shape.pointSize() == 2
            }
            if (isLine) {
                if (manager.touchEventManager.currentEvent?.isUp ?: false) {
                    isLine = false
                }
            }
            // When the shape belongs to another page, the difference between the two pages' matrix
            // offsets is converted to image units and applied to the shape. For example, page
            // offsets of 1200 and 0 on Y shift the shape by toImageWidth(1200). If getPage returns
            // null, the shape stays on the current page untransformed.
            if (currIndex != index && !isLine) {
                val sm = ShapeMatrix()
                manager.iterateContinuousPages(currIndex, true, sm, true, true) { _, _, _ ->
                    false
                }
                val suitPage = manager.getPage(index)
                if (suitPage != null) {
                    val s1 = suitPage.getShapeMatrix(manager)
                    val s2 = currentPage.getShapeMatrix(manager)
                    val ox = manager.toImageWidth(s1.offsetX - s2.offsetX)
                    val oy = manager.toImageWidth(s1.offsetY - s2.offsetY)
                    sm.offsetX = ox
                    sm.offsetY = oy
                    shape.doTransform(sm)
                    page = suitPage
                }
            }
            // 如果是荧光笔，铺开后记得将需要做绘制底层的工具设置为 bottom 属性
            if (manager.isMarkBottom && shape.isMark && shape is ShapeTool) {
                shape.setMarkBottom(true);
            }
            // Marks flagged as bottom go through addNormalOrMarkPen; every other shape goes
            // through addMaterial.
            if (shape.isMark && shape.isBottom) {
                manager.materialManager.addNormalOrMarkPen(shape, page)
            } else {
                manager.materialManager.addMaterial(page, shape)
            }
            // The action is recorded on the page that received the shape. The down page and touch
            // page indices are moved there too, so later touch handling follows the shape.
            manager.addAction(page, action)
            manager.getPenAction().clearStatus()
            val pageIndex = manager.pageIndexOf(page)
            manager.setDownPageIndex(pageIndex)
            manager.setTouchDownPage(pageIndex)
            manager.reDrawWidthPadding(rect)
            // Quick auto shape mode skips setActionDone and leaves the action open.
            if(!manager.isQuickAutoShape){
                manager.setActionDone()
            }
            manager.mWorkingCanvas
            // Drops the temporary stroke canvas. A linked second panel also has its working canvas
            // released and is redrawn so both panels match.
            manager.releaseWorkingCanvas()
            if(manager.otherPanelManager != null) {
                manager.otherPanelManager!!.releaseWorkingCanvas()
                manager.otherPanelManager!!.reDraw()
            }
            return true
        }
        return false
    }

    fun sendMouseScrollEvent() {
        // Debounce: the scroll-end redraw runs only once 300 passes without another scroll event.
        removeMessage(MSG_MOUSE_SCROLL_EVENT)
        sendEmptyMessageDelayed(MSG_MOUSE_SCROLL_EVENT, 300)
    }

    /**
     * 统一处理界面管理器的消息
     */
    override fun onMessage(msg: Message) {
        // The branches form one if-else chain with nothing after it, so an early return in any
        // branch just ends handling of that message.
        val manager = panelManager
        val what = msg.what
        if (what == MSG_CLEAR_FIXED_DRAW) {
            val status = manager.status
            // The fixed bitmap flag is cleared only when the panel is idle or painting and no move
            // animation is running.
            if ((status == Status.nc || status == Status.paint)
                && !manager.isInMoveAnimation()) {
                manager.hasFixedBitmap = false
            }
        } else if (what == MSG_SET_STOP_REDRAW_FALSE) {
            if (!manager.inMoveAnimation) {
                manager._stopReDrawBitmap()
            }
        } else if (what == MSG_STOP_REDRAW) {
            if (!manager.inMoveAnimation && !manager.inDrawingBackground) {
                manager.isStopReDrawBitmap = true
            }
        } else if (what == MSG_HANDLE_MULTI_TAP_FUNCTION) {
            // The multi-tap action fires only if every finger has lifted by the time the delay
            // ends.
            if (!manager.isTouching) {
                manager.handleMultiTap(msg.arg1)
            }
        } else if (what == MSG_UPDATE_NOTE_INFO) {
            // The note info is read and saved off the handler thread.
            Utils.runInIOThread(1L) {
                manager.updateNoteInfo(manager.getNoteInfo())
            }
        } else if (what == MSG_DRAG_SELECTION) {
            manager.selectAction.dragSelection()
        } else if (what == MSG_STOP_MOUSE_SCROLL) {
            // Ends scroll mode with a full rebuild: status back to nc, the fixed-bitmap state
            // dropped, then the background and the content redrawn.
            manager.status = Status.nc
            manager.mFixedInit = false
            manager.hasFixedBitmap = false
            manager.reDrawBackground()
            manager.reDraw()
        } else if (what == MSG_CLEAR_SAVE_ACTION_STACK) {
            // 清理保存的 STACK
            val actionStack = manager.getCurrentActions("")
            // getCurrentActions may return null, in which case there is nothing to clear.
            actionStack?.clearSaveStack()
        } else if (what == MSG_MOUSE_SCROLL_EVENT) {
            // 鼠标滚动
            manager.setStatus(Status.nc)
            manager.mFixedInit = false
            manager.reDraw()
        } else if (what == MSG_DISAPPEAR_LASER) {
            // One fade step of the laser loop started by sendDisappearLaser. The screen is drawn
            // even on the step that ends the loop.
            manager.laserAlpha -= 12
            if (manager.laserAlpha > 0) {
                sendDisappearLaser()
            }
            manager.drawScreen()
        } else if (what == MSG_RECOGNIZE_HW) {
            // Drops any duplicate queued request before converting. Exceptions are swallowed so a
            // failed conversion does not escape the handler.
            removeRecognize()
            try {
                manager.handWriteAi.handleConvert()
            } catch (ignored: Exception) {

            }
        } else if (what == MSG_LOCKED_SCALE_HINT) {
            manager.touchEventManager.lockScaleHint = 0
        } else if (what == MSG_REDRAW) {
            // Skipped during move animation. arg1 == 1 first restores the matrix saved at
            // touch-down. Quick render is then turned off, the background is rebuilt (except for
            // document notes), the fixed bitmap is cleared, and the content and screen are redrawn
            // in that order.
            if (manager.inMoveAnimation) {
                return
            }
            if (msg.arg1 == 1) {
                manager.shapeMatrix.set(manager.touchEventManager.downShapeMatrix)
            }
            manager.materialRender.quickRender = false
            if (!manager.isDocumentNote) {
                manager.reDrawBackground()
            }
            manager.clearFixedBitmap()
            manager.clearHasFixedBitmap()
            manager.reDraw()
            manager.drawScreen()
        } else if (what == MSG_SINGLE_CLICK) {
            // Reverses the ten-times packing done in sendSingleClick.
            val x = msg.arg1 / 10.0f
            val y = msg.arg2 / 10.0f
            manager.handleSingleClick(x, y)
        } else if (what == MSG_CLEAN_OPERATING) {
            manager.isOperating = false
            manager.setStatus(Status.nc, true)
            // Restores the default operating delay once operating ends.
            manager.mOperatingDelay = PanelManager.DEFAULT_OPERATING_DELAY.toLong()
        } else if (what == MSG_SET_PAINT_STATUS) {
            // Moves only from nc to paint; any other status is left unchanged.
            if (manager.status == Status.nc) {
                manager.status = Status.paint
                manager.isOperating = true
            }
        } else if (what == MSG_CLEAR_HAND_ERASE) {
            manager.touchEventManager.mInHandEraseMode = false
        } else if (what == MSG_NET_CLEAR_NET_PEN) {
            manager.mNetFunPens.clear()
        } else if (what == MSG_PAINT_SHAPE_AUTO) {
            // Auto shape is skipped when the current layer is hidden or the laser pen is active.
            val page = manager.currentPage
            if (page != null) {
                val layer = page.getCurrentLayer()
                if (layer != null && !layer.show) {
                    return
                }
            }
            if (manager.usingLaserPen()) {
                return
            }
            var status = manager.status

            // On devices flagged by isHonorDevice, recognition is skipped if the last touch is
            // more than 300 older than now.
            if (PanelUtils.isHonorDevice && manager.touchEventManager.currentEvent != null
                && Utils.currentTime() - manager.touchEventManager.mLastTime > 300) {
                return
            }

            if (manager.isTouching && status == Status.selection) {
                return
            }
            // Runs in quick auto shape mode, or while touching in paint or nc status, and passes
            // -1f as the pen width.
            if ((manager.isQuickAutoShape) || (manager.isTouching && (status == Status.paint || status == Status.nc))) {
                recogniseShape(-1f)
            }
        } else if (what == MSG_DRAW_FIXED_SCREEN) {
            // Drawn only while a fixed bitmap session is set up and a finger is down.
            if (!manager.mFixedInit || !manager.isTouching) {
                return
            }
            val sm = ShapeMatrix(manager.shapeMatrix)
            val sx = sm.scaleX
            val sy = sm.scaleY
            val m1 = Matrix()
            val m2 = Matrix()
            manager.canvas?.let { canvas ->
                canvas.save()
                manager.clipCanvas(canvas)
                if (manager.isPdfPageMode()) {
                    manager.drawPdfScaleBackground(canvas, ShapeMatrix(manager.shapeMatrix), manager.getCurrentPageIndex())
                }
                manager.mFixedBitmap?.let { bitmap ->
                    synchronized_(bitmap) {
                        // m2 is built from the fixed matrix's offsets and inverse scales, then
                        // combined with the current matrix's offsets and scales. This places the
                        // bitmap captured under the fixed matrix where it belongs under the
                        // current one. Drawing happens under the bitmap's lock and is skipped
                        // while redraw is stopped.
                        m1.reset()
                        m1.setTranslate(manager.mFixedShapeMatrix.offsetX, manager.mFixedShapeMatrix.offsetY)
                        m1.postScale(1 / manager.mFixedShapeMatrix.scaleX, 1 / manager.mFixedShapeMatrix.scaleY)
                        m2.setMatrix(m1)
                        m1.reset()
                        m1.setTranslate(-sm.offsetX, -sm.offsetY)
                        m1.preScale(sx, sy)
                        m2.postConcat(m1)
                        if (!manager.isStopReDrawBitmap) {
                            canvas.drawBitmap(manager.mFixedBitmap, m2, manager.mFixedPaint)
                        }
                    }
                }
                canvas.restore()
            }
        } else if (what == MSG_DELETE_TEMP_DELETE_PAGE) {
            // 去除临时页
            manager.pageManager.freeTmpPage()
        } else if (what == MSG_CLEAR_IN_NET_PAINT) {
            // Net paint stays on while touching or selected. Otherwise the rect collected for
            // delayed updates is redrawn if it is not empty, and then emptied.
            if (manager.isTouching || manager.isSelected) {
                return
            }
            manager.mInNetPaint = false
            manager.mPanelNetManager?.let { panelNetManager ->
                val rect = panelNetManager.delayUpdateScreenRect
                if (!rect.isEmpty) {
                    manager.reDraw(rect)
                }
                rect.setEmpty()
            }
            FunPenAction.setWorking(false)
            PaintView.touchUp()
        } else if (what == MSG_LONG_PRESSED) {
            manager.touchEventManager.handleLongPressed(manager.currentDownEvent)
        } else if (what == MSG_NET_SET_SHAPEMATRIX) {
            if (manager.isTouching
                || manager.isWorking()
                || manager.isSelected) {
                return
            }
            manager.reDraw()
        } else if (what == MSG_NET_CHANGE_BACKGROUND_COLOR) {
            if (manager.isTouching) {
                // While touching, the same color and index are reposted every 16 until the finger
                // lifts.
                sendMessageDelayed(obtainMessage(MSG_NET_CHANGE_BACKGROUND_COLOR, msg.arg1, msg.arg2), 16)
            } else {
                val color = msg.arg1
                val index = msg.arg2
                // An index above 0 redraws the background only if that page is current. An index
                // of 0 or less sets the board color and redraws everything.
                if (index > 0) {
                    if (index == manager.getCurrentPageIndex()) {
                        manager.drawBackground()
                    }
                } else {
                    manager.backgroundManager.setBoardBackgroundColor(color, false, false)
                    manager.reDraw(null)
                }
            }
        } else if (what == MSG_SHRINK_MATERIALS) {
            // Shrinking runs on a new thread, and sendShrinkMaterialsEvent is called at once
            // without waiting for it.
            Utils.runInNewThread {
                try {
                    manager.shrinkMaterials(manager.getCurrentPageIndex(), false)
                } catch (ignored: Exception) {
                }
            }
            manager.sendShrinkMaterialsEvent()
        } else if (what == MSG_SHAPEMATRIX_UPDATE) {
            // Auto-position does not run in horizontal continuous layout or text mode. While
            // selected, only the change event is sent.
            if (manager.isHorizontalContinuous || manager.mode == Mode.DRAW_TEXT) {
                return
            }
            if (manager.isSelected) {
                NoteEventManager.handleNoteShapeMatrixChanged(manager)
                return
            }

            // 在移动状态时，不执行 auto-position
            if (manager.status == Status.move) {
                return
            }
            // Auto-position runs only for continuous fixed pages not in single page view and not
            // mid-animation.
            if (manager.currentPage != null && manager.isContinuousFixedPages() && !manager.isSinglePageView) {
                if (!manager.isInMoveAnimation()) {
                    top = -1f
                    val height = manager.height
                    minTop = height / 4f
                    minBottom = height * 3f / 4f
                    bottom = -1f
                    first = true
                    val topSm = ShapeMatrix()
                    val bottomSm = ShapeMatrix()
                    val currIndex = manager.getCurrentPageIndex()
                    manager.findSuitPage(currIndex, (manager.width / 2).toFloat(), 0f)
                    val last = manager.pageCount() - 1
                    var startIndex = if (manager.materialRender.lastSetPageIndex >= 0) {
                        manager.materialRender.lastSetPageIndex
                    } else {
                        manager.getCurrentPageIndex()
                    }
                    // v is true when the start page is nearer the first page than the end. With 5
                    // pages, start 1 gives 1 < 4, so v is true and the top side is used; start 4
                    // gives 4 < 1, so v is false and the bottom side is used.
                    var v = startIndex < abs(manager.pageCount() - startIndex)
                    manager.iterateContinuousPages(currIndex, true,
                        manager.shapeMatrix, true, false
                    ) { p, sm, i ->
                        val h = manager.getFixedPageHeight(p, i)
                        val top = manager.toScreenPosY(0f, sm)
                        val bottom = manager.toScreenPosY(h, sm)
                        if (first) {
                            first = false
                            if (i == 0) {
                                if (top > 0) {
                                    this.top = top
                                    topSm.set(sm)
                                }
                            }
                        }
                        if (i == last) {
                            if (bottom >= 0) {
                                this.bottom = bottom
                                bottomSm.set(sm)
                            }
                        }
                        return@iterateContinuousPages false
                    }
                    // Here top and bottom are this handler's fields. If page 0 starts below the
                    // screen top and the last page ends above the screen bottom, all pages fit and
                    // nothing moves.
                    if (top > 0 && bottom < manager.height) {
                        return
                    }
                    var changed = true
                    val _4dp = 4
                    // For up to three pages lying roughly within the screen with a margin of 4,
                    // changed is recomputed. It becomes true when on the bottom side with top
                    // unset, on the top side with no page visited, or when top is set but bottom
                    // is not.
                    if (top > -_4dp && bottom < height+_4dp && manager.pageCount() <= 3) {
                        changed = !v && Utils.isFloatEqual(top, -1f)
                        if (v && first) {
                            changed = true
                        }
                        if(top > 0 && Utils.isFloatEqual(bottom,-1f)) {
                            changed = true
                        }
                    }
                    // Moves smaller than 3dp are ignored to avoid tiny animations.
                    val delta = Utils.dpiTopixel(manager.context,3f)
                    if (changed) {
                        val scale = manager.scale
                        // On the top side, page 0's top is snapped to minTop when nothing was
                        // visited or it sits below minTop, and snapped to 0 when it sits between 0
                        // and minTop. Both use a 100 animation at the current scale.
                        if (v && (first || top > minTop)) {
                            val offsetY = manager.getOffsetYForScreen(topSm, minTop)
                            if (abs(manager.offsetY - offsetY) > delta) {
                                if (currIndex != 0) {
                                    manager.setPageAndDirty(0)
                                }
                                manager.moveAnimation(manager.offsetX, manager.offsetY, manager.offsetX, offsetY, scale, scale, false, 100, false)
                            }
                            return
                        } else if (v && top > 0 && top < minTop) {
                            val offsetY = manager.getOffsetYForScreen(topSm, 0f)
                            if (abs(manager.offsetY - offsetY) > delta) {
                                if (manager.getCurrentPageIndex() != 0) {
                                    manager.setPageAndDirty(0)
                                }
                                manager.moveAnimation(manager.offsetX, manager.offsetY, manager.offsetX, offsetY, scale, scale, false, 100, false)
                            }
                            return
                        } else if (!v && (first || (bottom > 0 && bottom < minBottom))) {
                            // 适配移动页一半并不翻页的情况
                            val sm = manager.shapeMatrix
                            var h = manager.getFixedPageHeight(manager.currentPage, 0)
                            h = manager.toScreenWidth(h)
                            val offsetY = manager.getOffsetYForScreen(sm, minBottom - h)
                            if (abs(manager.offsetY - offsetY) > delta) {
                                manager.setPageAndDirty(manager.pageCount() - 1)
                                manager.moveAnimation(manager.offsetX, manager.offsetY, manager.offsetX, offsetY, -1f, -1f, false, 200, false)
                            }
                            return
                        } else if (!v && bottom > minBottom && bottom < height) {
                            val sm = manager.shapeMatrix
                            var h = manager.getFixedPageHeight(manager.currentPage, 0)
                            h = manager.toScreenWidth(h)
                            val offsetY = manager.getOffsetYForScreen(sm, height - h)
                            if (abs(manager.offsetY - offsetY) > delta) {
                                manager.setPageAndDirty(manager.pageCount() - 1)
                                manager.moveAnimation(manager.offsetX, manager.offsetY, manager.offsetX, offsetY, -1f, -1f, false, 200, false)
                            }
                            return
                        }
                    }
                }
            }
            // Reached whenever auto-position does not return early.
            NoteEventManager.handleNoteShapeMatrixChanged(manager)
        }
    }

    fun obtainMessage(msg: Int, arg1: Int = 0, arg2: Int = 0): Message {
        // Both args default to 0, so messages posted without them read 0 in onMessage.
        val message = Message.obtainMessage(msg)
        message.arg1 = arg1
        message.arg2 = arg2
        return message
    }
}
