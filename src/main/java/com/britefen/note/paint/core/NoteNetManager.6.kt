package com.britefen.note.paint.core

import android.content.Context
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.InfoList
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.SharedPreferences
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NetLatestNotes
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

class NoteNetManager {
    // 同步笔记冲突处理接口
    interface SyncNoteConflictHandle {
        fun onNoteConflict(local: NoteInfo, server: NoteInfo): SyncNoteSelection

        fun onCreateConflictNote(name: String)

        fun onNoteDeleteConflict(local: NoteInfo): SyncNoteDeleteSelection

        // 同步开始时调用
        fun onSyncStart()

        // 同步结束时调用
        fun onSyncEnd(success: Boolean)

        fun onNoteWareConflict(local: NoteWareInfo, server: NoteWareInfo): SyncNoteWareSelection

        fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?): SyncNoteSelection
    }

    enum class SyncNoteType {
        auto, upload, download, pure, uploadOrNote, downloadForce
    }

    companion object {
        var uploadAllSynchronizing = AtomicBoolean(false)
        var uploadIndex = 0
        var uploadCount = 0
        var uploadUserConfigSynchronizing = AtomicBoolean(false)
        var downloadUserConfigSynchronizing = AtomicBoolean(false)

        fun NOTE_LIST_PATH(): String {
            return PanelManager.NOTE_FILE_DIR + "/notes.list"
        }

        fun NOTE_LIST_UPDATE_PATH(): String {
            return PanelManager.NOTE_FILE_DIR + "/note.flag"
        }

        private var stopUploadAll = false

        /**
         * Only read inside the retry wait of uploadAllLatestNotes. Nothing here resets it.
         */
        fun stopUploadAll() {
            stopUploadAll = true
        }

        fun isUploadingAll(): Boolean {
            val f = uploadAllSynchronizing.get()
            XLog.dbg("isUploadingAll: $f")
            return f
        }

        fun uploadAllLatestNotes(loop: Boolean, context: Context, handle: SyncNoteConflictHandle?) {
            val netSyncManager = getNetSyncManager() ?: return
            if (uploadAllSynchronizing.get()) {
                return
            }
            if (ECloudManager.isEcloud(netSyncManager)) {
                if (ECloudManager.isFull() || ECloudManager.totalSize <= 0) {
                    return
                }
            }

            // Set before any file work. The early returns above leave the flag untouched, so
            // skipped runs do not block a later run.
            uploadAllSynchronizing.set(true)
            val path = PanelManager.NOTE_FILE_DIR
            NoteFileUtils.listFilesAndCheckSpace(path)
            val allLatestNote = FilePathInfoManager2.listAllNoteFiles()
            uploadCount = allLatestNote.size
            uploadIndex = 1
            NoteEventManager.handleCloudSyncProgress(0, uploadCount, "")
            var nnn = ""
            var sp = SharedPreferences("cloud")
            var success: Boolean
            for (n in allLatestNote) {
                try {
                    XLog.dbg("uploadAllLatestNotes: nn = ${n.nn}, " +
                            " uploadIndex = $uploadIndex, uploadCount = $uploadCount, path = ${n.path}"
                    )
                    // uploadIndex starts at 1 and is reported before being incremented, so the
                    // first note shows progress 0 of uploadCount, the second 1, and so on.
                    NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, n.nn)
                    ++uploadIndex
                    // Notes flagged cd, del or rcl are skipped but still counted in the progress.
                    if (n.cd || n.del || n.rcl) {
                        continue
                    }
                    if (ECloudManager.isFull()) {
                        XLog.dbg("upload all: full")
                        break
                    }
                    val p = FilePathInfoManager2.infoList.getRealFilePath(n)
                    val file = File(p)
                    if (!file.exists()) {
                        continue
                    }
                    val info = NoteFileUtils.getNoteInfo(p)
                    if (null == info) {
                        XLog.dbg("upload all: noteInfo is null")
                        continue
                    }
                    nnn = netSyncManager.getCloudName()
                    var latestNotes = NetLatestNotes()
                    // Uploaded note ids are kept per cloud in the "cloud" preferences under
                    // "latestNotes_" plus the cloud name. An empty or unparsable value falls back
                    // to an empty list, which makes every note look new.
                    val latestNotesString = sp.getString("latestNotes_$nnn", "")
                    if (latestNotesString.isNotEmpty()) {
                        try {
                            Utils.stringToGson(latestNotesString, latestNotes)?.let {
                                latestNotes = it
                            }
                        } catch (e: Exception) {
                        }
                    }
                    val id = info.id
                    success = false
                    if (latestNotes.notes.contains(id)) {
                        success = true
                    }
                    if (success) {
                        // A note already in the list is skipped only while lastSyncUSN has caught
                        // up with usn. A newer local change makes it upload again.
                        if (info.lastSyncUSN >= info.usn) {
                            XLog.dbg("already update")
                            continue
                        }
                    }
                    if (info.isCloudFile) {
                        XLog.dbg("n is cloud file")
                        continue
                    }
                    var havePanelManager = false
                    var panelManager: PanelManager? = null
                    for (panel in PanelManager.getOpenedPanels()) {
                        if (panel.notePath == p) {
                            havePanelManager = true
                        }
                        panelManager = panel
                    }
                    // When no panel is open, a fresh PanelManager bound to the caller's context is
                    // used for the sync.
                    if (null == panelManager) {
                        if (PanelManager.getOpenedPanels().isEmpty()) {
                            XLog.dbg("null manager")
                            panelManager = PanelManager()
                            panelManager.context = context
                        } else {
                            panelManager = PanelManager.getOpenedPanels().get(0)
                        }
                    }
                    if (null == panelManager) {
                        XLog.dbg("manager null@@ ")
                        break
                    }
                    XLog.dbg("upload $p")
                    success = syncNote(panelManager, handle, p, SyncNoteType.auto)

                    XLog.dbg("upload: $success")
                    // On this cloud type a failed upload is reported and not retried, and its id
                    // is not recorded.
                    if (success || ECloudManager.isEcloud(netSyncManager.getCloudName())) {
                        NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, info.name)
                    } else {
                        // Each pass waits 10 s. From the third pass on, every pass retries with
                        // SyncNoteType.upload until it succeeds or stopUploadAll is set.
                        var count = 3
                        while (!success) {
                            XLog.dbg("upload failed, sleep 60s")
                            Utils.sleep(10 * 1000L)
                            --count
                            if (stopUploadAll) {
                                uploadAllSynchronizing.set(false)
                                // Stopping here returns without the merge and the final progress
                                // report below.
                                return
                            }
                            if (count <= 0) {
                                success = syncNote(panelManager, handle, p, SyncNoteType.upload)
                            }
                        }
                    }

                    // Only successful uploads are recorded, so skipped or failed notes are tried
                    // again on the next run.
                    if (success) {
                        latestNotes.notes.add(id)
                        sp.putString("latestNotes_$nnn", Utils.gsonToString(latestNotes))
                            .save()
                    }
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                    // A failure on one note does not abort the run.
                    continue
                }
            }

            // Runs after the loop ends, also when it broke off because the cloud was full.
            NoteNetManager2.mergeCloudPathInfoAndUpload()

            XLog.dbg("upload latest end")
            NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, "")
            uploadAllSynchronizing.set(false)
            if (loop) {
                Utils.runInNewThread(40 * 60 * 1000L) { }
            }
        }

        fun uploadUserConfig(configPath: String): Boolean {
            val netSyncManager = getNetSyncManager() ?: return false
            val file = File(configPath)
            if (!file.exists()) {
                return false
            }
            // A second call while one is in progress returns false instead of uploading again.
            if (uploadUserConfigSynchronizing.get()) {
                return false
            }
            try {
                uploadUserConfigSynchronizing.set(true)
                // The remote path is the file name part of configPath under RESOURCE_DIR/config/.
                val relativePath = InfoList.RESOURCE_DIR + "/config/" + FileUtils.getFileName(configPath)
                return uploadFile(netSyncManager, relativePath, file)
            } catch (e: Exception) {
                return false
            } finally {
                // Cleared on every exit, including a thrown exception, which is reported as false.
                uploadUserConfigSynchronizing.set(false)
            }
        }

        fun downloadUserConfig(confiName: String, file: File): Boolean {
            val netSyncManager = getNetSyncManager() ?: return false
            if (downloadUserConfigSynchronizing.get()) {
                return false
            }
            // The parent directory is created before the download. It stays in place if the
            // download fails.
            FileUtils.checkAndCreateParent(file)
            try {
                downloadUserConfigSynchronizing.set(true)
                val relativePath = InfoList.RESOURCE_DIR + "/config/" + confiName
                return downloadFile(netSyncManager, relativePath, file)
            } catch (e: Exception) {
                return false
            } finally {
                downloadUserConfigSynchronizing.set(false)
            }
        }
    }
}
