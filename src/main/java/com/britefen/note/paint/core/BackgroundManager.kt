/*
 * Manages the page backgrounds of the note held by the owning PanelManager: fill color, grid, line
 * and dot patterns, assist overlays, orientation, and image, PDF or template backgrounds. Most
 * setters act on panelManager.currentPage, write into its PageInfo, then mark the page or note
 * dirty and call triggerActionChanged. In page-unique mode, some setters instead loop over
 * getCurrentPages. drawGridBackground paints the pattern onto a canvas, and the color setters
 * redraw through the panel's background canvas. The manager's only state of its own is the
 * assist-cover flag and an unused animator color.
 */
package com.britefen.note.paint.core

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.PointMode
import androidx.compose.ui.graphics.StrokeCap
import com.britefen.note.paint.extends_.PaintStyle
import com.britefen.note.paint.gson.BackgroundAssist
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PageInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.utils.BitmapUtils
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PaintView
import com.britefen.note.paint.utils.PdfUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.drawColor
import com.britefen.note.paint.utils.drawLines
import com.britefen.note.paint.utils.getColor

/**
 * Holds no page data of its own; every read and write goes through panelManager, so results always
 * follow whichever page is current at the moment of the call.
 */
class BackgroundManager(val panelManager: PanelManager) {
    companion object {
        /**
         * Defaults are read from PanelManager on every access rather than copied, so they can
         * never drift from the panel's values.
         */
        val DEFAULT_BACKGROUND_COLOR: Int
            get() {
                return PanelManager.DEFAULT_BACKGROUND_COLOR
            }

        val DEFAULT_BACKGROUND_MODE: Int
            get() {
                return PanelManager.DEFAULT_BACKGROUND_MODE
            }

        val DEFAULT_BACKGROUND_INTERVAL: Int
            get() {
                return PanelManager.DEFAULT_BACKGROUND_INTERVAL
            }
    }

    private var mBackgroundAnimatorColor: Int = 0

    /**
     * The getter answers nothing when there is no current page. The setter stores the value only
     * when a page exists, but triggerActionChanged fires in either case.
     */
    var backgroundAssist: BackgroundAssist
        get() {
            var page = panelManager.currentPage
            if (page == null) return BackgroundAssist.nothing
            return getBackgroundAssist(panelManager.note, page)
        }
        set(value) {
            val page = panelManager.currentPage
            if (page != null) {
                page.getPageInfo().backgroundAssist = value
                panelManager.setDirty(true)
            }
            panelManager.triggerActionChanged()
        }

    /**
     * Assist lines are suppressed for document pages, for unlimited pages whose stored width or
     * height is zero or negative, and for notes that are not in fixed page mode. Only when all
     * these checks pass is the stored value returned. A null note skips the page-mode check.
     */
    fun getBackgroundAssist(note: Note?, page: Page): BackgroundAssist {
        if (page.isDocument()) {
            return BackgroundAssist.nothing
        }
        if (!page.getPageInfo().limited && (page.getPageInfo().width <= 0 || page.getPageInfo().height <= 0)) {
            return BackgroundAssist.nothing
        }
        if (note != null) {
            if (!PanelManager.isFixedPageMode(note.noteInfo)) {
                return BackgroundAssist.nothing
            }
        }
        return page.getPageInfo().backgroundAssist
    }

    /**
     * 将 PDF 设置为指定页的背景，适用于固定页面模式
     *
     * @param pdf       PDF 文件路径
     * @param pdfIndex  PDF 中的页码
     * @param notePageIndex 笔记中的目标页码
     * @return 是否操作成功
     */
    fun setBackgroundAsPdf(pdf: String, pdfIndex: Int, notePageIndex: Int): Boolean {

        val pdfFile = File(pdf)
        if (!pdfFile.exists()) {
            return false
        }
        // A page that is already an original PDF page counts as success with no work done.
        val page = panelManager.getPage(notePageIndex)
        if (page != null && panelManager.isOriginalPdfPage(page)) {
            Utils.runInUIThread {  }
            return true
        }

        if (!panelManager.isFixedPageMode) {
            return false
        }
        // The return value only reports that the background task was started. PdfUtils runs on a
        // new thread, so callers must not assume the background is in place when this returns. The
        // busy flag covers the task, and the finally block clears it even if PdfUtils throws.
        panelManager.busy = true
        Utils.runInNewThread {
            try {
                if (PdfUtils.setBackground(
                        panelManager,
                        pdf,
                        pdfIndex,
                        panelManager.note,
                        notePageIndex
                    )
                ) {
                    // On success, the page and the note are marked dirty and both the background
                    // and foreground layers are redrawn, so the new PDF shows without another user
                    // action.
                    panelManager.getPage(notePageIndex)?.setDirty(true)
                    panelManager.setNoteDirtyOnly(true)
                    panelManager.reDrawBackground()
                    panelManager.reDraw()
                    panelManager.triggerActionChanged()
                }
            } finally {
                panelManager.busy = false            }
        }

        return true
    }

