/*
 * When a sync manager exists and reports a connection, it merges cloud path info and uploads it;
 * otherwise it does nothing.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.notefile.NoteNetManager2

internal class NetCreateDirTask(
    private val manager: PanelManager
) : () -> Unit {
    override fun invoke() {
        if (NoteNetManager.netSyncManager != null && NoteNetManager.netSyncManager!!.isConnected(
                manager.context
            )
        ) {
            NoteNetManager2.mergeCloudPathInfoAndUpload()
        }
    }
}
