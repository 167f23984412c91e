/*
 * Serializable record of one note action: its kind (ADD, DELETE or MOVE, defaulting to ADD), two
 * note strings and a usn counter.
 */
package com.britefen.note.paint.core

import kotlinx.serialization.Serializable

@Serializable
class NoteActionRecord {
    companion object {
        var ADD = "ADD"
        var DELETE = "DELETE"
        var MOVE = "MOVE"
    }

    var action: String = ADD
    var actionNote: String = ""
    var targetNote: String = ""
    var usn: Long = 0L
}
