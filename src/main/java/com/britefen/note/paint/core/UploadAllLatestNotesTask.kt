/*
 * When a panel is open, it checks the first panel's auto-sync, network and Wi-Fi-only settings. It
 * starts a cloud auto-upload only when all of them allow it, and does nothing otherwise.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils

internal object UploadAllLatestNotesTask : () -> Unit {
    override fun invoke() {
        if (!PanelManager.openedPanels.isEmpty()) {
            val pm = PanelManager.openedPanels[0]
            if (pm.noteUserData.autoSyncNote && Utils.isNetworkConnected(pm.context)) {
                if (!pm.noteUserData.onlyAutoSyncWithWifi || Utils.isWifiWorking(null)) {
                    NoteEventManager.handleCloudAutoUpload()
                }
            }
        }
    }
}