    private fun setBackgroundMode(mode: Int, interval: Int) {
        // In page-unique mode, only the pattern and interval change on every page. The type reset,
        // the dirty flag and the change notification run only in the single-page branch.
        if (panelManager.isPageUniqueMode) {
            for (p in panelManager.getCurrentPages()) {
                p.setPageBackgroudMode(mode)
                p.setPageBackgroudGridInterval(interval)
            }
        } else {
            val page: Page = panelManager.currentPage ?: return
            page.setPageBackgroudGridInterval(interval)
            page.setPageBackgroudMode(mode)
            // Switching to a pattern turns the page into plain paper and clears docIndex, so it no
            // longer points into a document.
            page.getPageInfo().type = NoteInfo.PageType.paper
            page.getPageInfo().docIndex = null
            panelManager.setDirty(true)
            panelManager.triggerActionChanged()
        }
    }

    fun drawBackgroundColor(canvas: Canvas, color: Int) {
        // The fill uses the color already stored on the page, not the color argument. The color
        // must therefore be stored first, which setBackgroundColor does by calling
        // setPageBackgroundColorValue before this.
        val page: Page = panelManager.currentPage ?: return

        // Continuous fixed pages redraw their own backgrounds, so the canvas is not filled
        // directly here.
        if (panelManager.isContinuousFixedPages()) {
            panelManager.reDrawBackground()
        } else {
            canvas.drawColor(page.backgroundColor())
            panelManager.drawBackground(canvas)
        }
    }

