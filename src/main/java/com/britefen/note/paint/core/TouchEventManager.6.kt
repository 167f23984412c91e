package com.britefen.note.paint.core

import com.britefen.note.paint.utils.OvershootInterpolator
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.ToastUtils
import com.britefen.note.paint.utils.Utils
import kotlin.math.sqrt

/**
 * Handles double-tap zooming and touch input in the panel; it keeps the first and last pointer
 * positions and the scale to go back to between events.
 */
class TouchEventManager(private val panelManager: PanelManager) {
    private var mPointLastx: Float = 0f
    private var mPointLasty: Float = 0f
    private var mFirstX: Float = 0f
    private var mFirstY: Float = 0f
    private var lastInfiniteScale: Float = 0f
    private var mNeedReDraw: Boolean = false
    private var mSending: Boolean = false
    var mLastTime: Long = 0
    private var mHasPointUp: Boolean = false

    /**
     * Works out a target scale and offset, then animates to it. Fixed pages switch between a
     * zoomed view and a fitted page. Infinite mode switches between minScale and the last
     * remembered scale.
     */
    private fun doubleClickZoom(event: PanelEvent) {
        panelManager.stopDrawBackground2 = true
        val suitablePage: Page
        val vw = width
        val h = height
        // Makes the page under the screen centre current before anything below measures it.
        if (isContinuousFixedPages) {
            //将屏幕中心和当前的fixedMatrix
            val index =
                panelManager.findSuitPage(currentPageIndex, (vw) / 2, h / 2)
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
        // In double-page mode the fit width spans both pages: a left page pairs with index + 1 and
        // a right page with index - 1. A missing partner adds nothing.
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
        // Fit-width scale, e.g. a 1080 px view over two 800 px pages gives 0.675.
        val minScale1 = vw / doublePageWidth
        val minScale2 = h / docHeight
        val oldScale = scale
        val oldPageScale: Float = scale
        val oldOffsetX = offsetX
        val oldOffsetY = offsetY
        var toScale: Float = scale
        var toX: Float = offsetX
        var toY: Float = offsetY
        var tmpX: Float = panelManager.toImagePosX(((vw) / 2).toFloat())
        var tmpY: Float = panelManager.toImagePosY((h / 2).toFloat())
        var targetXY = false

        //不可以移动或缩放就不需要继续操作了
        if (!panelManager.isEnableMoveAndScale) {
            return
        }
        if (isFixedPageMode) {
            val boundary = panelManager.getSuitScaleShapeMatrix(page, toScale)
            val screenWidth = panelManager.toScreenWidth(doublePageWidth)

            var needSinglePageCorrect = false
            if (isContinuousFixedPages) {
                // Continuous pages need correction only when the page is narrower than the view
                // and sits more than 5 px from its suggested offsetX.
                if (screenWidth < width && Math.abs(offsetX - boundary.offsetX) > 5f) {
                    needSinglePageCorrect = true
                }
            }
            if (panelManager.isSinglePageView) {
                needSinglePageCorrect = true
            }
            // Zooms to fit-width when the scale is at least 0.02 away from it, or when offsetX is
            // 4 px or more and there is no extended width. Otherwise the page is fitted instead.
            if (!needSinglePageCorrect
                && isEnableScale
                && (!(Math.abs(oldPageScale - minScale1) < 0.02)
                        || !(Math.abs(oldOffsetX) < 4f) && !hasExtend)
            ) { //当前在局部放大模式
                if (isEnableScale) toScale = minScale1
                // Keeps the image point at the screen centre vertically centred. E.g. tmpY 500,
                // scale 2, h 1000 gives 500.
                toY = toScale * tmpY - h / 2

                //获得原有边框的位置
                val tmpFixedPageMatrix = panelManager.getSuitScaleShapeMatrix(page, toScale)
                if (isContinuousFixedPages && !panelManager.isSinglePageView) {
                    //连续fixedPageMode时屏幕居中的Y，不再参与计算
                    targetXY = true
                    // Continuous mode centres the tapped y instead of the screen centre.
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
                    panelManager.currentPageIndex
                )
                val originalShapeY0: Float = panelManager.toScreenPosY(0.0f, suitMatrix)
                val originalShapeY1: Float = panelManager.toScreenPosY(docHeight, suitMatrix)
                // A page shorter than the screen, or one that no longer covers its fitted top and
                // bottom, is centred vertically. Continuous mode never counts as errored.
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
                // Keeps the scale and Y and only snaps X.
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
                val docHeight1: Float =
                    panelManager.toScreenWidth(docHeight, panelManager.shapeMatrix)
                val docWidth1: Float =
                    panelManager.toScreenWidth(doublePageWidth, panelManager.shapeMatrix)
                // Within 2 px of the view width counts as fit-width, so the next step is
                // fit-height.
                if (Math.abs(width - docWidth1.toInt()) < 2) {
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
            if (isEnableScale) {
                // At or below minScale the saved scale comes back. A saved value under minScale +
                // 0.01, including the initial 0, becomes 1.
                if (panelManager.scale <= panelManager.minScale) {
                    //还原到之前的记录
                    if (lastInfiniteScale < panelManager.minScale + 0.01) lastInfiniteScale =
                        1f
                    toScale = lastInfiniteScale
                } else {
                    toScale = panelManager.minScale
                }
                // Saves the scale before this tap so the next tap can return to it.
                lastInfiniteScale = panelManager.scale
            }
            tmpX = panelManager.toImagePosX(event.x)
            tmpY = panelManager.toImagePosY(event.y)
            toY = toScale * tmpY - h / 2
            toX = toScale * tmpX - (vw) / 2
        }
        // The base is 350 ms. Infinite mode lengthens it by half the scale change, e.g. 1 to 3
        // gives 350 * 2 = 700 ms.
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
     * Routes one event to the pen action. It always returns false.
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
        if (mode == Mode.PAINT && event.isStylus) {
            setStatus(Status.paint)
        }
        //如果不是在发送消息并且当前是画笔模式，必须只有一个手指才能开始画线操作
        if (!mSending && event.isMove && mode == Mode.PAINT && isEnableFingerPen) {
            //移动超过一定距离，或者移动有一定的时间后,则进行画线操作
            val xx: Float = event.x - mFirstX
            val yy: Float = event.y - mFirstY
            // Finger drawing takes over only once more than 200 ms have passed since the down
            // event and at most one pointer is down.
            val deltaTime = (event.eventTime - event.downTime).toFloat()
            val weight =
                (Math.abs(sqrt((xx * xx + yy * yy).toDouble())) > Utils.dpiTopixel(mContext, 14f)
                        || (deltaTime) > 120)
            if (weight && deltaTime > 200) {
                //只有当前手指数量不超过1时才开始画线
                if (event.pointerCount <= 1) {
                    setStatus(Status.paint)
                    setOperating(true) //接管触摸事件
                    // Restarts the reference point so the stroke measures from here.
                    mFirstX = event.x
                    mFirstY = event.y
                }
            }
        }
        // Every non-down event first sets the last point to itself, so the distance below is 0 for
        // those events.
        if (PanelManager.isDownEvent(action)) PaintView.doTouch(0f, 0f, action, 0) else {
            mPointLastx = event.x
            mPointLasty = event.y
        }

        val pathValidation = -1f
        val x: Float = event.x
        val y: Float = event.y
        val distance: Float = Utils.pointDistance(x, y, mPointLastx, mPointLasty)

        // A threshold of -1 lets any non-negative distance through.
        if ((distance > pathValidation)
            || PanelManager.isDownEvent(action)
            || ((action == PanelEvent.ACTION_POINTER_DOWN) || (action == PanelEvent.ACTION_POINTER_UP) || PanelManager.isUpEvent(
                action
            ))
        ) {

            //选中的图层是隐藏状态时，将不进行绘制操作
            //——激光笔不受影响
            val currentLayer = panelManager.currentPage?.currentLayer
            // A hidden layer blocks drawing, but the laser pen is exempt. The toast appears only
            // on up, once per stroke. Returning here skips the pen action, the point record and
            // handleAutoShape.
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
}
