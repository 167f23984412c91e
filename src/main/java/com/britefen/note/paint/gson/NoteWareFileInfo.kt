/*
 * Serializable record of one stored entry; defaults of empty, zero or false let kotlinx decoding
 * omit any field.
 */
package com.britefen.note.paint.gson

@kotlinx.serialization.Serializable
class NoteWareFileInfo {
    var path: String = ""
    var date: Long = 0L
    var isDirectory: Boolean = false
    var name: String = ""
    var id: String = ""
    var version = 0
}
