/*
 * Computes and applies page matrices (scale plus offsets) so that a page fits the panel's width
 * and height: centred when it is smaller than the frame, or pushed to an edge when it is larger.
 * Each routine converts page-space edges to screen coordinates under a candidate matrix and
 * compares them with the frame size. Some routines only build and return a matrix. Others write
 * the result into the page's own matrix, either by set, by offset or through moveAnimation. An
 * offset of -1 means no adjustment: a null page gets it here, and suitPageToCenter replaces a -1
 * offsetX with the previous one.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils

// PanelManager extension helpers that compute the matrix and offsets for fitting pages to the screen,
// centering them, and aligning fixed pages to the left, top or bottom edges.
fun PanelManager.getSuitScaleShapeMatrix(p: Page?, scale: Float): ShapeMatrix {

    // Builds a fresh matrix at the requested scale without touching the page; a null page yields
    // offsets of -1 on both axes.
    val newSM = ShapeMatrix()
    newSM.scaleX = scale
    newSM.scaleY = scale
    if (p == null) {
        newSM.offsetX = -1f
        newSM.offsetY = -1f
        return newSM
    }
    val page = p
    val doc = currentDocument
    val pageIndex = pageIndexOf(page)
    val pageMargin = getPageMargin()
    var hasExtend = false
    val noteInfo = getNoteInfo()
    val isDoc = indexOfPages(page) >= 0
    if (isDoc && page.isDocument() && noteInfo.hasExtend())
        hasExtend = true
    val pageWidthInfo = getPageWidthInfo(page)
    val pageInfo = page.getPageInfo()
    val fixedPageWidth = pageWidthInfo.fixedWidth
    val baseWidth = pageWidthInfo.baseWidth
    val fixedPageHeight = getFixedPageHeight(doc, page, pageIndex)
    val pageNowWidth = toScreenWidth(fixedPageWidth, newSM)
    val pageNowHeight = toScreenWidth(fixedPageHeight, newSM)
    val frameWidth = width
    val frameHeight = height
    val top = toScreenPosY(0f, newSM)
    val bottom = toScreenPosY(fixedPageHeight, newSM)
    var dy = -1F
    var dx = -1F
    val left = if (!hasExtend) {
        toScreenWidth(0f, newSM)
    } else
        -toScreenWidth(pageInfo.width * noteInfo.extendLeft, newSM)
    val right = if (!hasExtend) {
        toScreenWidth(fixedPageWidth, newSM)
    } else
        toScreenWidth(pageInfo.width * (1 + noteInfo.extendRight), newSM)
    // dy keeps -1 when the page already spans the whole frame height; otherwise a page shorter
    // than the frame gets minus half the spare height, e.g. frame 1000 and page 600 give dy =
    // -200.
    if (top <= 0 && bottom >= frameHeight) {
        //缩小后可以直接显示
    } else {
        if (top > 0) {
            if (pageNowHeight < frameHeight)
                dy = -(frameHeight - pageNowHeight) / 2
            else
                dy = 0f
        } else if (bottom < frameHeight) {
            dy = -(frameHeight - pageNowHeight) / 2
        }
    }
    if (left <= 0 && right >= frameWidth) {
        //缩小后可以直接显示
    } else {
        if (!hasExtend) {
            if (left > 0) {
                if (pageNowWidth < frameWidth)
                    dx = -(frameWidth - pageNowWidth) / 2
                else
                    dx = 0f
            } else if (right < frameWidth) {
                dx = -(frameWidth - pageNowWidth) / 2
            }
        } else {
            if (pageNowWidth < frameWidth + pageMargin * 2) {
                val pageWidth = toScreenWidth(baseWidth, newSM)
                dx = -(frameWidth - pageWidth) / 2
            }
        }
    }

    // Horizontal placement always comes from getPageOffsetX, which takes the width info and scale.
    newSM.offsetX = getPageOffsetX(page, pageWidthInfo, scale)
    newSM.offsetY = dy
    return newSM
}


/**
 * Works only in fixed-page mode with an existing page. Returns true when re-centring was
 * attempted, even if it is animated, and false when the page already fits or the new matrix equals
 * the current one.
 */
