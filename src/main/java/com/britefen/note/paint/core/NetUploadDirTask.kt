/*
 * Uploads a note directory when connected. It creates the remote directory and passes each child
 * to NoteNetManager: subdirectories go through netUploadDir and files through netAddNote. It then
 * sends the directory's note-ware info. When no sync manager exists or it reports no connection,
 * it records an ADD action for the path instead.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.misc.NetSyncUtils
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.NoteFileUtils

internal class NetUploadDirTask(
    private val manager: PanelManager,
    private val path: String
) : () -> Unit {
    override fun invoke() {
        var success = false
        if (NoteNetManager.netSyncManager != null && NoteNetManager.netSyncManager!!.isConnected(
                manager.context
            )
        ) {
            // This is set before any work starts, so each early return below also skips the ADD
            // record.
            success = true
            val netSyncManager = NoteNetManager.netSyncManager
            if (netSyncManager == null) {
                return
            }
            val d = File(path)
            if (!d.isDirectory()) {
                return
            }
            val files = d.listFiles()
            // The remote name is the path with the note root removed, and the directory is created
            // before any child is sent.
            netSyncManager.createDirectory(PanelManager.removeNoteDir(path))
            val count = files.size
            for (i in 0 until count) {
                val file = files[i]
                if (file.isDirectory()) {
                    NoteNetManager.netUploadDir(
                        manager,
                        file.absolutePath
                    )
                } else {
                    NoteNetManager.netAddNote(manager, file.absolutePath)
                }
            }
            val info = NoteFileUtils.getNoteWareFileInfo(path)
                ?: return
            NetSyncUtils.netAddServerNoteWareInfo(netSyncManager, info)
        }
        if (!success) {
            val record = NoteActionRecord()
            record.action = NoteActionRecord.ADD
            record.actionNote = path
            NoteNetManager.addNoteActionRecord(record)
        }
    }
}
