package com.britefen.note.paint.core

import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized
import kotlinx.coroutines.sync.Semaphore

class AutoUploadNoteThread : com.britefen.note.paint.utils.Thread() {

    private val noteList: MutableList<String> = ArrayList()
    /**
     * One permit is available at start, so the first acquire passes at once.
     */
    private val sem = Semaphore(1, 0)

    fun addNote(path: String) {
        synchronized(noteList) {
            XLog.dbg("note_net", "addNote: " + path)
            noteList.add(path)
            try {
                sem.release()
            } catch (e: IllegalStateException) {
            }
        }
    }

    fun removeNote(path: String) {
        synchronized(noteList) {
            noteList.remove(path)
        }
    }

    /**
     * Each permit handles at most the head of the queue. The upload runs while holding the
     * noteList lock, so addNote and removeNote block until it finishes.
     */
    override suspend fun run() {
        while (true) {
            try {
                sem.acquire()

                synchronized(noteList) {
                    if (noteList.isEmpty()) return@synchronized

                    // With no open panel, or if the upload throws, the path stays at the head of
                    // the queue.
                    val manager = PanelManager.openedPanels.firstOrNull() ?: return@synchronized
                    val path = noteList[0]
                    autoUploadNote(manager, path)
                    noteList.removeAt(0)
                }
            } catch (e: Exception) {
                XLog.error("note_net", e)
            }
        }
    }
}