fun PanelManager.suitPageToCenter(index:Int, anim:Boolean = false, force:Boolean = false):Boolean {
    if (!isFixedPageMode) return false
    val page = getPage(index) ?: return false

    val pageNow = page
    val doc = currentDocument
    val pageWidthInfo = getPageWidthInfo(pageNow)
    val fixedPageWidth = pageWidthInfo.fixedWidth
    val fixedPageWidth0 = pageWidthInfo.baseWidth
    var hasExtend = pageWidthInfo.hasExtend
    val noteInfo = getNoteInfo()
    val margin = getPageMargin()
    val pageInfo = pageNow.getPageInfo()
    // A copy of the panel matrix, so measuring the edges never changes the live matrix.
    val templateSM = ShapeMatrix(shapeMatrix)
    val frameW = width.toFloat()
    var curSmIsBuy = false
    // With an extension, the left edge extends past 0 by the extendLeft fraction of the page
    // width, and the right edge extends past the page by the extendRight fraction.
    val left =
        if (!hasExtend) {
            toScreenPosX(0f, templateSM)
        }
        else{
            -toScreenPosX(pageInfo.width * (noteInfo.extendLeft), templateSM)
        }
    val right =
        if (!hasExtend) {
            toScreenPosX(fixedPageWidth, templateSM)
        }
        else{
            toScreenPosX(pageInfo.width * (1 + noteInfo.extendRight))
        }
    // Re-centring is needed when a gap shows on either side of the page, or when the caller forces
    // it.
    if (left > 0 || right < frameW || force) {
        curSmIsBuy =  true
        val last = ShapeMatrix(pageNow.getShapeMatrix(this))
        val smMove = getSuitCenterPageMatrix(doc, pageNow, index)

        if (isSinglePageView) {
            // In single-page view, the vertical correction from PanelHelper shifts the target
            // offsetY.
            val mRect = PanelHelper.singlePageCorrectRect(this, pageNow, smMove)
            if (mRect.hasOffset()) {
                smMove.offsetY += mRect.y
            }
            if (!hasExtend) {
                // A page that hangs off one side while leaving a gap on the other keeps its
                // current horizontal offset instead of being centred.
                if (left < 0f && right < frameW) {
                    smMove.offsetX = templateSM.offsetX
                } else if (left > 0 && right > frameW) {
                    smMove.offsetX = templateSM.offsetX
                }

            }
        }
        val fwWidth = toScreenWidth(fixedPageWidth, smMove)
        // The -1 no-adjustment value is turned into the previous offset so the page does not jump.
        if (Utils.isFloatEqual(smMove.offsetX, -1f)) {
            smMove.offsetX = last.offsetX
        }

        val isDif = !last.mathEquals(smMove)

        if (!isDif) {
            return false
        }
        if (anim) {
            // A forced move animates for 300 ms, and a normal one for 150 ms.
            moveAnimation(last.offsetX, last.offsetY, smMove.offsetX, smMove.offsetY, last.scaleX, smMove.scaleX, false, if (force) 300L else 150L, false)
        } else {
            pageNow.getShapeMatrix(this).set(smMove)
        }
    }
    return curSmIsBuy
}

/**
 * Keeps the page's current offsetY and scale and recomputes only offsetX; a null page gets a
 * default matrix.
 */
fun PanelManager.getSuitCenterPageMatrix(noteDocument: NoteDocument?, page:Page?, index:Int):ShapeMatrix{
    if (page == null) return ShapeMatrix()

    val info = getPageWidthInfo(page)
    var scale = page.getShapeMatrix(this).scaleX
    val shapeMatrix = ShapeMatrix()
    // The scale is raised to minScale. A result still below 0.01 falls back to 1, so a degenerate
    // scale never reaches the offset calculation.
    if (scale < minScale) scale = minScale
    if (scale < 0.01) {
        scale = 1f
    }

    shapeMatrix.scaleY = scale
    shapeMatrix.scaleX = shapeMatrix.scaleY
    shapeMatrix.offsetX = getPageOffsetX(page, info, scale)
    // An infinite offset from getPageOffsetX is replaced by 0 so the page stays drawable.
    if(shapeMatrix.offsetX.isInfinite()){
        shapeMatrix.offsetX = 0f
    }
    shapeMatrix.offsetY = page.getShapeMatrix(this).offsetY
    return shapeMatrix
}


