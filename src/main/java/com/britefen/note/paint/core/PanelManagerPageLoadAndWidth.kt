/*
 * Extension functions on PanelManager that draw a page's highlight polygons, redo the current
 * action, load a page's background file, insert a copy of a PDF-backed page, and compute page
 * widths and horizontal screen offsets. getPageWidthInfo builds the PageWidthInfo that
 * getPageOffsetX reads. In double-page mode both of them combine a page with its neighbour plus
 * the page margin. Highlight drawing and offset calculation both map page coordinates to the
 * screen through a ShapeMatrix.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PaintingStyle
import androidx.compose.ui.graphics.Path
import com.britefen.note.paint.Rect
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.getAlphaAbs
import com.britefen.note.paint.utils.getColor
import com.britefen.note.paint.utils.synchronized_

/**
 * Fills each highlight's label polygons with a semi-transparent flag colour. Returns early when
 * the canvas or page is null or the page has no highlight rects.
 */
fun PanelManager.drawPageHighLight(document: NoteDocument?, canvas: Canvas?, noteInfo: NoteInfo, page: Page?, rect: Rect?, sm: ShapeMatrix) {
    if (canvas == null || page == null) return
    var rects = page.highLightRects
    if (rects == null || rects.isEmpty()) return

    fun toPosX(x: Float): Float = toScreenPosX(x, sm)

    fun toPosY(y: Float): Float = toScreenPosY(y, sm)


    for (hl in rects) {
        // The page's fixed size is used to rescale label points, which are stored relative to the
        // highlight's imageRect.
        val pageWidth = getFixedPageWidth(document, page, 0)
        val pageHeight = getFixedPageHeight(document, page, 0)
        if (hl.infos.isEmpty()) continue

        val r: Rect = Rect(hl.imageRect)

        var xr = 0f
        var yr = 0f
        // In fixed-page mode the ratios map image space to page space. For example, page width
        // 1200 over image width 600 gives xr = 2, so a point at x = 100 becomes 200 before the
        // screen transform. In other modes the ratios stay 0 and are never applied.
        if (PanelManager.isFixedPageMode(noteInfo)) {
            xr = pageWidth / r.width
            yr = pageHeight / r.height
        }
        for (oli in hl.infos) {
            val pa = Paint()
            pa.color = getColor(PanelConstants.FLAG_COLOR)
            pa.alpha = getAlphaAbs(150)
            pa.style = PaintingStyle.Fill
            pa.strokeWidth = Utils.dpiTopixel(context, 1f)
            // A polygon needs at least two points, so any info with fewer is skipped.
            if (oli.labelPoints.size < 2) continue
            val path = Path()
            var p = oli.labelPoints[0]
            var xx = p.x
            var yy = p.y
            // Points are scaled into page space first, then mapped to screen space, because toPosX
            // and toPosY expect page coordinates.
            if (PanelManager.isFixedPageMode(noteInfo)) {
                xx *= xr
                yy *= yr
            }
            xx = toPosX(xx)
            yy = toPosY(yy)
            path.moveTo(xx, yy)
            for (i in 1 until oli.labelPoints.size) {
                p = oli.labelPoints[i]
                xx = p.x
                yy = p.y
                if (PanelManager.isFixedPageMode(noteInfo)) {
                    xx *= xr
                    yy *= yr
                }
                xx = toPosX(xx)
                yy = toPosY(yy)

                path.lineTo(xx, yy)
            }
            // Closing joins the last point back to the first, so the Fill style covers the whole
            // polygon.
            path.close()
            canvas.drawPath(path, pa)
        }
    }
}

fun PanelManager.drawFinger(canvas: Canvas?) {
}

/**
 * 重做操作
 */
