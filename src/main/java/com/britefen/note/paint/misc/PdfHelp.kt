/*
 * Turns PDF pages into page backgrounds for the note panel and handles whole-document PDF tasks. A
 * page's size comes from its PDF page, scaled up so its longer side reaches the longer A4 side,
 * and is stored in the page info so later calls need not reopen the document.
 * getPdfPageOriginBitmap renders a page at that size onto a filled bitmap and keeps the five most
 * recently used bitmaps. drawPdfBackground and renderPdf stretch that bitmap onto a canvas through
 * the ShapeMatrix. The companion opens documents, reads bookmarks into a catalog tree and writes
 * unencrypted copies.
 */
package com.britefen.note.paint.misc

import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.DocumentPage
import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.RebuildScreenThread
import com.britefen.note.paint.core.ShapeMatrix
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PdfCatalog
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.core.pdf.Bookmark
import com.britefen.note.paint.core.pdf.PdfDocument
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.clipRect
import com.britefen.note.paint.utils.createBitmap
import com.britefen.note.paint.utils.createCanvas
import com.britefen.note.paint.utils.drawBitmap
import com.britefen.note.paint.utils.drawColor

class PdfHelp {

    var loadMainPdfTime = 0L

    /**
     * shouldStopRender is checked once, before drawing starts, so a stop asked for during the draw
     * does not cut it short.
     */
    fun renderPdf(
        bitmap: ImageBitmap, noteInfo: NoteInfo, page: Page, it: NoteDocument,
        currentPageIndex: Int, mWidth: Int, mHeight: Int, rect: Rect?,
        sm: ShapeMatrix, shouldStopRender: StopRender
    ): Boolean {
        // The page's PDF bitmap over its place in bitmap, inside rect when given; false when the
        // page has no bitmap or the render is to stop.
        if (shouldStopRender.shouldStop()) return false
        val canvas = createCanvas(bitmap)
        // Clipping keeps a partial redraw inside rect; with no rect the whole bitmap may be
        // painted.
        if (rect != null) canvas.clipRect(rect)
        return drawPdfBackground(canvas, noteInfo, page, it, currentPageIndex, mWidth, mHeight, rect, sm)
    }

    /**
     * Ignores i and delegates, so the result depends only on doc and page.
     */
    fun getSuitPdfPageWidth(doc: NoteDocument?, i: Int, page: Page): Float {
        return getSuitPdfPageWidth(doc, page)
    }

    /**
     * A null page from the document becomes a NullPointerException, so callers get either an open
     * page to hand back through closePdfPage or an exception.
     */
    @Throws(Exception::class)
    fun openPdfPage(document: NoteDocument, pageIndex: Int): DocumentPage? {
        val page: DocumentPage
        try {
            page = document.openPage(pageIndex) ?: throw NullPointerException("pdf page")
        } catch (e: Exception) {
            throw e
        }
        return page
    }

    fun closePdfPage(document: NoteDocument, page: DocumentPage) {
        document.closePage(page)
    }

    /**
     * 获取一个经合适缩放后的页宽
     */
    private fun getPdfWidth(page: DocumentPage): Int {
        val pdfWidth = page.width
        val pdfHeight = page.height
        // Compares long sides: with an A4 long side of 1200 and a 600x400 page, s = 1200/600 = 2
        // and the width becomes 1200; a page already that long keeps its own width.
        var pdfMax = (if (pdfHeight > pdfWidth) pdfHeight else pdfWidth).toFloat()
        val panelWidth = NoteInfo.A4_Page.width.toFloat()
        val panelHeight = NoteInfo.A4_Page.height.toFloat()
        var imageMax = if (panelHeight > panelWidth) panelHeight else panelWidth
        if (imageMax > pdfMax) {
            var s: Float = imageMax / pdfMax
            return (pdfWidth * s).toInt()
        }
        return pdfWidth
    }