    /**
     * 应用当前页的背景到笔记的所有页面
     */
    fun applyThisBackgroundToAllPages() {
        val currentPage = panelManager.currentPage ?: return

        val thisPageIsPDF = currentPage.isDocument()
        val thisPageIsImage = currentPage.isImage()
        val thisPageIsCustom = currentPage.isCustom()
        val thisPageInfo: PageInfo = currentPage.getPageInfo()
        val thisPageDocIndex = thisPageInfo.docIndex
        // A "custom PDF" page is a document page that is not an original PDF page. Only such pages
        // may spread their PDF background to other pages.
        val thisPageIsCustomPDF = thisPageIsPDF && !panelManager.isOriginalPdfPage(currentPage)
        val note = panelManager.note

        // Source file for a copied custom background. It is replaced by the current page's custom
        // background path when the current page is custom.
        var thisPageCustomBackgroundPagePath: String = PanelManager.TEMP_DIR + "/cust.p"
        var pi: Int = -1
        if (thisPageIsCustom) {
            thisPageCustomBackgroundPagePath =
                currentPage.customBackgroundPage?.pagePath ?: ""
        }

        for (p in panelManager.getCurrentPages()) {
            pi++
            if (!p.isLoadedInfo()) {
                p.loadInfo()
            }
            if (p == currentPage) {
                continue
            }

            // Original PDF pages are never changed, whatever the current page is.
            if (p.isDocument() && panelManager.isOriginalPdfPage(p)) {
                XLog.dbg("original pdf")
                continue
            }
            // The branches are tested in order and the first match wins. Each branch that ends in
            // continue sets its own dirty flag, so the setDirty at the bottom only runs after the
            // last two branches.
            if (thisPageIsCustom) {
                if (p.isDocument() && panelManager.isOriginalPdfPage(p)) {
                    continue
                }

                run {
                    p.getPageInfo().type = thisPageInfo.type
                    p.getPageInfo().document = thisPageInfo.document
                    p.getPageInfo().width = thisPageInfo.width
                    p.getPageInfo().height = thisPageInfo.height
                    p.getPageInfo().customBackgroundId = thisPageInfo.customBackgroundId
                    // Each target page gets its own copy of the custom background. The copy is
                    // loaded from the source path, then pagePath is pointed at the target's
                    // resource folder before writing. This order means reading comes from the
                    // source and writing goes to the target. Swapping the two steps would
                    // overwrite the source file.
                    p.customBackgroundPage = Page.createEmptyPage(panelManager)
                    run {
                        val cp: Page? = p.customBackgroundPage
                        if (cp == null) {
                            return@run
                        }
                        cp.pagePath = thisPageCustomBackgroundPagePath
                        cp.loadInfo()
                        cp.load(thisPageCustomBackgroundPagePath)
                        cp.refreshLayers(cp.getCurrentLayerMaterials(), true)
                        cp.pagePath = p.resPath + "/" + Page.customBackgroundFileName
                        FileUtils.createNewFile(cp.pagePath)
                        val output = NoteOutPutStream(cp.pagePath)
                        try {
                            cp.writeContent(output)
                            p.getPageInfo().docIndex = null
                            output.flush()
                        } finally {
                            output.close()
                        }
                        // The id is taken from the written copy, so each page references its own
                        // file.
                        p.getPageInfo().customBackgroundId = cp.getId()
                        cp.customBackgroundPage = null
                        p.getPageInfo().backgroundMode = thisPageInfo.backgroundMode
                    }
                }
                p.setDirty(true)
                continue
            } else if (p.isDocument() && thisPageIsPDF) {
                if (panelManager.isOriginalPdfPage(p)) {
                    continue
                }
                p.getPageInfo().type = thisPageInfo.type
                p.getPageInfo().document = thisPageInfo.document
                p.getPageInfo().docIndex = thisPageDocIndex
                p.getPageInfo().origin = false
                p.getPageInfo().width = thisPageInfo.width
                p.getPageInfo().height = thisPageInfo.height
                p.setDirty(true)
                continue
            } else if (thisPageIsPDF && !thisPageIsCustomPDF) {
                continue
            } else if (p.isCustom()) {
                if (thisPageIsCustomPDF) {
                    p.getPageInfo().type = thisPageInfo.type
                    p.getPageInfo().document = thisPageInfo.document
                    p.getPageInfo().docIndex = thisPageDocIndex
                    p.getPageInfo().origin = false
                    p.getPageInfo().width = thisPageInfo.width
                    p.getPageInfo().height = thisPageInfo.height
                    p.setDirty(true)
                }
                continue
            } else if (thisPageIsImage) {
                if (p.isDocument() && panelManager.isOriginalPdfPage(p)) {
                    continue
                }
                p.getRealPageInfo().type = thisPageInfo.type
                p.getRealPageInfo().document = thisPageInfo.document
                p.getPageInfo().width = thisPageInfo.width
                p.getPageInfo().height = thisPageInfo.height
                p.setDirty(true)
                continue
            } else if (p.isImage() && thisPageIsCustomPDF) {
                p.getPageInfo().type = thisPageInfo.type
                p.getPageInfo().document = thisPageInfo.document
                p.getPageInfo().docIndex = thisPageDocIndex
                p.getPageInfo().width = thisPageInfo.width
                p.getPageInfo().height = thisPageInfo.height
                p.setDirty(true)
                continue
            } else if (thisPageIsCustomPDF) {
                p.getPageInfo().type = thisPageInfo.type
                p.getPageInfo().document = thisPageInfo.document
                p.getPageInfo().docIndex = thisPageDocIndex
                p.getPageInfo().width = thisPageInfo.width
                p.getPageInfo().height = thisPageInfo.height
                p.setDirty(true)
            } else {
                val pi: PageInfo = p.getRealPageInfo()
                pi.orientation = thisPageInfo.orientation
                pi.width = thisPageInfo.width
                pi.height = thisPageInfo.height
                pi.type = thisPageInfo.type
                pi.origin = false
                pi.backgroundColor = thisPageInfo.backgroundColor
                pi.backgroundAssist = thisPageInfo.backgroundAssist
                pi.backgroundGridColor = thisPageInfo.backgroundGridColor
                pi.backgroundGridInterval = thisPageInfo.backgroundGridInterval
                pi.backgroundMode = thisPageInfo.backgroundMode
            }
            p.setDirty(true)
        }
        // Marking the note dirty and notifying once after the loop keeps per-page work free of
        // listener calls.
        panelManager.setDirty(true)
        panelManager.triggerActionChanged()
    }

