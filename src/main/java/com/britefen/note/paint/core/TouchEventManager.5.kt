package com.britefen.note.paint.core

import android.graphics.Color
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import com.britefen.note.paint.Rect
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.Pen
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.getColor
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PanelTouchDelegate
import com.obtenor.paint.core.PluginResult
import com.obtenor.paint.core.PluginResultType

// This file shows part 5 of 9 of the TouchEventManager class. It holds the touch
// handling for plugins, the flag drawing, and the single and double click logic.
// Members used here that are declared in other parts:
//   fun maxTouchValue(): Float
//   fun hasTouchSizeInfo(): Boolean
//   fun isNotHandBack(): Boolean
//   private fun doubleClickZoom(event: PanelEvent)
//   fun drawScreen()
//   fun isEnableFingerPen(): Boolean
//   val mHandler: ManagerHandler
//   val mode: Mode
//   val mContext: Context
//   val materials: MutableList<Material>
//   companion object with averageTouchSize, averageMaxFactor, averageTouchCount
//   and minAverageTouchCount
class TouchEventManager(val panelManager: PanelManager) {
    private var isMovingBeforeTouchDown = false
    private var downTouchCount = 0
    var delegateResultsBeforeOnTouch: MutableList<PluginResult> = mutableListOf()
    private var mPreviousX = 0f
    private var mPreviousY = 0f
    private var cancelMove = false
    private var canDoubleClickForUndo = false
    private var maxTouchPoint = 0
    private var showFlag = false
    private var mLastX = 0f
    private var mLastY = 0f
    private var downIntervalTime = 0L
    private var mCurrentEvent: PanelEvent? = null

    /**
     * Results are cleared first so pendingOnTouch never sees entries from an earlier event. Every
     * delegate is asked even after one has handled the event, and it gets the running handled
     * flag.
     */
    fun handlePluginBeforeOnTouch(event: PanelEvent): Boolean {
        delegateResultsBeforeOnTouch.clear()
        var handled = false
        for (delegate in PanelPluginManager.getPanelTouchDelegates()) {
            val result = delegate.beforeOnTouch(panelManager, event, handled)
            // The delegate is stored in the result so pendingOnTouch can call the same delegate
            // later.
            result.obj = delegate
            delegateResultsBeforeOnTouch.add(result)
            if (result.type === PluginResultType.handled) {
                handled = true
            }
        }
        return handled
    }