    fun getSuitPdfPageWidth(document: NoteDocument?, page: Page): Float {
        //如果page自带宽度，则直接返回
        if (page.getPageInfo().width > .5f) {
            return page.getPageInfo().width
        }
        //没有文档页索引时使用默认页宽
        val docIndex = page.getPageInfo().docIndex ?: return NoteInfo.A4_Page.width.toFloat()
        if (document == null) return NoteInfo.A4_Page.width.toFloat()
        return try {
            val dp = openPdfPage(document, docIndex) ?: return NoteInfo.A4_Page.width.toFloat()
            val width = getPdfWidth(dp)
            closePdfPage(document, dp)
            // Stored even when zero; only widths above 0.5 count as set, so a zero makes the next
            // call measure again.
            page.getPageInfo().width = width.toFloat()
            if (width > 0) {
                width.toFloat()
            } else NoteInfo.A4_Page.width.toFloat()
        } catch (e: Exception) {
            // Errors are logged and give the A4 width, which is not stored, so the next call tries
            // again.
            XLog.error("getFixedPageWidth($docIndex)", e)
            NoteInfo.A4_Page.width.toFloat()
        }
    }

    fun getSuitPdfPageHeight(
        doc: NoteDocument,
        i: Int,
        page: Page
    ): Float {
        return getSuitPdfPageHeight(doc, page)
    }

    /**
     * Same scheme as the width, but the page is found through getDocumentIndex and a stored height
     * counts when above zero; a missing page or an error gives the A4 height unstored.
     */
    fun getSuitPdfPageHeight(document: NoteDocument, page: Page): Float {
        //如果page自带高度，则直接返回
        if (page.getPageInfo().height > 0) {
            return page.getPageInfo().height
        }
        try {
            val dp = document.openPage(page.getDocumentIndex())
            if (null == dp) {
                return NoteInfo.A4_Page.height.toFloat()
            }
            val pageHeight = getPdfHeight(dp)
            document.closePage(dp)
            page.getPageInfo().height = pageHeight.toFloat()
            return if (pageHeight > 0) {
                pageHeight.toFloat()
            } else NoteInfo.A4_Page.height.toFloat()
        } catch (e: Exception) {
            XLog.error("getFixedPageHeight(" + page.getPageInfo().docIndex + ")", e)
        }
        return NoteInfo.A4_Page.height.toFloat()
    }

    /**
     * 获取一个经合适缩放后的页高
     */
    private fun getPdfHeight(page: DocumentPage): Int {
        val pdfWidth = page.width
        val pdfHeight = page.height
        // Uses the same factor as getPdfWidth, so width and height keep the page's proportions:
        // the 600x400 page at factor 2 becomes 800 high.
        var pdfMax = (if (pdfHeight > pdfWidth) pdfHeight else pdfWidth).toFloat()
        val panelWidth = NoteInfo.A4_Page.width.toFloat()
        val panelHeight = NoteInfo.A4_Page.height.toFloat()
        var imageMax = if (panelHeight > panelWidth) panelHeight else panelWidth
        if (imageMax > pdfMax) {
            var s: Float = imageMax / pdfMax
            return (pdfHeight * s).toInt()
        }
        return pdfHeight
    }

    fun inCache(path:String, pindex:Int):ImageBitmap?{
        return null
    }

    // The page's PDF bitmap stretched over the page's place on the screen; false when the page has none.
    fun drawPdfBackground(canvas: Canvas, noteInfo: NoteInfo, page: Page, document: NoteDocument, pageIndex:Int,  bitmapWidth: Int, bitmapHeight: Int, rect: Rect?, sm: ShapeMatrix): Boolean {
        val bitmap = getPdfPageOriginBitmap(document, noteInfo.pdfPath, page) ?: return false
        val w = getSuitPdfPageWidth(document, page)
        val h = getSuitPdfPageHeight(document, page)
        // With w=600, h=800, scale 2 and offset (100, 50), the page spans (-100, -50) to (1100,
        // 1550).
        val destRect = Rect(-sm.offsetX, -sm.offsetY, w * sm.scaleX - sm.offsetX, h * sm.scaleY - sm.offsetY)
        canvas.drawBitmap(bitmap, Rect(0, 0, bitmap.width, bitmap.height), destRect, null)
        return true
    }