    val backgroundColor: Int get() = getBackgroundColor(panelManager.currentPage)
    val backgroundGridColor: Int get() = getBackgroundGridColor(panelManager.currentPage)
    val backgroundGridInterval: Int get() = getBackgroundGridInterval(panelManager.currentPage)
    val isBackgroundMovable: Boolean get() = isBackgroundMovable(panelManager.currentPage)

    fun getBackgroundColor(page: Page?): Int {
        return page?.backgroundColor() ?: DEFAULT_BACKGROUND_COLOR
    }

    fun getBackgroundGridColor(page: Page?): Int
    {
        // Without a page, the grid color is derived from the default background color, so the grid
        // always contrasts with the default paper.
        return page?.backgroundGridColor() ?: PanelManager.calculateGridColor( DEFAULT_BACKGROUND_COLOR)
    }

    fun getBackgroundGridInterval(page: Page?): Int
    {
        return page?.backgroundGridInterval() ?: DEFAULT_BACKGROUND_INTERVAL
    }

    /**
     * Returns true for any page, null included.
     */
    fun isBackgroundMovable(page: Page?): Boolean
    {
        return true
    }

    /**
     * Without a current page, reads give 100 and writes do nothing. A write redraws the background
     * and then the screen, in that order, so the screen composites the new grid.
     */
    var backgroundGridLineColorAlpha: Int
        get() = panelManager.currentPage?.backgroundGridAlpha() ?: 100
        set(value) {panelManager.currentPage?.let{
            it.setBackgroundGridLineColorAlpha(value)
            panelManager.drawBackground()
            panelManager.drawScreen()
            panelManager.setDirty(true)
            panelManager.triggerActionChanged()
        }}
    /**
     * In page-unique mode, every page is recolored and the method returns before
     * triggerActionChanged. For a document page, the note-wide documentColor is also updated, so
     * other document pages share the color.
     */
    fun setPageBackgroundColorValue(color: Int) {
        if(panelManager.isPageUniqueMode){//逐页模式 作用于所有页面
            for (p in panelManager.getCurrentPages()) {
                p.setPageBackgroundColor(color)
            }
            return
        } else {
            val current: Page? = panelManager.currentPage
            if (current==null) return
            if (current.isDocument()) {
                panelManager.getNoteInfo().documentColor = color
            }
            current.setPageBackgroundColor(color);

        }
        panelManager.triggerActionChanged();
    }
    fun setBackgroundColor(color: Int) {
        setPageBackgroundColorValue(color)
        val backgroundCanvas = panelManager.getBackgroundCanvas()
        if (backgroundCanvas != null) {
            drawBackgroundColor(backgroundCanvas, color)
        }
        // The dirty flag is skipped when cards depend on the width.
        if (!panelManager.cardsDependenceWidth) {
            panelManager.setDirty(true)
        }
    }
    /**
     * Applies the pattern and interval first, then the color, and always returns true. The movable
     * flag is not used.
     */
    fun setBackgroundColor(color: Int, mode: Int, interval: Int, movable: Boolean, net: Boolean, ani: Boolean): Boolean {
        this.setBackgroundMode(mode, interval)
       val color = this.setBoardBackgroundColor(color, net, ani)

        panelManager.setDirty(true)
        return true

    }
    /**
     * Returns -1 when there is no current page and 0 otherwise. The color is stored and drawn only
     * when a background canvas exists, through setBackgroundColor, which is then followed by a
     * full screen redraw.
     */
    fun setBoardBackgroundColor(color: Int, net: Boolean, animation: Boolean): Int {
        val page: Page? = panelManager.currentPage
        if (page == null) return -1


        val oldColor: Int = getBackgroundColor(page)

        var color = color

        // no alpha bits set: keep the page's current color
        if (color and -0x1000000 == 0) {
            // Example: passing 0x0000FF00 gives 0 after the alpha mask, so the page's existing
            // color is kept. 0xFF00FF00 would be applied as given.
            color = getBackgroundColor(page)
        }


        val c = color

        val finalColor = color
        val duration = 500
        var ani = animation

        page.backgroundMode()

        val bgInnerCanvas = panelManager.getBackgroundCanvas()
        if (bgInnerCanvas != null) {
            this.setBackgroundColor(color)
            panelManager.drawScreen()
        }

        if (!panelManager.cardsDependenceWidth) {
            panelManager.setDirty(true)
        }

        panelManager.triggerActionChanged()


        return 0
    }

