package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.action.AreaSelectAction
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils

class TouchEventManager(private val panelManager: PanelManager) {

    private var mPointLastx = 0f
    private var mPointLasty = 0f

    val SPEN_ACTION_BUTTON_DOWN = 11 shl 8
    val SPEN_ACTION_BUTTON_MOVE = 12
    val SPEN_ACTION_BUTTON_UP = 13 shl 8

    private var minTouchSize = 1f
    private var maxTouchSize = 1f
    private var usePressure = true
    private var minTouchPressure = 0.1f
    private var maxTouchPressure = 1f

    var sureHumanTouch = false
        private set

    var fakeTouch = false

    val rms: MutableList<Material> = arrayListOf()

    // 是否正在移动 AI 文字块
    private var handlingMoveAiText = false

    var moveTouchDownTime = 0L
        private set

    private var currentDownEvent: PanelEvent? = null

    private var originalPanelEvent: PanelEvent? = null

    /// <summary>
    /// 尝试创建区域选择动作
    /// </summary>
    private fun tryMakeAreaSelectionAction(event: PanelEvent): AreaSelectAction? {
        val areaAction = AreaSelectAction(panelManager)
        // The action is installed only when it accepts the event. A 20x20 area around the touch is
        // then redrawn.
        if (areaAction.onTouch(panelManager, event)) {
            panelManager.isOperating = false
            panelManager.areaSelectAction = areaAction
            panelManager.setStatus(Status.area_select)
            panelManager.setMode(Mode.SELECTION)
            val imagex = panelManager.toImagePosX(event.x)
            val imagey = panelManager.toImagePosX(event.y)
            panelManager.reDrawWidthPadding(Rect().setWithCenter(imagex, imagey, 20f, 20f))
            return areaAction
        }
        return null
    }

    fun releaseAreaSelectAction() {
        val areaSelectAction = panelManager.areaSelectAction ?: return
        val areaSelector = areaSelectAction.areaSelector
        panelManager.areaSelectAction = null
        // The rect is measured before release so the area the selector covered can still be
        // redrawn afterwards.
        val originRect = areaSelector.rectWithSelector(panelManager.getShapeMatrix())
        areaSelectAction.release()
        panelManager.reDrawWidthPadding(originRect)
    }

    private fun trySelectMaterialOnUpEvent(event: PanelEvent): Boolean {
        if (!event.isUp) return false

        // 行为不是up，或上一次已经是cancel，则不査找选中物体
        if (originalPanelEvent?.actionMasked == PanelEvent.ACTION_CANCEL) return false

        val result: Boolean
//            Step 1: 取得按下时的页面下标
        val selectedPageIndex = panelManager.touchDownPage

//            Step 2: 取得抬起的坐标点
        val upPoint = PointF(event.x, event.y)
        val m = PanelUtils.findSelected(panelManager, selectedPageIndex, upPoint)
//            Step 3: 执行选择
        result = panelManager.handleMaterialCheckInUp(upPoint, m)

        return result
    }

    fun maxTouchValue(): Float = if (usePressure) maxTouchPressure else maxTouchSize

    fun hasTouchSizeInfo(): Boolean {
        return false
    }

    /**
     * 本次点触是否不是掌托
     */
    val isNotHandBack: Boolean
        get() {
            val min = 0.000002
            // A near-zero average size counts as no palm. With ten or fewer samples the touch is
            // also accepted. Otherwise it is accepted only while the maximum size or pressure
            // stays below average times the factor.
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
        // Multi-pointer stylus events are ignored so that they do not widen the ranges.
        if (event.isStylus && event.pointerCount > 1) return
        val touchSize = event.size
        val touchPressure = event.pressure
        // Because of the else-if, one sample moves at most one bound of each range. The bounds
        // start at 1 for size and 0.1..1 for pressure.
        if (touchSize < minTouchSize)
            minTouchSize = touchSize
        else if (touchSize > maxTouchSize)
            maxTouchSize = touchSize
        if (touchPressure < minTouchPressure)
            minTouchPressure = touchPressure
        else if (touchPressure > maxTouchPressure)
            maxTouchPressure = touchPressure
    }

