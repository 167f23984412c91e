/*
 * Wraps one native PDF page handle owned by a PdfDocument and forwards size, text, link,
 * annotation and render requests to doc.core, most of them under PdfiumCore.lock. A nativePtr of 0
 * or -1 marks the page as closed, and each query returns a neutral value (-1, 0, "" or an empty
 * Rect or list) instead of calling native code. Text queries share one text handle that getTextPtr
 * opens lazily on first use. The companion's rendering flag is set while the Boolean render
 * overload runs, so waitRendering can poll until it clears.
 */
package com.britefen.note.paint.core.pdf

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Matrix

import com.britefen.note.paint.Rect
import com.britefen.note.paint.core.DocumentPage
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_
import com.britefen.note.paint.utils.Utils

class PdfPage : DocumentPage {
    val index: Int
    override val pageIndex: Int
        get() = index
    /**
     * Read under the lock and -1 once the page is closed; width below follows the same rule.
     */
    override val height: Int
        get() {
            return synchronized2(PdfiumCore.lock) {
                if (nativePtr != 0L && nativePtr != -1L) (doc.core.nativeGetPageHeightPoint(nativePtr))
                else (-1)
            }
        }
    override val width: Int
        get() {
            return synchronized2(PdfiumCore.lock) {
                if (nativePtr != 0L && nativePtr != -1L) (doc.core.nativeGetPageWidthPoint(nativePtr))
                else (-1)
            }
        }


    /**
     * Bit flags passed as the renderMode argument of renderPage; FPDF_ANNOT is the default used by
     * the overloads without a mode.
     */
    companion object {
        const val FPDF_ANNOT = 1
        const val FPDF_RENDER_NO_SMOOTHTEXT = 4096
        const val FPDF_RENDER_NO_SMOOTHIMAGE = 8192
        const val FPDF_RENDER_NO_SMOOTHPATH = 16384

        /**
         * Lives in the companion, so one flag is shared by every PdfPage instance.
         */
        val rendering = AtomicBoolean(false)

        // Polls the rendering flag up to 30 times, 10 ms apart.
        fun waitRendering(): Boolean {
            var i = 30
            while (rendering.get() && i > 0) {
                Utils.sleep(10L)
                i--
            }
            // True means the flag was still set after all 30 polls, roughly 300 ms; false means it
            // cleared or was never set.
            return if (i == 0 && rendering.get()) true else false
        }
    }


    val doc: PdfDocument
    var nativePtr: Long = 0
    var reference = 0
    /**
     * -1 means no text handle has been opened yet; 0 is treated the same way by every caller.
     */
    private var textId: Long = -1
    var pageLinks: List<Link>? = null

    // Returns the native text handle, opening it first when requested and not yet open.
    fun getTextPtr(open: Boolean = true): Long {
        // A failed open that returns 0 leaves textId at 0, so the next call with open true tries
        // openText again.
        if ((textId == -1L || textId == 0L) && open) {
            textId = doc.core.openText(nativePtr)
        }
        return textId
    }

    constructor(doc: PdfDocument, pagePtr: Long, pageIndex: Int) : super() {
        nativePtr = pagePtr
        this.doc = doc
        index = pageIndex
    }

    fun renderWithAnnot(
        destination: ImageBitmap,
        destClip: Rect?, transform: Matrix?,
    ) {
        doc.core.renderPage(
            nativePtr, destination, destClip,
            transform, FPDF_ANNOT
        )
    }

    fun render(destination: ImageBitmap, destClip: Rect?, transform: Matrix?) {
        render(
            destination,
            destClip, transform, FPDF_ANNOT
        )
    }

    fun render(
        destination: ImageBitmap,
        destClip: Rect?, transform: Matrix?, renderMode: Int,
    ) {
        doc.core.renderPage(
            nativePtr, destination, destClip,
            transform, renderMode
        )
    }