    /**
     * Draws nothing for the empty pattern. The spacing is the longer side divided by the interval.
     * Example: width 1000, height 1400, interval 20 gives a spacing of 70. In grid mode, that
     * yields vertical lines at x = 0, 70, …, 980 (15 lines) and horizontal lines at y = 0, 70, …,
     * 1400 (21 lines).
     */
    fun drawGridBackground(canvas: Canvas, page: Page, color: Int, width: Int, height: Int) {
        val mode = BackgroundType.get(page.backgroundMode())

        if (mode == BackgroundType.empty) {
            return
        }
        val movable: Boolean = page.isBackgroundGridMovable()

        val interval = page.backgroundGridInterval()

        var gridInterval = width.toFloat() / interval
        if (width < height) {
            gridInterval = height.toFloat() / interval
        }

        var p = 1.0f

        // The dot stroke scale depends on rendering: 2 on accelerated 4K, 1 on other accelerated
        // output, and the context dpi otherwise. Line patterns always use a 1-pixel stroke.
        if (PaintView.isAccelerate()) {
            p = if (PaintView.is4k()) 2.0f else 1.0f
        } else {
            p = getContext().dpi
        }

        val paint = Paint()
        paint.style = PaintStyle.STROKE
        paint.color = getColor(color)
        if (mode == BackgroundType.lattice) {
            paint.strokeWidth = (1.6f * p)
            paint.strokeCap = StrokeCap.Round
            paint.isAntiAlias = true
        } else {
            paint.strokeWidth = 1f
        }

        val dw = gridInterval
        val dh = gridInterval

        val left = 0f
        val top = 0f

        // Each line is stored as four floats (x0, y0, x1, y1), the layout drawLines expects.
        val pts: MutableList<Float> = ArrayList<Float>()

        if (mode == BackgroundType.grid) {
            var i = left
            while (i <= width) {
                pts.add(i)
                pts.add(top)
                pts.add(i)
                pts.add(height.toFloat())

                i += dw
            }
        }

        // Line mode draws only the horizontal rules. Grid mode adds them to the vertical ones
        // built above.
        if (mode == BackgroundType.grid || mode == BackgroundType.line) {
            var j = top
            while (j <= height) {
                pts.add(left)
                pts.add(j)
                pts.add(width.toFloat())
                pts.add(j)

                j += dh
            }
        }

        if (pts.size > 0) {
            val _pts: FloatArray = FloatArray(pts.size)
            var i: Int = 0
            for(f in pts) {  _pts.set(i++, f) }
            canvas.drawLines(_pts, paint)
        }
        // In lattice mode, neither line loop ran, so pts holds only the dot coordinates as x,y
        // pairs. The dots sit at cell centres, starting half a spacing in. Example: spacing 70
        // gives dots at 35, 105, 175 and so on, in both directions.
        if (mode == BackgroundType.lattice) {
            var i = dw / 2
            while (i <= width) {
                var j = dw / 2
                while (j <= height) {
                    pts.add(i)
                    pts.add(j)
                    j += dh
                }
                i += dw
            }

            val _pts = FloatArray(pts.size)
            var n = 0
            for(f in pts) {  _pts.set(n++, f) }
            canvas.drawRawPoints(PointMode.Points, _pts, paint)
        }
    }

    val boardBackgroundColor: Int get() {
        return panelManager.currentPage?.backgroundColor() ?: PanelManager.DEFAULT_BACKGROUND_COLOR
    }

