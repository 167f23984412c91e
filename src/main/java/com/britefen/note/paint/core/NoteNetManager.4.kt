package com.britefen.note.paint.core

import android.content.Context
import com.britefen.note.paint.gson.PageFileInfo
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PluginResultType

class NoteNetManager {
    companion object {
        private var netSyncManager: NetSyncManager? = null

        private fun handlePluginOnPageDownload(
            syncManager: NetSyncManager?,
            toFile: String?,
            cloudFile: String?,
            readOnly: Boolean = false
        ): Boolean {
            // Any null argument returns false before a delegate is called, so a missing sync
            // manager counts as a failure.
            if (toFile == null || cloudFile == null || syncManager == null) {
                return false
            }
            var ok = true
            // Every delegate runs even after an earlier one fails. The result is false if any of
            // them reported failed.
            for (delegate in PanelPluginManager.panelNetStorageDelegates) {
                val dir = delegate.getPageResDirName()
                // Each delegate gets a subfolder named by getPageResDirName. For example, toFile
                // "notes/p1" and dir "res" give local "notes/p1/res", and the remote side is built
                // the same way from cloudFile.
                val toDir = toFile + "/" + dir
                val remoteDir = cloudFile + "/" + dir
                val res = delegate.onPageDownload(syncManager, toDir, remoteDir, readOnly)
                if (res.type == PluginResultType.failed) {
                    ok = false
                }
            }
            return ok
        }

        private fun downloadPageFiles(
            syncManager: NetSyncManager,
            pagePath: String,
            pageInfo: PageFileInfo,
            pagesResFile: String, serverItems: List<NetItem>
        ): Boolean {
            // 同步图片和音频，dir 等等

            // 1.同步page文件
            val pageFile = File(pagePath)
            // The page file comes first. If it fails, the method stops before any resource of the
            // page is fetched.
            if (!downloadFile(
                    syncManager, PanelManager.removeNoteDir(pagePath),
                    pageFile
                )
            ) {
                return false
            }

            // 2.同步各种文件夹
            val pageIdFile = pagesResFile + "/" + pageInfo.id
            // The plugin result is ignored here, so a plugin failure does not fail the page
            // download.
            handlePluginOnPageDownload(
                syncManager,
                pageIdFile,
                PanelManager.removeNoteDir(pageIdFile)
            )
            // 2.2 同步自定义背景页
            XLog.dbg("custom: " + pageInfo.customPage)
            if (pageInfo.customPage.length != 0) {
                var bgFile = pagesResFile + "/" + pageInfo.id + "/" + Page.customBackgroundFileName
                val file = File(bgFile)
                var oldBgId = ""
                // Reading the stored background id needs an opened panel to build a page. With no
                // panel open, oldBgId stays empty and can never equal the non-empty customPage, so
                // the file is fetched again.
                if (file.exists() && !PanelManager.openedPanels.isEmpty()) {
                    val oldPage = Page.createEmptyPage(PanelManager.openedPanels[0])
                    oldPage.loadInfo(bgFile)
                    oldBgId = oldPage.pageInfo.id
                }
                // The background is downloaded only when it is missing locally or its stored id
                // differs from pageInfo.customPage.
                if (!file.exists() || pageInfo.customPage != oldBgId) {
                    val bgF = File(bgFile)
                    bgFile = bgF.absolutePath
                    if (!downloadFile(
                            syncManager,
                            PanelManager.removeNoteDir(
                                bgFile
                            ), bgF
                        )
                    ) {
                        return false
                    }
                }
            }
            val screenBgFile = pagesResFile + "/bg"
            val serverScreenBgItems = syncManager.listItemsDeep(
                PanelManager.removeNoteDir(screenBgFile)
            )
            // Screen backgrounds that already exist locally are never downloaded again. A failed
            // download here does not fail the page.
            for (item in serverScreenBgItems) {
                val bgFile = screenBgFile + "/" + item.name
                // 如果文件已经存在，就不下了
                val file = File(bgFile)
                if (!file.exists() && !downloadFile(
                        syncManager, PanelManager.removeNoteDir(bgFile), file
                    )
                ) {
                    // 这里忽略错误
                }
            }
            // 2.3 同步 images、audio
            val pageImagesDir = pagesResFile + "/" + pageInfo.id + "/" + Page.IMAGE_DIR
            val pageImagesF = File(pageImagesDir)
            val netPageImagesDir = PanelManager.removeNoteDir(pageImagesDir)
            val needDeleteImages = ArrayList<String?>()
            if (pageImagesF.exists() || syncManager.existFile(netPageImagesDir)) {
                val serverPageImageItems = syncManager.listItemsFromNet(netPageImagesDir)
                val listFiles = pageImagesF.listFiles()
                // A non-null listing means the local folder exists, so it is reconciled with the
                // server. Null means there is no local folder, and every server item is
                // downloaded.
                if (listFiles != null) {
                    // 检查本地文件列表
                    for (imageFile in listFiles) {
                        val file = imageFile.absolutePath
                        val filePath = PanelManager.removeNoteDir(file)
                        val netItem = findNetItem(serverPageImageItems, filePath)
                        // Local files the server lacks are uploaded. The upload result is not
                        // checked.
                        if (netItem == null) {
                            // 上传
                            uploadFile(syncManager, filePath, imageFile)
                        }
                        // Matched items are removed from the server list so the final loop does
                        // not download them again.
                        if (netItem != null) {
                            serverPageImageItems.remove(netItem)
                        }
                    }
                } else {
                    for (item in serverPageImageItems) {
                        if (!downloadFile(
                                syncManager, item.path,
                                File(pageImagesDir + "/" + FileUtils.getFileName(item.path))
                            )
                        ) {
                            return false
                        }
                    }
                    // Everything was just downloaded, so the list is emptied to skip the final
                    // download loop.
                    serverPageImageItems.clear()
                }

                // 按照server records标记删除
                val recordsFile = Page.getRecordsImagesFile(pagesResFile)
                val recordsF = File(recordsFile)
                // Each line of the records file is a remote path. Server items named there are
                // dropped from the download list and collected into needDeleteImages. A read or
                // parse error is swallowed and leaves the list unchanged.
                if (recordsF.exists()) {
                    try {
                        val str = Utils.readFromFile(recordsFile)
                        // Lines may end in "\n" or "\r\n", and trailing empty entries are dropped.
                        // For example, "a\r\nb\n" gives ["a", "b"].
                        val ss = str.split("\\r?\\n".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        // 查找net中同名文件
                        for (s in ss) {
                            val filePath = s
                            val netItem = findNetItem(serverPageImageItems, filePath)
                            if (netItem != null) {
                                needDeleteImages.add(s)
                                serverPageImageItems.remove(netItem)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                // The server items that remain are missing locally. The first failed download
                // aborts the page.
                for (item in serverPageImageItems) {
                    if (!downloadFile(
                            syncManager, item.path,
                            File(pageImagesDir + "/" + FileUtils.getFileName(item.path))
                        )
                    ) {
                        return false
                    }
                }
            }
            val pageAudiosDir = pagesResFile + "/" + pageInfo.id + "/audio"
            val pageAudiosFile = File(pageAudiosDir)
            val netPageAudiosDir = PanelManager.removeNoteDir(pageAudiosDir)
            val needDeleteAudios = ArrayList<String?>()
            if (pageAudiosFile.exists() || syncManager.existFile(netPageAudiosDir)) {
                val serverPageAudioItems = syncManager.listItemsFromNet(netPageAudiosDir)
                val listFiles = pageAudiosFile.listFiles()
                // Audio follows the same reconcile, records and download steps as images.
                if (listFiles != null) {
                    for (audioFile in listFiles) {
                        val file = audioFile.absolutePath
                        val filePath = PanelManager.removeNoteDir(file)
                        val netItem = findNetItem(serverPageAudioItems, filePath)
                        if (netItem == null) {
                            uploadFile(syncManager, filePath, audioFile)
                        }
                        if (netItem != null) {
                            serverPageAudioItems.remove(netItem)
                        }
                    }
                } else {
                    for (item in serverPageAudioItems) {
                        if (!downloadFile(
                                syncManager, item.path,
                                File(pageAudiosDir + "/" + FileUtils.getFileName(item.path))
                            )
                        ) {
                            return false
                        }
                    }
                    serverPageAudioItems.clear()
                }


                val recordsFile = Page.getRecordsAudiosFile(pagesResFile)
                val recordsF = File(recordsFile)
                if (recordsF.exists()) {
                    try {
                        val str = Utils.readFromFile(recordsFile)
                        val ss = str.split("\\r?\\n".toRegex())
                            .dropLastWhile { it.isEmpty() }
                            .toTypedArray()
                        // 查找net中同名文件
                        for (s in ss) {
                            val filePath = s
                            val netItem = findNetItem(serverPageAudioItems, filePath)
                            if (netItem != null) {
                                needDeleteAudios.add(s)
                                serverPageAudioItems.remove(netItem)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                for (item in serverPageAudioItems) {
                    if (!downloadFile(
                            syncManager, item.path,
                            File(pageAudiosDir + "/" + FileUtils.getFileName(item.path))
                        )
                    ) {
                        return false
                    }
                }
            }
            return true
        }

        var lastSyncTime: Long = 0
        var cloudSynchronizing = AtomicBoolean(false)
        var updatingAll = AtomicBoolean(false)

        fun isCloudSynchronizing(): Boolean {
            return cloudSynchronizing.get()
        }

        /**
         * checkCloudNote 是否正在进行，不支持重进
         */
        var cloudOneSynchronizing = AtomicBoolean(false)

        /**
         * 快速下载note文件看一下cloud有没有更改，当前只查看USN
         */
        fun checkCloudNote(
            manager: PanelManager, handle: SyncNoteCheckHandle?,
            notePath: String
        ): Boolean {
            // Without a sync manager this returns false before the busy flag is touched.
            val syncManager = getNetSyncManager() ?: return false
            if (PanelManager.isInNoteDir(notePath) && handle != null) {
                // Not reentrant. This throw happens before the try block, so the finally block
                // does not run for it: onEnd is not called and the flag is left as it was.
                if (cloudOneSynchronizing.get()) {
                    throw IllegalStateException("checkCloudNote synchronizing")
                }
                // The current time makes the temp file name distinct between calls.
                val noteTemp = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime()
                var ok = true
                // Every exit inside this try, including early returns and the thrown download
                // error, passes through the finally block.
                try {
                    cloudOneSynchronizing.set(true)
                    var cloudHas = false
                    val context: Context = manager.context
                    if (Utils.isNetworkConnected(context) && syncManager.isConnected(
                            context
                        )
                    ) {
                        val netNoteFile = PanelManager.removeNoteDir(notePath)
                        // 首先检查服务器上是否存在notePath
                        cloudHas = syncManager.existFile(netNoteFile)
                        val notePathF = File(notePath)
                        if (cloudHas) {
                            // The cloud has the note but there is no local copy, so there is
                            // nothing to compare.
                            if (!notePathF.exists()) {
                                // 不用更新了直接。。。。。。。。
                                return false
                            }

                            // 下载note到临时文件
                            val tempF = File(noteTemp)
                            if (!downloadFile(
                                    syncManager, netNoteFile,
                                    tempF
                                )
                            ) {
                                throw IllegalStateException("down note file error")
                            } else {
                                // 读取server note的lastusn
                                val serverNoteInfo = NoteFileUtils.getNoteInfo(noteTemp)
                                // If either note's info cannot be read, the method returns false
                                // without asking.
                                if (serverNoteInfo == null) {
                                    return false
                                }
                                val serverLastUSN = serverNoteInfo.lastSyncUSN
                                val serverUSN = serverNoteInfo.usn

                                // 读取本地note的lastusn
                                val localNoteInfo = NoteFileUtils.getNoteInfo(notePath)
                                if (localNoteInfo == null) {
                                    return false
                                }
                                val localLastUSN = localNoteInfo.lastSyncUSN
                                val localUSN = localNoteInfo.usn
                                XLog.dbg(
                                    "checkCloudNote local: " + localLastUSN + ", " +
                                            localUSN + ", server: " + serverLastUSN + ", " + serverUSN
                                )

                                var selection = SyncNoteCheckSelection.nothing
                                // The handle is asked only when the server's lastSyncUSN is ahead.
                                // For example, local 5 and server 7 asks; local 7 and server 7
                                // does not.
                                if (localLastUSN < serverLastUSN) {
                                    // 询问要不要下载
                                    selection = handle.hasUpdate(notePath)
                                }
                                // Any choice other than update, including keepAndDeleteCloud,
                                // returns true without syncing.
                                if (selection != SyncNoteCheckSelection.update) {
                                    return ok
                                }
                                // 使用服务器的版本
                                manager.setBusy(true)
                                ok = syncNote(manager, null, notePath, SyncNoteType.download)
                                manager.setBusy(false)
                                return ok
                            }
                        } else {
                            return false
                        }
                    }
                } finally {
                    // The temp copy is removed, onEnd is always reported and the flag is released,
                    // whatever the outcome.
                    val f = File(noteTemp)
                    if (f.exists()) {
                        f.delete()
                    }
                    handle.onEnd(notePath)
                    cloudOneSynchronizing.set(false)
                }
            }
            // Also reached when the network or sync manager is not connected, after the finally
            // block has run.
            return false
        }

        /**
         * 检查notePath是否已经存在于云端，存在则比对usn，返回是否可以上传notePath
         */
        fun canAutoUpload(manager: PanelManager, syncManager: NetSyncManager, notePath: String): Boolean {
            // Notes outside the note folder are never uploaded automatically.
            if (!PanelManager.isInNoteDir(notePath)) {
                return false
            }
            val noteTemp = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime()
            var ok = true
            try {
                var cloudHas = false
                val context: Context = manager.context
                if (Utils.isNetworkConnected(context) && syncManager.isConnected(
                        context
                    )
                ) {
                    val netNoteFile = PanelManager.removeNoteDir(notePath)
                    // 首先检查服务器上是否存在notePath
                    val items = syncManager.items
                    // 首先在item中找，找不到，再查远程
                    if (items != null) {
                        // The cached server item list is checked first. existFile is called only
                        // when that list has no match.
                        for (item in items) {
                            if (item.name == netNoteFile) {
                                cloudHas = true
                                break
                            }
                        }
                    }
                    if (!cloudHas) {
                        cloudHas = syncManager.existFile(netNoteFile)
                    }
                    XLog.dbg("check cloudHas: $cloudHas")
                    val notePathF = File(notePath)
                    // A note absent from the cloud may be uploaded as long as the local file
                    // exists.
                    if (!cloudHas) {
                        if (!notePathF.exists()) {
                            XLog.dbg("cloud $notePath not exist, local not exist")
                            return false
                        }
                        return true
                    } else {
                        // 下载note到临时文件
                        val tempF = File(noteTemp)
                        // A failed download throws, and the catch below turns that into false.
                        if (!downloadFile(
                                syncManager, netNoteFile,
                                tempF
                            )
                        ) {
                            throw IllegalStateException("down note file error")
                        } else {
                            // 读取server note的lastusn
                            val serverNoteInfo = NoteFileUtils.getNoteInfo(noteTemp)
                            // Unreadable server info does not block the upload.
                            if (serverNoteInfo == null) {
                                return true
                            }

                            // 读取本地note的lastusn
                            val localNoteInfo = NoteFileUtils.getNoteInfo(notePath)
                            XLog.dbg(
                                "check cloud: " + localNoteInfo!!.lastSyncUSN +
                                        ", " + serverNoteInfo.usn
                            )
                            // Upload is allowed only if the local last synced USN has reached the
                            // server's current usn. For example, local 7 against server 7 gives
                            // true; against server 8 it gives false. A null local info throws,
                            // which the catch turns into false.
                            return localNoteInfo.lastSyncUSN >= serverNoteInfo.usn
                        }
                    }
                }
                // This is reached only when there is no network or the sync manager is not
                // connected.
                ok = false
            } catch (e: Exception) {
                return false
            }
            return ok
        }

        fun netCreateDir(manager: PanelManager, path: String) {
            // The merge and upload run off the calling thread.
            Utils.runInNewThread {
                val syncManager = getNetSyncManager()
                if (syncManager != null && syncManager.isConnected(manager.context)) {
                    NoteNetManager2.mergeCloudPathInfoAndUpload()
                }
            }
        }

        fun netUpdateNoteName(manager: PanelManager, path: String, newName: String?) {
            if (!PanelManager.isInNoteDir(path)) {
                return
            }
            // Unlike netCreateDir, this merge runs on the calling thread.
            if (getNetSyncManager() != null && getNetSyncManager()!!.isConnected(manager.context)) {
                NoteNetManager2.mergeCloudPathInfoAndUpload()
            }
        }
    }

    interface SyncNoteCheckHandle {
        /**
         * 云端有更新时询问如何处理
         * @param path
         * @return  处理方式
         */
        fun hasUpdate(path: String?): SyncNoteCheckSelection
        fun onEnd(path: String?)
    }

    //选择使用本地或者云端的情况
    enum class SyncNoteCheckSelection {
        /**
         * In checkCloudNote, this is the only value that triggers a download.
         */
        update,  // 返回这个就是use cloud
        keepAndDeleteCloud,  // 使用本地并且删除云端
        nothing
    }

    enum class SyncNoteType {
        auto,
        upload,
        download,
        pure,
        uploadOrNote,
        downloadForce
    }
}
