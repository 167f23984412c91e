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
     * Each permit handles the whole queue, since releases beyond one permit are dropped. The upload
     * runs while holding the noteList lock, so addNote and removeNote block until it finishes.
     */
    override suspend fun run() {
        while (true) {
            try {
                sem.acquire()

                synchronized(noteList) {
                    // With no open panel the queue waits for the next permit. A path leaves the
                    // queue before its upload, so one that throws does not hold back the rest.
                    val manager = PanelManager.openedPanels.firstOrNull() ?: return@synchronized
                    while (noteList.isNotEmpty()) {
                        val path = noteList.removeAt(0)
                        try {
                            autoUploadNote(manager, path)
                        } catch (e: Exception) {
                            XLog.error("note_net", e)
                        }
                    }
                }
            } catch (e: Exception) {
                XLog.error("note_net", e)
            }
        }
    }
}
