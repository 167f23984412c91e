/*
 * Serializable record grouping a list of NoteWareFileInfo entries with a user name, a timestamp, a
 * sync count and an id.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.utils.Utils

@kotlinx.serialization.Serializable
class NoteWareInfo {
    var userName: String = ""
    var lastUpdateDate: Long = 0L
    var uuid: String = Utils.getUUID32()
        get() {
            // A blank id gets a fresh UUID on first read, which is stored so later reads return
            // the same value.
            if (field == "") {
                field = Utils.getUUID32()
            }
            return field
        }
    var syncCount = 0
    var files: ArrayList<NoteWareFileInfo> = ArrayList()
}