    fun setMode(mode: Mode, net: Boolean = true, event: Boolean = true) {
         panelManager.setMode(mode, net, event)
    }

    companion object {

        /**
         * These live in the companion, so every manager instance shares them.
         */
        private var averageTouchSize = 0f
        private var averageMaxFactor = 0f
        private var averageTouchCount = 0L
        private val minAverageTouchCount = 10
    }

    private val edgeWidth: Float by lazy {
        val edgeValue = panelManager.edgeWidth
        edgeValue
    }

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
            val data = panelManager.noteUserData
            // Float, card sketch and card modes override the per-pen setting. Otherwise the active
            // pen, then the indexed pen, then true is used.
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
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated
            // Same fallback order as the colour, ending at the default pen constant.
            return pens.getOrNull(activated)?.alpha ?: (
                    if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.alpha
                            ?: PanelConstants.defaultPenColor else PanelConstants.defaultPenColor)
        }


    // 画笔的颜色值
    val penColor: Int
        get() {
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated
            return pens.getOrNull(activated)?.color ?: (
                    if (data.penIndex in data.pens.indices) data.pens.getOrNull(data.penIndex)?.let { it.getColor(it.colorIndex, data.customPenColors) }
                            ?: panelManager.basePenColor else panelManager.basePenColor)
        }


    // 画笔的粗细
    val penWidth: Float
        get() {
            val data = panelManager.noteUserData
            val pens = data.penBoxData.pens
            val activated = data.penBoxData.activated

            // The activated pen-box pen wins, then pens[penIndex], then 2. Pixel width is divided
            // by 1.7, and the night writer is four times wider: 3.4 px gives 2, or 8.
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
        val handWriteAiText =
            panelManager.handWriteAi.lastAiText ?: return false
        val page = panelManager.handWriteAi.workingPage ?: return false
        val handWriteRect = handWriteAiText.rect()
        val rect = Rect(handWriteRect)
        panelManager.rectToScreenPos(rect, page.getShapeMatrix(panelManager))
        // In drag-to-move the raw coordinates are used instead of the panel-relative ones.
        val x = if (panelManager.isDragTextToMove) event.rawX else event.x
        val y = if (panelManager.isDragTextToMove) event.rawY else event.y

        // 对于非拖放状态，触点必须落在文字块范围内
        if (!handlingMoveAiText &&
            !panelManager.isDragTextToMove &&
            !rect.contains(x, y)
        ) return false

        handlingMoveAiText = true

        if (event.isDown) {
            currentDownEvent = PanelEvent.obtain(event)
            downPageIndex = panelManager.currentPageIndex
            touchDownPage = panelManager.findSuitPage(downPageIndex, x, y)
        } else {
            if (panelManager.isDragTextToMove) {
                panelManager.handWriteAi.onHandWriteAiListener?.onTextStringChanged(panelManager, handWriteAiText)
            }
            // The delta is taken from the previous event's point, not from the down point, because
            // the last point is updated on every event. Going from x=100 to x=130 moves the block
            // by 30 screen pixels, converted to image units.
            val dxFromDown = x - mPointLastx
            val dyFromDown = y - mPointLasty
            val sm = ShapeMatrix()
            sm.setOffsetX(panelManager.toImageWidth(dxFromDown))
            sm.setOffsetY(panelManager.toImageWidth(dyFromDown))
            handWriteAiText.doTransform(sm)

            // 合并移动前后的区域并重绘
            handWriteRect.union(handWriteAiText.rect())
            handWriteRect.outset(Utils.dpiTopixel(mContext, handWriteAiText.textSize) * panelManager.scale)
            panelManager.reDrawWidthPadding(handWriteRect)
            panelManager.drawScreen()
        }

        // 记录当前触点位置
        mPointLastx = x
        mPointLasty = y

        // Clearing the flag on up means the next touch has to start inside the block again, unless
        // drag-to-move is active.
        if (event.isUp) {
            panelManager.handWriteAi.onHandWriteAiListener?.onTextStringChanged(panelManager, handWriteAiText)
            handlingMoveAiText = false
        }

        return true
    }
}
