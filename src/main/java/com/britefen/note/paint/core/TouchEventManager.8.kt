package com.britefen.note.paint.core

import androidx.compose.runtime.internal.StabilityInferred
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.input.pointer.PointerEventType
import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.Action
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.action.DocumentSelectAction
import com.britefen.note.paint.action.EraseAction
import com.britefen.note.paint.action.EraseMaterialAction
import com.britefen.note.paint.action.MoveAndZoomAction
import com.britefen.note.paint.action.PenAction
import com.britefen.note.paint.action.PolygonAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.storage.Storeable
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.ToastUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.clean
import com.britefen.note.paint.utils.drawLine
import kotlin.math.sqrt

@StabilityInferred(parameters = 0)
class TouchEventManager(val panelManager: PanelManager) {

    /**
     * While true, a long press does not start a selection.
     */
    private var mDoubleTap = false

    /**
     * Set when the long-press listener consumes the press.
     */
    private var mLongPressed = false

    private var mCurrentEvent: PanelEvent? = null

    val shapeMatrix: ShapeMatrix
        get() = panelManager.shapeMatrix

    fun handleEventListener(action: Int, materials: List<Storeable>?, `object`: Any?) {
        panelManager.handleEventListener(action, materials, `object`)
    }

    private val insertSpaceList: MutableList<Material> = mutableListOf()
    private var insertSpaceStartY = 0F
    private var insertSpaceStartX = 0F