    /**
     * Only delegates that answered pending in beforeOnTouch get this call, in the same order.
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
     * The first delegate returning true wins, and later delegates are not asked.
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
     * Using -1 makes the mPreviousX >= 0 check in handleDoubleEvent fail, so the next tap counts
     * as a first tap.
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
     * The flag stays visible for about 100 ms, after which another thread clears it and redraws.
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

    private fun handleSingleEvent(event: PanelEvent) {
        val sidePanel = panelManager.sidePanelManager
        if (sidePanel != null) {
            if (!isMovingBeforeTouchDown
                && panelManager.isLinkZoom && !panelManager.isSelected
            ) {
                if (!panelManager.isFixedPageMode) {
                    val frameWidth = panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.width))
                    val frameHeight = panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.height))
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
                    val pages: List<Page>? =
                        sidePanel.materialRender.allVisibilityPages()
                    val page = if (pages == null) null else pages.firstOrNull()
                    if (page != null) {
                        val pageIndex: Int =
                            panelManager.findSuitPage(
                                panelManager.currentPageIndex,
                                event.x,
                                event.y
                            )
                        val pageHere: Page? = panelManager.getPage(pageIndex)
                        if (pageHere != null) {
                            sidePanel.pageManager.setPage(pageIndex)
                            val frameWidth =
                                panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.width))
                            val frameHeight =
                                panelManager.toScreenWidth(sidePanel.toImageWidth(sidePanel.height))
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
                                // The side panel offset is the frame's position inside the page,
                                // scaled from frame size to panel size. For example, a frame left
                                // 100 px right of the page with frameWidth 200 and width 400 gives
                                // targetX = 400 * 100 / 200 = 200.
                                val targetX: Float =
                                    sidePanel.width * ((frameRect.left - pageRect.left) / frameWidth)
                                val targetY: Float =
                                    sidePanel.height * ((frameRect.top - pageRect.top) / frameHeight)
                                sidePanel.offset(targetX, targetY)
                                sidePanel.reDrawBackground()
                                sidePanel.reDraw()
                                // Returning here skips the multimedia click check below. The
                                // non-fixed branch has no return, so it falls through to that
                                // check.
                                return
                            }
                        }
                    }
                }
            }
        }
        val materials = panelManager.materialRender.drawedMaterialList
        val size = materials.size
        // In selection mode, stylus taps never reach the multimedia click.
        if (mode === Mode.SELECTION) {
            if (event.isStylus) {
                return
            }
        }
        // Materials are walked from the end of the drawn list, and the first multimedia hit ends
        // the loop. Only one item is clicked, even when several overlap.
        for (i in size - 1 downTo 0) {
            val n = materials.getOrNull(i) as? MaterialRender.MarkDraw
                ?: continue
            val m = n.pen
            if (MultiMediaManager.isMultiMedia(m)) {
                val rect: Rect = m.rect()
                val materialMatrix: ShapeMatrix = n.page.getShapeMatrix(panelManager)
                // The tap is mapped through the page's shape matrix because the material rect is
                // in that page's image coordinates.
                val x = panelManager.toImagePosX(event.x, materialMatrix)
                val y = panelManager.toImagePosY(event.y, materialMatrix)
                if (rect.contains(x, y)) {
                    if (m is MultiMediaManager.MultiMedia) {
                        m.onClicked()
                        panelManager.getMultiMediaManager()
                            .handleOnClicked(panelManager, m)
                        return
                    }
                }
            }
        }
    }

    private fun handleDoubleEvent(event: PanelEvent) {
        val eventIntervalTime = event.eventTime - event.downTime
        if (eventIntervalTime - event.downTime > 450 && (eventIntervalTime > 120 ||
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
        // mPreviousX/Y of -1 means no first tap is waiting. Only a single-pointer tap that follows
        // a recorded first tap is treated as the second tap of a double click.
        if (maxTouchPoint == 1 && mPreviousX >= 0 && mPreviousY >= 0) {
            // The second tap cancels the single click queued by the first, so a double click never
            // also fires as a single click.
            mHandler.removeSingleClick()
            val clickSameDistance = Utils.pointDistance(mPreviousX, mPreviousY, xx, yy)
            if (clickSameDistance < panelManager.clickSameMaxDistance) {
                if (panelManager.noteUserData.penDoubleClickLink || !PanelManager.isStylusEvent(event)) {
                    handled = panelManager.handleClickMaterial(xx, yy)
                }
                // 双击无效
                if (!handled) {
                    // Undo needs the taps much closer together (4 dp) than a normal double click,
                    // plus a short down interval and a stylus.
                    val maxDistance = Utils.dpiTopixel(mContext, 4f)
                    //双击撤销操作, 如果选中的marker, 需要撤销一下;
                    if (!panelManager.usingLaserPen() && canDoubleClickForUndo
                        && panelManager.isDoubleClickForUndo && clickSameDistance < maxDistance && downIntervalTime < 400 && PanelManager.isStylusEvent(
                            event
                        ) && panelManager.canUndo()
                    ) {
                        val key = "";
                        //撤销3步(针对拷贝/插入/直接画marker处理)
                        val actionStack: ActionStack = panelManager.getCurrentActions(key)
                        undo(panelManager, true)
                        undo(panelManager, true)
                        if (actionStack.hasSaveStack()) {
                            actionStack.restoreStack()
                        }

                        undo(panelManager, true)
                        handled = true
                        // Clearing the first tap here lets a third tap start a new pair instead of
                        // pairing with this one.
                        mPreviousX = -1f;
                        mPreviousY = -1f
                        return
                    }
                }
                if (handled && panelManager.noteUserData.penDoubleClickLink
                    && PanelManager.isStylusEvent(event)
                ) {
                    val materials =
                        this.materials
                    val size = materials.size
                    // Among the last two materials, pens with fewer than 10 points are dropped as
                    // short marks left by the stylus taps. Longer pens and non-pen materials are
                    // kept.
                    if (size >= 2) {
                        var m: Material
                        m = materials[size - 2]
                        var dirtyRect = Rect()
                        if (m is Pen) {
                            val pen: Pen = m
                            if (pen.pointCount < 10) {
                                dirtyRect.union(m.rect())
                                materials.removeAt(size - 2)
                            }
                        }
                        // The size is read again because removeAt may have shrunk the list. With 2
                        // materials and index 0 removed, l is 1, so index 0, the former last item,
                        // is checked next.
                        val l = materials.size
                        m = materials[l - 1]
                        if (m is Pen) {
                            val pen: Pen = m
                            if (pen.pointCount < 10) {
                                dirtyRect.union(m.rect())
                                materials.removeAt(l - 1)
                            }
                        }
                        val padding = 5f
                        // If nothing was removed, the redraw covers a square around the tap in
                        // image coordinates, 5 units on each side.
                        if (dirtyRect.isEmpty()) {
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
                val device = event.device
                val virtual = device?.isVirtual ?: false
                if (!handled && (panelManager.isEnableScale) && panelManager.isEnableDoubleClickZoom && !isEnableFingerPen()) {
                    // Double-click zoom is for fingers only. Virtual devices skip the timing
                    // check; other devices need a press over 40 ms and a down interval over 60 ms.
                    if (!PanelManager.isStylusEvent(event) && (virtual || eventIntervalTime > 40 && downIntervalTime > 60)) {
                        handled = true
                        // Zoom only for one pointer, and only if the touch size does not look like
                        // the back of a hand, unless the press lasted over 100 ms.
                        if (maxTouchPoint <= 1) {
                            if (!hasTouchSizeInfo()
                                || (hasTouchSizeInfo() && isNotHandBack() || eventIntervalTime > 100)
                            ) {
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
                if (!handled && panelManager.onDoubleClickListener != null) {
                    handled = panelManager.onDoubleClickListener!!.onDoubleClick(xx, yy)
                }
            }
            // Every second tap ends the pair, handled or not, so the next tap is a first tap
            // again.
            mPreviousX = -1f
            mPreviousY = -1f
        } else {
            // A multi-finger touch cannot be the first tap of a double click.
            if (maxTouchPoint > 1) {
                mPreviousX = -1f
                mPreviousY = -1f
            } else {
                mPreviousX = xx
                mPreviousY = yy
            }

            // 当上一笔和当前笔时间差距小于一定的时间，不单击, 即只录入双击
            if (downIntervalTime > 400 && panelManager.isPenModeAndFingerTouch(event) && maxTouchPoint == 1) {
                mHandler.sendSingleClick(
                    xx,
                    yy,
                    if (panelManager.noteUserData.coverMark) 10 else 200
                )
            }
        }
    }
}
