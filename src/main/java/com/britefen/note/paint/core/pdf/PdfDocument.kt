/*
 * Wraps a native PDF document handle, nativeDocPtr, opened through PdfiumCore, and manages the
 * pages opened from it. Pages from openPage are reference-counted and kept in the pages list,
 * which is ordered by recent use and also serves as the lock object that holdsLock and
 * getLockObject expose. closePdfPage lowers a page's count, and releasePage frees native page and
 * text handles under PdfiumCore.lock. close frees every cached page and then the document, setting
 * the handle to -1, which is the value isClosed checks. load closes the current document and takes
 * over the handle of a newly opened one.
 */
package com.britefen.note.paint.core.pdf

import com.britefen.note.paint.core.DocumentPage
import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_
import java.io.IOException

/**
 * Represents a PDF document
 */
class PdfDocument(val core: PdfiumCore) : NoteDocument() {

    /**
     * Each path factory throws IOException for a missing file before PdfiumCore opens anything.
     */
    companion object {
        @Throws(Exception::class, PdfPasswordException::class)
        fun newDocument(path: String, password: String? = null): PdfDocument {
            return PdfiumCore()
                    .apply {
                        if (!File(path).exists()) throw IOException()
                    }
                    .newDocument(path, password)
        }

        @Throws(IOException::class, PdfPasswordException::class)
        fun newDocument(path: String, password: String? = null, largeFileTheta: Int = PdfiumCore.largeFileTheta): PdfDocument {
            return PdfiumCore()
                    .apply {
                        if (!File(path).exists()) throw IOException()
                    }
                    .newDocument(path, password)
        }

        /**
         * The byte-array factory has no file check and goes straight to PdfiumCore.
         */
        @Throws(IOException::class, PdfPasswordException::class)
        fun newDocument(bytes: ByteArray): PdfDocument {
            return PdfiumCore()
                    .newDocument(bytes)
        }
    }

    /**
     * Set only by load in this class and returned by getPath.
     */
    internal var docPath: String = ""
        get() = field

    override fun getPath() = docPath

    //cache of opened pages
    private val tempPages = mutableListOf<PdfPage>()
    /**
     * When pages grows past this count, openPage frees pages that no caller references any more.
     */
    private val maxCacheSize = 5
    internal val pages = mutableListOf<PdfPage>()

    /**
     * Set at the start of close, reset by a successful load, and reported by isClosing.
     */
    private var closing = false

    override fun holdsLock(): Boolean {
        return Thread.holdsLock(pages)
    }

    override fun getLockObject(): Any? {
        return pages
    }

    /**
     * A cache hit on an open page with this index raises its reference and moves it to the end of
     * pages, keeping the list in order of recent use. A miss makes the block return null, so the
     * run branch opens a native page instead.
     */
    override fun openPage(pageIndex: Int): PdfPage? =
            synchronized2(pages) {
                var page: PdfPage? = null

                var index = -1
                for (p in pages) {
                    index++
                    if (p.index == pageIndex && !p.isClosed) {
                        p.reference++
                        page = p
                        break
                    }
                }
                page?.apply {
                    if (!isClosed) {
                        pages.removeAt(index)
                        pages.add(this@apply)
                        return@synchronized2 this@apply
                    }
                }
                return@synchronized2 null
            } ?: run {
                Utils.currentTime()

                // A result of -1 means the page could not be opened, so null is returned and
                // nothing is cached.
                val nativePtr = core.openPage(this, pageIndex)
                if (nativePtr == -1L) {
                    return null
                }
                PdfPage(this, nativePtr, pageIndex).also { page ->
                    page.reference++
                    synchronized_(pages) {
                        pages.add(page)
                        // For example, adding a sixth page gives size 6 > 5, so every page whose
                        // reference is 0 or less is released and removed, possibly leaving more
                        // than five pages that are still in use.
                        if (pages.size > maxCacheSize) {
                            val size = pages.size
                            // Walking backward keeps removeAt(i) from shifting entries that have
                            // not been visited yet.
                            for (i in size - 1 downTo 0) {
                                pages.getOrNull(i)?.let { p ->
                                    if (p.reference <= 0) {
                                        releasePage(p)
                                        pages.removeAt(i)
                                    }
                                }
                            }
                        }
                    }
                }
            }

