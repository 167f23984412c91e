/*
 * Uploads one note to the cloud when a sync manager exists and reports a connection. If the upload
 * was skipped or failed, it queues an ADD action record for the path and marks the note's stored
 * info as unsynced so a later sync can pick it up.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.XLog

internal class NetAddNoteTask(
    private val manager: PanelManager,
    private val path: String
) : () -> Unit {
    override fun invoke() {
        var success = false
        if (NoteNetManager.netSyncManager != null && NoteNetManager.netSyncManager!!.isConnected(
                manager.context
            )
        ) {
            success = NoteNetManager.syncNote(
                manager, null,
                path, NoteNetManager.SyncNoteType.upload
            )
            XLog.dbg("uploadNoteTonet: $success")
        }
        // This branch also runs when offline, because success keeps its initial false value.
        if (!success) {
            val record = NoteActionRecord()
            record.action = NoteActionRecord.ADD
            record.actionNote = path
            NoteNetManager.addNoteActionRecord(record)
            val info = manager.getNoteInfo(path)
            if (info != null) {
                info.synced = false
                manager.updateNoteInfo(info, path)
            }
        }
    }
}
