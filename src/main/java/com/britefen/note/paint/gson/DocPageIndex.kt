/*
 * Holds a serializable list of page entries for a note, kept in a file named doc under the note's
 * resource directory. restore checks a shared in-memory cache keyed by note path first, and only
 * on a miss reads and parses the file, then caches the result. save serializes an index and writes
 * it while holding the note's lock.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.synchronized_
import kotlinx.serialization.Serializable

@Serializable
class DocPageIndex {
    var pages: ArrayList<DocPageIndexInfo> = ArrayList<DocPageIndexInfo>()

    /**
     * Scans the pages in order and returns the first one whose id matches; a null or empty id
     * returns null without scanning.
     */
    fun find(id: String?): DocPageIndexInfo? {
        if (id.isNullOrEmpty())
            return null
        for (page in pages) {
            if (id == page.id)
                return page
        }
        return null
    }

    companion object {

        fun getDocPageIndexFilePath(noteInfo: NoteInfo): String {
            return noteInfo.resWithDir + "/doc"
        }

        /**
         * Shared by all callers and keyed by note path; restore guards it with its own lock.
         */
        private val docPageIndices = HashMap<String, DocPageIndex>()
        private const val maxMaps = 10
        var saveCount = 0

        fun restore(noteInfo: NoteInfo): DocPageIndex? {
            var cached: DocPageIndex? = null
            synchronized_(docPageIndices) {
                if (docPageIndices.containsKey(noteInfo.notePath))
                    cached = docPageIndices[noteInfo.notePath]
            }
            if (cached != null)
                return cached

            val path = getDocPageIndexFilePath(noteInfo)
            val file = File(path)
            // A missing file yields null, not an empty index.
            if (!file.exists())
                return null

            try {
                val str = Utils.readFromFile(path)

                val obj = Utils.stringToGson(str, DocPageIndex())

                if (obj != null) {
                    synchronized_(docPageIndices) {
                        docPageIndices[noteInfo.notePath] = obj
                        // Keep only a small number of cached indices
                        if (docPageIndices.size > maxMaps) {
                            // HashMap order is unspecified, so the evicted key is whichever comes
                            // first in iteration, not necessarily the oldest.
                            val keys = docPageIndices.keys
                            keys.firstOrNull()?.let { docPageIndices.remove(it) }
                        }
                    }
                }
                return obj
            } catch (ioException: Exception) {
                return null
            }
        }

        fun save(noteInfo: NoteInfo, docPageIndex: DocPageIndex) {
            try {
                synchronized_(noteInfo) {
                    val path = getDocPageIndexFilePath(noteInfo)
                    val str = Utils.gsonToString(docPageIndex)
                    Utils.writeToFile(path, str, true)
                }
            } catch (_: Exception) {
            }
        }
    }
}
