/*
 * Keeps process-wide sync bookkeeping in a companion object: an upload counter, a recycle-upload
 * counter, flags for selection upload and list sync, and a list of note paths being synced.
 * Callers bracket work with paired calls (addUploadCount/reduceUploadCount,
 * setUploadRecycleSynchronizing true/false, addNote/removeNote). Other code polls the
 * has/is/contains queries, and most of them log the value they read. The single Locker instance is
 * created lazily under synchronization.
 */
package com.britefen.note.paint.net

import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.AtomicInteger
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_

class Locker private constructor() {

    var isLock = false

    companion object {
        const val TAG = "Locker:"
        val instance: Locker by lazy(mode = LazyThreadSafetyMode.SYNCHRONIZED) {
            Locker()
        }

        val lockList = ArrayList<Locker.SyncLock>()

        var isLock = false

        var hasConflict = AtomicBoolean(false)

        //upload count in sync
        var upload = AtomicInteger(0)

        val isSyncAll = AtomicBoolean(false)

        val synchronizingNotes: MutableList<String> = ArrayList()

        private val uploadSelectionsSynchronizing = AtomicBoolean(false)

        private val uploadRecycleSynchronizing = AtomicInteger(0)

        private val listSynchronizingList = AtomicBoolean(false)

        /**
         * The get and set run inside one synchronized_ block on upload, so concurrent callers
         * cannot lose an increment between them; reduceUploadCount locks the same object.
         */
        fun addUploadCount() {
            synchronized_(upload) {
                val c = upload.get()
                upload.set(c + 1)
            }
        }

        fun reduceUploadCount() {
            synchronized_(upload) {
                val c = upload.get()
                upload.set(c - 1)
            }
        }

        /**
         * Any nonzero count returns true, including a negative one left by more reduce calls than
         * add calls.
         */
        fun hasUpload(): Boolean {
            val c = upload.get()
            XLog.dbg("uploadCount = $c")
            return c != 0
        }

        /**
         * Returns a fresh SyncLock holding msg with isLock false, whichever cloud is configured.
         */
        fun addSyncLock(panelManager: PanelManager, msg: String = ""): Locker.SyncLock {
            val cloudName = NoteNetManager.netSyncManager?.getCloudName()
            if (!com.britefen.note.paint.net.ECloudManager.isEcloud(cloudName)) {
                return Locker.SyncLock(msg)
            }
            return Locker.SyncLock(msg)
        }

        fun unLock(panelManager: PanelManager, lock: Locker.SyncLock) {
        }

        fun hasSynchronizingNotes(): Boolean {
            val count = synchronizingNotes.size
            XLog.dbg("Locker: hasSynchronizingNotes.size = $count")
            return count > 0
        }

        /**
         * Duplicates are kept: adding the same path twice needs two removeNote calls before
         * contains returns false, because remove drops one occurrence.
         */
        fun addNote(path: String) {
            synchronized_(synchronizingNotes) {
                synchronizingNotes.add(path)
            }
        }

        fun removeNote(path: String) {
            synchronized_(synchronizingNotes) {
                synchronizingNotes.remove(path)
            }
        }

        /**
         * Locks the same list as addNote and removeNote; synchronized2 passes back the block's
         * Boolean.
         */
        fun contains(path: String): Boolean {
            return synchronized2(synchronizingNotes) {
                synchronizingNotes.contains(path)
            }
        }

        fun setUploadSelectionsSynchronizing(synchronizing: Boolean) {
            uploadSelectionsSynchronizing.set(synchronizing)
        }

        fun isUploadSelectionsSynchronizing(): Boolean {
            val value = uploadSelectionsSynchronizing.get()
            XLog.dbg("Locker: isUploadSelectionsSynchronizing = $value")
            return value
        }

        /**
         * Works as a nesting counter: true, true, false leaves 1, so isUploadRecycleSynchronizing
         * still reports true until a second false arrives.
         */
        fun setUploadRecycleSynchronizing(synchronizing: Boolean) {
            synchronized_(uploadRecycleSynchronizing) {
                val count = uploadRecycleSynchronizing.get()
                if (synchronizing) {
                    uploadRecycleSynchronizing.set(count + 1)
                } else {
                    uploadRecycleSynchronizing.set(count - 1)
                }
            }
        }

        fun isUploadRecycleSynchronizing(): Boolean {
            val count = uploadRecycleSynchronizing.get()
            XLog.dbg("Locker: uploadRecycleSynchronizing = $count")
            return count != 0
        }

        fun setListSynchronizing(synchronizing: Boolean) {
            listSynchronizingList.set(synchronizing)
        }

        fun isListSynchronizing(): Boolean {
            val value = listSynchronizingList.get()
            XLog.dbg("Locker: listSynchronizingList = $value")
            return value
        }
    }

    /**
     * Carries a message and its own mutable lock flag, separate from both outer isLock fields.
     */
    class SyncLock(val msg: String, var isLock: Boolean = false)

}
