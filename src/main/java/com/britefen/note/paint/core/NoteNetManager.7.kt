package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.InfoList
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.notefile.PathInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

class NoteNetManager {

    enum class SyncNoteType {
        auto,
        upload,
        download,
        pure,
        uploadOrNote,
        downloadForce
    }

    interface SyncNoteConflictHandle {
        fun onSyncStart()

        fun onSyncEnd(success: Boolean)

        fun onCreateConflictNote(name: String)

        fun onNoteConflict(local: NoteInfo, server: NoteInfo): SyncNoteSelection

        fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?): SyncNoteSelection

        fun onNoteWareConflict(local: NoteWareInfo, server: NoteWareInfo): SyncNoteWareSelection

        fun onNoteDeleteConflict(local: NoteInfo): SyncNoteDeleteSelection
    }

    companion object {

        /**
         * Normalises backslashes to '/' and reports whether any segment is exactly "..". A null
         * path counts as having none.
         */
        private fun hasParentSegment(path: String?): Boolean {
            if (path == null) return false
            return path.replace('\\', '/').split('/').any { it == ".." }
        }

        fun syncAllNotes(
            panelManager: PanelManager,
            handle: SyncNoteConflictHandle,
            force: Boolean
        ): Boolean {
            val manager = netSyncManager
            if (manager == null) {
                XLog.dbg("syncAllNotes: netSyncManager = null")
                return false
            }
            // A sync already in progress counts as success, so callers don't start a second,
            // overlapping run.
            if (cloudSynchronizing.get()) {
                return true
            }


            // No lock means another sync holds it; this also returns true without syncing.
            val locker = Locker.addSyncLock(panelManager, "all") ?: return true
            netSyncManager?.let { manager ->
                var syncSuc = false
                var serverChange = false
                try {
                    // wait until the local path info has been initialised
                    val startTime = Utils.currentTime()
                    // Waits for the local path info to be loaded (version 0 means not yet loaded).
                    // The 10 s limit is only checked while initialisation is still running.
                    while (FilePathInfoManager2.doingInitPathInfo.get() || FilePathInfoManager2.getInfoList().getVersion() == 0) {
                        Utils.sleep(1000)
                        if (FilePathInfoManager2.doingInitPathInfo.get() && Utils.currentTime() - startTime > 10000) {
                            break
                        }
                    }
                    // Both flags are cleared in the finally block, so every return below,
                    // including the early ones, releases them.
                    Locker.setListSynchronizing(true)
                    cloudSynchronizing.set(true)
                    XLog.dbg("set cloudSynchronizing: ${if (netSyncManager != null) manager.cloudName else "[]"}")
                    var full = false
                    if (ECloudManager.isEcloud(netSyncManager)) {
                        // A full cloud, or a size of zero or below, sets full, which skips the
                        // local upload pass further down. A negative size also triggers a volume
                        // refresh.
                        if (ECloudManager.isFull || ECloudManager.totalSize <= 0) {
                            XLog.dbg("syncAllNotes: failed ${ECloudManager.totalSize}")
                            if (ECloudManager.totalSize < 0) {
                                panelManager.getUVolume(false)
                            }
                            full = true
                        }
                    }
                    // Recorded before the connectivity check, so a run that stops for lack of
                    // network still updates lastSyncTime.
                    lastSyncTime = Utils.currentTime()
                    handle.onSyncStart()
                    NoteEventManager.handleCloudSyncStart(panelManager)
                    val context = panelManager.context
                    if (!Utils.isNetworkConnected(context) || !manager.isConnected(context)) {
                        XLog.dbg("syncAllNotes: !isNetworkConnected")
                        return false
                    }
                    val pathInfoFileRelativePath = FilePathInfoManager2.getPathInfoFileRelativePath()
                    // Checks up to 5 times for the server path-info file, and gives up at once if
                    // the connection drops between attempts.
                    var count = 5
                    var hasServerFile = false
                    while (count-- > 0) {
                        hasServerFile = manager.existFile(pathInfoFileRelativePath)
                        if (hasServerFile) {
                            break
                        }
                        if (!manager.isConnected(context)) {
                            return false
                        }
                    }
                    NoteFileUtils.getNoteActionRecorder()
                    var serverLastCloudFileInfo: InfoList? = null
                    XLog.dbg("syncAllNotes:hasCloud = $hasServerFile")
                    serverLastCloudFileInfo = NoteNetManager2.getServerInfoList()
                    // If the server has no path-info file, or it could not be read, this starts
                    // from an empty list. An ECloud account whose local list has fewer than 3
                    // entries is seeded with a root entry and a deep listing of "/", which is
                    // merged into the local list. The local path-info file is then uploaded.
                    if (!hasServerFile || serverLastCloudFileInfo == null) {
                        serverLastCloudFileInfo = InfoList()
                        if (manager is ECloudManager && manager is ECloudManager) {
                            if (FilePathInfoManager2.getInfoList().getInfos().size < 3) {
                                val rootInfo = PathInfo().apply {
                                    n = File(PanelManager.getNoteFileDir()).getName()
                                    id = "folder_root"
                                }
                                serverLastCloudFileInfo.addInfo(rootInfo, false, false)
                                val listDeep = manager.listNotesDeep("/")
                                val infoList = InfoList.getInfoListFromNetItems(listDeep)
                                serverLastCloudFileInfo.getInfos().addAll(infoList)
                                FilePathInfoManager2.getInfoList().merge(serverLastCloudFileInfo)
                            }
                        }
                        uploadFile(
                            manager,
                            pathInfoFileRelativePath,
                            FilePathInfoManager2.getPathInfoFile()
                        )
                    }
                    // The merge only happens when the server file existed. A merge that changed
                    // anything marks serverChange.
                    if (hasServerFile) {
                        val merge = FilePathInfoManager2.getInfoList().merge(serverLastCloudFileInfo)
                        if (merge) {
                            serverChange = true
                        }
                    }
                    // A copy, so the local entries appended in the upload pass do not go into
                    // serverLastCloudFileInfo's own list. The PathInfo objects are still shared,
                    // so field changes on currentFile affect both.
                    val serverInfoList: MutableList<PathInfo?> = ArrayList(serverLastCloudFileInfo.getInfos())
                    var sc = 0
                    // Cleared every run, so the contains checks below only see ids added during
                    // this run.
                    FilePathInfoManager2.cloudUpdateList.clear()
                    try {
                        XLog.dbg("syncAllNotes: pathList " + serverInfoList.size)
                        val fileSize = serverInfoList.size
                        for (currentFile in serverInfoList) {
                            ++sc
                            // Skips the root entry and entries that are deleted or in the recycle
                            // bin.
                            if ((currentFile!!.getN() == "folder_root" || currentFile.del || currentFile.rcl)) {
                                continue
                            }
                            // Looks up the local entry by id first, then by the server entry's
                            // virtual path.
                            val localInfo: PathInfo? =
                                FilePathInfoManager2.getPathInfoFromId(currentFile.getId()).let {
                                    if (it == null) {
                                        FilePathInfoManager2.getFileInfoFromPath(
                                            serverLastCloudFileInfo.getVirtualPath(currentFile)
                                        )
                                    } else {
                                        it
                                    }
                                }
                            XLog.dbg("syncAllNotes: localInfo is null = ${localInfo == null} @ $sc/$fileSize")
                            if (!currentFile.isDir()) {
                                val serverFileRealPath = serverLastCloudFileInfo.getServerRealFilePath(
                                    currentFile,
                                    netSyncManager
                                )
                                // Any ".." in the server path or the name skips the entry before a
                                // local File is built from it, so no download can target a
                                // location outside the note directory.
                                if (hasParentSegment(serverFileRealPath) || hasParentSegment(currentFile.getN())) {
                                    XLog.dbg("syncAllNotes: skip invalid path $serverFileRealPath")
                                    continue
                                }
                                val noteFile = File(PanelManager.addNoteDir(serverFileRealPath))
                                // A local file that is missing or shorter than 50 bytes is treated
                                // as not downloaded. With no local entry, a successful download is
                                // stamped as a cloud file and marks serverChange.
                                if (localInfo == null && (!noteFile.exists() || noteFile.length() < 50)) {
                                    val existFile = manager.existFile(serverFileRealPath)
                                    if (existFile) {
                                        val downloadFile = downloadFile(
                                            manager,
                                            serverFileRealPath,
                                            noteFile
                                        )
                                        if (downloadFile) {
                                            val noteInfo = NoteFileUtils.getNoteInfo(noteFile.getAbsolutePath())
                                            noteInfo?.let {
                                                it.setCloudFile()
                                                NoteFileUtils.updateNoteInfo(
                                                    it,
                                                    noteFile.getAbsolutePath(),
                                                    panelManager
                                                )
                                            }
                                            serverChange = true
                                        }
                                    }
                                } else if (!noteFile.exists() || noteFile.length() < 50) {
                                    if (manager.existFile(serverFileRealPath)) {
                                        val downloadFile = downloadFile(
                                            manager,
                                            serverFileRealPath,
                                            noteFile
                                        )
                                        if (downloadFile) {
                                            val noteInfo = NoteFileUtils.getNoteInfo(noteFile.getAbsolutePath())
                                            noteInfo?.let {
                                                it.setCloudFile()
                                                if (NoteFileUtils.updateNoteInfo(
                                                        it,
                                                        noteFile.getAbsolutePath(),
                                                        panelManager
                                                    )
                                                ) {
                                                    FilePathInfoManager2.setCloudFile(localInfo)
                                                }
                                            }

                                        }
                                    }
                                } else if (localInfo != null && !localInfo.isDir) {
                                    // The server's cd value always wins for an existing local
                                    // note.
                                    if (localInfo.getCd() != currentFile.getCd()) {
                                        localInfo.setCd(currentFile.getCd())
                                        serverChange = true
                                    }
                                    val serverUsn = currentFile.usn
                                    // The usn stored in the note file takes precedence over the
                                    // one in the path info when the file can be read.
                                    var localUsn = localInfo.usn
                                    val localNoteInfo = NoteFileUtils.getNoteInfo(noteFile.getAbsolutePath())
                                    var localNoteInfoChange = false
                                    if (localNoteInfo != null) {
                                        localUsn = localNoteInfo.usn
                                    }
                                    XLog.dbg("syncAllNotes: " + localInfo.getN() + " localUsn = " + localUsn + ", serverUsn = " + serverUsn)
                                    // A newer server copy goes to TEMP_DIR. Only name, cover,
                                    // coverColor and coverSN are copied into the local note info;
                                    // the local note content is not replaced here.
                                    if (serverUsn > localUsn) {
                                        val filePath = File(PanelManager.TEMP_DIR, currentFile.getN())
                                        if (manager.existFile(serverFileRealPath)
                                        ) {
                                            val downloadFile = downloadFile(
                                                manager,
                                                serverFileRealPath,
                                                filePath
                                            )
                                            if (downloadFile) {
                                                val noteInfo = NoteFileUtils.getNoteInfo(filePath.getAbsolutePath())
                                                if (noteInfo != null && localNoteInfo != null) {
                                                    localNoteInfo.name = noteInfo.name
                                                    localNoteInfo.cover = noteInfo.cover
                                                    // A "/cover.png" cover is fetched from the note's
                                                    // resource folder. Every occurrence of
                                                    // NOTE_FILE_SUFFIX in the server path is replaced by
                                                    // "__res__", so "<dir>/<name><suffix>" becomes
                                                    // "<dir>/<name>__res__/cover.png".
                                                    if(localNoteInfo.cover == "/cover.png"){
                                                        val serverCoverFilePath = serverFileRealPath.replace(
                                                            PanelConstants.NOTE_FILE_SUFFIX,
                                                            "__res__",
                                                            false) + "/cover.png"
                                                        if(manager.existFile(serverCoverFilePath)){
                                                            downloadFile(
                                                                manager,
                                                                serverCoverFilePath,
                                                                File(localNoteInfo.noteCover)
                                                            )
                                                        }

                                                    }
                                                    localNoteInfo.coverColor = noteInfo.coverColor
                                                    localNoteInfo.coverSN = noteInfo.coverSN
                                                    localNoteInfoChange = true
                                                    NoteFileUtils.updateNoteInfo(
                                                        localNoteInfo,
                                                        localNoteInfo.getNotePath(),
                                                        panelManager
                                                    )
                                                }
                                            }
                                        }
                                        // The id is flagged once per run even when the download
                                        // failed. continue then skips the equal-usn check below.
                                        if (!FilePathInfoManager2.cloudUpdateList.contains(localInfo.id)) {
                                            FilePathInfoManager2.addCloudUpdateItem(localInfo.id)
                                            serverChange = true
                                        }
                                        continue
                                    }
                                    // Equal usn clears a flag set earlier in this run.
                                    if ((serverUsn == localUsn) && FilePathInfoManager2.cloudUpdateList.contains(
                                            localInfo.id
                                        )
                                    ) {
                                        FilePathInfoManager2.removeCloudUpdateItem(localInfo.id)
                                        serverChange = true
                                    }

                                }

                            } else {
                                // Folder covers are compared by clt. The server wins when it is
                                // newer, or when the times match but the local cover file is
                                // missing. lc stays empty when there is no local entry.
                                if (currentFile.isDir) {
                                    var localCoverLastModifyTime: Long = 0
                                    var lc = ""
                                    if (localInfo != null) {
                                        localCoverLastModifyTime = localInfo.clt
                                        lc = localInfo.getCoverFilePath()
                                    }

                                    val existsOldCoverFile = File(lc).exists()
                                    if (currentFile.clt > localCoverLastModifyTime || (currentFile.clt == localCoverLastModifyTime && !existsOldCoverFile)) {
                                        if (localInfo != null) {
                                            localInfo.cv = currentFile.cv
                                            localInfo.cc = currentFile.cc
                                            localInfo.clt = currentFile.clt
                                        }

                                        val serverFileRealPath1 = currentFile.getCoverFilePath()
                                        // The first match of NOTE_DIR is removed to get the
                                        // server-relative path. NOTE_DIR is used as a regex, so
                                        // its characters are read as pattern syntax.
                                        val serverFilePath1 =
                                            serverFileRealPath1.let { PanelManager.NOTE_DIR.toRegex().replaceFirst(it, "") }
                                        val localCoverFile1 = File(currentFile.getCoverFilePath())
                                        if (serverFilePath1.isNotEmpty() && !hasParentSegment(serverFileRealPath1) && manager.existFile(serverFilePath1)) {
                                            if (downloadFile(manager, serverFilePath1, localCoverFile1)) {
                                                // The old local cover is deleted only after the new
                                                // one downloads, so a failed download keeps the
                                                // previous cover.
                                                if (existsOldCoverFile) {
                                                    val b = File(lc).delete()
                                                    XLog.dbg("syncAllNotes: delete old cover png file: $b")
                                                }
                                                serverChange = true
                                            }
                                        }
                                    } else if (currentFile.clt < localCoverLastModifyTime && localInfo != null) {
                                        // When the local cover is newer, the old server cover is
                                        // deleted first, because the cover path can change with
                                        // cv. The local cover fields are then copied onto the
                                        // server entry and the local file is uploaded.
                                        val cloudCoverImageFilePath = currentFile.getCoverFilePath()
                                        val oldCloudCoverFilePath =
                                            PanelManager.NOTE_DIR.toRegex().replaceFirst(cloudCoverImageFilePath, "")
                                        XLog.dbg("syncAllNotes: oldCloudCoverFilePath = $oldCloudCoverFilePath")
                                        val exist = manager.existFile(oldCloudCoverFilePath)
                                        XLog.dbg("syncAllNotes: exist cover png $exist")
                                        if (exist) {
                                            val b = manager.deleteFile(oldCloudCoverFilePath)
                                            XLog.dbg("syncAllNotes:delete server old cover file: $b")
                                        }
                                        currentFile.cv = localInfo.cv
                                        currentFile.cc = localInfo.cc
                                        currentFile.clt = localInfo.clt

                                        val localCoverFile = File(localInfo.getCoverFilePath())
                                        val cloudCoverImageFilePath1 = localInfo.getCoverFilePath()
                                        val serverFilePath2 =
                                            PanelManager.NOTE_DIR.toRegex().replaceFirst(cloudCoverImageFilePath1, "")
                                        if (localCoverFile.exists()) {
                                            val b = uploadFile(
                                                manager,
                                                serverFilePath2,
                                                localCoverFile
                                            )
                                            if (b) {
                                                XLog.dbg("syncAllNotes: upload dir cover file success")
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        val localInfoList = FilePathInfoManager2.getInfoList()
                        XLog.dbg("start local")
                        XLog.dbg("upload locals")
                        // Skipped entirely when the cloud is full. If ECloud becomes full
                        // mid-pass, the run returns false and the finally block still runs.
                        if (!full) for (localInfo in localInfoList.getInfos()) {
                            if (ECloudManager.isFull) {
                                return false
                            }
                            if (localInfo.rcl || localInfo.cd || localInfo.del) continue
                            // b starts true, so a local entry that is neither a note nor a folder
                            // with a cover is added to serverInfoList without any upload.
                            var b = true
                            //check remote
                            val realPath = localInfoList.getRealFilePath(localInfo)
                            var remote: PathInfo? = null
                            if (serverLastCloudFileInfo != null) {
                                // Matches by id, then by relative path. When several server
                                // entries share a relative path, the last one wins.
                                remote = serverLastCloudFileInfo.getPathInfoFromId(localInfo.getId())
                                if (remote == null) {
                                    for (currentFile in serverInfoList) {
                                        if (serverLastCloudFileInfo.getInfoRelativePath(currentFile!!) ==
                                            localInfoList.getInfoRelativePath(localInfo)
                                        ) {
                                            remote = currentFile
                                        }
                                    }
                                }
                            }
                            if (remote == null) {
                                if (PanelManager.isNotePath(realPath)) {
                                    XLog.dbg("serverInfo == null: isNotePath")
                                    b = syncNote(
                                        panelManager,
                                        handle,
                                        realPath,
                                        SyncNoteType.upload
                                    )
                                } else if (localInfo.isDir && localInfo.cv != "") {
                                    val localCoverFile =
                                        File(localInfo.getCoverFilePath())
                                    val serverFilePath =
                                        PanelManager.NOTE_DIR.toRegex().replaceFirst(localInfo.getCoverFilePath(), "")
                                    if (localCoverFile.exists()) {
                                        b = uploadFile(manager, serverFilePath, localCoverFile)
                                    }
                                }
                                if (b) {
                                    // Appended so later local entries can match it by relative
                                    // path.
                                    serverInfoList.add(localInfo)
                                }
                            }
                        }
                        XLog.dbg("end locals")

                        // A note is hidden when its local "__res__" folder is missing and either
                        // cd is set or the server has no such folder. It is unhidden when the
                        // local note file is non-empty and the server folder exists. If the local
                        // folder is still missing, it is also marked as a cloud file.
                        for (localInfo in FilePathInfoManager2.getInfoList().getInfos()) {
                            if (localInfo.rcl || localInfo.del || localInfo.isDir()) {
                                continue
                            }
                            var localNoteFolder = FilePathInfoManager2.getRealFilePath(localInfo)
                            localNoteFolder =
                                localNoteFolder.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")
                            val localNoteFile = File(FilePathInfoManager2.getRealFilePath(localInfo))
                            val localNoteFolderFile = File(localNoteFolder)
                            val serverNoteFolder =
                                manager.existFile(PanelManager.removeNoteDir(localNoteFolder))
                            if ((!localNoteFolderFile.exists() && (localInfo.getCd() || !serverNoteFolder))) {
                                FilePathInfoManager2.addHideItem(localInfo)
                            } else if ((localNoteFile.exists() && localNoteFile.length() != 0L) && serverNoteFolder) {
                                FilePathInfoManager2.removeHideItem(localInfo)
                                if (!localNoteFolderFile.exists()) {
                                    FilePathInfoManager2.setCloudFile(localInfo)
                                }
                            }
                        }


                        val list = NoteNetManager2.downloadErrorList()
                        if (list != null) {
                            FilePathInfoManager2.setUploadErrorList(list)
                        }
                        FilePathInfoManager2.saveInFoToFile()
                        // The random 6-character suffix keeps concurrent or leftover temp files
                        // from colliding. The local list is saved before being serialised and
                        // uploaded as the new server path-info.
                        val tmpPathInfoPath = PanelManager.TEMP_DIR + "/pathinfo.json.tmp" + Utils.getUUID(6)
                        val value: String = Utils.gsonToString(FilePathInfoManager2.getInfoList())
                        Utils.writeToFile(tmpPathInfoPath, value)
                        val tmpPathInfoFile = File(tmpPathInfoPath)
                        val result = uploadFile(
                            manager,
                            pathInfoFileRelativePath,
                            tmpPathInfoFile
                        )
                        XLog.dbg("serverChange: result = $result")
                        // Success is recorded whatever the upload result, which is only logged.
                        syncSuc = true
                        return true

                    } catch (e: Exception) {
                        XLog.error("list cloud items", e)
                    }
                    return true
                } finally {
                    cloudSynchronizing.set(false)
                    // The handle always receives true, even after an early return or an exception.
                    handle.onSyncEnd(true)
                    Locker.unLock(panelManager, locker)
                    Locker.setListSynchronizing(false)
                    NoteEventManager.handleCloudSyncEnd(panelManager, syncSuc, serverChange)
                }
            }
            return false
        }
    }

}