/**
 * Returns true only when it changed the page. There are three outcomes: refit a page that sits
 * fully inside the frame, do nothing in free-move, continuous or non-side modes, or snap the
 * page's edges to the target matrix.
 */
fun PanelManager.checkAndSuitFixedPage(index: Int, toSide: Boolean): Boolean {

    val page = getPage(index) ?: return false
    val pageNow = page
    val fixedPageWidth = getFixedPageWidth(currentDocument, pageNow, index)
    val fixedPageHeight = getFixedPageHeight(currentDocument, pageNow, index)
    val fixedPageW = toScreenWidth(fixedPageWidth)
    val fixedPageH = toScreenWidth(fixedPageHeight)

    val frameW = width
    val frameH = height
    var isDif = false
    val left = toScreenPosX(0f)
    val top = toScreenPosY(0f)
    val right = toScreenPosX(fixedPageWidth)
    val bottom = toScreenPosY(fixedPageHeight)
    // The page lies inside the frame with gaps on all four sides, so it is refit as a whole, and
    // listeners hear about the scale change.
    if (!isContinuousFixedPages() && left>0f && top > 0 && right < frameW && bottom < frameH) {
        suitFixedPage(index)
        handleOnScaleChanged()
        isDif = true
        return isDif
    } else if (isMoveAnywhere || isContinuous ||
        !toSide
        ) {
        return false
    } else {

        val imageTop = toScreenPosY(0f)
        val imageBottom = toScreenPosY(fixedPageHeight)
        val curSM = shapeMatrix
        var dy = curSM.offsetY
        var dx = curSM.offsetX
        val imageLeft = toScreenPosX(0f)
        val imageRight = toScreenPosX(fixedPageWidth)
        // The target matrix is used only to find where the top and bottom edges should land.
        val moveTo = getSuitFixedPageMatrix(currentDocument, pageNow, index)
        val moveToTop = toScreenPosY(0f, moveTo)
        val moveToBottom = toScreenPosY(fixedPageHeight, moveTo)
        val moveToLeft = toScreenPosX(0f, moveTo)
        val moveToRight = toScreenPosX(fixedPageWidth, moveTo)
        // The top edge is lower than the target, so the page moves up by the difference added to
        // the current offset.
        if (imageTop > moveToTop) {
            dy = imageTop - moveToTop
            dy += curSM.offsetY
            isDif = true
        } else if (imageBottom < moveToBottom) {
            // The bottom edge leaves a gap, e.g. frame 1000, bottom at 800 and offsetY 50 give dy
            // = -200 + 50 = -150.
            dy = -(frameH - imageBottom)
            dy += curSM.offsetY
            isDif = true
        }

        if (imageLeft <= 0 && imageRight >= frameW) {
            //缩小后可以直接显示
        } else {

            // A page narrower than the frame is centred. A wider page is aligned to the start if
            // the gap is on the left, and to the end via getOffsetXForEnd if the gap is on the
            // right.
            if (imageLeft > 0) {
                if (fixedPageW < frameW)
                    dx = -(frameW - fixedPageW) / 2 //居中
                else
                    dx = 0f
                isDif = true
            } else if (imageRight < frameW) {
                if (fixedPageW < frameW)
                    dx = -(frameW - fixedPageW) / 2 //居中
                else
                    dx = getOffsetXForEnd(curSM, fixedPageWidth)
                isDif = true
            }
        }


        // dx and dy start from the current offsets, so an axis that needs no change passes its
        // present value.
        if (isDif) pageNow.offset(dx, dy, this)

    }
    return isDif
}

/**
 * Starts from a copy of the given matrix, sets only offsetY and writes the result into the page.
 * It returns false only for a missing page or when not in fixed-page mode.
 */
