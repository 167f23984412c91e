package com.britefen.note.paint.core

import com.britefen.note.paint.core.PanelManager.Companion.removeNoteDir
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.gson.DocPageIndex
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteNetItems
import com.britefen.note.paint.gson.NotePageInfos
import com.britefen.note.paint.gson.PageFileInfo
import com.britefen.note.paint.gson.PageFileInfoList
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.InfoList
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.notefile.UploadErrorList
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NetLatestNotes
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.Utils.Companion.currentTime
import com.britefen.note.paint.utils.Utils.Companion.gsonToString
import com.britefen.note.paint.utils.Utils.Companion.readFromFile
import com.britefen.note.paint.utils.Utils.Companion.stringToGson
import com.britefen.note.paint.utils.Utils.Companion.writeToFile
import com.britefen.note.paint.utils.XLog
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PluginResult
import com.obtenor.paint.core.PluginResultType

/**
 * Upload side of note sync. All entry points live in the companion object.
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

    companion object {
        private var netSyncManager: NetSyncManager? = null


        /**
         * upload file as full resource
         */
        @Suppress("UNCHECKED_CAST")
        fun uploadNoteToNet(
            manager: PanelManager,
            path: String,
            serverItems: List<NetItem>?,
            syncType: SyncNoteType?
        ): NoteInfo? {
            // Without a sync manager nothing is locked or changed.
            if (getNetSyncManager() == null) {
                return null
            }

            // Another upload of the same path is running, so this call gives up at once.
            if (Locker.contains(path)) {
                XLog.dbg("#$path is uploading")
                return null
            }

            // Only files inside the note directory are uploaded.
            if (!PanelManager.isInNoteDir(path)) {
                XLog.dbg("uploadNoteToNet not a note file: $path")
                return null
            }

            // Both throws happen before the try, so no lock is taken and the caller gets an
            // exception instead of null.
            val localNoteInfo = NoteFileUtils.getNoteInfo(path)
                ?: throw IllegalStateException("upload null note")
            if (localNoteInfo.isCloudFile) {
                throw IllegalStateException("cloud note")
            }
            var uploadResult = false
            var errorList = UploadErrorList()
            try {
                Locker.addNote(path)
                val ns = getNetSyncManager() ?: return null
                val lastUSN = localNoteInfo.lastSyncUSN
                var usn = localNoteInfo.usn
                if (lastUSN > usn) {
                    localNoteInfo.usn = lastUSN
                }
                val result = true

                XLog.dbg("upload note to net: $path")
                XLog.dbg("lastUSN=" + localNoteInfo.lastSyncUSN + ", USN=" + localNoteInfo.usn + ", result=" + result)
                val resDir = localNoteInfo.resWithDir
                val resRelativeDir = PanelManager.removeNoteDir(resDir)
                val usnPath = NoteFileUtils.getPageFileInfoListPath(resDir)
                val usnFile = File(usnPath)
                var hasRes = false
                try {
                    // A failed check is only logged. hasRes then stays false and is used only for
                    // logging.
                    hasRes = ns.existFile(resRelativeDir, serverItems)
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                }
                val pathInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(
                    path,
                    PathLocation.all,
                    false
                )
                // A record marked as deleted in the cloud ends the upload and returns the local
                // info unchanged.
                if (pathInfo != null) {
                    if (pathInfo.cd) {
                        //云端记录已经删除
                        XLog.dbg("cloud deleted: " + pathInfo.path)
                        return localNoteInfo
                    } else {
                        val realPath = FilePathInfoManager2.infoList.getRealFilePath(pathInfo)
                        val rPath = PanelManager.removeAppDir(realPath)
                        XLog.dbg("rPath: $rPath")
                        XLog.dbg("path: " + pathInfo.path)
                        // The stored relative path is realigned with where the file really is. The
                        // change is flagged with chp and lmf and then saved.
                        if (pathInfo.path != rPath) {
                            pathInfo.path = rPath
                            pathInfo.lmf = Utils.currentTime()
                            pathInfo.chp = 1
                            FilePathInfoManager2.saveInFoToFile()
                        }
                    }
                }
                // The note is recorded in the upload error list before any transfer. It is removed
                // only in the finally block on success, so an interrupted upload leaves it listed.
                val error = NoteNetManager2.downloadErrorList()
                if (error != null) {
                    errorList = error
                }
                if (pathInfo != null) {
                    errorList.addUploadNote(pathInfo.id)
                    NoteNetManager2.uploadErrorList(errorList)
                }
                XLog.dbg("has res: $hasRes, ${manager.isDocumentNote}")
                if (manager.isDocumentNote) {
                    val pdfPath = localNoteInfo.pdfPath
                    val pdfFile = File(pdfPath)
                    var updatePageInfos = localNoteInfo.pdfUSN > localNoteInfo.lastSyncPdfUSN
                    if (pdfFile.exists()) {
                        // The PDF is uploaded when the cloud lacks it or the local pdfUSN is
                        // newer. A failed upload aborts with null.
                        val noCloudPdf = !ns.existFile(removeNoteDir(pdfPath))
                        if (noCloudPdf || localNoteInfo.pdfUSN > localNoteInfo.lastSyncPdfUSN) {
                            XLog.dbg("upload pdf: $pdfPath")
                            if (!uploadFile(ns, removeNoteDir(pdfPath), pdfFile)) {
                                XLog.error("upload pdf error")
                                return null
                            }
                            localNoteInfo.lastSyncPdfUSN = localNoteInfo.pdfUSN
                            PanelManager.updateNoteInfo(localNoteInfo, localNoteInfo.notePath, manager)
                            val docPath = DocPageIndex.getDocPageIndexFilePath(localNoteInfo)
                            val docFile = File(docPath)
                            if (docFile.exists()) {
                                uploadFile(ns, removeNoteDir(docPath), docFile)
                            }
                            // The used-volume counter grows only for a PDF new to the cloud, not
                            // for a replaced one.
                            if (noCloudPdf && getNetSyncManager() is ECloudManager) {
                                ECloudManager.volumeUsedSize += (pdfFile.length())
                            }
                        }
                    }
                    val indexPath = DocPageIndex.getDocPageIndexFilePath(localNoteInfo)
                    val indexFile = File(indexPath)
                    val hasCloudIndexFile = ns.existFile(removeNoteDir(indexPath))
                    // The index is uploaded here only when the cloud lacks it. The PDF branch
                    // above also uploads it after a PDF change.
                    if (!hasCloudIndexFile) {
                        if (indexFile.exists()) {
                            ns.uploadFile(PanelManager.removeNoteDir(indexPath), indexFile)
                        }
                    }
                    val infoPath = NotePageInfos.getPageInfosPath(resDir)
                    XLog.dbg("uploadFile infoPath: $infoPath")
                    // Page infos are rebuilt and written when the PDF changed or the local file is
                    // missing. A failed upload aborts with null.
                    if (updatePageInfos || !ns.existFile(removeNoteDir(infoPath))) {
                        val infoFile = File(infoPath)
                        val pageInfos = NotePageInfos.noteToPageInfos(manager, path)
                        if (updatePageInfos || !infoFile.exists()) {
                            NotePageInfos.writePageInfos(resDir, pageInfos)
                        }
                        if (!uploadFile(ns, removeNoteDir(infoPath), File(infoPath))) {
                            return null
                        }
                    }
                }
                XLog.dbg("uploadNoteToNet: coverUsn" + localNoteInfo.coverSN + ", coverLastUsn" + localNoteInfo.lastNetCover)
                // The cover is uploaded only when its SN is ahead and the path is absolute. A
                // failure only logs and leaves lastNetCover behind, so the next sync tries again.
                if (localNoteInfo.coverSN > localNoteInfo.lastNetCover) {
                    val cover = localNoteInfo.noteCover
                    if (cover.startsWith("/")) {
                        val coverFile = File(cover)
                        if (coverFile.exists()) {
                            if (!uploadFile(ns, removeNoteDir(cover), coverFile)) {
                                XLog.error("upload cover file error")
                            } else {
                                localNoteInfo.lastNetCover = localNoteInfo.coverSN
                            }
                        }
                    }
                }
                val catalogPath = localNoteInfo.pdfCatalog
                val catalogFile = File(catalogPath)
                if (catalogFile.exists()) {
                    val hasCloudCatalogFile = ns.existFile(removeNoteDir(catalogPath!!))
                    // The catalog is uploaded when it is absent in the cloud or its USN is ahead.
                    // A failure leaves lastCatalogUSN unchanged.
                    if (!hasCloudCatalogFile || localNoteInfo.catalogUSN > localNoteInfo.lastCatalogUSN) {
                        XLog.dbg("upload catalog: $catalogPath")
                        if (!uploadFile(ns, removeNoteDir(catalogPath), catalogFile)) {
                            XLog.error("upload catalog error")
                        } else {
                            localNoteInfo.lastCatalogUSN = localNoteInfo.catalogUSN
                        }
                    }
                }
                val pageRecyclePath = localNoteInfo.pageRecyclePath
                val pageRecycleFile = File(pageRecyclePath)
                if (pageRecycleFile.exists()) {
                    val hasCloudPageRecycleFile = ns.existFile(removeNoteDir(pageRecyclePath!!))
                    // This follows the same rule as the catalog, using pageRecycleUsn and
                    // pageRecycleLastUsn.
                    if (!hasCloudPageRecycleFile || localNoteInfo.pageRecycleUsn > localNoteInfo.pageRecycleLastUsn) {
                        XLog.dbg("upload page recycle.json")
                        if (uploadFile(ns, removeNoteDir(pageRecyclePath), pageRecycleFile)) {
                            localNoteInfo.pageRecycleLastUsn = localNoteInfo.pageRecycleUsn
                        } else {
                            XLog.error("upload page recycle.json error")
                        }
                    }
                }
                XLog.dbg("usnFile: " + usnFile.exists())
                //upload files of page
                if (usnFile.exists()) {
                    val pageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(usnPath)
                    XLog.dbg("pageFileInfoList: $pageFileInfoList")
                    if (pageFileInfoList != null) {
                        val infos = pageFileInfoList.infos
                        // The current time keeps the temp file name distinct per run.
                        val tmpPath = PanelManager.TEMP_DIR + "/page" + currentTime()
                        val tmpFile = File(tmpPath)
                        val serverHasUsnFile = ns.existFile(removeNoteDir(usnPath!!))
                        if (!serverHasUsnFile) {
                            XLog.dbg("uploadNoteToNet: serverHasUsnFile = false")
                        } else {
                            // A failed download throws. The outer catch turns that into a null
                            // return.
                            val ok = downloadFile(ns, removeNoteDir(usnPath), tmpFile)
                            if (!ok) {
                                throw IllegalStateException("uploadNoteToNet: down usn file failure")
                            }
                        }
                        val serverPageFileInfoList: PageFileInfoList? =
                            NoteFileUtils.readPageFileInfoListFromFile(tmpPath)
                        var hasNoCloudFiles = true
                        // A missing server list aborts the whole upload through the outer catch.
                        if (serverPageFileInfoList == null) {
                            throw IllegalStateException("server PageFileInfoList error")
                        }
                        var i = 0
                        var pageItemsFile: NoteNetItems = NoteNetItems()
                        // list all files under note page directory
                        var pageItems: MutableList<NetItem>? = null
                        val dir = NetLatestNotes.getCloudDir()
                        val cf = dir + "/" + localNoteInfo.id
                        // This is the cached cloud listing for this note id. A read or parse
                        // failure is logged and falls back to an empty NoteNetItems.
                        if (File(cf).exists()) {
                            try {
                                val content = readFromFile(cf)
                                val obj = stringToGson(
                                    content, NoteNetItems()
                                )
                                if (obj != null) {
                                    pageItemsFile = obj
                                }
                            } catch (e: Exception) {
                                XLog.errorCurrent(e)
                            }
                        }
                        XLog.dbg(
                            "NoteNetItems: " + pageItemsFile.usn + ", "
                                    + pageItemsFile.items.size + ", " + hasNoCloudFiles
                        )
                        // The cached listing is reused only when its usn is above 0 and the cloud
                        // is not ECloud. Otherwise the resource directory is listed deep and
                        // replaces the cached items.
                        if (pageItemsFile.usn <= 0 || ECloudManager.isEcloud(getNetSyncManager()?.cloudName)) {
                            pageItems = ns.listItemsDeep(removeNoteDir(resDir))
                            XLog.dbg("after list: " + pageItems!!.size)
                            pageItemsFile.items = pageItems
                        } else {
                            pageItems = pageItemsFile.items
                        }
                        // listItemsDeep may return null, so an empty list is used instead.
                        if (pageItems == null) {
                            pageItems = ArrayList()
                        }
                        var pageCount = 0
                        XLog.dbg("page infos: " + infos.size)
                        for (pageFileInfo in infos) {
                            var serverInfo: PageFileInfo? = null
                            // Pages with usn 0 are neither counted nor uploaded.
                            if (pageFileInfo.usn == 0L) {
                                // serverInfo is not looked up yet, so no server entry is removed here
                                (serverPageFileInfoList.infos as MutableCollection<PageFileInfo?>).remove(serverInfo)
                                continue
                            }
                            serverInfo =
                                findPageFileInfo(serverPageFileInfoList.infos, pageFileInfo.id)
                            pageCount++
                            i++
                            val pagePath = "$resDir/" + pageFileInfo.id + Page.suffix
                            val rPath = removeNoteDir(pagePath)
                            val cloudHasPageFile = ns.existFile(rPath, pageItems)
                            // The cloud already has this page file. The matching server entry is
                            // removed from the list, and the upload is skipped when the server usn
                            // is at least the local one. For example, server 4 and local 4 skips,
                            // while server 3 and local 4 uploads.
                            if (serverInfo != null && cloudHasPageFile || cloudHasPageFile) {
                                (serverPageFileInfoList.infos as MutableCollection<PageFileInfo?>).remove(serverInfo)
                                if (serverInfo != null) {
                                    if (serverInfo.usn >= pageFileInfo.usn) {
                                        continue
                                    }
                                }
                                if (!uploadFile(ns, removeNoteDir(pagePath), File(pagePath))) {
                                    XLog.dbg("update page file failed")
                                    return null
                                }
                                val pageResPath = "$resDir/" + pageFileInfo.id
                                val pageResRelativePath = removeNoteDir(pageResPath)
                                val ok: Boolean = handlePluginOnPageUpload(
                                    getNetSyncManager(),
                                    pageResPath,
                                    pageResRelativePath,
                                    false
                                )
                                if (!ok) {
                                    XLog.dbg("update plugin failed")
                                    return null
                                }
                                if (findNetItem(pageItems, rPath) == null) {
                                    val newItem = NetItem(removeNoteDir(pagePath))
                                    pageItems.add(newItem)
                                }
                                XLog.dbg("upload : $pagePath")
                                // The custom background is uploaded only when a server entry
                                // exists and its customPage differs. The upload result is ignored.
                                if (pageFileInfo.customPage.isNotEmpty() && serverInfo != null) {
                                    if (serverInfo.customPage == null || serverInfo.customPage != pageFileInfo.customPage) {
                                        var customPagePath =
                                            "$resDir/" + pageFileInfo.id + "/" + Page.customBackgroundFileName
                                        val customPageFile = File(customPagePath)
                                        customPagePath = customPageFile.absolutePath
                                        uploadFile(ns, removeNoteDir(customPagePath), customPageFile)
                                    }
                                }
                                val imagePath = "$resDir/" + pageFileInfo.id + "/" + Page.IMAGE_DIR
                                val imageDirPath =
                                    FileUtils.removeLastSeparator(pageFileInfo.id + "/" + Page.IMAGE_DIR)
                                val imageDir = File(imagePath)
                                if (imageDir.exists()) {
                                    // imageItems starts as a copy of every listed item, and each
                                    // local image's item is struck out. If an upload fails, item
                                    // stays null and remove(null) changes nothing. Only leftover
                                    // .png files whose parent ends with this page's image
                                    // directory are deleted.
                                    val imageItems: MutableList<NetItem> = ArrayList(pageItems)
                                    for (f in imageDir.listFiles()) {
                                        val iPath = f.absolutePath
                                        val relative = removeNoteDir(iPath)
                                        var item = findNetItem(pageItems, relative)
                                        XLog.dbg("upload: $item @ $relative")
                                        if (item == null && uploadFile(ns, relative, f)) {
                                            item = NetItem(relative)
                                            pageItems.add(item)
                                        }
                                        (imageItems as MutableCollection<NetItem?>).remove(item)
                                    }
                                    // delete image files on cloud
                                    for (item in imageItems) {
                                        val parentPath = FileUtils.getParentPath(
                                            item.path
                                        )
                                        if (!item.isDirectory && parentPath.endsWith(imageDirPath)
                                            && item.path.endsWith(".png")
                                        ) {
                                            deleteFile(ns, item.path)
                                            // Breaking right after remove() stops the index loop
                                            // before it walks the shifted, shorter list.
                                            for (i in pageItems.indices) {
                                                val ni = pageItems[i]
                                                if (ni.path == item.path) {
                                                    pageItems.remove(ni)
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }

                                //audio directory......
                                val audioPath = "$resDir/" + pageFileInfo.id + "/audio"
                                val audioDir = File(audioPath)
                                if (audioDir.exists()) {
                                    // Audio follows the image pattern. Leftovers that are files
                                    // and pass AudioRecorder.isAudioFile are deleted from the
                                    // cloud and dropped from pageItems.
                                    val audioItems: MutableList<NetItem> = ArrayList(pageItems)
                                    for (f in audioDir.listFiles()) {
                                        val iPath = f.absolutePath
                                        val relative = removeNoteDir(iPath)
                                        var item = findNetItem(pageItems, relative)
                                        XLog.dbg("upload: $item @ $relative")
                                        if (item == null) {
                                            if (uploadFile(ns, relative, f)) {
                                                item = NetItem(relative)
                                                pageItems.add(item)
                                            }
                                        }
                                        (audioItems as MutableCollection<NetItem?>).remove(item)
                                    }
                                    // delete media files on cloud
                                    for (item in audioItems) {
                                        if (!item.isDirectory && AudioRecorder.isAudioFile(
                                                item.path
                                            )
                                        ) {
                                            deleteFile(ns, item.path)
                                            for (i in pageItems.indices) {
                                                val ni = pageItems[i]
                                                if (ni.path == item.path) {
                                                    pageItems.remove(ni)
                                                    break
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                // The cloud lacks this page file, so the page, its plugin data
                                // (forced) and its resource directory are all uploaded.
                                val page: Page = Page.createEmptyPage(manager)
                                page.setPagePath(pagePath)
                                val pageFile = File(pagePath)
                                if (pageFile.exists()) {
                                    if (!page.isLoadedInfo) {
                                        page.loadInfo()
                                    }
                                    XLog.dbg("uploadNoteToNet: page docIndex = ${page.pageInfo.docIndex}, usn = ${page.pageInfo.usn}")
                                    // Document pages with usn below 1 are uploaded only when
                                    // docIndex is exactly 0. A null or nonzero docIndex skips the
                                    // page.
                                    if (page.isDocument && page.pageInfo.usn < 1) {
                                        val docIndex = page.pageInfo.docIndex
                                        // 兼容
                                        if (docIndex == null || docIndex != 0) {
                                            XLog.dbg("origin usn = 0")
                                            continue
                                        }
                                    }
                                    if (!uploadFile(ns, rPath, File(pagePath))) {
                                        XLog.error("upload page file failed")
                                        // The listing cache is written before returning, so files
                                        // already uploaded in this run stay recorded for the next
                                        // one.
                                        try {
                                            writeToFile(
                                                cf, gsonToString(pageItemsFile)
                                            )
                                        } catch (e: Exception) {
                                        }
                                        return null
                                    }
                                    if (findNetItem(pageItems, rPath) == null) {
                                        val newItem = NetItem(removeNoteDir(pagePath))
                                        pageItems.add(newItem)
                                    }
                                    val pageResPath = "$resDir/" + pageFileInfo.id
                                    val pageResRelativePath = removeNoteDir(pageResPath)
                                    val ok: Boolean = handlePluginOnPageUpload(
                                        getNetSyncManager(),
                                        pageResPath,
                                        pageResRelativePath,
                                        true
                                    )
                                    if (!ok) {
                                        XLog.error("handlePluginOnPageUpload failed")
                                        try {
                                            writeToFile(
                                                cf, gsonToString(pageItemsFile)
                                            )
                                        } catch (e: Exception) {
                                        }
                                        return null
                                    }
                                    val pluginDirNamesOfNetStorageDelegate =
                                        PanelPluginManager.pageResDirNamesOfNetStorageDelegate
                                    if (!uploadDir(
                                            manager, ns, File(pageResPath),
                                            pluginDirNamesOfNetStorageDelegate
                                        )
                                    ) {
                                        XLog.error("upload page dir failed")
                                        try {
                                            writeToFile(
                                                cf, gsonToString(pageItemsFile)
                                            )
                                        } catch (e: Exception) {
                                        }
                                        return null
                                    }
                                }
                            }
                        }
                        XLog.dbg("pageCount=$pageCount")
                        // upload bg files
                        val bgPath = "$resDir/bg"
                        val bgDir = File(bgPath)
                        if (bgDir.exists()) {
                            // Background files already listed are skipped. A failed upload is not
                            // added, so it is retried on the next run.
                            for (f in bgDir.listFiles()) {
                                val bgFilePath = f.absolutePath
                                val bgRelativePath = removeNoteDir(bgFilePath)
                                if (ns.existFile(bgRelativePath, pageItems)) continue
                                if (!uploadFile(ns, bgRelativePath, f)) continue
                                val item = NetItem(bgRelativePath)
                                pageItems.add(item)
                            }
                        }
                        try {
                            val tmpInfos = serverPageFileInfoList.infos
                            // delete page files
                            for (pageFileInfo in tmpInfos) {
                                val pagePath = "$resDir/" + pageFileInfo.id + Page.suffix
                                val pageResPath = "$resDir/" + pageFileInfo.id
                                if (!File(pagePath).exists()
                                    && ns.existFile(removeNoteDir(pagePath))
                                ) {
                                    deleteFile(ns, pagePath)
                                    deleteFile(ns, pageResPath)
                                }
                            }
                            if (tmpFile.exists()) {
                                tmpFile.delete()
                            }
                            pageItemsFile.note = localNoteInfo.notePath
                            pageItemsFile.usn = localNoteInfo.usn
                            writeToFile(
                                cf, gsonToString(pageItemsFile)
                            )
                        } catch (e: Exception) {
                            XLog.errorCurrent(e)
                        }
                    }
                }
                // The usn file is uploaded after the pages, and its result is ignored.
                if (usnFile.exists()) {
                    uploadFile(ns, removeNoteDir(usnPath!!), usnFile)
                }
                XLog.dbg("update usn file: " + localNoteInfo.pageIndex + ", " + manager.currentPageIndex)
                localNoteInfo.lastSyncUSN = usn
                localNoteInfo.netDirty = false
                localNoteInfo.synced = true
                // prefer the in-memory note info of an opened or pooled note
                var openNoteInfo: NoteInfo? = null
                // The last matching panel wins. The note pool is consulted only when no panel
                // matches.
                for (panel in PanelManager.openedPanels) {
                    if (File(panel.notePath).absolutePath == File(path).absolutePath) {
                        openNoteInfo = panel.noteInfo
                    }
                }
                if (openNoteInfo == null) {
                    val note = PanelManager.notePool.get(path, false)
                    if (note != null) {
                        openNoteInfo = note.noteInfo
                    }
                }
                if (openNoteInfo != null) {
                    // The sync fields are copied into the in-memory instance, so a later save from
                    // the open or pooled note keeps them instead of older values.
                    openNoteInfo.setUsn(localNoteInfo.usn)
                    openNoteInfo.setLastSyncUSN(usn)
                    openNoteInfo.setNetDirty(false)
                    openNoteInfo.setSynced(true)
                    openNoteInfo.setCatalogUSN(localNoteInfo.catalogUSN)
                    openNoteInfo.setLastCatalogUSN(localNoteInfo.lastCatalogUSN)
                    openNoteInfo.setPdfUSN(localNoteInfo.pdfUSN)
                    openNoteInfo.setLastSyncPdfUSN(localNoteInfo.lastSyncPdfUSN)
                    openNoteInfo.setCoverSN(localNoteInfo.coverSN)
                    openNoteInfo.setLastNetCover(localNoteInfo.lastNetCover)
                    manager.updateNoteInfo(openNoteInfo, openNoteInfo.notePath)
                } else {
                    manager.updateNoteInfo(localNoteInfo, localNoteInfo.notePath)
                }
                XLog.dbg("after set:  " + manager.currentPageIndex)
                val ok = uploadFile(ns, removeNoteDir(path), File(path))
                if (!ok) {
                    return null
                }
                val pathInfoPath = FilePathInfoManager2.getPathInfoFileRelativePath()
                var hasCloud = false
                // Up to 5 attempts are made, and only a thrown exception triggers another try. If
                // all 5 throw, the loop simply ends and uploadResult is still set to true.
                var tryCount = 5
                while (tryCount-- > 0) {
                    hasCloud = ns.existFile(pathInfoPath)
                    XLog.dbg("uploadNoteToNet: hasCloud = $hasCloud")
                    try {
                        var serverInfoList: InfoList? = null
                        if (!hasCloud) {
                            // The path-info file is uploaded first if the cloud has none.
                            uploadFile(ns, pathInfoPath, FilePathInfoManager2.getPathInfoFile())
                        }
                        val localAddInfo = FilePathInfoManager2.getFileInfoFromPath(path)
                        if (localAddInfo != null) {
                            localAddInfo.lUsn = localNoteInfo.lastSyncUSN
                            localAddInfo.usn = localNoteInfo.usn
                            localAddInfo.cd = false
                        }
                        XLog.dbg("uploadNoteToNet: serverInfoList = null " + true + ", " + (lastUSN < usn))
                        // The cloud path info is merged only when the pre-raise usn was ahead of
                        // the last synced USN.
                        if (lastUSN < usn) {
                            NoteNetManager2.mergeCloudPathInfoAndUpload()
                        }
                        break
                    } catch (e: Exception) {
                        XLog.error("uploadNoteToNet", e)
                    }
                }
                uploadResult = true
            } catch (e: Exception) {
                XLog.error("uploadNoteToNet", e)
                return null
            } finally {
                val pathInfo = FilePathInfoManager2.getFileInfoFromPath(path)
                XLog.dbg("upload end: $uploadResult")
                if (pathInfo != null && uploadResult) {
                    errorList.removeUploadNote(pathInfo.id)
                    NoteNetManager2.uploadErrorList(errorList)
                    val list = FilePathInfoManager2.getUploadErrorList()
                    if (list != null) {
                        val errorList = list.errorList
                        errorList?.remove(pathInfo.id)
                    }
                }
                Locker.removeNote(path)
            }
            return localNoteInfo
        }


        // Lets every plugin storage delegate upload its directory under the page resource
        // directory; false if an argument is null or any delegate fails.
        fun handlePluginOnPageUpload(
            syncManager: NetSyncManager?, pageResPath: String?,
            remotePageResPath: String?, force: Boolean = false
        ): Boolean {
            if (pageResPath == null || remotePageResPath == null) {
                return false
            }
            if (syncManager == null) {
                return false
            }
            var success = true
            for (delegate in PanelPluginManager.getPanelNetStorageDelegates()) {
                val dirName = delegate.pageResDirName
                val localPath = "$pageResPath/$dirName"
                val remotePath: String = "$remotePageResPath/$dirName"
                val pluginResult: PluginResult = delegate.onPageUpload(
                    syncManager, localPath, remotePath, force
                )
                if (pluginResult.type == PluginResultType.failed) {
                    success = false
                }
            }
            return success
        }

        /**
         * This is a linear search that returns the first entry with the same id. A null id or list
         * gives null.
         */
        fun findPageFileInfo(infos: List<PageFileInfo>?, id: String?): PageFileInfo? {
            if (id == null || infos == null) {
                return null
            }
            for (info in infos) {
                if (id == info.id) {
                    return info
                }
            }
            return null
        }

        /**
         * This is a linear search that returns the first item with exactly the same path. A null
         * path or list gives null.
         */
        fun findNetItem(items: List<NetItem>?, path: String?): NetItem? {
            if (path == null || items == null) {
                return null
            }
            for (item in items) {
                if (path == item.path) {
                    return item
                }
            }
            return null
        }
    }
}
