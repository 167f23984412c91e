/*
 * Extension functions on PanelManager that compute and apply view matrices for pages: fitting a
 * fixed page to the view, scrolling a page to a corner, resetting zoom and position, deciding
 * whether a drag may switch pages, and finding the page under a screen point. They share the
 * panel's current shapeMatrix, each page's own matrix and the isFixedPageMode flag, which decides
 * which functions act at all. A matrix maps page coordinates to the screen with one uniform scale
 * and an offset that is subtracted, so a negative offset moves the page right or down.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlin.math.abs

/**
 * Works on a copy of the given matrix and stores the result in the page's own matrix, returning
 * false when the page is missing or fixed-page mode is off. If the scaled page is narrower than
 * the view it is centred, e.g. view 1080 and page 800 px wide gives left 140; otherwise it is
 * aligned to its end via getOffsetXForEnd.
 */
fun PanelManager.suitRightPage(index: Int, shapeMatrix: ShapeMatrix): Boolean {
    val pageObj = this.getPage(index) ?: return false
    if (!this.isFixedPageMode) return false
    val document = this.getDocument(index)
    val pageWidth = this.getFixedPageWidth(document, pageObj, index)
    this.getFixedPageHeight(document, pageObj, index)
    val matrix = ShapeMatrix(shapeMatrix)
    matrix.scaleX = shapeMatrix.scaleX
    // Forces a uniform scale so the page keeps its aspect ratio.
    matrix.scaleY = matrix.scaleX
    val suitableWidth = this.toScreenWidth(pageWidth, matrix)
    val left = (width - suitableWidth) / 2
    if (left > 0) {
        matrix.offsetX = this.getOffsetXForScreen(matrix, left)
    } else {
        matrix.offsetX = this.getOffsetXForEnd(matrix, pageWidth)
    }
    pageObj.getShapeMatrix(this).set(matrix)
    return true
}

/**
 * Only for non-fixed mode. The current page moves the live panel matrix and redraws; any other
 * page only has its stored offset changed.
 */
fun PanelManager.scrollToRightBottom(index: Int) {
    if (this.isFixedPageMode) return
    val pageObj = this.getPage(index) ?: return
    val matrix = ShapeMatrix()
    val current = this.getCurrentPageIndex() == index
    if (current) {
        matrix.set(this.shapeMatrix)
    } else {
        matrix.set(pageObj.getShapeMatrix(this))
    }
    val pageRect = this.getPageRect(index)
    // Puts the scaled right and bottom edges on the view's edges, e.g. right 2000 at scale 0.5 in
    // an 800 px view gives offsetX 200.
    val offsetX = pageRect.right * matrix.scaleX - this.width
    var offsetY = pageRect.bottom * matrix.scaleY - this.height
    if (current) {
        this.offset(offsetX, offsetY)
        this.reDrawBackground()
        this.reDraw()
    } else {
        pageObj.offset(offsetX, offsetY, this)
    }
}

/**
 * Same split between the current page and other pages as scrollToRightBottom, but brings the
 * rect's scaled left-top corner to the view origin.
 */
fun PanelManager.scrollToLeftTop(index: Int) {
    if (this.isFixedPageMode) return
    val pageObj = this.getPage(index) ?: return
    val matrix = ShapeMatrix()
    val current = this.getCurrentPageIndex() == index
    if (current) {
        matrix.set(this.shapeMatrix)
    } else {
        matrix.set(pageObj.getShapeMatrix(this))
    }
    val pageRect = this.getPageRect(index, false)
    val offsetX = pageRect.left * matrix.scaleX
    var offsetY = pageRect.top * matrix.scaleY
    if (current) {
        this.offset(offsetX, offsetY)
        this.reDrawBackground()
        this.reDraw()
    } else {
        pageObj.offset(offsetX, offsetY, this)
    }
}

