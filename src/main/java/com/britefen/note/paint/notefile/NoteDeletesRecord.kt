/*
 * Keeps one shared, serializable list of note ids whose deletion still has to reach the cloud,
 * stored as deletes.json under the cloud directory. The list is read from disk lazily: the deletes
 * getter loads it once, and add, remove and contains read that getter first so they never work on
 * an unloaded list. add and remove change only memory, and save writes the list back to the file.
 * checkDeletesNotes walks a copy of the ids and asks the network layer to delete each one.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.Context
import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NetLatestNotes
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized2
import com.britefen.note.paint.utils.synchronized_

import kotlinx.serialization.Serializable

@Serializable
class NoteDeletesRecord {
    /**
     * Serialized field, and the list that the companion's single instance owns; most reads and
     * writes lock on that instance.
     */
    val notes: MutableList<String> = mutableListOf()

    companion object{
        // This single instance holds the data and also serves as the lock for every synchronized
        // block that touches the list.
        private val record = NoteDeletesRecord()
        // Set after the first disk read, so later reads of deletes skip the file.
        private val isLoaded = AtomicBoolean(false)

        fun remove (id: String) {
            synchronized_(record) {
                // Read only for its side effect of loading the stored ids before removing.
                deletes
                record.notes.remove(id)
            }
        }

        fun add(id: String){
            synchronized_(record) {
                // Forces the first load so the contains check below also sees stored ids; an id
                // already on disk is not added a second time.
                deletes
                if (!record.notes.contains(id)){
                    record.notes.add(id)
                    XLog.dbg("add delete record: $id")
                }
            }
        }

        // Guards checkDeletesNotes so only one pass runs at a time; a second caller returns at
        // once.
        private val deletingNotes = AtomicBoolean(false)
        fun checkDeletesNotes(context: Context?) {
            val notes = ArrayList(deletes)
            XLog.info("checkDeletesNotes: ${notes.size}")
            // Check and set under one lock: yields true if a pass is already running, otherwise
            // claims the flag and yields false.
            val busy = synchronized2(deletingNotes) {
                if (deletingNotes.get()) {
                    true
                } else {
                    deletingNotes.set(true)
                    false
                }
            }
            if (busy) {
                return
            }
            try {
                notes.forEach {
                    // This return inside the inline forEach leaves the whole method when no sync
                    // manager exists, and the finally block still clears the flag.
                    val netSyncManager: NetSyncManager = NoteNetManager.netSyncManager ?: return
                    XLog.info("record delete: $it")
                    // When either connection check fails, that id is skipped in this pass.
                    if (netSyncManager.isConnected(context) && Utils.isNetworkConnected(context)) {
                        val info = FilePathInfoManager2.getPathInfoFromId(it)
                        // Path info may be missing; cd then falls back to false.
                        NoteNetManager2.netDeleteNotePackage(
                            netSyncManager,
                            it,
                            info?.cd ?: false,
                            false
                        )
                    }

                }
            }finally {
                // Cleared even when a send throws, so later calls are not locked out.
                deletingNotes.set(false)
            }
        }
        fun contains (id: String): Boolean = synchronized2(record){
            // Triggers the lazy load, and the next line then searches a fresh copy.
            deletes
            deletes.contains(id)
        }

        // Loads the stored records on first access, then returns a copy.
        val deletes: MutableList<String>
            get() {
                return synchronized2(record) {
                    // The first call reads deletes.json into the list; later calls only copy it.
                    if (!isLoaded.get()) {
                        record.notes.addAll(load())
                        isLoaded.set(true)
                    }
                    // A copy is returned so callers can iterate without holding the lock.
                    ArrayList(record.notes)
                }
            }
        // Unlike deletes, this copies the list without locking and without triggering the first
        // load, so it can be empty before any load.
        val notes: List<String>
            get() = ArrayList(record.notes)

        // The record keeps its own list; values passed here are ignored.
        fun setNotes(notes: List<String>?) {
        }

        private val path: String
            get() = NetLatestNotes.cloudDir + "/deletes.json"

        fun save() {
            synchronized_(record) {
                val path = path
                val file = File(path)
                // Parent directories are created first so writing can succeed when the cloud
                // directory does not exist yet.
                FileUtils.checkAndCreateParent(file)
                try
                {
                    // Write errors are logged, not thrown, so the in-memory list stays as it is.
                    Utils.writeToFile(path, Utils.gsonToString(record))
                }
                catch (e: Exception)
                {
                    XLog.errorCurrent(e)
                }
            }
        }

        fun load(): List<String> = synchronized2(record) {
            val path = path
            XLog.dbg("load delete record: path = $path")
            val file = File(path)
            FileUtils.checkAndCreateParent(file)
            XLog.dbg("load delete record: exists = " + file.exists())
            if (file.exists())
            {
                try
                {
                    val content: String = Utils.readFromFile(path)
                    XLog.dbg("load delete record: content = $content")
                    // Parsed with Utils.stringToGson, and only the notes list of the result is
                    // kept.
                    val result = Utils.stringToGson(content, NetLatestNotes())
                    if (result != null)
                    {
                        return@synchronized2 result.notes
                    }
                }
                catch (e: Exception)
                {
                    XLog.errorCurrent(e)
                }
            }
            // A missing file, a parse error or a null result all yield an empty list.
            mutableListOf<String>()
        }
    }
}
