package com.britefen.note.paint.core

import com.britefen.note.paint.core.pdf.PdfDocument
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.notefile.CloudResult
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.notefile.PathInfo
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

/**
 * Syncs one note file with the cloud by comparing USNs, uploading, downloading, or keeping both
 * versions on conflict.
 */
class NoteNetManager {

    enum class SyncNoteType {
        auto,
        upload,
        download,
        pure,
        uploadOrNote,
        downloadForce
    }

    enum class SyncNoteSelection {
        both,
        local,
        server
    }

    /**
     * Callbacks for one sync. onSyncEnd is always called with the final result once onSyncStart
     * was reached.
     */
    interface SyncNoteConflictHandle {

        fun onSyncStart()
        fun onSyncEnd(success: Boolean)

        fun onNoteConflict(
            local: NoteInfo,
            server: NoteInfo
        ): SyncNoteSelection

        fun onNoteWareConflict(
            local: NoteWareInfo,
            server: NoteWareInfo
        ): SyncNoteWareSelection

        fun onNoteDeleteConflict(local: NoteInfo): SyncNoteDeleteSelection

        fun onCreateConflictNote(name:String)

        fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?): SyncNoteSelection
    }

    companion object {

        private var lastDownloadNoteTime:Long = 0
        private var lastDownloadNotePath = ""

        /**
         * Returns false outside the note directory, without a sync manager, or when the note is
         * already locked. No callbacks fire in those cases.
         */
        fun syncNote(manager: PanelManager,
                     handle: SyncNoteConflictHandle?,
                     notePath:String,
                     syncType: SyncNoteType
        ): Boolean {
            if(!PanelManager.isInNoteDir(notePath))
                return false
            val syncManager = netSyncManager ?: return false
            File(notePath).name
            // Returns false when another sync already holds the lock for this note. The lock is
            // released in the finally block on every exit, including thrown exceptions.
            val syncLock = Locker.addSyncLock(manager, notePath) ?: return false
            val cloudResult = CloudResult()
            // Unique per call through the current time; removed in the finally block.
            val tempPath = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime()
            val pathInfo = FilePathInfoManager2.getFileInfoFromPath(notePath)
            // Every return and throw below passes through the finally block. That block reports
            // cloudResult.result to the handle and clears cloudSynchronizing, so each exit path
            // should set cloudResult first.
            try {
                cloudSynchronizing.set(true)
                var cloudName = "[]"
                cloudName = syncManager.cloudName
                XLog.dbg("set cloudSynchronizing.. $cloudName")
                lastSyncTime = Utils.currentTime()
                handle?.onSyncStart()
                NoteEventManager.handleCloudSyncStart(manager)
                val context = manager.context
                // Both device networking and the sync service connection must be up.
                if(!Utils.isNetworkConnected(context) || !syncManager.isConnected(context)) {
                    cloudResult.setResult(false, 1002)
                    return false
                }

                val relPath = PanelManager.removeNoteDir(notePath)
                XLog.dbg("sync note: $notePath @ $syncType")
                XLog.dbg("path: $relPath")
                var cloudExists = false
                cloudExists = syncManager.existFile(relPath)
                XLog.dbg("cloudHas: $cloudExists, $syncType")

                val localFile = File(notePath)

                // No cloud copy and not a download: upload the local note. A missing local file
                // fails with 1003, a failed upload with 1005.
                if(!cloudExists && syncType!=SyncNoteType.download) {
                    if(!localFile.exists()) {
                        XLog.dbg("local note not exist: $notePath")
                        cloudResult.setResult(false, 1003)
                        return false
                    }
                    val ncx = uploadNoteToNet(manager, notePath)
                    val ret = ncx!=null
                    if(ret) {
                        cloudResult.setResult(true, 1000)
                    } else {
                        cloudResult.setResult(false, 1005)
                    }
                    return ret
                }
                // A download was requested but the cloud has no copy.
                if(!cloudExists) {
                    cloudResult.setResult(false, 1004)
                    return false
                }

                val localUS = NoteFileUtils.getNoteInfo(notePath)

                // && binds tighter than ||, so this reads !exists || (localUS != null &&
                // isCloudFile). A missing local file, or a note marked as a cloud file, is
                // replaced by a plain download.
                if(!localFile.exists() || localUS!=null && localUS.isCloudFile) {
                    val ret = downloadNoteFromNet(manager, relPath, notePath, SyncNoteType.download)
                    if(ret) {
                        cloudResult.setResult(true, 1000)
                    } else {
                        cloudResult.setResult(false, 1006)
                    }
                    return ret
                }

                // When the server list is unavailable, the server device defaults to the local
                // one, so deviceDiff is false.
                val device = FilePathInfoManager2.getInfoList().device
                var serverDevice = device
                val serverInfoList = NoteNetManager2.getServerInfoList()
                if (serverInfoList != null) {
                    serverDevice = serverInfoList.device
                }

                val deviceDiff = serverDevice != device

                var localUSN: Long = 0
                var localLastUSN: Long = 0
                var lastUpdateUSN: Long = 0
                var usn: Long = 0

                // Throws out of syncNote after the finally block runs; nothing here catches it.
                if(pathInfo==null) {
                    throw IllegalStateException("syncNote: local pathInfo is null")
                }
                if (localUS != null) {
                    localLastUSN = localUS.lastSyncUSN
                    localUSN = localUS.usn
                }

                var pathInfo1: PathInfo? = null
                if (serverInfoList != null) {
                    pathInfo1 = serverInfoList.getPathInfoFromId(pathInfo.id)
                }
                if (pathInfo1 != null) {
                    lastUpdateUSN = pathInfo1.lUsn
                    usn = lastUpdateUSN
                }
                XLog.dbg("syncNote: otherDevice = $deviceDiff")
                Utils.dumpLine("syncNote: usn")
                if(!deviceDiff) {
                    XLog.dbg("device: $device, $serverDevice")
                }
                var check = false
                // The error list is fetched from the server only when no cached copy exists, then
                // cached.
                var errorList = FilePathInfoManager2.getUploadErrorList()
                if(errorList==null) {
                    errorList = NoteNetManager2.downloadErrorList()
                    FilePathInfoManager2.setUploadErrorList(errorList)
                }
                val list = ArrayList<Int>().apply { if(errorList!=null) addAll(errorList.errorList) }

                // The local last-sync USN and local USN both match the server's lUsn, and the note
                // is not in the upload error list. Neither side changed, unless a download check
                // below forces one.
                if (localLastUSN == lastUpdateUSN && localUSN == usn && !list.contains(pathInfo.id)) {
                    if(localUS==null) {
                        return false
                    }
                    // Returns true without setting cloudResult, so the finally block neither
                    // clears the cloud update item nor reports success.
                    if (deviceDiff && syncType == SyncNoteType.upload) {
                        return true
                    }

                    // a broken pdf or a repeated download within 3s forces a file check
                    if (syncType == SyncNoteType.download) {
                        val currentTime = Utils.currentTime()
                        var damageNote = false
                        if(manager.isDocumentNote()) {
                            val pdfPath = localUS.pdfPath
                            var bad = false
                            try {
                                PdfDocument.newDocument(pdfPath, localUS.pdfPassword, 10)
                            } catch (e: Exception) {
                                bad = true
                            }
                            XLog.dbg("syncNote: badPdfFile = $bad")
                            if (bad) {
                                damageNote = true
                            }
                        }

                        // A second download of the same path within 3000 ms forces a full check.
                        // The timestamp is not refreshed inside the window, so it counts from the
                        // first call. Example: last download at 10000, now 12500, gives 2500 <
                        // 3000, which counts as damage.
                        if (lastDownloadNotePath == notePath && currentTime - lastDownloadNoteTime < 3000) {
                            XLog.dbg("syncNote: lastDownloadNotePath = $lastDownloadNotePath, now = $currentTime, lastDownloadNoteTime = $lastDownloadNoteTime")
                            damageNote = true
                        } else {
                            lastDownloadNoteTime = currentTime
                            lastDownloadNotePath = notePath
                        }
                        check = damageNote
                    }
                    // When no check is forced, the sync counts as success. On the same device it
                    // ends here; a different device falls through to the full comparison.
                    if(!check) {
                        cloudResult.setResult(true, 1000)
                        if (!deviceDiff) {
                            return true
                        }
                    }

                }

                val cloudNcx = File(tempPath)
                XLog.dbg("DOWN $relPath @ ${FileUtils.getFileName(tempPath)}")

                // The server copy is fetched into a temporary file only to read its NoteInfo. The
                // file is deleted in finally.
                if (!downloadFile(syncManager, relPath, cloudNcx)) {
                    throw IllegalStateException("syncNote: down note file error 下载云端笔记.ncc失败")
                }

                val serverInfo = NoteFileUtils.getNoteInfo(tempPath) ?: run {
                    throw IllegalStateException(
                        "syncNote: 服务端下载的ncc获取不到noteInfo, cloudInfo = null, uploadNoteToNet: ${PanelManager.removeAppDir(
                            tempPath
                        )}"
                    )
                }

                val localInfo = NoteFileUtils.getNoteInfo(notePath)
                if(localInfo==null) {
                    XLog.dbg("syncNote: localInfo == null")
                    val ncx = downloadNoteFromNet(manager, PanelManager.removeNoteDir(notePath), notePath, SyncNoteType.download)
                    if(ncx) {
                        cloudResult.setResult(true, 1000)
                        return true
                    }
                    cloudResult.setResult(false, 1006)
                    return false
                }
                XLog.dbg("syncNote: \n   local device = $device\n   server device = $serverDevice")

                var upload = true
                var hasConflict = false
                when(syncType) {
                    SyncNoteType.auto, SyncNoteType.uploadOrNote -> {
                        if(localLastUSN == lastUpdateUSN && localUSN == localLastUSN) {
                            XLog.dbg("syncNote: syncType = auto 自动判断usn, 本地的last usn跟服务器的一样，并且usn = lusn，没有内容更新 return true")
                            cloudResult.setResult(true, 1000)
                            // A clean auto sync clears this note from the upload error list on the
                            // server and locally.
                            errorList!!.removeUploadNote(pathInfo.id)
                            NoteNetManager2.uploadErrorList(errorList)
                            FilePathInfoManager2.getErrorList().remove(pathInfo.id)
                            return@syncNote true
                        }
                        // The server advanced since the last sync, so the note is downloaded. If
                        // the local note also changed since then, both sides have edits.
                        if(localLastUSN<lastUpdateUSN) {
                            upload = false
                            if(localUSN>localLastUSN) {
                                hasConflict = true
                            }
                        }
                        // uploadOrNote never downloads; a server-side change is reported as
                        // success and left alone.
                        if(syncType == SyncNoteType.uploadOrNote && !upload) {
                            cloudResult.setResult(true, 1000)
                            return true
                        }
                    }
                    SyncNoteType.download -> {
                        upload = false
                        // Unless a check was forced, there is nothing newer on the server.
                        if(!check && localLastUSN == lastUpdateUSN) {
                            XLog.dbg("syncNote: download 下载的时候判断云端last usn跟本地last usn一样，return false")
                            return false
                        }
                        // A conflict is raised only with a handle. Without one, the server copy
                        // overwrites local edits. Choosing both returns false with no conflict
                        // copy; any other choice continues to the conflict branch.
                        if(!check && lastUpdateUSN>localLastUSN &&  localUSN > localLastUSN && handle!=null) {
                            XLog.dbg("syncNote: hasConflict = true\n  download cloudLastUpdateUsn > localLastUpdateUsn && localUsn > localLastUpdateUsn")
                            hasConflict = true
                            val selection = handle.onNoteDownloadOlder(localInfo, null)
                            XLog.dbg("onNoteDownloadOlder: $selection")
                            if(selection==SyncNoteSelection.both) {
                                return false
                            }
                        }
                    }
                    // Uploads regardless of USN values.
                    SyncNoteType.upload -> {
                        upload = true
                    }
                    else -> {}
                }

                if(!hasConflict) {
                    XLog.dbg((if (upload) "upload" else "download") + ": $notePath, ${localInfo.name}")
                    if (upload) {
                        val ncx = uploadNoteToNet(manager, notePath)
                        val ret = ncx!=null
                        if(ret) {
                            cloudResult.setResult(true, 1000)
                        } else {
                            cloudResult.setResult(false, 1005)
                        }
                        return ret
                    }

                    val resP = PanelManager.removeNoteDir(notePath)
                    val ret = downloadNoteFromNet(manager, resP, notePath, SyncNoteType.download)
                    if(ret) {
                        cloudResult.setResult(true, 1000)
                    } else {
                        cloudResult.setResult(false, 1006)
                    }
                    return ret
                }

                XLog.dbg("hasConflict: $notePath, ${localInfo.name}")


                var conflictName = "(Conflict)"

                // keep both: copy the local note as a conflict note, then pull the server version
                try {
                    // The conflict copy and the local note both get a USN above either current
                    // value. Example: localUSN 12, server usn 15, gives 18.
                    var newUSN = Math.max(localUSN, usn)
                    newUSN = newUSN + 3

                    val fileInfo1 = FilePathInfoManager2.getInfoList().getPathInfoFromPath(notePath, PathLocation.note, false)
                    var parentInfo: PathInfo? = null
                    var parent: String? = null
                    if (fileInfo1 != null) {
                        parentInfo = FilePathInfoManager2.getInfoList().getParentInfo(fileInfo1)
                    }
                    parent = if (parentInfo != null) {
                        FilePathInfoManager2.getInfoList().getVirtualPath(parentInfo)
                    } else {
                        FilePathInfoManager2.getParent(notePath, true)
                    }

                    // Copies the local note into the same parent, virtual or on disk, to hold the
                    // local edits.
                    val file = manager.noteFileManager.copyNotes(notePath, parent)
                    if (file != null) {
                        val fileName = File(file).name
                        var dest = File(PanelManager.NOTE_FILE_DIR, fileName).absolutePath
                        if(parentInfo!=null && fileInfo1!=null) {
                            val child = FilePathInfoManager2.getInfoList().getPathInfoFromPath(dest, PathLocation.note, false)
                            if(child!=null) {
                                // Moves the conflict copy to just after its source in the parent's
                                // child order. Example: [a, src, b, copy] becomes [a, src, copy,
                                // b]. Index errors are swallowed, so the order stays as it was.
                                val indexSrc = parentInfo.children.indexOf(fileInfo1.id)
                                val indexDest = parentInfo.children.indexOf(child.id)
                                if(indexSrc>=0 && indexDest>=0) {
                                    try {
                                        parentInfo.children.remove(child.id)
                                        parentInfo.children.add(indexSrc + 1, child.id)
                                    } catch (e: Exception) {}
                                }
                            }
                        }

                        XLog.dbg("syncNote: conflict destPath = $dest")

                        val destInfo = NoteFileUtils.getNoteInfo(dest)

                        if (destInfo == null) throw IllegalStateException("dest path info null")

                        destInfo.usn = newUSN
                        destInfo.lastSyncUSN = newUSN
                        // Prefixes the copy's name so it is told apart from the server version.
                        destInfo.name = conflictName + destInfo.name

                        if (NoteFileUtils.updateNoteInfo(destInfo, dest, manager) && handle != null) {
                            //callback
                            handle.onCreateConflictNote(destInfo.name)
                            Locker.hasConflict.set(true)
                        }

                        // The conflict copy is synced on its own thread and is not awaited.
                        Utils.runInNewThread { syncNoteTask(manager, dest) }

                        localInfo.lastSyncUSN = newUSN
                        localInfo.usn = newUSN

                        manager.updateNoteInfo(localInfo, notePath)
                        val usnPath = NoteFileUtils.getPageFileInfoListPath(notePath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__", false))
                        val usnFile = File(usnPath)
                        val success = usnFile.delete()
                        XLog.dbg("syncNote: delete usnFile $success")
                        // The server version is pulled only when the info update succeeds and the
                        // page-info file under the __res__ path was deleted. Otherwise the local
                        // note keeps its content with the new USN.
                        if (manager.updateNoteInfo(localInfo, notePath) && success) {
                            manager.setBusy(true)
                            // The busy flag is cleared in finally even if the download throws.
                            try {
                                downloadNoteFromNet(manager, PanelManager.removeNoteDir(notePath), notePath, SyncNoteType.download)
                            } finally {
                                manager.setBusy(false)
                            }
                        }
                        return true
                    }
                } catch (exception: Exception) {
                    XLog.error("copy net note(both)", exception)
                    return true
                }
                // Reached when copyNotes returns null, so no conflict copy was made.
                return false
            } finally {
                Locker.unLock(manager, syncLock)
                // Cleanup runs only after a successful sync. The hide item is removed only when
                // both the note file and its __res__ sibling exist.
                if(cloudResult.result && pathInfo != null) {
                    FilePathInfoManager2.removeCloudUpdateItem(pathInfo.id)
                    if(File(notePath).exists() && File(notePath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__", false)).exists()) {
                        FilePathInfoManager2.removeHideItem(pathInfo)
                    }
                }
                // The temporary server copy is removed on every exit.
                val cloudNcc = File(tempPath)
                if(cloudNcc.exists()) {
                    cloudNcc.delete()
                }
                handle?.onSyncEnd(cloudResult.result)
                Locker.unLock(manager, syncLock)
                Locker.removeNote(notePath)
                NoteEventManager.handleNoteSyncEnd(notePath, cloudResult)
                cloudSynchronizing.set(false)
            }
        }
    }
}