fun PanelManager.redo(net: Boolean): Boolean {
    // Redo always returns false while in a room.
    if (isInRoom()) return false
    if (isInRoom() && net) {
        if (hasNetPens() || hasNetErase()) return false
    }
    // Returns false when there is no action history for userId or no current action. act is
    // captured before actions.redo() moves the history.
    val actions = getCurrentActions(userId) ?: return false
    val act = actions.getCurrentAction() ?: return false
    val b = actions.redo()
    if (b) {
        // The action reapplies itself and returns the dirty area. A null or empty area forces a
        // full redraw instead of a padded partial one.
        val rect = act.redo(this)
        // Any selection is released before repainting, so selected items do not keep state from
        // before the redo.
        if (isSelected) {
            selectionManager.unselectAllAndMaterial()
            handleSelectedRelease(null)
        }
        if (rect == null || rect.isEmpty) {
            reDraw()
        } else {
            reDrawWidthPadding(rect)
        }
        // The panel switches to the layer the redone action belongs to.
        setCurrentLayerIndex(act.layerIndex)
        otherPanelManager?.apply {
            reDraw()
        }
    }
    // Listeners are notified and true is returned even when actions.redo() reported nothing to
    // redo. When net is true, ACTION_REDO is also sent to the event listener.
    triggerActionChanged(true, false)
    if (net) {
        handleEventListener(PanelNetManager.ACTION_REDO, null, null)
    }
    return true
}

/**
 * 加载背景页
 * @param page Page, 页
 * @param shape ShapeMatrix, 页映射位置
 * @param draw Boolean, 是否重绘
 */
fun PanelManager.loadPageBackground(page: Page, shape: ShapeMatrix, draw: Boolean = true) {
    // The shape matrix is copied so that later changes to the caller's matrix do not reach the
    // deferred load.
    val sm: ShapeMatrix = ShapeMatrix(shape)
    val nInfo = getNoteInfo()
    val file = nInfo.resWithDir + "/" + page.getPageInfo().id + Page.suffix
    // Page info is loaded from the page file before checking whether that file exists.
    if (!page.isLoadedInfo()) {
        page.loadInfo(file)
    }
    if (isFixedPageMode) {
       page.getShapeMatrix(this).set(sm)
    }

    // Nothing more is done when the page file is missing or the page is already loaded.
    if (!File(file).exists()) {
        return
    }
    
    if (page.isLoaded()) return
    
    // Off the main thread the page loads synchronously here. With draw set, it sleeps briefly and
    // redraws. Without draw, in PDF mode it loads the PDF page's original bitmap instead. Distant
    // pages are then freed on another thread. Exceptions are logged and swallowed.
    if (!Utils.isMainThread()) {
            try {
                page.setImmediate(true)
                page.load(nInfo.resWithDir + "/" + page.getPageInfo().id + Page.suffix)
                if (isFixedPageMode) {
                    page.getShapeMatrix(this).set(sm)
                }
                if (draw) {
                    Utils.sleep(10)
                    reDraw()
                }else{
                    if (isPdfPageMode()){
                        pdfHelp.loadPdfPageOriginBitmap(getDocument(page), nInfo.pdfPath, page)
                    }
                }
                Utils.runInNewThread {
                    pageManager.freeAwayPages()
                }
            } catch (e: Exception) {
                XLog.error("load page", e)
            }
        return
    }
    
    if (Utils.isMainThread()) {
        if (!page.isLoadedInfo()) {
            page.loadInfo(file)
        }
        if (draw) {
            // busy is set only when a redraw will follow.
            busy = true
        }
        //执行耗时操作
        Utils.runInNewThread {
            // On the main thread the work moves to a new thread that holds the page's lock. It
            // calls an overload that returns a function, which is invoked immediately.
            synchronized_(page) {
                loadPageBackground(page, nInfo, this, sm, draw)()
            }
        }
    }
}


/**
 * Inserts a new document page that copies docIndex and size from the PDF page at index. Returns
 * false when that page is missing or not in PDF mode.
 */
