/*
 * Picks which page of a continuous fixed-page layout counts as the active one, storing its index
 * in updateSetPageIndex and its screen matrix in updatePageShapeMatrix. getAdjustPage clears that
 * choice, then walks pages from the current index and calls checkContinueActivatedPage on each. A
 * call claims the slot when its page is the first visible one, passes a touch-scroll threshold, or
 * shows more of itself along the scroll axis than lastUpdatePageHeight.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

fun PanelManager.checkContinueActivatedPage(document: NoteDocument?, p: Page, pindex: Int, sm: ShapeMatrix) {
    // t, b, l and r are the page edges in screen space, clamped to the panel. rawT and rawL keep
    // the unclamped values, so later tests can tell whether the page starts inside the panel.
    val h = getFixedPageHeight(document, p, pindex)
    var t = toScreenPosY(0f, sm)
    val rawT = t
    if (t < 0) t = 0f
    var b = toScreenPosY(h, sm)
    if (b > height) b = height.toFloat()
    // Keeps the stored matrix current when the page already chosen is visited again.
    if (updateSetPageIndex == pindex) updatePageShapeMatrix.set(sm)
    val pw = width.toFloat()
    val ph = height.toFloat()
    val w = pageManager.getPageWidthWithExtend(p)
    var l = toScreenPosX(0f, sm)
    val rawL = l
    if (l < 0) l = 0f
    var r = toScreenPosX(w, sm)
    if (r > pw) r = pw
    val downPageIndex = getDownPageIndex()
    val panelRect = Rect(0f, 0f, pw, ph)
    val rect = Rect(0f, 0f, w, h)
    rectFToScreenPos(rect, sm)
    // A page wholly off screen leaves the choice untouched.
    if (!Rect.intersects(rect, panelRect) && !panelRect.contains(rect) && !rect.contains(panelRect)) {
        return
    }
    // The first visible page after a reset always wins. Its visible extent (height when vertical,
    // width otherwise) becomes the bar later pages must beat.
    if (updateSetPageIndex < 0) {
        updateSetPageIndex = pindex
        updatePageShapeMatrix.set(sm)
        lastUpdatePageHeight = if (actualSwipeVertical()) b - t else r - l
        if (showAdjust) {
            XLog.dbg("adjust set: $pindex, $lastUpdatePageHeight")
            XLog.dbg("rect: $rect: sm:$sm")
        }
        return
    }
    if (showAdjust)
        XLog.dbg("touching: $isTouching")
    // While a finger is down in single-page view, the choice follows scroll direction and
    // thresholds set against downPageIndex.
    if (isTouching && isSinglePageView) {
        if (!actualSwipeVertical()) {
            if (showAdjust)
                XLog.dbg("scroll: $isScrollRight")
            if (isScrollRight) {
                if (pindex + 1 == downPageIndex) { // 下一页地址
                    // With pw = 900, a page whose clamped left edge is at 400 is past 300, so it
                    // is chosen.
                    if (l - 0 > pw / 3) {
                        updateSetPageIndex = pindex
                        if (showAdjust) Utils.dumpLine("set update page = $pindex")
                        updatePageShapeMatrix.set(sm)
                        return
                    }
                } else if (rawL > 0 && pw - l > pw / 3 * 2) {
                    updateSetPageIndex = pindex
                    if (showAdjust) Utils.dumpLine("set update page = $pindex")
                    updatePageShapeMatrix.set(sm)
                    return
                }
                // Every horizontal touch path returns, so the extent rule below never runs for
                // them.
                return
            } else {
                if (pindex - 1 == downPageIndex) {
                    if (r - l > pw / 3) {
                        updateSetPageIndex = pindex
                        if (showAdjust) Utils.dumpLine("set update page = $pindex")
                        updatePageShapeMatrix.set(sm)
                        lastUpdatePageHeight = pw - l
                        return
                    }
                } else {
                    if (pw - l > pw / 3) {
                        updateSetPageIndex = pindex
                        if (showAdjust) Utils.dumpLine("set update page = $pindex")
                        updatePageShapeMatrix.set(sm)
                        return
                    }
                }
                return
            }
        } else {
            if (isScrollDown) { // 上滑，看下一页 t 的值变小
                if (pindex + 1 == downPageIndex) {
                    if (b > ph / 4) {
                        updateSetPageIndex = pindex
                        if (showAdjust) Utils.dumpLine("set update page = $pindex")
                        updatePageShapeMatrix.set(sm)
                        lastUpdatePageHeight = b - t
                        return
                    }
                } else if (rawT > 0 && ph - t > ph / 4 * 3) {
                    updateSetPageIndex = pindex
                    if (showAdjust) Utils.dumpLine("set update page = $pindex")
                    updatePageShapeMatrix.set(sm)
                    lastUpdatePageHeight = b - t
                    return
                }
                return
            } else { // 看上一页
                // Holds when the top edge is above three quarters of the panel height. Unlike the
                // other touch paths, a miss here falls through to the extent rule.
                if (pindex - 1 == downPageIndex && height - t > ph / 4) {
                    updateSetPageIndex = pindex
                    if (showAdjust) Utils.dumpLine("set update page = $pindex")
                    updatePageShapeMatrix.set(sm)
                    lastUpdatePageHeight = b - t
                    return
                }
            }
        }
    }
    if (!actualSwipeVertical()) {
        // With ph = 1000, a page visible from 0 to 300 is replaced by the next page spanning 300
        // to 1000, since 700 > 300.
        if (r - l > lastUpdatePageHeight) {
            updateSetPageIndex = pindex
            updatePageShapeMatrix.set(sm)
            lastUpdatePageHeight = r - l
            if (showAdjust)
                XLog.dbg("set $pindex, $lastUpdatePageHeight")
        }
    } else  {
        if (b - t > lastUpdatePageHeight) {
            updateSetPageIndex = pindex
            updatePageShapeMatrix.set(sm)
            lastUpdatePageHeight = b - t
            if (showAdjust)
                XLog.dbg("set $pindex, $lastUpdatePageHeight")
        }
    }
}

fun PanelManager.getAdjustPage() {
    // Both fields are reset so the next visible page claims the slot. In non-continuous mode the
    // index stays at -1.
    updateSetPageIndex = -1
    if (!isContinuousFixedPages())
        return
    val index = getCurrentPageIndex()
    var r = -1f
    lastUpdatePageHeight = r
    iterateContinuousPages(index, true, shapeMatrix, true,
        false) { p, sm, pindex ->
        checkContinueActivatedPage(getDocument(p), p, pindex, sm)
        false
    }
}
