/*
 * Serializable holder for a mutable, ordered list of NoteActionRecord entries, which starts empty.
 */
package com.britefen.note.paint.core

import kotlinx.serialization.Serializable

@Serializable
class NoteActionRecorder {
    var actions: MutableList<NoteActionRecord> = mutableListOf<NoteActionRecord>()
}
