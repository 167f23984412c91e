/*
 * Abstract document API that subclasses fill in for loading, paging, bookmarks and closing, with a
 * companion factory that opens files as PDFs.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.core.pdf.Bookmark
import com.britefen.note.paint.core.pdf.PdfDocument
import com.britefen.note.paint.storage.File

abstract class NoteDocument {
    /**
     * Defaults report no lock; subclasses that share a lock object override both methods.
     */
    open fun holdsLock(): Boolean = false

    open fun getLockObject(): Any? = null

    companion object {
        /**
         * Every file is opened as a PdfDocument from its absolute path, whatever its extension;
         * the password stays null unless supplied.
         */
        fun openDocument(file: File, password: String? = null): NoteDocument {
            return PdfDocument.newDocument(file.absolutePath, password)
        }
    }

    abstract fun load(path: String): Boolean

    abstract val pageCount: Int

    abstract fun openPage(index: Int): DocumentPage?

    abstract fun getPage(index: Int): DocumentPage?

    abstract fun closePage(page: DocumentPage)

    abstract fun close()

    /**
     * The default builds a new empty list on each call.
     */
    open fun getAllBookmarks(): MutableList<Bookmark> = mutableListOf()

    abstract fun getPath(): String

    abstract fun isOpened(): Boolean

    abstract fun isClosing(): Boolean
}
