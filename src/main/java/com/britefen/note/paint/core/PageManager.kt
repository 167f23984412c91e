/*
 * Handles page-level actions for a PanelManager: changing the current page, unloading clean pages
 * far from it, inserting pages into a note, finding the page that shows a given PDF page, and
 * measuring panel width. Page data is always read through panelManager. Every page's width is
 * PageSize.A4_Width, so a double-page width is two page widths plus the panel margin.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.Note
import kotlin.math.abs

open class PageManager(val panelManager: PanelManager) {
    /**
     * Any page gets PageSize.A4_Width, whatever its content.
     */
    fun getPageWidthWithExtend(page: Page): Float {
        return PageSize.A4_Width
    }

    fun freeTmpPage() {
    }

    /**
     * Makes the page at index current and returns it; an index outside the note keeps the current
     * page and returns its index.
     */
    fun setPage(index: Int, net: Boolean = true, anima: Boolean = false, reDraw: Boolean = true): Int {
        if (index < 0 || index >= panelManager.pageCount()) return panelManager.getCurrentPageIndex()
        panelManager.setCurrentPageIndex(index)
        panelManager.handleNotePageChanged()
        if (reDraw) panelManager.reRenderAll()
        return index
    }

    /**
     * Unloads the clean pages farther from the current one than freeCachesPages keeps (4 in
     * fixed-page mode, else 1); the next draw reads them from their files again.
     */
    fun freeAwayPages(){
        val currentIndex = panelManager.getCurrentPageIndex()
        val keep = if (panelManager.isFixedPageMode) 4 else 1
        panelManager.getCurrentPages().forEachIndexed { i, p ->
            if (abs(i - currentIndex) > keep && p.isLoaded() && !p.isDirty()) {
                p.freeNow()
                panelManager.note.loadPages.remove(p)
            }
        }
    }

    /**
     * A negative index appends the page. Otherwise the page is inserted at index and later pages
     * shift up; an index past the list size makes add throw IndexOutOfBoundsException.
     */
    fun addPageToNote(page: Page, index: Int, note: Note) {
        if (index < 0) note.pages.add(page)
        else note.pages.add(index, page)
    }

    /**
     * Returns the position of the page whose docIndex equals index. It tries, in order, the page
     * at index itself, the window index-5..index+5 clamped to the note, every position before
     * index, and then every position after it. Null pages and pages whose info load throws are
     * skipped, and index is returned when nothing matches. Example: for index 20 where page 23
     * holds docIndex 20, the window scan returns 23.
     */
    fun findPdfPage(index: Int): Int {
        var p: Page? = panelManager.getPage(index)
        if (p != null) {
            try {
                if (!p.isLoadedInfo()) {
                    p.loadInfo()
                }
                val integer = p.getPageInfo().docIndex
                if (integer!=null&&integer == index) {
                    return index
                }
            } catch (e: Exception) {
            }
        }

        var i = index - 5
        var j = index + 5

        if (i < 0) i = 0
        if (j >= panelManager.pageCount()) j = panelManager.pageCount() - 1

        while (i <= j) {
            p = panelManager.getPage(i)
            if (p == null) {
                i++
                continue
            }
            try {
                if (!p.isLoadedInfo()) {
                    p.loadInfo()
                }
            } catch (e: Exception) {
                i++
                continue
            }
            val integer = p.getPageInfo().docIndex
            if (integer != null && integer == index) {
                return i
            }
            i++
        }

        i = 0
        // The range 0..<index is empty when index is 0, so this scan does nothing then.
        while (i in 0..< index) {
            p = panelManager.getPage(i)
            if (p == null) {
                i++
                continue
            }
            try {
                if (!p.isLoadedInfo()) {
                    p.loadInfo()
                }
            } catch (e: Exception) {
                i++
                continue
            }
            val integer = p.getPageInfo().docIndex
            if (integer!=null && integer == index) {
                return i
            }
            i++
        }

        val count = panelManager.pageCount()
        i = index + 1
        while (i in (index + 1)..<count) {
            p = panelManager.getPage(i)
            if (p == null) {
                i++
                continue
            }
            try {
                if (!p.isLoadedInfo()) {
                    p.loadInfo()
                }
            } catch (e: Exception) {
                i++
                continue
            }
            val integer = p.getPageInfo().docIndex
            if (integer!=null && integer == index) {
                return i
            }
            i++
        }

        return index
    }

    fun getPage(index: Int): Page? {
        return panelManager.getPage(index)
    }

    /**
     * In double-page mode, the width spans the pair that holds index. A left page adds its right
     * neighbour (1080 + margin + 1080), or stands alone at 1080 when it has none. A right page
     * whose left neighbour is missing gives 0. Outside that mode, it is one page's width, or 0 for
     * a missing page.
     */
    fun getPanelPageWidthWithExtend(index:Int):Float{
        if (panelManager.isDoublePageMode) {
            val margin = panelManager.getPageMargin()
            val leftPage : Page?
            val rightPage : Page?
            if(panelManager.isLeftPage(index)){
                leftPage = getPage(index)
                if (leftPage == null ) return 0f
                rightPage = getPage(index+1)
                if (rightPage == null)
                    return getPageWidthWithExtend(leftPage )
                return getPageWidthWithExtend(leftPage )+margin+getPageWidthWithExtend(rightPage)
            }else{
                leftPage = getPage(index-1)
                if (leftPage == null ) return 0f
                rightPage = getPage(index)
                if (rightPage == null ) return 0f
                return getPageWidthWithExtend(leftPage )+margin+getPageWidthWithExtend(rightPage)
            }

        }else{
            return panelManager.getPage(index)?.let { getPageWidthWithExtend(it) }?:0f
        }
    }
}