//复位画板：固定页模式下适配当前页，否则缩放比例还原为1，位置为左上角(0,0)
//anim 为 true 时以动画复位
fun PanelManager.resetBoard(net: Boolean, anim: Boolean = false) {
    val page = currentPage ?: return
    // The old offset and scale are captured before suitFixedPage changes them, so the animation
    // can run from the old state to the new one.
    val ofx = offsetX
    val ofy = offsetY
    val os = scale
    if (isFixedPageMode) {
        suitFixedPage(getCurrentPageIndex())
        if (!anim) {
            if (backgroundManager.isBackgroundMovable(page)) {
                drawBackground()
            }
            reDraw()
            handleOnScaleChanged()
        } else {
            val x = offsetX
            val y = offsetY
            val s = scale
            // Restores the old state right before animating, so the animation starts from where
            // the board was rather than jumping to the fitted position.
            scale(os)
            offset(ofx, ofy)
            moveAnimation(
                ofx, ofy, x, y, os, s, false, 300,
                true
            )
        }
        // The fixed-page branch resets the status, sends the listener event and logs here, then
        // returns.
        setStatus(Status.nc)
        // Event 10 with the new matrix is sent only when net is true.
        if (net) handleEventListener(
            10, null, shapeMatrix
        )
        XLog.dbg("reset board")
        return
    } else {
        if (!anim) {
            offset(0f, 0f)
            scale(1f)
            if (backgroundManager.isBackgroundMovable(page)) {
                drawBackground()
            }
            reDraw()
        } else {
            moveAnimation(ofx, ofy, 0f, 0f, os, 1f, false, 300, true)
        }
        setStatus(Status.nc)
    }
    if (net) handleEventListener(
        10, null, shapeMatrix
    )
    XLog.dbg("reset board")
}

//是否可以通过拖动进行翻页
//v 是否是上下翻页
//return 0:不可以 1:可以下一页 2:可以上一页 3:都可以

fun PanelManager.canSwitchWithDrag(v: Boolean): Int {
    // Result bits: 1 allows the next page, 2 the previous page, and 3 allows both.
    if (isContinuousFixedPages()) return 0
    var rt = 0
    val pIndex = getCurrentPageIndex()
    val p = getPage(pIndex) ?: return 0
    val iheight = getFixedPageHeight(p, pIndex)
    val height = toScreenWidth(iheight)
    val iwidth = getFixedPageWidth(p, pIndex)
    val width = toScreenWidth(iwidth)
    val vw = this.width
    val vh = this.height
    // In this mode the page's current screen rect is compared with its rect under the fit matrix.
    // A page sitting within 5 px of the fitted position along the drag axis may turn both ways.
    if (isMoveAnywhere) {
        //是否可以翻页
        val pageLeft = 0f
        val pageTop = 0f
        val pageRight = iwidth.toFloat()
        val pageBottom = iheight.toFloat()
        val screenLeft = toScreenPosX(pageLeft)
        val screenTop = toScreenPosY(pageTop)
        val screenRight = toScreenPosX(pageRight)
        val screenBottom = toScreenPosY(pageBottom)
        val ERR = 5f //误差
        val suitR = Rect()
        val suitM = getSuitFixedPageMatrix(
            getDocument(p),
            p,
            pIndex
        )
        suitR.left = toScreenPosX(pageLeft, suitM)
        suitR.top = toScreenPosY(pageTop, suitM)
        suitR.right = toScreenPosX(pageRight, suitM)
        suitR.bottom = toScreenPosY(pageBottom, suitM)
        // The whole page is visible, filling the view's full height while narrower than it, or
        // full width while shorter.
        if (screenLeft > 0f && screenRight < vw && Utils.isFloatEqual(screenTop, 0f) && Utils.isFloatEqual(screenBottom, vh.toFloat())) //显示完图片
            rt = 3
        else if (screenTop > 0f && screenBottom < vh && Utils.isFloatEqual(screenLeft, 0f) && Utils.isFloatEqual(screenRight, vw.toFloat())) //显示完图片
            rt = 3
        else {
            if (v) { //上下滑动
                if (abs(screenTop - suitR.top) < ERR && abs(screenBottom - suitR.bottom) < ERR) { //处于适配位置,允许翻页
                    rt = 3
                } else if (Utils.isFloatEqual(screenTop, 0f) && Utils.isFloatEqual(screenBottom, vh.toFloat())) rt =
                    3 //图片与屏幕等高
            } else {
                if (abs(screenLeft - suitR.left) < ERR && abs(screenRight - suitR.right) < ERR) rt =
                    3 //处于适配位置,允许翻页
                else if (Utils.isFloatEqual(screenLeft, 0f) && Utils.isFloatEqual(screenRight, vw.toFloat())) rt =
                    3 //图片与屏幕等宽
            }
        }
    } else {
        //当图片到达屏幕边界，才开始翻页
        var diff = if (v) {
            abs(vh - toScreenPosY(iheight))
        } else {
            abs(vw - toScreenPosX(iwidth))
        }
        val cd = Utils.dpiTopixel(context, 6f) //翻页触发距离
        if (diff < cd) rt = rt or 1
        diff = if (v) {
            abs(toScreenPosY(0f))
        } else {
            abs(toScreenPosX(0f))
        }
        // By now diff measures the near edge's distance from 0, which sets bit 2.
        if (diff < cd) rt = rt or 2
        if (v) {
            if (diff > 0 && toScreenPosY(height) < vh && abs(width - vw) < 5) rt = 3
        } else {
            if (diff > 0 && toScreenPosX(width) < vw && abs(height - vh) < 5) rt = 3
        }
        // A page smaller than the view along the drag axis by more than 5 px always allows both
        // directions.
        if ((!v && vw - width > 5) || (v && vh - height > 5)) {
            rt = 3 //都可以翻页
        }
    }
    return rt
}

