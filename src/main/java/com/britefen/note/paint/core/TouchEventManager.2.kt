package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.drawable.BezierTool
import com.britefen.note.paint.drawable.DocumentSelector
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.ToastUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.recycle
import kotlin.math.hypot

/**
 * Routes each PanelEvent by the current Status. Several fields carry state from one event to the
 * next, so each event depends on the ones before it.
 */
class TouchEventManager(private val panelManager: PanelManager) {
    private var mPointLastx = 0f
    private var mPointLasty = 0f

    private val mWorkingMaterials = mutableListOf<Material>()
    private var autoShapeCount = 0
    private var hasSelectedBeforeDown = false
    private var moveDown = false
    private val mBackupMaterials = mutableListOf<Material>()

    private var mSending: Boolean = false
    private var mLongPressed: Boolean = false
    private var mLastEventTime: Long = 0L
    private var mInHandEraseMode: Boolean = false

    private var mHandEraseWidth: Float = 0F
    private var mHandEraseHeight: Float = 0F
    private var mLastX = 0f
    private var mLastY = 0f
    private var mSmartMove = false

    private var currentDownEvent: PanelEvent? = null
    private var lockScaleHint = 0

    fun handleTouch(event: PanelEvent): Boolean {
        // While mLongPressed is set, every event is consumed here before any state is touched.
        if (mLongPressed) {
            return true
        }
        val action = event.getActionMasked()
        if (getStatus() == Status.nc || getStatus() == Status.paint) {
            // A cancelled gesture in nc or paint drops any pending pen strokes and ends here, so
            // it leaves no partial stroke.
            if (action == PanelEvent.ACTION_CANCEL) {
                if (getPenAction() != null) {
                    getPenAction()!!.clearPens(panelManager, true)
                }
                return true
            }
        }

        if (PanelManager.isDownEvent(action)) {
            if (getPenAction() != null) getPenAction()!!.clearPens(panelManager, true)
            // Captured before this event can change the status or the selection.
            hasSelectedBeforeDown = panelManager.isSelected()
        }

        if (PanelManager.isDownEvent(action)) {
            panelManager.setMForceNormalDraw(false)
            /* 非平板上短时间内在远处再次按下时，强制进入绘制状态 */
            if (!PaintView.isPad()) {
                val time = event.getEventTime()
                // mLastEventTime is updated on every event, not just downs. Example: a down 200 ms
                // after the previous event and 700 px away forces paint status. 250 ms or 600 px
                // does not.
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
        mLastEventTime = event.getEventTime()
        mLastX = event.getX()
        mLastY = event.getY()

        if (PanelManager.isDownEvent(action)) {
            panelManager.setMFixedInit(false)
            // A new gesture must not reuse the move snapshot from the previous one.
            if (panelManager.getMMoveBitmap() != null) {
                panelManager.getMMoveBitmap()?.let { recycle(it) }
                panelManager.setMMoveBitmap(null)
            }
            moveDown = true
            panelManager.setMBuildingMoveBitmap(false)
            mLongPressed = false
            if (mInHandEraseMode) {
                // A down in hand-erase mode cancels the pending clear, so hand erase carries over
                // to the next touch.
                getMHandler().removeMessages(ManagerHandler.MSG_CLEAR_HAND_ERASE)
            }
        } else if (PanelManager.isUpEvent(action)) {
            moveDown = false
            panelManager.setMFixedInit(false)
        }
        if (mLongPressed) {
            return true
        }
        if (PanelManager.isDownEvent(action)) {
            mLongPressed = false
            getMHandler().removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)
        }

        panelManager.handleTouchCallBack(event)

        // Size erase starts only when nothing is working. The stored hand size is applied only if
        // both sides are positive; otherwise EraseAction keeps its current size.
        if ((mInHandEraseMode && PanelManager.isDownEvent(action)
                    && !panelManager.isWorking() && panelManager.isSupportSizeErase())
        ) {
            panelManager.setStatus(Status.erase_size)
            if (mHandEraseWidth > 0 && mHandEraseHeight > 0) {
                EraseAction.setWidth(mHandEraseWidth)
                EraseAction.setHeight(mHandEraseHeight)
            }
        }
        /* 操作过程中不改变当前状态 */
        if (!((getStatus() == Status.paint) || (getStatus() == Status.move) || (getStatus() == Status.zoom)
                    || Status.erase_size == getStatus() || Status.erase_material == getStatus()
                    || (getStatus() == Status.zoom_move_selector))
        ) {
            // The status is re-derived from the mode only when no operation is running, so a mode
            // change mid-gesture does not switch handlers.
            setStatusByMode(event)
        }
        event.getPointerCount()
        if (PanelManager.isDownEvent(action)) {
            mPointLastx = event.getX()
            mPointLasty = event.getY()
            mWorkingMaterials.clear()
            /* 备份目前所有materials*/
            if (getMode() == Mode.ERASE_SIZE) {
                // This snapshot is taken only in ERASE_SIZE mode.
                mBackupMaterials.addAll(getMaterials())
            }
        }
        if (PanelManager.isUpEvent(action)) {
        }
        if (panelManager.isSupportSizeErase() && !panelManager.isWorking() && !panelManager.isForceErase()
            && getStatus() != Status.erase_size && PanelManager.isDownEvent(action)
        ) {
            handleEraseSizeEvent(event)
        }
        // A down or pointer down within 120 ms of the gesture's first down can still enter size
        // erase. Example: a second finger 80 ms after the first, while the status is nc or move.
        if (panelManager.isSupportSizeErase() && (action == PanelEvent.ACTION_POINTER_DOWN
                    || action == PanelEvent.ACTION_DOWN)
        ) {
            val deltaTime: Long = event.getEventTime() - event.getDownTime()
            if (deltaTime < 120L && (getStatus() == Status.nc || getStatus() == Status.move)) {
                handleEraseSizeEvent(event)
            }
        }

        /* 抬起时尝试快速识别图形 */
        if (!panelManager.isDisableAutoShape() && panelManager.isQuickAutoShape() && getMode() === Mode.PAINT
            && (getStatus() === Status.nc || getStatus() === Status.paint)
        ) {
            // Quick shape recognition runs only on the up of a paint-mode stroke.
            if (event.isUp()) {
                val showLayer: Boolean? =
                    panelManager.getCurrentPage()?.getCurrentLayer()?.getShow()
                if (showLayer == false && !panelManager.usingLaserPen()) {
                    ToastUtils.showToast(null, null)
                } else if (!panelManager.usingLaserPen() && (PanelManager.isStylusEvent(event) || panelManager.isEnableFingerPen())
                    && getMHandler().recogniseShape(-1f)
                ) {
                    clearPaintStatus()
                    if (panelManager.getPenType() == PenType.TYPE_STEEL_PEN) {
                        // Only steel-pen recognitions are counted. A recognized stroke returns
                        // before the reset below, so the count grows only over consecutive
                        // recognized strokes. The 11th one turns quick auto shape off.
                        autoShapeCount++
                    }
                    if (event.isUp() && autoShapeCount > 10) {
                        disableQuickAutoShape()
                    }
                    return true
                }
            }
        }

        // Move handling gets the first chance. If it consumes the event, the status dispatch and
        // the up cleanup below are skipped.
        if (handleMoveEvent(event)) return true

        when (getStatus()) {
            Status.paint -> if (handlePaintEvent(event)) {
                return true
            }

            Status.nc -> {
                if (PanelManager.isDownEvent(action)) {
                    // A stylus down turns finger pen off.
                    if (PanelManager.isStylusEvent(event) && isEnableFingerPen()) {
                        panelManager.setEnableFingerPen(false)
                    }
                }
                if (handleNCStatusEvent(event)) {
                    return true
                }
            }

            // On a down in selection, the order is: existing selection first, then document
            // selection, then area selection. For both settings, null follows the user-data mode,
            // true forces it on and false disables it.
            Status.selection, Status.zoom_move_selector -> {
                val settings = PanelGlobalSettings.getInstance()
                var handled = false
                //尝试直接发起选区
                if (event.isDown()) {
                    if (getStatus() == Status.selection) {
                        val isSelected = panelManager.getSelectionManager().isSelected()
                        val isShowMaterials = panelManager.isShowMaterials()
                        //如果之前有选中内容,先尝试处理已选中的内容
                        if (isShowMaterials && isSelected) {
                            // With continue-after-select off, only a check against the current
                            // selection is made.
                            val justCheck = !settings.isContinueAfterSelect()
                            handled = handleSelect(event, justCheck)
                        }
                        if (!handled) {
                            val canSelectDocument = settings.getCanSelectDocument()
                            val isTextSelectedMode =
                                panelManager.getNoteUserData().isTextSelectedMode()
                            if (canSelectDocument == null && isTextSelectedMode
                                || canSelectDocument == true
                            ) {
                                handled = (tryMakeDocumentSelectAction(event) != null)
                            }
                        }
                        if (!handled) {
                            val canSelectArea = settings.getCanSelectArea()
                            val isAreaSelectedMode =
                                panelManager.getNoteUserData().isAreaSelectedMode()
                            if (canSelectArea == null && isAreaSelectedMode
                                || canSelectArea == true
                            ) {
                                handled = (tryMakeAreaSelectionAction(event) != null)
                            }
                        }
                    }
                }
                //尝试移动自由选区
                if (!handled && panelManager.isShowMaterials()) {
                    // A null setting counts as allowed; only an explicit false blocks free
                    // selection.
                    if (settings.getCanSelectFree() != false) {
                        handleSelect(event)
                        // After a smart move, the up returns to paint mode with the selector still
                        // drawn.
                        if (PanelManager.isUpEvent(action) && mSmartMove) {
                            setMode(Mode.PAINT, net = false, event = true)
                            panelManager.setDrawSelector(true)
                            mSmartMove = false
                        }
                    }
                }
            }

            Status.erase_material -> {
                if (panelManager.isShowMaterials()) {
                    handleEraseMaterial(event)
                }
            }

            Status.erase_size -> {
                if (panelManager.isShowMaterials()) {
                    handleEraseSize(event)
                }
            }

            Status.insert_space -> {
                handleInsertSpace(event)
            }

            Status.doc_select -> {
                //在另一页按下时，重建文档选择
                if (event.isDown()) {
                    panelManager.getDocumentSelectAction()?.let { selectAction ->
                        if (selectAction.getDocumentSelector()
                                .getSelectedPageIndex() != panelManager.getTouchDownPage()
                        ) {
                            val ds = panelManager.getDocumentSelectAction()!!.getDocumentSelector()
                            ds.rectWithSelector(panelManager.getShapeMatrix())
                            ds.unvalid()
                            panelManager.reDrawAroundMaterial(ds)
                            ds.valid()
                            panelManager.getDocumentSelectAction()!!.release()
                            panelManager.setDocumentSelectAction(null)
                            panelManager.setDocumentSelectAction(DocumentSelectAction(panelManager))
                        }
                    }
                }
                panelManager.getDocumentSelectAction()?.let { selectAction ->
                    if (!selectAction.onTouch(panelManager, event)) {
                        val settings = PanelGlobalSettings
                            .getInstance()
                        if (event.isDown()) {
                            releaseDocumentSelectAction()
                            var handled = false
                            if (settings.isContinueAfterDocumentSelect()) {
                                val canSelectDocument = settings.getCanSelectDocument()
                                val isTextSelectedMode =
                                    panelManager.getNoteUserData().isTextSelectedMode()
                                if (canSelectDocument == null && isTextSelectedMode
                                    || canSelectDocument == true
                                ) {
                                    handled = (tryMakeDocumentSelectAction(event) != null)
                                }
                                if (!handled) {
                                    val canSelectArea = settings.getCanSelectArea()
                                    val isAreaSelectedMode =
                                        panelManager.getNoteUserData().isAreaSelectedMode()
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
                        } else if (event.isUp()) {
                            if (settings.isTrySelectMaterialOnDocSelectUpFail()) {
                                // The action is released only if a material was actually selected.
                                if (trySelectMaterialOnUpEvent(event)) {
                                    releaseDocumentSelectAction()
                                }
                            }
                        }
                    }
                }
            }

            // Mirrors doc_select, using the area-select settings and action.
            Status.area_select -> {
                panelManager.getAreaSelectAction()?.let { selectAction ->
                    if (!selectAction.onTouch(panelManager, event)) {
                        val settings = PanelGlobalSettings
                            .getInstance()
                        if (event.isDown()) {
                            releaseAreaSelectAction()
                            var handled = false
                            if (settings.isContinueAfterAreaSelect()) {
                                val canSelectDocument = settings.getCanSelectDocument()
                                val isTextSelectedMode =
                                    panelManager.getNoteUserData().isTextSelectedMode()
                                if (canSelectDocument == null && isTextSelectedMode
                                    || canSelectDocument == true
                                ) {
                                    handled = (tryMakeDocumentSelectAction(event) != null)
                                }
                                if (!handled) {
                                    val canSelectArea = settings.getCanSelectArea()
                                    val isAreaSelectedMode =
                                        panelManager.getNoteUserData().isAreaSelectedMode()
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
                        } else if (event.isUp()) {
                            if (settings.isTrySelectMaterialOnAreaSelectUpFail()) {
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
        if (PanelManager.isUpEvent(action)) {
            autoShapeCount = 0
            /* 禁止缩放时手指滑动较远，提示缩放已锁定 */
            if (!panelManager.isEnableMoveAndScale() && event.getToolType(0) == PanelEvent.TOOL_TYPE_FINGER) {
                val radis = Utils.dpiTopixel(getMContext(), 150f)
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
                getMHandler().removeMessages(ManagerHandler.MSG_LOCKED_SCALE_HINT)
                getMHandler().sendEmptyMessageDelayed(ManagerHandler.MSG_LOCKED_SCALE_HINT, 1000)
            }

            panelManager.releaseWorkingCanvas()

            mSending = false
            if (getStatus() == Status.paint) {
                clearPaintStatus()
            } else {
                setOperating(false)
            }
            if (getStatus() == Status.move) {
            }
            // Every up ends in nc, so the next down goes through setStatusByMode again.
            setStatus(Status.nc)
            // In draw-shape mode, a finished BezierTool is selected right away and shown with its
            // selector. Otherwise a one-shot shape returns to paint mode.
            if (panelManager.isDrawShapeMode()) {
                val last = panelManager.getMaterials().lastOrNull()
                if (last != null && last is BezierTool) {
                    panelManager.getSelectionManager().setSelectedMaterials(listOf(last), false)
                    panelManager.setMode(Mode.SELECTION)
                    panelManager.getSelector().draw(panelManager.getCanvas(), panelManager.getShapeMatrix())
                    panelManager.drawScreen()
                } else if (panelManager.isOnceDrawShape()) {
                    setMode(Mode.PAINT, true, true)
                }
            }
        }
        return true
    }

    /**
     * Leaves paint status and cancels pending long-press and paint-status messages.
     * MSG_CLEAN_OPERATING is removed before it is re-sent, so only one is pending, after
     * getMOperatingDelay.
     */
    private fun clearPaintStatus() {
        setStatus(Status.nc, true)
        panelManager.resetActionDone()
        getMHandler().removeMessages(ManagerHandler.MSG_LONG_PRESSED)
        getMHandler().removeMessages(ManagerHandler.MSG_CLEAN_OPERATING)
        getMHandler().removeMessages(ManagerHandler.MSG_SET_PAINT_STATUS)
        getMHandler().sendEmptyMessageDelayed(
            ManagerHandler.MSG_CLEAN_OPERATING,
            panelManager.getMOperatingDelay().toInt()
        )
    }

    /**
     * The action is installed only if it accepts this event. Otherwise it is discarded and null is
     * returned; callers treat non-null as handled.
     */
    private fun tryMakeDocumentSelectAction(event: PanelEvent): DocumentSelectAction? {
        val action = DocumentSelectAction(panelManager)
        if (action.onTouch(panelManager, event)) {
            panelManager.setDocumentSelectAction(action)
            panelManager.setOperating(false)
            panelManager.setStatus(Status.doc_select)
            panelManager.setMode(Mode.SELECTION)
            return action
        }
        return null
    }

    /**
     * The reference is cleared first. The selector bounds are taken before release, then redrawn
     * with padding so the old outline is erased.
     */
    fun releaseDocumentSelectAction() {
        panelManager.getDocumentSelectAction()?.let { action ->
            val ds: DocumentSelector = action.getDocumentSelector()
            panelManager.setDocumentSelectAction(null)
            val r: Rect = ds.rectWithSelector(panelManager.getShapeMatrix())
            action.release()
            panelManager.reDrawWidthPadding(r)
        }
    }

}
