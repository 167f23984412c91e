package com.britefen.note.paint.core

import com.britefen.note.paint.core.pdf.PdfDocument
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.DocPageIndex
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NotePageInfos
import com.britefen.note.paint.gson.PdfCatalog
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.obtenor.paint.core.PanelPluginManager

class NoteNetManager {
    /**
     * Only download, upload and auto change what the page loop does; every other value is handled
     * as download.
     */
    enum class SyncNoteType {
        auto, upload, download, pure, uploadOrNote, downloadForce
    }

    companion object {
        private var netSyncManager: NetSyncManager? = null

        /**
         * @param syncType  auto为自动，upload为上传，download为下载，其他类型按下载处理
         */
        fun downloadNoteFromNet(manager: PanelManager, netRelativePath: String, localPath: String, syncType: SyncNoteType?): Boolean {
            if (getNetSyncManager() == null) {
                XLog.dbg("download note netSyncManager = null")
                return false
            }

            // Only one sync per local note at a time; a second caller gets false. This return is
            // outside the try, so it never releases the lock held by the other caller.
            if (Locker.contains(localPath)) {
                return false
            }

            try {
                Locker.addNote(localPath)
                var syncManager = getNetSyncManager() ?: return false
                val tempSyncStart = isCloudSynchronizing()
                if (!tempSyncStart) {
                    NoteEventManager.handleCloudSyncStart(manager)
                }

                var needReLoadPage = false
                var localFile = File(localPath)
                // Time-stamped temp paths: n1 receives the downloaded note, and n2 holds the
                // current note while it is being replaced.
                val newTempPath = PanelManager.TEMP_DIR + "/n1" + Utils.currentTime()
                val oldTempPath = PanelManager.TEMP_DIR + "/n2" + Utils.currentTime()
                val newFile = File(newTempPath)
                val oldTempFile = File(oldTempPath)
                newFile.parentFile?.mkdirs()

                var info: NoteInfo? = null

                var items = syncManager.items
                // A deep listing is fetched only for non-ecloud managers that have no cached
                // items. It lets existFile answer from the listing.
                if (items == null && !ECloudManager.isEcloud(syncManager)) {
                    items = syncManager.listNotesDeep("/")
                }
                //获取文件信息

                if (PanelManager.isNoteFile(localFile)) {
                    info = manager.getNoteInfo(localPath)
                    if (info != null) { //配置文件存在
                        val resDir = info.resWithDir
                        // The note's page data must exist on the cloud, found either in the
                        // listing or by a direct query. Otherwise the sync stops with false.
                        if (syncManager.existFile(PanelManager.removeNoteDir(resDir), (items)) || syncManager.existFile(PanelManager.removeNoteDir(resDir))) { //网盘页数据存在
                        } else {
                            XLog.dbg("cloud is not complete")
                            return false
                        }
                    } else { //配置文件不存在 需要下载下来
                        // With no local config, the note file is downloaded to a temp path and
                        // then moved over the local path.
                        if (!syncManager.downloadFile(PanelManager.removeNoteDir(localPath), newFile)) {
                            XLog.dbg("download note ncc info = null")
                            return false
                        }
                        localFile.delete()
                        FileUtils.checkAndCreateParent(localFile)
                        newFile.renameTo(localFile)
                        info = manager.getNoteInfo(localPath)
                        localFile = File(localPath)
                    }
                }

                // Files that are not notes end here with success, before anything else is fetched.
                if (!PanelManager.isNoteFile(localFile)) {
                    return true
                }

                var document: NoteDocument? = null
                if (info == null) {
                    XLog.dbg("download note info = null: " + syncManager.existFile(PanelManager.removeNoteDir(localPath)))
                    return false
                }

                // The note is marked synced and clean before any pages are pulled.
                info.netDirty = false
                info.synced = true
                manager.updateNoteInfo(info, localPath)

                val isDocument = manager.isDocumentNote
                // Usns are captured from the local info before the note file is swapped at the
                // end. They are compared against the info re-read from the downloaded file.
                var oldPdfUSN = info.pdfUSN
                val oldCatalogUSN = info.catalogUSN
                val oldPageRecycleUsn = info.pageRecycleUsn
                val oldCoverUsn = info.coverSN
                var pageInfos: NotePageInfos? = null
                var needReDraw = false

                val resDir = info.resWithDir
                val localUsnFilePath = NoteFileUtils.getPageFileInfoListPath(resDir)
                val localUsnFile = File(localUsnFilePath)

                var hasUsn = false
                if (localUsnFile.exists()) { //增量同步
                    val localPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(localUsnFilePath)
                    if (localPageFileInfoList != null) {
                        hasUsn = true
                        val localItems = localPageFileInfoList.infos
                        val localServerTempFilePath = PanelManager.TEMP_DIR + "/page" + Utils.currentTime()
                        val localServerTempFile = File(localServerTempFilePath)
                        // The server copy of the usn list goes to a temp file. A failed download
                        // or parse throws rather than returning false.
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localUsnFilePath!!), localServerTempFile)) { //下载失败
                            throw IllegalStateException("down usn file failure")
                        }

                        val serverPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(localServerTempFilePath)
                                ?: throw IllegalStateException("server PageFileInfoList error")
                        XLog.dbg("### :${serverPageFileInfoList.infos.size}")
                        for (item in localItems) {
                            val localPagePath = resDir + "/" + item.id + Page.suffix
                            val localPageFile = File(localPagePath)

                            val info2 = findPageFileInfo(serverPageFileInfoList.infos, item.id)
                            // An id missing on the server is taken as a page added locally. Its
                            // ncp and resource folder are uploaded; if the local file is also
                            // gone, the page is skipped.
                            if (info2 == null) { //服务器端不存在id的页面文件，疑似本地新增
                                if (localPageFile.exists()) { //是本地新增,上传该文件到服务器
                                    uploadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile) //上传ncp

                                    val localPageResPath = resDir + "/" + item.id
                                    //上传页资源
                                    handlePluginOnPageUpload(getNetSyncManager(), localPageResPath, PanelManager.removeNoteDir(localPageResPath), true)
                                    uploadDir(manager, syncManager, File(localPageResPath), PanelPluginManager.getPageResDirNamesOfNetStorageDelegate())
                                } else { //服务器和本地都不存在 极端情况就不处理，继续下一个
                                }
                            } else { //服务器端存在id对应的页面文件
                                //服务器端image usn一致性检测
                                val localPageImgPath = resDir + "/" + item.id + "/" + Page.IMAGE_DIR
                                var localPageImgDir = File(localPageImgPath)
                                val localPageImageMissingFile = File(localPageImgPath + "/" + Image.missingFile)
                                val localPageImageMissingFile_exists = localPageImageMissingFile.exists()
                                XLog.dbg("downloadNoteFromNet: missingFile = $localPageImageMissingFile_exists")
                                // Kotlin's && binds tighter than ||, so the image check runs when
                                // the missing-file marker exists, or when the usns match and the
                                // image folder exists.
                                if (localPageImageMissingFile_exists || info2.usn == item.usn && localPageImgDir.exists()) { //如果页面文件夹存在的话，进行进一步检测
                                    val files = FileUtils.listFiles(localPageImgDir)
                                    // The marker file or an empty image folder means images are
                                    // missing. The page file is fetched first if absent, then the
                                    // image folder. The marker is deleted only after both succeed.
                                    if (localPageImageMissingFile_exists || files == null || files.size == 0) { //本地文件夹有图片缺失
                                        if (!localPageFile.exists()) { //确保ncp文件存在
                                            if (!downloadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile)) {
                                                XLog.error("download page failed")
                                                return false
                                            }
                                        }
                                        if (!downloadDir(syncManager, PanelManager.removeNoteDir(localPageImgPath), localPageImgDir, PanelPluginManager.getPageResDirNamesOfNetStorageDelegate())) { //下载缺失图片
                                            XLog.error("download image dir failed")
                                            return false
                                        }
                                        needReDraw = true
                                        localPageImageMissingFile.delete()
                                    }
                                }
                                //服务器上的网页文件usn和本地usn不一致,说明服务器端比较新,需要下载网页文件
                                //或者本地page文件不存在,需要下载覆盖下来
                                XLog.dbg("downloadNoteFromNet: page server usn = ${info2.usn}, pageFileInfo.usn = ${item.usn}, ${localPageFile.name}")

                                // The page is up to date when the server usn is not newer and the
                                // local file exists. Everything below runs only for a newer server
                                // page or a missing local one.
                                if (info2.usn <= item.usn && localPageFile.exists()) { //本地usn和服务器的usn一致，并且本地文件存在，继续下一个
                                    XLog.dbg("downloadNoteFromNet: continue")
                                    continue
                                }

                                var localUpload = false
                                // Only download, upload and auto change the direction. Every other
                                // type, including null, leaves localUpload false and downloads, as
                                // the doc comment above states. For auto, a server usn ≤ local usn
                                // can only reach this point when the local page file is missing,
                                // so the upload branch just logs it.
                                when (syncType) {
                                    SyncNoteType.download -> {
                                        localUpload = false
                                    }
                                    SyncNoteType.upload -> {
                                        localUpload = true
                                    }
                                    SyncNoteType.auto -> {
                                        localUpload = info2.usn <= item.usn
                                    }
                                    else -> {
                                    }
                                }

                                if (!localUpload) {
                                    XLog.dbg("down usn: ${info2.usn}")
                                    // A server usn of 0 or 1 with no local page file is treated as
                                    // invalid data. Instead of downloading, a blank document page
                                    // is built over pdf page di and named di + 1 (di 0 gives "1").
                                    // Any failure here is swallowed and the page is left out.
                                    if ((info2.usn == 1L || info2.usn == 0L) && !localPageFile.exists()) {// 非法数据
                                        try {
                                            val pdfBackgroundColor = -1
                                            val page = Page.createEmptyPage(manager)
                                            page.info.type = NoteInfo.PageType.document

                                            var ok = false
                                            pageInfos?.let {info ->
                                                val pInfo = info.findPageInfo(item.id)
                                                if (pInfo != null) {
                                                    ok = true
                                                    page.pageInfo = pInfo
                                                }
                                            }

                                            if (!ok) {
                                                page.info.backgroundGridMovable = true
                                                page.info.docIndex = info2.di
                                                page.pageBackgroundColor = pdfBackgroundColor
                                                page.info.backgroundMode = BackgroundType.empty.ordinal
                                                page.info.width = 0f
                                                page.info.height = 0f
                                                page.name = "${info2.di + 1}"

                                                // The pdf is opened at most once per call and reused
                                                // for every blank page.
                                                if (document == null) {
                                                    document = NoteDocument.openDocument(File(info.pdfPath), info.pdfPassword)
                                                }

                                                page.info.width = manager.pdfHelp.getSuitPdfPageWidth(document, info2.di, page)
                                                page.info.height = manager.pdfHelp.getSuitPdfPageHeight(document, info2.di, page)
                                            }

                                            page.pagePath = localPagePath
                                            val output: NoteOutput = NoteOutPutStream(localPagePath)
                                            page.writeContent(output)
                                            XLog.dbg("write to " + info2.di + " : " + localPagePath)
                                            output.flush()
                                            output.close()
                                        } catch (ignore: Exception) {
                                        }
                                    } else {
                                        //服务器端上最新版本或者该页本地缺失，需要下载页面文件
                                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile)) {
                                            XLog.error("download page2 failed")
                                            // For usn 0 or 1, a failed download skips the page
                                            // instead of failing the whole sync.
                                            if (info2.usn == 1L || info2.usn == 0L)
                                                continue
                                            return false
                                        }

                                        //下载页面内容文件
                                        if (!downloadPageFiles(syncManager, localPagePath, info2, resDir, items)) {
                                            return false
                                        }
                                        needReLoadPage = true
                                    }
                                } else {
                                    //本地版本新,需要上传
                                    if (localPageFile.exists()) {
                                        //上传ncp
                                        uploadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile)

                                        val localPageResPath = resDir + "/" + item.id
                                        //上传页资源
                                        handlePluginOnPageUpload(getNetSyncManager(), localPageResPath, PanelManager.removeNoteDir(localPageResPath))
                                        uploadDir(manager, syncManager, File(localPageResPath), PanelPluginManager.getPageResDirNamesOfNetStorageDelegate())
                                    } else {
                                        XLog.dbg("downloadNoteFromNet: pageFile not exists, $localPagePath")
                                    }
                                }
                            }
                        }

                        // Server pages with no local ncp are fetched when the server has them.
                        // Failures here are ignored.
                        for (item in serverPageFileInfoList.infos) {
                            val serverPageFilePath = resDir + "/" + item.id + Page.suffix
                            val serverPageFile = File(serverPageFilePath)
                            val localPageResPath = resDir + "/" + item.id

                            if (!serverPageFile.exists() && syncManager.existFile(PanelManager.removeNoteDir(serverPageFilePath))) {
                                //下载页面内容文件
                                downloadPageFiles(syncManager, serverPageFilePath, item, resDir, items)
                            }
                        }

                        // A redraw only matters when this note is the one shown.
                        if (needReDraw && manager.notePath == localPath) {
                            manager.reDraw()
                        }
                    } else { //本地文件解析失败，老版本文件
                        hasUsn = false
                    }
                } else { //需要下载服务器上的文件夹
                    hasUsn = false
                }

                // For document notes on the incremental path, the pdf is test-opened. A missing,
                // empty or unreadable pdf is downloaded again together with its doc page index.
                if (isDocument && hasUsn) {
                    val pdfPath = info.pdfPath
                    val localPdfFile = File(pdfPath)
                    var localPdfError = false
                    try {
                        PdfDocument.newDocument(pdfPath, info.pdfPassword, 10)
                    } catch (e: Exception) {
                        localPdfError = true
                    }
                    if (!localPdfFile.exists() || localPdfFile.length() == 0L || localPdfError) {
                        XLog.dbg("download pdf: $pdfPath")
                        downloadFile(syncManager, PanelManager.removeNoteDir(pdfPath), localPdfFile)
                        needReLoadPage = true
                        // The pdf was just re-fetched, so -1 keeps the later range check from
                        // downloading it again. -1 is never in 0 until pdfUSN, while an old usn of
                        // 3 against a server usn of 5 would be.
                        oldPdfUSN = -1

                        val pdfDcoPath = DocPageIndex.getDocPageIndexFilePath(info)
                        downloadFile(syncManager, PanelManager.removeNoteDir(pdfDcoPath), File(pdfDcoPath))
                    }
                    //download pageInfos.json
                    val localPageInfoPath = NotePageInfos.getPageInfosPath(resDir)
                    val localPageInfoFile = File(localPageInfoPath)
                    // pageInfos.json is fetched only when it is absent locally and present on the
                    // server. It is loaded afterwards whichever way it got there.
                    if (!localPageInfoFile.exists()) {
                        val pageInfoFilePath = PanelManager.removeNoteDir(localPageInfoPath)
                        if (syncManager.existFile(pageInfoFilePath)) {
                            if (!downloadFile(syncManager, pageInfoFilePath, localPageInfoFile)) {
                                XLog.error("download pageInfos failed")
                                return false
                            }
                        }
                    }
                    val localPageInfoFile2 = File(localPageInfoPath)
                    if (localPageInfoFile2.exists()) {
                        pageInfos = NotePageInfos.loadPageInfos(resDir)
                    }
                }

                // With no usable usn list, the whole resource folder is downloaded and the content
                // is always reloaded.
                if (!hasUsn) { //老版本文件 直接下载功能所有文件
                    downloadDir(syncManager, PanelManager.removeNoteDir(resDir), File(resDir), null)
                    XLog.dbg("download has not usn: " + (pageInfos == null))
                    needReLoadPage = true
                    oldPdfUSN = -1
                    if (isDocument) {
                        val serverPageFileInfoListPath = PanelManager.TEMP_DIR + "/page" + Utils.currentTime()
                        val serverPageFileInfoListTempFile = File(serverPageFileInfoListPath)
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localUsnFilePath!!), serverPageFileInfoListTempFile)) {
                            XLog.error("download usn failed")
                            return false
                        }
                        val serverPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(serverPageFileInfoListPath)

                        val docPageIndexFilePath = DocPageIndex.getDocPageIndexFilePath(info)
                        val docPageIndexFile = File(docPageIndexFilePath)
                        if (serverPageFileInfoList != null) {
                            // Without a local doc page index, pages with server usn 0 or 1 and no
                            // local file are built as blank document pages over pdf page di.
                            if (!docPageIndexFile.exists()) {
                                var i = 0;
                                for (serverPageFileInfo in serverPageFileInfoList.infos) {
                                    XLog.dbg("## $i, ${serverPageFileInfo.usn}")
                                    i++
                                    if (serverPageFileInfo.usn != 0L && serverPageFileInfo.usn != 1L) continue
                                    val pagePath = resDir + "/" + serverPageFileInfo.id + Page.suffix
                                    val pageFile = File(pagePath)
                                    XLog.dbg("### ${pagePath}, " + pageFile.exists())
                                    if (!pageFile.exists()) { //本地缺失，创建空白文档页
                                        try {
                                            val pdfBackgroundColor = -1
                                            val page = Page.createEmptyPage(manager)

                                            var ok = false
                                            pageInfos?.let {info ->
                                                val pInfo = info.findPageInfo(serverPageFileInfo.id)
                                                XLog.dbg("find pInfo: " + (pInfo != null))
                                                if (pInfo != null) {
                                                    ok = true
                                                    page.pageInfo = pInfo
                                                    XLog.dbg("info: " + pInfo.type + ", " + pInfo.docIndex)
                                                }
                                            }

                                            if (!ok) {
                                                page.info.type = NoteInfo.PageType.document
                                                page.info.backgroundGridMovable = true
                                                page.info.docIndex = serverPageFileInfo.di
                                                page.pageBackgroundColor = pdfBackgroundColor
                                                page.info.backgroundMode = BackgroundType.empty.ordinal
                                                page.info.width = 0f
                                                page.info.height = 0f
                                                page.name = "${serverPageFileInfo.di + 1}"

                                                if (document == null) {
                                                    document = NoteDocument.openDocument(File(info.pdfPath), info.pdfPassword)
                                                }

                                                page.info.width = manager.pdfHelp.getSuitPdfPageWidth(document, serverPageFileInfo.di, page)
                                                page.info.height = manager.pdfHelp.getSuitPdfPageHeight(document, serverPageFileInfo.di, page)
                                            }

                                            page.pagePath = pagePath
                                            val output: NoteOutput = NoteOutPutStream(pagePath)
                                            page.writeContent(output)
                                            output.flush()
                                            output.close()
                                        } catch (ignore: Exception) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The pdf opened lazily for blank pages is closed before the note file is
                // replaced.
                document?.close()

                // Swap order: fetch the server note into newFile, clear any stale backup, move the
                // current file to the backup, then move the new file into place. Each failure
                // throws, and the finally block still releases the lock.
                if (!downloadFile(syncManager, netRelativePath, newFile)) {
                    throw IllegalStateException("download note error: $netRelativePath")
                }

                if (oldTempFile.exists()) {
                    FileUtils.deleteFile(oldTempFile)
                }

                if (!FileUtils.renameOrMoveFile(localFile, oldTempFile)) {
                    throw IllegalStateException("rename temp file error")
                }

                if (!FileUtils.renameOrMoveFile(newFile, localFile)) {
                    throw IllegalStateException("rename new file error")
                }

                newFile.delete()
                oldTempFile.delete()

                XLog.dbg("download usn file")
                //下载usn 页文件对应关系文件，该文件所表示的文件列表的数据就是当前从服务器上下载下来页面的状态
                downloadFile(syncManager, PanelManager.removeNoteDir(localUsnFilePath!!), localUsnFile)

                // From here on info2 holds the server's values, read from the note file that was
                // just moved into place.
                val info2 = NoteFileUtils.getNoteInfo(localPath) ?: return false

                val localPdfPath = info2.pdfPath
                val localPdfFile = File(localPdfPath)
                val localPdfError = !localPdfFile.exists()
                // A missing pdf, or an old usn in [0, server usn), triggers a download. For
                // example, old 3 and server 5 downloads, old 5 and server 5 does not, and -1 never
                // does.
                if (localPdfError || (oldPdfUSN in (0 until info2.pdfUSN))) {
                    XLog.dbg("download pdf file")
                    val serverPdfPath = PanelManager.removeNoteDir(localPdfPath)
                    val pdfDcoPath = DocPageIndex.getDocPageIndexFilePath(info)
                    downloadFile(syncManager, PanelManager.removeNoteDir(pdfDcoPath), File(pdfDcoPath))

                    // Without a ".pdf" path, a server copy, or a successful download, the old usn
                    // is restored so the info does not claim a pdf that was not fetched.
                    if (!serverPdfPath.endsWith(".pdf") || !syncManager.existFile(serverPdfPath) || !downloadFile(syncManager, serverPdfPath, localPdfFile)) {
                        info2.pdfUSN = oldPdfUSN
                        info2.lastSyncPdfUSN = oldPdfUSN
                    } else {
                        //pdf文件跟新了,需要重新解析，如果当前正打开了该文件，需要重新换文件
                        var panel: PanelManager? = null
                        // If the note is open, its documents are closed and replaced by the new
                        // pdf, then everything is re-rendered.
                        for (m in PanelManager.openedPanels) {
                            if (m.notePath == info2.notePath) {
                                panel = m
                                break
                            }
                        }

                        if (panel != null) {
                            val doc = NoteDocument.openDocument(File(localPdfPath), info2.pdfPassword)
                            if (doc != null) {
                                for (d in panel.note.noteDocuments) {
                                    d.close()
                                }
                                panel.note.noteDocuments.clear()
                                panel.note.noteDocuments.add(doc)
                                panel.reRenderAll(true)
                            }
                        }
                    }
                }

                XLog.dbg("oldCatalogUSN: $oldCatalogUSN, ${info2.catalogUSN}")
                // The catalog uses the same rule: download only when the old usn is in [0, server
                // usn).
                if (oldCatalogUSN in (0 until info2.catalogUSN)) {
                    val catalogPath = info2.pdfCatalog
                    val catalogFile = File(catalogPath)

                    XLog.dbg("download catalog")
                    // On failure, the old catalog usns are restored. On success, an open panel
                    // gets the parsed catalog, and a parse error restores the old usns.
                    if (!downloadFile(syncManager, PanelManager.removeNoteDir(catalogPath!!), catalogFile)) {
                        info2.catalogUSN = oldCatalogUSN
                        info2.lastCatalogUSN = oldCatalogUSN
                    } else { //下载成功,如果当前打开了该文件，需要重新更新当前的目录对象
                        var panel: PanelManager? = null
                        for (m in PanelManager.openedPanels) {
                            if (m.notePath == info2.notePath) {
                                panel = m
                                break
                            }
                        }

                        if (panel != null) {
                            try {
                                val catalogStr = Utils.readFromFile(catalogPath)
                                val catalog = Utils.stringToGson(catalogStr, PdfCatalog())

                                if (catalog != null) {
                                    panel.note.catalog = catalog;
                                }
                            } catch (e: Exception) {
                                info2.catalogUSN = oldCatalogUSN
                                info2.lastCatalogUSN = oldCatalogUSN
                            }
                        }
                    }
                }

                //处理封面下载
                XLog.dbg("downloadNoteFromNet: cover usn local = $oldCoverUsn, server = ${info2.coverSN}")
                // Only a cover path starting with "/" is downloaded. The backup temp file is
                // reused as the landing spot and then moved over the cover.
                if (info2.coverSN > oldCoverUsn) {
                    val cover = info2.noteCover
                    if (cover.startsWith("/")) {
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(cover), oldTempFile)) {
                            info2.coverSN = oldCoverUsn
                        } else {
                            FileUtils.renameOrMoveFile(oldTempFile, File(cover))
                        }
                    }
                }

                //处理页面回收文件
                val pageRecyclePath = info2.pageRecyclePath
                val pageRecycleFile = File(pageRecyclePath)
                XLog.dbg("downloadNoteFromNet: page recycle usn local = $oldPageRecycleUsn, server = ${info2.pageRecycleUsn}")
                // The recycle file is fetched only when its server usn is newer and it exists on
                // the server. A failure restores the old usns.
                if (info2.pageRecycleUsn > oldPageRecycleUsn) {
                    if (syncManager.existFile(PanelManager.removeNoteDir(pageRecyclePath!!))) {
                        XLog.dbg("download page recycle.json")
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(pageRecyclePath), pageRecycleFile)) {
                            info2.pageRecycleUsn = oldPageRecycleUsn
                            info2.pageRecycleLastUsn = oldPageRecycleUsn
                        } else {
                            needReLoadPage = true
                        }
                    }
                }

                // lastSyncUSN is advanced and the info saved only for cloud files.
                if (info2.isCloudFile) {
                    info2.lastSyncUSN = info2.usn
                    NoteFileUtils.updateNoteInfo(info2, localPath, manager)
                }
                XLog.dbg("downloadNoteFromNet: cur: " + manager.notePath)
                XLog.dbg("downloadNoteFromNet: loc: " + localFile.absolutePath)
                XLog.dbg("downloadNoteFromNet: hasContentUpdate: $needReLoadPage")
                // The content is reloaded only when this note is the one shown.
                if ((needReLoadPage || localPdfError) && manager.notePath == localFile.absolutePath) {
                    NoteEventManager.updateCurrentNoteContent(manager)
                }

                // The synced usns are copied into the path info cache and saved.
                val info3 = FilePathInfoManager2.getFileInfoFromPath(info2.notePath)
                if (info3 != null) {
                    info3.lUsn = info2.lastSyncUSN
                    info3.usn = info2.usn
                    FilePathInfoManager2.saveInFoToFile()
                }
                return true
            } finally {
                // Runs on every return and exception after addNote, so the note is always
                // unlocked.
                Locker.removeNote(localPath)
            }
        }
    }
}