fun PanelManager.getSuitFixedPageMatrix(
    document: NoteDocument?,
    page: Page?,
    index: Int,
    width: Int,
    height: Int,
    forceSingle: Boolean = false
): ShapeMatrix {
    // A null page yields a default ShapeMatrix.
    if (page == null) return ShapeMatrix()
    val paneInfo = getPageWidthInfo(page, forceSingle)
    val iwidth = paneInfo.fixedWidth
    val paneWidth = paneInfo.baseWidth
    val iheight = getFixedPageHeight(document, page, index)
    val vw = width
    val vh = height
    val s1 = vw.toFloat() / iwidth
    val s2 = vh.toFloat() / iheight
    // Takes the smaller ratio so the whole page fits. A 1080x1920 view with a 540x1200 page gives
    // 2 and 1.6, so the scale is 1.6.
    var s = if (s1 < s2) s1 else s2
    val matrix = ShapeMatrix()
    // Very small or zero scales, e.g. from a zero-sized view, fall back to 1.
    if (s < 0.01) s = 1f
    matrix.scaleY = s
    matrix.scaleX = matrix.scaleY
    matrix.offsetX = getPageOffsetX(page, paneInfo, s, width, forceSingle)
    //make vertical center.
    val h = iheight * s
    // A 1000x1000 page in a 1080x1920 view has scale 1.08 and a height of 1080, which gives
    // offsetY -420 and centres it vertically.
    val myOffsetY = -(vh - h) / 2
    matrix.offsetY = myOffsetY
    // An infinite offset is replaced with 0 so the returned matrix stays usable.
    if (matrix.offsetX.isInfinite()) {
        matrix.offsetX = 0f
    }
    if (matrix.offsetY.isInfinite()) {
        matrix.offsetY = 0f
    }
    return matrix
}

//查找最合适的页面
fun PanelManager.findSuitPage(currentIndex: Int, x: Float, y: Float): Int {
    // Outside fixed-page mode the current index is returned unchanged. Otherwise pages are walked
    // from currentIndex, and the last one whose hit rect contains (x, y) wins.
    if (!isFixedPageMode) return currentIndex
    var result = currentIndex
    iterateContinuousPages(
        currentIndex,
        true,
        shapeMatrix,
        true,
        true
    ) { p, s, pIndex ->
        var found = false
        // Unloaded pages are loaded first. A load failure is only logged, and the page is still
        // hit-tested.
        if (!p.isLoaded()) {
            try {
                p.load(p.pagePath)
            } catch (e: Exception) {
                XLog.error("load page")
            }
        }
        val pw = getFixedPageWidth(p, pIndex)
        val ph = getFixedPageHeight(p, pIndex)
        var r: Rect
        if (!isDoublePageMode) {
            // The rect spans ±10000 page units across the scroll axis, so only the coordinate
            // along the scroll direction decides the hit.
            if (actualSwipeVertical()) {
                r = Rect(-10000f, 0f, 10000f, ph.toFloat())
            } else {
                r = Rect(0f, -10000f, pw.toFloat(), 10000f)
            }
        } else { //左页向左延伸,右页向右延伸
            if (isLeftPage(pIndex)) {
                r = Rect(-10000f, 0f, pw.toFloat(), ph.toFloat())
            } else {
                r = Rect(0f, 0f, 10000f, ph.toFloat())
            }
        }
        // The rect is converted to screen space with that page's own matrix s before (x, y) is
        // tested.
        rectFToScreenPos(r, s)
        if (r.contains(x, y)) {
            result = pIndex
            found = true
        }
        found
    }
    return result
}
