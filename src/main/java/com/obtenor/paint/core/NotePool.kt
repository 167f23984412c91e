/*
 * Keeps an in-memory cache of Note objects keyed by file path, each stamped with when it was last
 * saved or fetched. save adds or refreshes an entry, and get looks one up and may reopen its PDF.
 * Both keep lastTime current, so clearUnusedNote does not drop the entry. clearUnusedNote runs
 * after every save: it evicts idle entries, trims the pool to three, then closes and frees the
 * evicted notes. Access to the list goes through synchronized_ on notes.
 */
package com.obtenor.paint.core

import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_

class NotePool() {

    private var notes = ArrayList<NotePoolCache>()
    /**
     * The value is 300000, which is five minutes in milliseconds. An entry whose lastTime lags
     * Utils.currentTime() by more than this counts as unused.
     */
    var autoClearTime = (5 * 60 * 1000)   //自清理无使用笔记

    fun save(note: Note){
        if (note.notePath.isNullOrEmpty()) return
        synchronized_ (notes) {
            // Matches by the raw notePath string, unlike the other lookups, which compare absolute
            // paths. When a match exists, the passed note is not stored; only the cached entry is
            // refreshed and its documents closed.
            notes.firstOrNull{ n ->
                !n.note.notePath.isNullOrEmpty() && n.note.notePath == note.notePath
            }?.let { n ->
                n.lastTime = Utils.currentTime()
                n.note.noteDocuments.forEach { it.close() }
                n.note.noteDocuments.clear()
            } ?: run {
                note.noteDocuments.forEach { it.close() }
                note.noteDocuments.clear()
                notes.add(NotePoolCache(note, Utils.currentTime()))
            }
        }
        clearUnusedNote()
    }

    fun removeFromCache(notePath:String,free:Boolean = false){
        val path = File(notePath).absolutePath
        synchronized_ (notes) {
            // Takes the last matching entry, so if duplicates exist, the most recently added one
            // is removed.
            val cache = notes.lastOrNull{ n ->
                !n.note.notePath.isNullOrEmpty() && path == File(n.note.notePath).absolutePath
            }?.let{
                notes.remove(it)
                it
            }

            if (cache != null && free){
                cache.note.free()
                XLog.dbg("free note: ${cache.note.notePath}")
            }
        }
    }

    fun hasUnusedNote(notePath:String):Boolean{

        val path = File(notePath).absolutePath
        var result = false
        synchronized_ (notes) {
            val now = Utils.currentTime()
            val find = notes.firstOrNull{ n ->
                !n.note.notePath.isNullOrEmpty() && path == File(n.note.notePath).absolutePath && now - n.lastTime > autoClearTime
            }
            if (find != null) result = true
        }
        return result
    }

    //根据路径缓存
    fun get(notePath: String, open: Boolean = true): Note? {
        var result: Note? = null
        val path = File(notePath).absolutePath
        synchronized_(notes) {
            val cache = notes.firstOrNull { n ->
                !n.note.notePath.isNullOrEmpty() && path == File(n.note.notePath).absolutePath && n.note.pages.size > 0
            }?.let {
                it.lastTime = Utils.currentTime()
                // For document notes, the PDF is opened when there is no first document, or that
                // document is not open or is closing, and only if the PDF file exists. A null
                // pdfPath becomes an empty path. Open failures are ignored, and the note is still
                // returned.
                if (open && it.note.noteInfo.type == NoteInfo.NoteType.document) {
                    val pdfPath = it.note.noteInfo.pdfPath ?: ""
                    val pdfFile = File(pdfPath)
                    if (it.note.noteDocuments.firstOrNull()?.let{d-> !d.isOpened() || d.isClosing() } ?: true && pdfFile.exists()) {
                        try {
                            val doc = NoteDocument.openDocument(pdfFile)
                            doc?.let { d->
                                it.note.noteDocuments.add(d)
                            }
                        } catch (e: Exception) {
                        }
                    }
                }

                it
            }
            result = cache?.note
        }
        return result
    }

    //释放所有笔记资源
    fun freeAllNow(){
        XLog.dbg("free note pool")
        synchronized_(notes) {
            notes.forEach {
                it.note.free()
                XLog.dbg("free note: ${it.note.notePath}, ${it.note.noteInfo.name}")
            }
        }
    }

    fun clearUnusedNote() {
        val now = Utils.currentTime()
        val freeNotes = ArrayList<NotePoolCache>()
        XLog.dbg("clear unuse note: ${notes.size}")

        synchronized_ (notes) {
            notes.forEach {
                if (now - it.lastTime > autoClearTime) {
                    freeNotes.add(it)
                    XLog.dbg("free: ${it.note.noteInfo.name}")
                }
            }

            freeNotes.forEach {
                notes.remove(it)
            }

            // Keeps at most three entries by dropping from the front of the list, which is
            // insertion order, not lastTime order. With 5 entries, i=0 queues one (4 left, more
            // than 3), then i=1 queues another (3 left) and the loop stops.
            val maxNote = 3
            if (notes.size > maxNote) {
                for (i in 0..notes.size - 1) {
                    notes.getOrNull(i)?.also { freeNotes.add(it) }
                    if (notes.size - (i + 1) <= maxNote || i == notes.size - 1) break
                }
            }

            freeNotes.forEach {
                notes.remove(it)
            }

            freeNotes.forEach {
                try {
                    it.note.noteDocuments.firstOrNull()?.close()
                } catch (e: Exception) {
                }
            }
        }

        // Freeing happens outside the lock, after the entries are already out of the list.
        freeNotes.forEach {
            XLog.dbg("free note: ${it.note.notePath}, ${it.note.noteInfo.name}")
            it.note.free()
        }
    }
}
