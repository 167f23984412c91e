/*
 * Queues note paths for background cloud upload and decides whether automatic upload is on. Paths
 * go to one shared AutoUploadNoteThread, which calls autoUploadNote for each, and the current
 * cloud, panel and network state gates both steps.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized2

/**
 * A single shared worker, which is replaced under uploadNoteThreadLock whenever it is missing or
 * no longer alive.
 */
private var uploadNoteThread: AutoUploadNoteThread? = null
private val uploadNoteThreadLock = Any()

fun addNoteToAutoUpload(path: String) {
    XLog.dbg("note_net", "addNoteToAutoUpload: " + path + " @ " + isAutoUploadNote())
    if (!isAutoUploadNote()) return

    // A newly started worker gets 2 seconds before the first path is queued, and other callers
    // wait on the lock in the meantime.
    Utils.runInNewThread {
        synchronized(uploadNoteThreadLock) {
            if (uploadNoteThread == null || !uploadNoteThread!!.alive) {
                uploadNoteThread = AutoUploadNoteThread()
                uploadNoteThread?.start()
                Utils.sleep(2000)
            }

            uploadNoteThread?.addNote(path)
        }
    }
}

internal fun autoUploadNote(manager: PanelManager, note: String) {
    if (!isAutoUploadNote()) {
        return
    }

    // Looks the path up under the path-info list's lock, and a set cd flag stops the upload.
    val notCloudDeleted = synchronized2(FilePathInfoManager2.infoList) {
        val pathInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(note, PathLocation.note, false)
        if (pathInfo != null && pathInfo.cd) {
            XLog.dbg("note_net", "cloud delete: " + pathInfo.nn)
            return@synchronized2 false
        }
        return@synchronized2 true
    }
    if (notCloudDeleted != true) return

    val noteInfo = NoteFileUtils.getNoteInfo(note)
    // Uploads only when usn exceeds lastSyncUSN, as with usn 7 and lastSyncUSN 5; equal values
    // skip the upload.
    if (noteInfo != null && noteInfo.usn > noteInfo.lastSyncUSN) {
        XLog.dbg(
            "note_net",
            "auto upload: " + note + ", " + noteInfo.name + ", " + noteInfo.lastSyncUSN + ", " + noteInfo.usn
        )
        NoteNetManager.syncNote(manager, null, note, NoteNetManager.SyncNoteType.upload)
    }
}

/**
 * The settings come from the first opened panel, so with no open panel auto upload is off.
 */
fun isAutoUploadNote(): Boolean {
    if (!ECloudManager.isEcloud(NoteNetManager.netSyncManager)) return false

    if (ECloudManager.isFull() || ECloudManager.totalSize <= 0) return false

    if (PanelManager.openedPanels.isEmpty()) return false

    val manager = PanelManager.openedPanels[0]
    return (manager.noteUserData.autoSyncNote &&
            Utils.isNetworkConnected(manager.context) &&
            (!manager.noteUserData.onlyAutoSyncWithWifi || Utils.isWifiWorking(null)))
}