fun PanelManager.addPdfBackgroundPage(index: Int, toIndex: Int, setPage: Boolean = false): Boolean {
    if (isSelected) {
        unselectAllAndMaterial()
        getSelector().reset()
        handleSelectedRelease(null)
    }
    var pp = getPage(index)
    if (pp == null || !isPdfPageMode(pp)) return false

    val page = pp
    val ppageIndex = getCurrentPageIndex()
    // origin = false marks the copy as a non-original page of the same document.
    pp = Page(this, page)

    pp.getPageInfo().type = NoteInfo.PageType.document
    pp.getPageInfo().docIndex = page.getPageInfo().docIndex
    pp.getPageInfo().width = page.getPageInfo().width
    pp.getPageInfo().height = page.getPageInfo().height
    pp.getPageInfo().origin = false

    val size = getCurrentPages().size
    var pi = toIndex
    // toIndex is clamped to the page count, so an index past the end appends.
    if (pi > size) pi = size
    pp.name = ""
    // The copy is marked loaded and dirty, so it is treated as changed without loading any file.
    pp.setLoaded(true)
    pp.setDirty(true)
    pageManager.addPageToNote(pp, pi, note)
    panelActionCollection.eventAddPage()
    // Without setPage the current page stays in view. Inserting at or before it shifts it by one,
    // for example current 3 with insertion at 2 moves to page 4. Otherwise the panel only redraws.
    if (!setPage) {
        if (pi <= ppageIndex) {
            pageManager.setPage(ppageIndex + 1, true, false)
        } else {
            reDrawBackground()
            reDraw()
        }
    } else {
        // With setPage the panel goes to the new page, first forcing page 0 when index equals
        // toIndex.
        if (index == toIndex) setPageForce(0)
        pageManager.setPage(pi, true, false)
    }


    triggerPageChangeEvent()
    return true
}

/**
 * w is imageWidth when given, otherwise the panel width. For the right page of a spread, page
 * becomes its left neighbour and oriPage keeps the original. Returns -1f when that neighbour is
 * missing or no case matches.
 */
fun PanelManager.getPageOffsetX(p: Page, info: PageWidthInfo, scale: Float, imageWidth: Int? = null, forceSingle: Boolean = false): Float {
    val w: Int = imageWidth ?: width
    var page: Page = p
    val oriPage = page
    var isLeft = true
    val pageIndex = pageIndexOf(p)
    if (isDoublePageMode && !forceSingle && !isLeftPage(pageIndex)) {
        if (pageIndex >= 1) {
            page = getPage(pageIndex - 1) ?: run {
                return -1f
            }
            isLeft = false
        }
    }

    // Without extension, the right page centres the spread's base width and then shifts left by
    // the left page's width. For example, w = 1000, baseWidth = 800, scale 1 and left width 400
    // give -100 - 400 = -500. Other pages centre fixedWidth, so w = 1000 and fixedWidth = 600 give
    // -200.
    if (!info.hasExtend) {
        if (isDoublePageMode && !forceSingle && !isLeft) {
            return ((-(w - info.baseWidth * scale) / 2 - page.getPageInfo().width * scale))
        }
        val r = rectFToScreenPos(getPageWidthWithExtend(page), shapeMatrix)
        if (r.left > 0 && r.right < w) {
            return (-((w - info.fixedWidth * scale) / 2))
        }
        return (-((w - info.fixedWidth * scale) / 2))
    }
    // This local width holds the scaled fixed width and shadows the panel's width.
    val width = info.fixedWidth * scale
    val pageMargin = getPageMargin()
    if (width > w) {
        val sm = ShapeMatrix(page.getShapeMatrix(this))
        val startX: Float
        startX = if (!info.hasExtend) {
            toScreenPosX(0f, sm)
        } else {
            toScreenPosX(-page.getPageInfo().width * getNoteInfo().extendLeft, sm)
        }
        val sp = if (!info.hasExtend) {
            toScreenPosX(info.fixedWidth, sm)
        } else {
            toScreenPosX(info.fixedWidth - page.getPageInfo().width * getNoteInfo().extendLeft, sm)
        }
        // When the extended span is wider than the view, the result depends on its screen edges.
        // If its left edge is visible, the page is pinned to the extension. If its right edge is
        // inside the view, it is right-aligned. Otherwise the base width is centred.
        if (startX > 0) {
            if (isLeft) {
                return (-(page.getPageInfo().width * info.leftExtend * scale))
            } else {
                return (width - w - page.getPageInfo().width * (1 + info.rightExtend + info.leftExtend) * scale - oriPage.getPageInfo().width * info.leftExtend * scale - pageMargin)
            }
        } else if (sp < w) {
            if (isLeft) {
                return (width - w - page.getPageInfo().width * (info.leftExtend) * scale)
            } else {
                return (width - w - page.getPageInfo().width * (1 + info.rightExtend + info.leftExtend) * scale - oriPage.getPageInfo().width * info.leftExtend * scale - pageMargin)
            }
        } else {
            if (isLeft) {
                return (-(((w - info.baseWidth * scale) / 2)))
            } else {
                return (-((w - info.baseWidth * scale) / 2) - page.getPageInfo().width * (info.rightExtend + 1 + info.leftExtend) * scale)
            }
        }
    } else if (info.hasBothExtend()) {
        if (isLeft) return (-(((w - info.baseWidth * scale) / 2)))
        else return (-((w - info.baseWidth * scale) / 2) - page.getPageInfo().width * (info.rightExtend + 1 + info.leftExtend) * scale)
    } else if (info.hasLeftExtend() && isLeft) {
        return -(w - info.baseWidth * scale) / 2 -
                info.leftExtend * page.getPageInfo().width * scale / 2
    } else if (info.hasRightExtend()) {
        return -(w - info.baseWidth * scale) / 2 +
                info.rightExtend * page.getPageInfo().width * scale / 2
    }
    return -1f
}

