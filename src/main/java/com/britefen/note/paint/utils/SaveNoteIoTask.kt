package com.britefen.note.paint.utils

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.notefile.FilePathInfoManager2

/**
 * Runs in the IO thread after the shown note was saved: brings the note's entry in the path
 * info list up to date with the saved name.
 */
class SaveNoteIoTask(private val manager: PanelManager, private val note: Note) : () -> Unit {
    override fun invoke() {
        FilePathInfoManager2.updateNoteNameUsn(note.notePath, note.noteInfo.name)
    }
}