    // The last few rendered PDF pages at their suited page size, by document and page index.
    private val originBitmaps = object : LinkedHashMap<Pair<NoteDocument, Int>, ImageBitmap>(8, 0.75f, true) {
        // Runs after each put; the map is in access order, so when a sixth entry arrives the least
        // recently read or written one is dropped.
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<Pair<NoteDocument, Int>, ImageBitmap>?) = size > 5
    }

    /**
     * The document page rendered on white at the suited page size; kept for the next call
     * unless freeBitmap. Null when the page has no document page or fails to open.
     */
    fun getPdfPageOriginBitmap(document: NoteDocument, pdfPath: String, page: Page, freeBitmap: Boolean, inBackground: Boolean, fromFile: Boolean):ImageBitmap?{
        val docIndex = page.getDocumentIndex()
        // A negative index gives null before any cache lookup or document access.
        if (docIndex < 0) return null
        val key = Pair(document, docIndex)
        // A hit is returned as is, whatever the flags, and moves the entry to most recently used.
        synchronized(originBitmaps) { originBitmaps[key] }?.let { return it }
        return try {
            val w = getSuitPdfPageWidth(document, page).toInt()
            val h = getSuitPdfPageHeight(document, page).toInt()
            val dp = openPdfPage(document, docIndex) ?: return null
            val bitmap = createBitmap(w, h)
            // Filling first means areas the render leaves untouched show the background colour.
            createCanvas(bitmap).drawColor(PanelConstants.PDF_BACKGROUND_COLOR)
            try {
                dp.render(bitmap, null, null, true)
            } finally {
                closePdfPage(document, dp)
            }
            // The lock covers only map reads and writes, not the render, so two callers missing at
            // once both render and the later put replaces the earlier.
            if (!freeBitmap) synchronized(originBitmaps) { originBitmaps[key] = bitmap }
            bitmap
        } catch (e: Exception) {
            // Any failure, a missing page included, is logged and yields null without caching.
            XLog.error("getPdfPageOriginBitmap($docIndex)", e)
            null
        }
    }

    fun getPdfPageOriginBitmap(document: NoteDocument, pdfPath:String, page: Page):ImageBitmap?{
        return getPdfPageOriginBitmap(document, pdfPath, page, false, false, true)
    }

    fun loadPdfPageOriginBitmap(document: NoteDocument?, pdfPath:String, page:Page){
        // Warms the cache for later draws and drops the returned bitmap; a null document is
        // ignored.
        document ?: return
        getPdfPageOriginBitmap(document, pdfPath, page, false, true, true)
    }


    /**
     * Callbacks a caller hands to renderPdf; this class consults only shouldStop.
     */
    abstract class StopRender {
        var r: RebuildScreenThread? = null

        abstract fun shouldStop(): Boolean

        abstract fun updateOnePart()

        abstract fun updateOnePartAndAll(): Boolean
    }

    companion object {

        // A document that needs another password throws this package's PdfPasswordException.
        fun openDocument(file: File, pdfPassword: String?): NoteDocument? {
            try {
                return NoteDocument.openDocument(file, pdfPassword)
            } catch (e: com.britefen.note.paint.core.pdf.PdfPasswordException) {
                throw PdfPasswordException()
            }
        }

        fun lockMaster() {
        }

        fun releaseMaster() {
        }

        // The document's bookmarks as a catalog tree under an untitled root.
        fun readPdfCatalog(it: NoteDocument): PdfCatalog? {
            // Recurses depth first, so the tree mirrors the bookmark nesting; a null title becomes
            // an empty string.
            fun toCatalog(b: Bookmark): PdfCatalog = PdfCatalog().apply {
                title = b.title ?: ""
                page = b.pageIdx.toInt()
                b.children.mapTo(kids) { c -> toCatalog(c) }
            }
            // The root has no title or page of its own; the top-level bookmarks become its kids.
            return PdfCatalog().apply { it.getAllBookmarks().mapTo(kids) { b -> toCatalog(b) } }
        }

        /**
         * Writes the PDF at pdfPath, opened with pwd, to outPath without its encryption. False
         * when pwd does not open it.
         */
        fun decryptPdf(pdfPath: String, outPath: String, pwd: String): Boolean {
            val doc = try {
                PdfDocument.newDocument(pdfPath, pwd)
            } catch (e: com.britefen.note.paint.core.pdf.PdfPasswordException) {
                // Only a password failure becomes false; other errors from opening reach the
                // caller.
                return false
            }
            try {
                FileUtils.checkAndCreateParent(File(outPath))
                return doc.core.saveAsCopy(doc, outPath, true)
            } finally {
                // Runs after the save result is taken, and also when saving throws.
                doc.close()
            }
        }
    }
}