    /**
     * Shorthand with no grid flag and animation requested. It has the same -1 or 0 result as the
     * full overload.
     */
    fun setBoardBackgroundColor(color: Int): Int {
        return setBoardBackgroundColor(color, false, true)
    }
    fun getBackgroundMode(page: Page?): Int {
        return page?.backgroundMode() ?: PanelManager.DEFAULT_BACKGROUND_MODE
    }
    /**
     * Without a current page, the answer is false and a set is ignored. Neither call redraws or
     * marks anything dirty.
     */
    fun isPageLockedLeftTop(): Boolean{
        val page: Page? = panelManager.currentPage
        if (page == null) return false
        return page.getPageInfo().isLockedLeftTop
    }
    fun setPageLockedLeftTop(l: Boolean) {
        val page: Page? = panelManager.currentPage
        if (page == null) return
        page.getPageInfo().setLockedLeftTop(l)
    }

    /**
     * Orientation is derived from the stored size, not the stored orientation field. A null page
     * or a square page counts as portrait.
     */
    fun getPageOrientation(page: Page?): NoteInfo.PageOrientation?{
        if (page == null) {
            return NoteInfo.PageOrientation.portrait
        }
        val pageInfo = page.getPageInfo()
        if (pageInfo.width > pageInfo.height) {
            return NoteInfo.PageOrientation.landscape
        } else {
            return NoteInfo.PageOrientation.portrait
        }
    }

     /**
      * Original PDF pages are left unchanged. A page with no size first gets the panel's fixed
      * page size. The two sides are then assigned by orientation. Example: width 800 and height
      * 600 set to portrait become width 600 and height 800.
      */
     fun setPageOrientation(page: Page?, orientation: NoteInfo.PageOrientation) {
         if (page == null) {
             return
         }
         if (page.isDocument() && panelManager.isOriginalPdfPage(page)) {
             return
         }
         if (page.getPageInfo().width <= 0 || page.getPageInfo().height <= 0) {
             page.getPageInfo().width = panelManager.getFixedPageWidth(page, 0)
             page.getPageInfo().height = panelManager.getFixedPageHeight(page, 0)
         }

         page.getPageInfo().orientation = orientation
         val _w = Utils.getBigger(page.getPageInfo().width, page.getPageInfo().height)
         val _h = Utils.getLesser(page.getPageInfo().width, page.getPageInfo().height)

         if (orientation == NoteInfo.PageOrientation.landscape) {
             page.getPageInfo().width = _w
             page.getPageInfo().height = _h
         } else {
             page.getPageInfo().width = _h
             page.getPageInfo().height = _w
         }
         panelManager.triggerActionChanged()
    }

    fun getPageOrientation(): NoteInfo.PageOrientation? {
        return getPageOrientation(panelManager.currentPage)
    }

    fun setPageOrientation(orientation: NoteInfo.PageOrientation) {
        setPageOrientation(panelManager.currentPage, orientation)
        // After rotating, the panel refits the current fixed page to the new shape.
        panelManager.suitFixedPage(panelManager.getCurrentPageIndex())
    }

    /**
     * Returns false when the source file is missing or any step throws; the exception is logged.
     * On success, the page becomes an image page, its pattern becomes the image mode, and any
     * custom background is dropped.
     */
    fun setPageBackgroundImage(
        filePath: String,
        page: Page
    ): Boolean {
        var result = false

        if (!File(filePath).exists()) {
            XLog.error("setPageBackgroundImage: image file not exist")
            return result
        }

        try {
            val dir = File(
                FileUtils.getParentPath(
                    page.getImageBackgroundPath()
                )
            )
            val path = page.resPath
            // If the background folder does not exist yet, it is created and the file is copied
            // in. The page then references the copy by file name only.
            if (!dir.exists()) {
                page.releaseImageBackground()
                dir.mkdirs()
                val srcFile = File(filePath)
                val dstFile = File(page.getImageBackgroundPath())
                FileUtils.copyFile(srcFile, dstFile)
                page.getPageInfo().document = dstFile.name
            } else {
                val srcFile = File(filePath)
                if (srcFile != null && srcFile.exists()) {
                    page.releaseImageBackground()

                    val srcMd5 = Utils.getFileMD5(srcFile)

                    var found = false
                    // If the folder already holds a file with the same MD5, that file is reused by
                    // name and nothing is copied.
                    for (f in FileUtils.listFiles(dir)) {
                        if (srcMd5 == Utils.getFileMD5(f)) {
                            page.getPageInfo().document = f.name
                            found = true
                            break
                        }
                    }

                    if (!found) {
                        // The page's current background file is compared with the background file
                        // of each page in the note. If any match, the page gets a fresh random
                        // name before copying, so the copy does not overwrite a file that a page
                        // in that list refers to.
                        var s = false
                        val curPageFile =
                            File(page.getImageBackgroundPath())
                        if (curPageFile != null && curPageFile.exists()) {
                            val curPageFileMd5 = Utils.getFileMD5(curPageFile)
                            for (p in panelManager.getCurrentPages()) {
                                val f = File(p.getImageBackgroundPath())
                                if (f != null && f.exists()) {
                                    if (curPageFileMd5 == Utils.getFileMD5(f)) {
                                        s = true
                                    }
                                }
                            }
                        }
                        if (s) {
                            page.getPageInfo().document = "${ Utils.getUUID(8)}.png"
                        }
                        val dstFile = File(page.getImageBackgroundPath())
                        FileUtils.copyFile(srcFile, dstFile)
                        page.getPageInfo().document = dstFile.name
                    }
                }
            }
            // Reads the image options of the final file, and docIndex -1 marks the page as not
            // pointing into a document.
            BitmapUtils.getImageOptions(page.getImageBackgroundPath())
            page.getPageInfo().docIndex = -1
            page.getPageInfo().type = NoteInfo.PageType.image
            page.getPageInfo().backgroundMode = BackgroundType.image.ordinal

            page.setDirty(true)

            page.customBackgroundPage = null

            panelManager.triggerActionChanged()
            result = true
        } catch (e2: Exception) {
            XLog.error("NO",e2)
        }

        return result

    }