/**
 * fixedWidth starts as the page width with extensions and baseWidth as the fixed page width.
 * hasExtend needs the page to be in the list, to be a document page, and the note to have an
 * extension.
 */
fun PanelManager.getPageWidthInfo(page: Page, forceSingle: Boolean = false): PageWidthInfo {
    var fixedWidth: Float
    fixedWidth = pageManager.getPageWidthWithExtend(page)

    val pageIndex = pageIndexOf(page)
    var baseWidth = 0f
    baseWidth = getFixedPageWidth(page, pageIndex)
    val margin = getPageMargin()
    val hasExtend = indexOfPages(page) >= 0 && page.isDocument() && getNoteInfo().hasExtend()

    val validExtend = 0.01f
    val rightExtend: Float = getNoteInfo().extendRight
    val leftExtend: Float = getNoteInfo().extendLeft

    // In double-page mode the neighbour's widths plus the margin are added. With extension,
    // baseWidth also gains the two inner extensions between the pages. For example, widths 500,
    // margin 20 and both extends 0.1 give 500 + 500 + 20 + 50 + 50 = 1120.
    if (isDoublePageMode && !forceSingle) {
        if (isLeftPage(pageIndex)) {//left
            val rightPage = getPage(pageIndex+1)
            if (rightPage != null) {
                fixedWidth += pageManager.getPageWidthWithExtend(rightPage) + margin
                baseWidth += getFixedPageWidth(rightPage, pageIndex+1) + margin
                if (hasExtend) baseWidth += page.getPageInfo().width * getNoteInfo().extendRight +
                        rightPage.getPageInfo().width * getNoteInfo().extendLeft
            }
        } else {
            val leftPage = getPage(pageIndex-1)
            if (leftPage != null) {
                fixedWidth += pageManager.getPageWidthWithExtend(leftPage) + margin
                baseWidth += getFixedPageWidth(leftPage, pageIndex-1) + margin
                if (hasExtend) baseWidth += page.getPageInfo().width * getNoteInfo().extendLeft +
                        leftPage.getPageInfo().width * getNoteInfo().extendRight
            }
        }
    } else {
        if (hasExtend) {
            fixedWidth = pageManager.getPageWidthWithExtend(page)
        }
    }
    return PageWidthInfo(fixedWidth, baseWidth, hasExtend, rightExtend, leftExtend)
}