fun PanelManager.suitLeftBottomPage(index:Int, shapeMatrix: ShapeMatrix): Boolean {

    val page = getPage(index) ?: return false
    val pageNoFrame = page
    if (!isFixedPageMode) return false
    val doc = getDocument(index)
    val pageSM = page.getShapeMatrix(this)

    val frameWidth = width
    val frameHeight = height
    val fixedPageWidth = getFixedPageWidth(doc, pageNoFrame, index)
    val fixedPageHeight = getFixedPageHeight(doc, pageNoFrame, index)
    val newSM = ShapeMatrix(shapeMatrix)
    val curScreenScale = newSM.scaleX

    val screenPageHeight = toScreenWidth(fixedPageHeight, newSM)

    // In free-move mode a short page is centred vertically, e.g. frame 1000 and page 600 put its
    // top at 200. A tall page, and any page in other modes, is aligned to its bottom.
    if (isMoveAnywhere) {
        if (frameHeight > screenPageHeight) { //放得下居中显示
            val offsetYForCenter = getOffsetYForScreen(newSM, (frameHeight - screenPageHeight) / 2)
            newSM.offsetY = offsetYForCenter
        } else {
            //放不下移动到底部
            val offsetYForBottom = getOffsetYForEnd(newSM, fixedPageHeight)
            newSM.offsetY = offsetYForBottom
        }
    } else {
        //移动到页面底部
        val offsetYForBottom = getOffsetYForEnd(newSM, fixedPageHeight)
        newSM.offsetY = offsetYForBottom

    }
    // An infinite offsetX is reset to 0 before being stored.
    if(newSM.offsetX.isInfinite()){
        newSM.offsetX = 0f
    }
    pageNoFrame.getShapeMatrix(this).set(newSM)


    return true

}

/**
 * The top-aligned counterpart of suitLeftBottomPage. Only free-move mode centres a page shorter
 * than the frame; otherwise the page top goes to screen y 0.
 */
fun PanelManager.suitLeftTopPage(index:Int, shapeMatrix: ShapeMatrix): Boolean {
    val page = getPage(index) ?: return false
    val pageNoFrame = page
    if (!isFixedPageMode) return false
    val doc = getDocument(index)

    val frameWidth = width
    val frameHeight = height
    val fixedPageWidth = getFixedPageWidth(doc, pageNoFrame, index)
    val fixedPageHeight = getFixedPageHeight(doc, pageNoFrame, index)
    val newSM = ShapeMatrix(shapeMatrix)

    val pageWidth = fixedPageWidth * newSM.scaleX
    val pageHeight = fixedPageHeight * newSM.scaleX
    val screenPageHeight = toScreenWidth(fixedPageHeight, newSM)

    if (!isMoveAnywhere) {
        //移动到顶部
        val offsetYForTop = getOffsetYForScreen(newSM, 0f)
        newSM.offsetY = offsetYForTop
    } else if (frameHeight > screenPageHeight) { //放得下居中
        val offsetYForCenter = getOffsetYForScreen(newSM, (frameHeight - screenPageHeight) / 2)
        newSM.offsetY = offsetYForCenter
    } else {
        //移动到顶部
        val offsetYForTop = getOffsetYForScreen(newSM, 0f)
        newSM.offsetY = offsetYForTop
    }
    // An infinite offsetY is reset to 0 before being stored.
    if(newSM.offsetY.isInfinite()){
        newSM.offsetY = 0f
    }
    pageNoFrame.getShapeMatrix(this).set(newSM)
    return true
}


/**
 * Sets only offsetX from the given matrix: a page narrower than the frame is centred, and a wider
 * one gets offsetX 0.
 */
fun PanelManager.suitLeftPage(index:Int, shapeMatrix: ShapeMatrix): Boolean {
    val page = getPage(index) ?: return false
    val pageNoFrame = page
    if (!isFixedPageMode) return false
    val doc = getDocument(index)
    val frameWidth = width
    val fixedPageWidth = getFixedPageWidth(doc, pageNoFrame, index)
    getFixedPageHeight(doc, pageNoFrame, index)
    val newSM = ShapeMatrix(shapeMatrix)

    val screenPageWidth = toScreenWidth(fixedPageWidth, newSM)

    if (frameWidth > screenPageWidth) { //放得下居中
        val offsetXForCenter = getOffsetXForScreen(newSM, (frameWidth - screenPageWidth) / 2)
        newSM.offsetX = offsetXForCenter
    } else {
        newSM.offsetX = 0f
    }

    // Both offsets are cleared of infinities, because offsetY is copied unchecked from the
    // caller's matrix.
    if(newSM.offsetX.isInfinite()){
        newSM.offsetX = 0f
    }
    if(newSM.offsetY.isInfinite()){
        newSM.offsetY = 0f
    }
    pageNoFrame.getShapeMatrix(this).set(newSM)

    return true
}
