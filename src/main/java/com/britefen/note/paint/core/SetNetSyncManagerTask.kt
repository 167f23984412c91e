/*
 * When at least one panel is open, it reads the first panel's settings. It starts a cloud
 * auto-upload only if auto-sync is on, the network is connected, and Wi-Fi is either not required
 * or working.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.utils.Utils

internal object SetNetSyncManagerTask : () -> Unit {
    override fun invoke() {
        if (!PanelManager.openedPanels.isEmpty()) {
            val pm = PanelManager.openedPanels[0]
            if (pm.noteUserData.autoSyncNote && Utils.isNetworkConnected(pm.context)) {
                if (!pm.noteUserData.onlyAutoSyncWithWifi || Utils.isWifiWorking()) {
                    NoteEventManager.handleCloudAutoUpload()
                }
            }
        }
    }
}
