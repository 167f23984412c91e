/*
 * Logs a message, then uploads the conflicting note copy at destPath to the cloud through
 * NoteNetManager.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.XLog

internal class SyncNoteConflictTask(
    private val manager: PanelManager,
    private val destPath: String
) : () -> Unit {
    override fun invoke() {
        XLog.dbg("syncNote: upload conflict note to net")
        NoteNetManager.uploadNoteToNet(
            manager,
            destPath
        )
    }
}