    fun setPageBackgroundTemplate(templatepath: String): Boolean {
        return this.setPageBackgroundTemplate(panelManager.currentPage, templatepath)
    }

    /**
     * Returns false for a null page, a missing file, an unreadable note or a note with no pages.
     * Only the first page of the template note is used.
     */
    fun setPageBackgroundTemplate(page: Page?, templatepath: String): Boolean {
        var result = false

        if (page == null) {
            XLog.error("setPageBackgroundTemplate: page is null")
            return result
        }


        if (!File(templatepath).exists()) {
            XLog.error("setPageBackgroundTemplate: template file not exist")
            return result
        }

        var ins: NoteByteInputStream? = null
        try {
            ins = NoteByteInputStream(templatepath)
            val pages = ArrayList<Page>()
            val ni = NoteFileUtils.readNote(panelManager,ins, "", pages, 0, false)

            if (ni == null || pages.size < 1) {
                XLog.error("setPageBackgroundTemplate: read note failed")
                return result
            }

            ni.notePath = templatepath

            val path = page.resPath

            val firstPage = pages[0] ?: return result

            //拿第一页的背景

            page.getPageInfo().backgroundMode = BackgroundType.custom.ordinal
            // The template page is attached directly as this page's custom background. Its id
            // becomes customBackgroundId, and it is marked dirty so it is saved with this page.
            page.customBackgroundPage = pages[0]

            page.getPageInfo().width = firstPage.getPageInfo().width
            page.getPageInfo().height = firstPage.getPageInfo().height
            page.setDirty(true)
            page.getPageInfo().type = NoteInfo.PageType.paper
            page.getPageInfo().docIndex = -1

            page.customBackgroundPage?.setDirty(true)

            page.getPageInfo().customBackgroundId = page.customBackgroundPage?.getId()?:""


            // Clearing the template page's own custom background keeps the chain one level deep.
            page.customBackgroundPage?.customBackgroundPage = null

            panelManager.triggerActionChanged()

            result = true
        } catch (e2: Exception) {
            XLog.error("NO",e2)
        } finally {
            // The stream is closed on every path, including the early returns inside the try. A
            // failure to close is logged and does not change the result.
            if (ins != null) {
                try {
                    ins.close()
                } catch (e: Exception) {
                    XLog.error("NO close",e)
                }
            }
        }

        return result
    }


    fun isEnableAssistCover(): Boolean {
        return mEnableAssistCover
    }


    /**
     * Flag read by isEnableAssistCover. Changing it through the setter triggers a screen redraw so
     * the change shows at once.
     */
    private var mEnableAssistCover = false

    fun setEnableAssistCover(enable: Boolean) {
        mEnableAssistCover = enable
        panelManager.drawScreen()
    }



    fun getContext(): Context {
        return panelManager.context
    }

}
