/*
 * Extension functions on PanelManager that hit-test taps and materials against pages. findSuitPage
 * converts a material's rect to screen space and measures its overlap with each continuous page to
 * pick an owning page index. handleClickMaterial maps a screen tap into the image coordinates of
 * the page under it. It then tries three things in order: toggling a cover mark, following a note
 * link stored on a material, and following a link read from the backing PDF page.
 * handleCheckFirstSelected selects the last-listed image or fillable material under one or two
 * points and switches every panel into selection mode.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.pdf.PdfPage
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.drawable.Material
import com.britefen.note.paint.drawable.MultiText
import com.britefen.note.paint.drawable.Text
import com.britefen.note.paint.gson.LinkInfo
import com.britefen.note.paint.gson.PointF
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlin.math.max
import kotlin.math.min

// Finds the continuous page that holds the material best; images and texts prefer
// the lowest page they overlap, other materials the page with the largest overlap.
fun PanelManager.findSuitPage(current: Int, material: Material, newMaterial: Boolean = true): Int {
    // With a single page view, or when pages are not fixed, there are no neighbouring pages to
    // weigh, so the given index is kept.
    if (isSinglePageView || !isFixedPageMode) {
        return current
    }
    val rect = material.rect()
    val currentPage = getPage(current) ?: return current
    val shapeMatrix = currentPage.getShapeMatrix(this)

    // A material that is not new and not on the current page has its rect in another page's image
    // coordinates. It is mapped to screen space through that page's matrix and back through the
    // current page's matrix, so all later comparisons share one frame.
    if (!newMaterial && !currentPage.allMaterials.contains(material)) {
        val p = whichPageWithMaterial(material, current)
        if (p != null) {
            val screenRect = Rect(rect)
            rectToScreenPos(screenRect, p.getShapeMatrix(this))
            rectToImagePos(screenRect, shapeMatrix)
            rect.set(screenRect)
        }
    }

    val pageHeight = getFixedPageHeight(currentPage, current)
    val pageWidth = getFixedPageWidth(currentPage, current)
    val lineWidth = Utils.dpiTopixel(context, PanelManager.continuousPageLine).toInt()
    var pageYacc = 0f
    var pageXacc = 0f
    val page = current
    var suitPage = getDocument(current)
    val materialRect = Rect(rect)
    rectFToScreenPos(materialRect, shapeMatrix)
    // Both candidates start at the current page; maxContainHeight holds the largest overlap seen
    // so far, in screen units truncated to Int.
    var maxContainIndex = current
    var minContaintIndex = current
    var maxContainHeight = 0
    // A neighbour must overlap by more than this many screen units before it can become the lowest
    // page; smaller slivers are ignored.
    val minHeight = 8

    val doublePageMode = isDoublePageMode

    // The lambda returns true only when a page fully contains the material, and false for partial
    // or no overlap.
    iterateContinuousPages(current, true, shapeMatrix, true, true) { p, s, pIndex ->
        if (!p.isLoaded()) {
            try {
                p.load(p.pagePath)
            } catch (e: Exception) {
                XLog.error("load page")
            }
        }
        val pw = getFixedPageWidth(p, pIndex)
        val ph = getFixedPageHeight(p, pIndex)
        var rect2 = Rect()
        // Outside double page mode the page band stretches ±100000 across the scroll direction, so
        // only the scroll axis decides overlap. With a vertical swipe, for example, only y between
        // 0 and ph matters.
        if (!doublePageMode) {
            if (actualSwipeVertical()) {
                rect2 = Rect(-100000f, 0f, 100000f, ph)
            } else {
                rect2 = Rect(0f, -100000f, pw, 100000f)
            }
        } else {
            // In double page mode a left page extends far to the left and a right page far to the
            // right, so overflow past the outer edge still counts for that page.
            if (isLeftPage(pIndex)) {
                rect2 = Rect(-10000f, 0f, pw, ph)
            } else {
                rect2 = Rect(0f, 0f, 10000f, ph)
            }
        }
        rectFToScreenPos(rect2, s)
        // Full containment settles both answers on this page.
        if (rect2.contains(materialRect)) {
            maxContainIndex = pIndex
            minContaintIndex = pIndex
            true
        } else {
            if (rect2.intersect(materialRect) != null) {
                // In horizontal continuous mode, t and b hold the left and right of the overlap.
                // Example: the current page is 3, and the material covers 50 units of page 2 and
                // 100 of page 3. maxContainIndex becomes 3, and minContaintIndex becomes 2 because
                // 50 > 8 and 2 < 3.
                if (isHorizontalContinuous) {
                    val t = max(rect2.left, materialRect.left)
                    val b = min(rect2.right, materialRect.right)
                    val h = b - t
                    if (h > maxContainHeight) {
                        maxContainHeight = h.toInt()
                        maxContainIndex = pIndex
                    }
                    if (h > minHeight && minContaintIndex > pIndex) {
                        minContaintIndex = pIndex
                    }
                } else {
                    val t = max(rect2.top, materialRect.top)
                    val b = min(rect2.bottom, materialRect.bottom)
                    val h = b - t
                    if (h > maxContainHeight) {
                        maxContainHeight = h.toInt()
                        maxContainIndex = pIndex
                    }
                    if (h > minHeight && minContaintIndex > pIndex) {
                        minContaintIndex = pIndex
                    }
                }
                false
            } else {
                false
            }
        }
    }

    // Images and texts go to the lowest qualifying page; every other material goes to the page
    // with the largest overlap.
    if (material is Image || material is Text) {
        return minContaintIndex
    }

    return maxContainIndex
}

fun PanelManager.handleClickMaterial(x1: Float, y1: Float): Boolean {
    // In continuous fixed pages the page is chosen from the tap position itself rather than taken
    // as the current page.
    val pageIndex = if (isContinuousFixedPages()) findSuitPage(getCurrentPageIndex(), x1, y1) else getCurrentPageIndex()
    val page = getPage(pageIndex)
    if (page == null) {
        return false
    }
    // The tap is converted into that page's image coordinates so it can be compared with material
    // rects.
    val imagex = toImagePosX(x1, page.getShapeMatrix(this))
    val imagey = toImagePosY(y1, page.getShapeMatrix(this))
    val materials = page.getCurrentLayerMaterials().toList()

    var result = false
    var rect = Rect()
    var linkInfo: LinkInfo? = null
    var margin = 0f
    // The 3 dp margin, converted to image width, enlarges every hit rect below. crossWidth sets
    // the half size of the square around the tap that is passed to isCross.
    margin = Utils.dpiTopixel(context, 3f)
    margin = toImageWidth(margin)
    var isCoverMark = noteUserData.coverMark
    var imageXF = imagex
    var imageYF = imagey
    var crossWidth = toImageWidth(Utils.dpiTopixel(context, 7f))

    for (material in materials) {
        // In cover mark mode a mark toggles only when the tap is inside its widened rect and the
        // square around the tap crosses it.
        if (isCoverMark && !isCanNotCancelCover) {
            var cross = material.isCross(imageXF - crossWidth, imageYF - crossWidth, imageXF + crossWidth, imageYF + crossWidth)
            rect = material.rect()
            PanelUtils.rectAddWidth(rect, margin.toFloat())
            if (material.isMark && rect.contains(imagex, imagey) && cross) {
                // MaterialRender.uncoverMaterials is kept in step with the flag: a coverable mark
                // is removed from it and an uncoverable one added.
                material.isCanCover = !material.isCanCover
                if (material.isCanCover) {
                    MaterialRender.uncoverMaterials.remove(material)
                } else {
                    MaterialRender.uncoverMaterials.add(material)
                }
                reDrawAroundMaterial(material)
                drawScreen()
                // The other panel, if any, redraws the same material on a new thread.
                val om = otherPanelManager

               om?.run {
                    Utils.runInNewThread(5) {
                        reDrawAroundMaterial(material)
                        drawScreen()
                    }
                }

                // The first matching mark ends the click, so links are never checked in that case.
                return true
            }

        }

        // A linked MultiText uses the link's own materailRect when set, otherwise the material's
        // rect.
        if (material is MultiText && material.linker) {
            val info = material.linkInfo

            info?.run {
                rect = if (info.materailRect != null) Rect(info.materailRect!!) else material.rect()
                PanelUtils.rectAddWidth(rect, margin.toFloat())
                if (rect.contains(imagex, imagey)) {
                    result = true
                    linkInfo = info
                }
            }
        }
        // Once a link is found, the remaining checks for later materials are skipped. A later
        // linked MultiText that also contains the tap still replaces it, because that check runs
        // first.
        if (linkInfo != null) continue

        // When filterCardEvent consumes the screen point, the material scan stops.
        if (filterCardEvent(PointF(x1, y1))) {
            break
        }
        // Within one material the first note link whose widened rect holds the tap wins.
        var linkss = material.getNoteLinks()
        linkss?.run {
            for (link in links) {
                rect = if (link.materailRect != null) Rect(link.materailRect!!) else material.rect()
                PanelUtils.rectAddWidth(rect, margin.toFloat())
                if (rect.contains(imagex, imagey)) {
                    result = true
                    linkInfo = link
                    break
                }
            }
        }
    }

    if (linkInfo != null) {
        // Jumping runs on a new thread; the method returns true without waiting.
        Utils.runInNewThread { jumpToPosition(linkInfo!!, false) }
    } else {
        var suitPage = getDocument(page)
        if (suitPage == null) {
            return false
        }
        val pageWidth = getFixedPageWidth(suitPage, page)
        val pageHeight = getFixedPageHeight(suitPage, page)
        val scrwidth = toScreenWidth(pageWidth)
        val scrheight = toScreenWidth(pageHeight)
        // PDF links are not read while rendering is pending or while the document is locked.
        if (PdfPage.waitRendering()) {
            return false
        }

        if (suitPage.holdsLock()) {
            return false
        }

        // Links and page size are read, and the PDF page is closed before they are used.
        val pdfPage = suitPage.openPage(page.getDocumentIndex()) ?: return false


        val links  = pdfPage.links
        val pw = pdfPage.width
        val ph  = pdfPage.height
        suitPage.closePage(pdfPage)

        // These factors map PDF units onto the fixed page size. For example, pageWidth 1200 and pw
        // 600 give scalex 2.
        val scalex = pageWidth / pw
        val scaley = pageHeight / ph

        for (link in  links) {
            val rectf = link.bounds
            // PDF y runs upward from the bottom, so y is flipped against ph and the rect
            // re-sorted. With ph 800, top 700 and bottom 650 become 100 and 150, and are then
            // scaled.
            rectf.top = (ph - rectf.top)
            rectf.bottom = (ph - rectf.bottom)
            rectf.sort()

            rectf.left = rectf.left*scalex
            rectf.top = rectf.top*scaley
            rectf.right = rectf.right*scalex
            rectf.bottom = rectf.bottom*scaley

            PanelUtils.rectFAddWidth(rectf, margin.toFloat())
            if (rectf.contains(imagex, imagey)) {
                result = true
                val destpageIdx = link.destPageIdx
                // An internal link is first mapped through findPdfPage. It is accepted only if
                // that page's docIndex equals the PDF page number and the page is an original PDF
                // page.
                if (link.destPageIdx >= 0) {
                    val pdfNumber = link.destPageIdx
                    val notePageIndex = pageManager.findPdfPage(pdfNumber)
                    val p = getPage(notePageIndex)
                    var find = false
                    if (p != null) {
                        if (!p.isLoadedInfo()) {
                            p.loadInfo()
                        }
                        p.getPageInfo().docIndex?.run {
                            if (this == pdfNumber) {
                                if (p.getPageInfo().origin && isOriginalPdfPage(p)) {
                                    find = true
                                    pageManager.setPage(notePageIndex)
                                }
                            }
                        }
                    }
                    if (find) {
                        break
                    }
                    // If that quick lookup fails, every page is scanned and the first original
                    // page with the matching docIndex is opened.
                    val pageCount = pageCount()
                    for (i in 0..(pageCount - 1)) {
                        val p = getPage(i)
                        if (p != null) {
                            if (!p.isLoadedInfo()) {
                                p.loadInfo()
                            }

                            p.getPageInfo().docIndex?.run {
                                if (this == pdfNumber) {
                                    if (p.getPageInfo().origin && isOriginalPdfPage(p)) {
                                        pageManager.setPage(i)
                                        return true
                                    }
                                }
                            }
                        }
                    }
                } else if (link.uri != null) {
                    var uri = link.uri
                }
            }
        }
    }

    // result is true whenever any link rect held the tap, even if no page was opened.
    return result
}

fun PanelManager.handleCheckFirstSelected(x1: Float?, y1: Float?, x2: Float? = null, y2: Float? = null) : Boolean {
    // Without a first point nothing can be hit.
    if (x1 == null || y1 == null) {
        return false;
    }

    val imagex = toImagePosX(x1)
    val imagey = toImagePosY(y1)

    // With no second point, a far negative coordinate fills its place, but the x2 == null test
    // means that value is never checked.
    val imagex2 = if (x2 == null) -Integer.MAX_VALUE.toFloat() else toImagePosX(x2)
    val imagey2 = if (y2 == null) -Integer.MAX_VALUE.toFloat() else toImagePosY(y2)

    var handled = false

    val materials = ArrayList<Material>(materialManager.getMaterials())
    var rect : Rect? = null
    var material : Material? = null

    val currentPage = currentPage?:return false
    // Materials are scanned from last to first, so later entries in the list take priority.
    for (i in materials.size - 1 downTo 0) {
        material = materials[i]
        // Image-type materials are always eligible; fillable ones only when isLongSelectedFillable
        // is set.
        if (material.isImageType() || (isLongSelectedFillable && material.isFillable())) {
            rect = material.rect()
            // When a second point is given, both points must lie inside the material's rect.
            if (rect.contains(imagex, imagey) && (x2 == null || rect.contains(imagex2, imagey2))) {
                // Status goes to nc before the selection mode and status are set. The selector
                // rect is computed before handleSelectedRelease reads it through selectedRect().
                isOperating = false
                selectAction?.reset()
                unselectAllAndMaterial()
                setStatus(Status.nc, true)
                setAllPanelMode(Mode.SELECTION)
                setStatus(Status.selection, true)
                material.setSelected(true)
                selectionManager.addSelectedMaterial(material,currentPage)
                getSelector()?.showRect(true)
                getSelector()?.calculateSelectRect()
                touchEventManager.setLongPressed(true)


                handleSelectedRelease(getSelector()?.selectedRect())

                reDrawAroundMaterial(material)
                triggerActionChanged()
                handled = true
                break
            }
        }
    }

    // True only when a material was selected; otherwise the tap is left to other handlers.
    if (handled) {
        return true
    }


    return false
}