    private fun handlePaintEvent(e: PanelEvent):Boolean{
        // A hidden layer takes no strokes, except with the laser pen. The toast appears once on
        // release, not on every move.
        if(panelManager.currentPage?.currentLayer?.show == false && !panelManager.usingLaserPen()){
            if(e.isUp){
                ToastUtils.showToast(panelManager.context, "R.string.layer_hide")
            }
            return false
        }
        val action = e.actionMasked
        val pointerCount: Int = e.pointerCount
        // A second pointer switches to the longer operating delay.
        if (pointerCount > 1) {
            panelManager.mOperatingDelay = PanelManager.LONG_OPERATING_DELAY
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
        // 10000 means no movement was measured. Press, release and extra-pointer changes reset
        // lastDistance to it. On a move, dx 3 and dy 4 give dis 5.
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

    private fun handleInsertSpace(e:PanelEvent):Boolean{
        //需要移动和平移画线
        val page = panelManager.currentPage?:return false
        val color = page.backgroundGridColor()
        val mPaint = Paint()
        mPaint.color = color.getColor()
        val vertical = panelManager.mode === Mode.INSERT_SPACE
        var sm:ShapeMatrix
        if(e.isDown){
            insertSpaceList.clear()
            panelManager.getMaterialRender().quickRender = true
            panelManager.initFixedDraw()
            //按下的时候，找到要移动的列表
            insertSpaceStartY = panelManager.toImagePosY(e.y)
            insertSpaceStartX = panelManager.toImagePosX(e.x)
            if (vertical) {
                panelManager.materials.forEach {
                    // Only materials whose top edge lies strictly below the press line, in image
                    // coordinates, are moved. One that straddles the line stays put. Horizontal
                    // mode uses the left edge the same way.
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
                    // The guide line uses screen coordinates (e.y), while the offset uses image
                    // coordinates.
                    drawLine(0f, e.y,panelManager.width.toFloat(),e.y,mPaint)
                }else{
                    drawLine(e.x, 0f,e.x,panelManager.height.toFloat(),mPaint)
                }
            }
            panelManager.drawScreen()
            return true
        }else{
            // Only non-press events reach here, since the press branch returns early, so sm is
            // always set before the move and release steps read it.
            sm = ShapeMatrix()
            if(vertical){
                // The offset is measured from the press point, not from the previous move, so each
                // move passes the total distance since the press. A press at image y 200 and a
                // move to 260 give an offset of 60.
                sm.setOffsetY(panelManager.toImagePosY(e.y) - insertSpaceStartY)
            }else{
                sm.setOffsetX(panelManager.toImagePosX(e.x) - insertSpaceStartX)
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

        if(e.isUp && insertSpaceList.isNotEmpty()){
            panelManager.setBusy(true)
            panelManager.getMaterialRender().quickRender = false
            // The final doTransform, the undo record and the redraw run off the touch thread. Busy
            // is raised before the thread starts and cleared in finally, so it drops even if a
            // step throws.
            Utils.runInNewThread {
                try {
                    insertSpaceList.forEach {
                        it.doTransform(sm)
                    }
                    val action = MoveAndZoomAction(panelManager)
                    action.materials.addAll(insertSpaceList)
                    action.shapeMatrix = sm
                    panelManager.addAction(panelManager.currentPage, action)
                    panelManager.releaseWorkingCanvas()
                    reDraw()
                } finally {
                    panelManager.setBusy(false)
                }
            }
        }

        return true
    }

    private fun handleEraseSize(e: PanelEvent):Boolean{
        val action = e.actionMasked
        // A press always starts a new erase action; later events reuse the current one.
        if (panelManager.mEraseAction == null || PanelManager.isDownEvent(action)) {
            panelManager.mEraseAction = EraseAction()
        }
        Action.onTouch(panelManager.mEraseAction, panelManager, e)
        mPointLastx = e.x
        mPointLasty = e.y

        if (PanelManager.isUpEvent(action)) {
            PenAction.resetCanvas() //PaintView重置画布
            mHandler.removeMessages(ManagerHandler.MSG_CLEAR_HAND_ERASE)
            // The pending clear is removed first, so repeated releases leave a single clear 120 ms
            // after the last one.
            mHandler.sendEmptyMessageDelayed(ManagerHandler.MSG_CLEAR_HAND_ERASE, 120)
        }
        return false
    }

    private fun handleEraseMaterial(e:PanelEvent):Boolean{
        val action = e.actionMasked
        // Only the primary ACTION_DOWN starts a new erase. A later pointer down keeps the current
        // action.
        if (eraseMaterialAction == null || action == PanelEvent.ACTION_DOWN) {
            eraseMaterialAction = EraseMaterialAction()
        }
        // A touch held longer than 300 ms marks the panel as operating until release.
        if(e.eventTime - e.downTime > 300L){
            isOperating = true
        }
        eraseMaterialAction!!.onTouch(panelManager, e)
        if (panelManager.isTransparentBackground) {
            reDraw() //背景透明的情况,需要没次都擦除。
        }
        if (PanelManager.isUpEvent(action)) {
            isOperating = false
            PaintView.doTouch(0f, 0f, PanelEvent.ACTION_UP, 0)
            reDraw()
            PenAction.resetCanvas()
            // Cleared on release so the next gesture creates a fresh action.
            eraseMaterialAction = null
        }
        return false
    }

    fun reDraw(){
        panelManager.reDraw()
    }

    var eraseMaterialAction:EraseMaterialAction?
        get() = panelManager.mEraseMaterialAction
        set(value) {
            panelManager.mEraseMaterialAction = value
        }

    fun handleLongPressed(e : PanelEvent?){
        dbg("handleLongPressed: ${e?.actionMasked}, ${e?.pointerCount}")
        e?:return
        if(panelManager.isHandleLongPressedForTouchMind){
            handleLongPressForTouchMind(e)
            return
        }
        mHandler.removeMessages(ManagerHandler.MSG_PAINT_SHAPE_AUTO)
        // A long press that follows a double tap never starts a selection.
        if (panelManager.isSupportLongPressedSelected && !mDoubleTap) {
            val status = status
            var handle = false
            handle =
                e.isFinger && panelManager.getNoteUserData().fingerLongPressed && panelManager.handleCheckFirstSelected(
                    e.x,
                    e.y
                )
            if (!handle && panelManager.mOnLongPressedListener != null) {
                val operating = isOperating
                // The listener must see isOperating as false to accept a long press. So it is
                // cleared first and restored below only when the listener declines.
                isOperating = false //支持长按事件响应，先设置设置再触发长按
                if (panelManager.mOnLongPressedListener?.onLongPressed(e) == true) {
                    PaintView.touchUp() //触发长按 后续不处理事件。要在上面设置isOperating
                    mLongPressed = true
                    if (penAction != null) {
                        penAction!!.releasePens(panelManager, false)
                    }
                    if (PaintView.isAccelerate()) {
                    	val width = panelManager.penWidth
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
                    && (panelManager.mode === Mode.SELECTION || panelManager.getNoteUserData().isLongPressMenu())
                    && !inMoveAnimation
                    && !panelManager.isPenModeAndFingerTouch(mCurrentEvent)
            // With finger pen off, a finger long press can still start a selection when the user
            // setting allows it, even if the checks above failed.
            if(!checkDocumentSelect && !panelManager.isEnableFingerPen){
                checkDocumentSelect = (e.isFinger && panelManager.getNoteUserData().fingerLongPressed)
            }
            //判断是否文档选择
            if (!handle && checkDocumentSelect) {
                if (panelManager.isDocumentNote()) {
                    val oldAction = panelManager.documentSelectAction
                    // A selection still being handled is left alone. Otherwise the old one is
                    // released and its padded area redrawn before a new one replaces it.
                    if (oldAction?.handling() != true) {
                        if (oldAction != null) {
                            oldAction.release()
                            panelManager.reDrawWidthPadding(oldAction.documentSelector.rectWithSelector(panelManager.shapeMatrix))
                            panelManager.releaseWorkingCanvas()
                            panelManager.drawScreen()
                        }
                        val action = DocumentSelectAction(panelManager)
                        // A copy of the event is turned into a fresh press, with downTime and
                        // eventTime both set to now. The new action then starts its own gesture
                        // instead of continuing the long-pressed one.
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
                            // Redraws a 20 by 20 area centred on the press point in image
                            // coordinates.
                            panelManager.reDrawWidthPadding(
                                Rect().setWithCenter(imagex, imagey, 20f, 20f)
                            )
                        }

                }
            }
        }
    }

    private fun handleLongPressForTouchMind(e: PanelEvent) {
    }

    private fun handleSelect(e: PanelEvent, justCheck: Boolean = false): Boolean{
        val mSelectAction = panelManager.getSelectionManager().selectAction
        // handleTouch runs only on a press, or when the click event is -1 or above 99. Any other
        // value skips it and returns false.
        if((PanelManager.isDownEvent(e.actionMasked) || mSelectAction.getClickEvent() == -1 ||
                    mSelectAction.getClickEvent() > 99) && mSelectAction.handleTouch(panelManager, e, justCheck)){
            return true
        }else{
            return false
        }
    }

    private var mPointLastx = 0f
    private var mPointLasty = 0f
    var lastDx = 0f
    var lastDy = 0f
    private var lastDistance = 0f
    private fun handleDrawShapeEvent(e: PanelEvent){
        val action = e.actionMasked
        if (panelManager.isDrawShapeMode) {
            val show =
                panelManager.currentPage != null && panelManager.currentPage?.currentLayer != null && panelManager.currentPage?.currentLayer?.show == true
            if (!show) //当前图层没显示，就不画
            {
                if(e.isDown){
                    ToastUtils.showToast(panelManager.context, "R.string.layer_hide")
                }
                return
            }
            // A press always starts a new polygon action. Otherwise the current one keeps
            // receiving events.
            if (panelManager.mPolygonAction == null //创建一次后上次未释放就不会再创建
                || PanelManager.isDownEvent(action)
            ) {
                panelManager.mPolygonAction = PolygonAction()
            }
            panelManager.mPolygonAction?.type = panelManager.subMode
        }
        // Forwarding depends on status alone, so an existing polygon action still gets events
        // outside draw shape mode.
        if (status === Status.draw_shape) {
            panelManager.mPolygonAction?.onTouch(panelManager, e)
        }
    }

}
