/*
 * Serializable record of note ids whose upload failed, together with a device string; add and
 * remove lock on the list, so each id is stored at most once.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.utils.synchronized_
import kotlinx.serialization.Serializable

@Serializable
class UploadErrorList {
    val errorList: ArrayList<String> = ArrayList()
    var device: String = ""

    fun addUploadNote(id: String) {
        synchronized_(errorList) {
            if (!errorList.contains(id)) {
                errorList.add(id)
            }
        }
    }

    /**
     * Removing an id that is not present does nothing.
     */
    fun removeUploadNote(id: String) {
        synchronized_(errorList) {
            if (errorList.contains(id)) {
                errorList.remove(id)
            }
        }
    }

    public companion object {
        public const val ERROR_PATH: String = "pathinfo/error.json"
    }
}