    override fun render(
        destination: ImageBitmap,
        destClip: Rect?, transform: Matrix?, withAnnotate: Boolean,
    ) {
        try {
            rendering.set(true)
            if (isClosed) return
            doc.core.renderPage(
                nativePtr, destination, destClip,
                transform, if (withAnnotate) FPDF_ANNOT else 0
            )
        } finally {
            // Runs even when the closed check returns early, so the flag never stays set after
            // this call.
            rendering.set(false)
        }
    }

    val isClosed: Boolean
        get() = nativePtr == 0L || nativePtr == -1L

    internal fun destory() {
        // Marks the page closed without calling closePage, so a later finalize sees isClosed and
        // skips the native close.
        nativePtr = -1
    }


    protected fun finalize() {
        // Hands the native close to Utils.runInOneThread and takes the lock there, so closePage
        // happens at most once before the pointer becomes -1.
        Utils.runInOneThread {
            synchronized_(PdfiumCore.lock) {
                if (!isClosed) doc.core.closePage(nativePtr)
                nativePtr = -1
            }
        }
    }

    override val links: List<Link>
        get() {
        if (isClosed) return ArrayList()
        // A non-null result is cached in pageLinks; a null result returns an empty list and leaves
        // the cache unchanged.
        val links = doc.core.getPageLinks(doc, nativePtr)
        if (links != null) {
            pageLinks = links
            return pageLinks!!
        }
        return ArrayList()
    }


    override fun getCharIndexAtCoord(
        width: Double, height: Double,
        x: Double,
        y: Double,
        xTolerance: Double, yTolerance: Double,
    ): Int {
        val tid = getTextPtr()
        // -1 signals that no character was found, the same value callers test with charIndex < 0.
        if (tid == -1L || tid == 0L) return (-1)
        return synchronized2(PdfiumCore.lock) {
            doc.core.nativeGetCharIndexAtCoord(
                nativePtr, width, height, tid, x, y,
                xTolerance, yTolerance
            )
        }
    }

    override val text: String
        get() {
        val tid = getTextPtr()
        if (tid == -1L || tid == 0L) return ("")
        return synchronized2(PdfiumCore.lock) {
            doc.core.nativeGetText(tid)
        }
    }

    override fun getTextRectCount(
        startIndex:
        Int, count: Int,
    ): Int {
        val tid = getTextPtr()
        if (tid == -1L || tid == 0L) return (0)
        return synchronized2(PdfiumCore.lock) {
            doc.core.nativeCountRects(tid, startIndex, count)
        }
    }

    override fun getTextRect(
        rectIndex: Int, width: Int, height: Int,
    ): Rect? {
        val rect = Rect()
        val tid = getTextPtr()
        // A missing text handle yields an empty Rect, while a native lookup failure yields null.
        if (tid == 0L || tid == -1L) return rect
        val result: Rect? = synchronized2(PdfiumCore.lock) {
            if (doc.core.nativeGetRect(nativePtr, 0, 0, width, height, tid, rect, rectIndex)) rect
            else null
        }
        return result
    }

    override fun getCharRect(index: Int, width: Double, height: Double): Rect {
        val rect = Rect()
        // Checked before getTextPtr so a closed page never reaches openText.
        if (nativePtr == -1L || nativePtr == 0L) return rect
        val tid = getTextPtr()
        if (tid == -1L || tid == 0L) return (rect)
        // nativeGetCharPos fills rect in place; the sizes are truncated to Int, so 612.9 becomes
        // 612.
        synchronized_(PdfiumCore.lock) {
            doc.core.nativeGetCharPos(
                nativePtr, 0, 0,
                width.toInt(), height.toInt(), rect, tid, index, true
            )
        }
        return rect
    }

    fun getCharRect(
        imagex: Double, imagey: Double,
        pageWidth: Double, pageHeight: Double, margin: Double,
    ): Rect {
        val charIndex =
            getCharIndexAtCoord(pageWidth, pageHeight, imagex, imagey, 10.0, 10.0)
        if (charIndex < 0) return Rect()
        return getCharRect(charIndex, pageWidth, pageHeight)
    }

    override fun getAnnotCount(): Int {
        return synchronized2(PdfiumCore.lock) {
            if (isClosed) 0
            else doc.core.nativeCountAnnot(nativePtr)
        }
    }
}
