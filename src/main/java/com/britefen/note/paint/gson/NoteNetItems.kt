/*
 * Serializable list of NetItem entries with a note and usn, defaulting to empty and zero.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.net.NetItem
import kotlinx.serialization.Serializable

@Serializable
class NoteNetItems {
    var items: MutableList<NetItem> = mutableListOf()
    var note: String = ""
    var usn: Long = 0
}