    /**
     * Searches only the cache and never opens a native page. Unlike openPage it does not check
     * isClosed, and each hit adds a reference that closePage must drop.
     */
    override fun getPage(index: Int): DocumentPage? =
            synchronized2(pages) {
                var retPage: PdfPage? = null
                var ind = -1
                for (page in pages) {
                    ind++
                    if (page.index == index) {
                        page.reference++
                        retPage = page
                        break
                    }
                }
                retPage?.apply {
                    pages.removeAt(ind)
                    pages.add(this)
                }
                retPage
            }

    override fun closePage(page: DocumentPage) {
        if (page is PdfPage) closePdfPage(page)
    }

    fun closePdfPage(page: PdfPage) {
        synchronized_(pages) {
            // A page that is still cached returns early with its count lowered and stays open, so
            // only eviction in openPage or close frees it. An uncached page is released once its
            // count reaches 0.
            if (!page.isClosed) {
                page.reference--
                if (page.reference > 0) return@synchronized_
                if (pages.contains(page)) return@synchronized_
                releasePage(page)
            }
            // Reached only for a page that is already closed or one just released.
            pages.remove(page)
        }
    }

    @Throws(Throwable::class)
    protected fun finalize() {
        try {
            close()
        } finally {
        }
    }

    /**
     * The value -1 means no document is open.
     */
    var nativeDocPtr: Long = -1
        get() = field

    /**
     * Native page pointers, keyed by page index.
     */
    val nativePagesPtr: MutableMap<Int, Long> = mutableMapOf()

    fun isClosed(): Boolean {
        return nativeDocPtr == -1L
    }

    //take the lock for ensure memory will be release
    internal fun releasePage(page: PdfPage) {
        synchronized_(PdfiumCore.lock) {
            if (!page.isClosed) {
                val nText = page.getTextPtr(false)
                if (nText > 0)
                    core.closePageAndText(page.nativePtr, nText)
                else
                    core.closePage(page.nativePtr)
                page.nativePtr = -1L
                page.destory()
            }
        }
    }

    override val pageCount: Int
        get() = core.getPageCount(this)

    override fun isOpened(): Boolean = !isClosed()

    override fun isClosing() = closing

    override fun close() {
        if (isClosed()) {
            return
        }
        closing = true
        val isDocClosed = isClosed()

        synchronized_(pages) {
            pages.forEach { page -> releasePage(page) }
            tempPages.forEach { page -> releasePage(page) }
            pages.clear()
            tempPages.clear()
        }

        if (!isDocClosed) {
            core.closeDocument(this)
        }
        // Makes later close calls return at once and isClosed report true.
        nativeDocPtr = -1L
    }

    override fun load(path: String): Boolean {
        // If the open below throws, false is returned and this document stays closed.
        close()
        return try {
            // The opened document's handle moves over to this one.
            core.newDocument(path, null).let { nativeDocPtr = it.nativeDocPtr; it.nativeDocPtr = -1L }
            docPath = path
            closing = false
            true
        } catch (e: Exception) {
            false
        }
    }

    fun getBookmarks(): List<Bookmark> = core.getTableOfContents(this)

    /**
     * Reports only the indices present in nativePagesPtr, not the pages cache.
     */
    fun hasPage(index: Int): Boolean = nativePagesPtr.containsKey(index)

    override fun getAllBookmarks(): MutableList<Bookmark> {
        return core.getTableOfContents(this)
    }

    class Meta {
        var title: String? = null
        public var author: String? = null
        public var subject: String? = null
        public var keywords: String? = null
        public var creator: String? = null
        public var producer: String? = null
        public var creationDate: String? = null
        public var modDate: String? = null
    }
}
