/*
 * Serializes a Note into a NoteOutput stream and reports whether the save reached its end. Unless
 * the manager is a side panel, a header is written first: flag, version, background flag, NCC
 * head, an optional password and, for newer versions, a note-info string. From the onlyMaterials
 * version on, each page goes to its own file under the note's resource directory through a
 * temp-file swap. A fresh page file info list is saved beside those files, and the stream ends
 * with storage JSON, info JSON, two offsets and a flag. Older versions write every page inline
 * into the stream instead.
 */
package com.britefen.note.paint.utils

import com.britefen.note.paint.core.NoteEventManager
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.core.PanelManagerUtils
import com.britefen.note.paint.core.Version
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteStorageInfo
import com.britefen.note.paint.gson.PageFileInfo
import com.britefen.note.paint.gson.PageFileInfoList
import com.britefen.note.paint.gson.PageStorageInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.utils.Utils.Companion.currentTime
import com.britefen.note.paint.utils.Utils.Companion.getUUID
import com.britefen.note.paint.utils.Utils.Companion.intToByteArray
import com.britefen.note.paint.utils.Utils.Companion.writeOutputStreamString
import com.britefen.note.paint.utils.Utils.Companion.writeToStream
import com.obtenor.paint.core.PanelPluginManager

/**
 * Holds the note to save, the panel manager it belongs to and the output to write; invoke flushes
 * and closes out only on the path that returns true.
 */
internal class SaveNoteResult(
    private val note: Note, private val manager: PanelManager, private val out: NoteOutput
) : () -> Boolean {

    override fun invoke(): Boolean {
        var logNote = false
        // Throttles this debug line to at most one per 60 000 ms across all saves, since the
        // timestamp lives in NoteFileUtils.saveLogTime.
        if (currentTime() - NoteFileUtils.saveLogTime > 60 * 1000) {
            logNote = true
            XLog.dbg("save note version: ${note.version}, ${note.notePath}")
            NoteFileUtils.saveLogTime = currentTime()
        }

        var result = false
        // Side-panel managers never persist: false is returned before any delegate runs or any
        // byte is written.
        if (manager.isSidePanelManager()) {
            XLog.dbg("is side panel, not save")
            return result
        }

        // Each storage delegate sees the note before the header bytes are written, so anything it
        // changes on note is still picked up below.
        PanelPluginManager.getPanelStorageDelegates().forEach {
            it.beforeWriteNote(manager, note)
        }

        // file header: signature, version, background flag, NCC head
        out.write(intToByteArray(PanelManager.NOTE_NCC_HEAD_FLAG))
        val version = note.version
        out.write(intToByteArray(version))
        writeToStream(if (manager.isDefaultBackgroundMovable()) 1 else 0, out)

        out.write(PanelManager.NOTE_NCC_HEAD)

        // Password block: an int 0 alone when there is no password, otherwise an int 1 followed by
        // the password string, so the flag tells a reader whether a string follows.
        if (note.password.isEmpty()) {
            out.write(intToByteArray(0))
        } else {
            out.write(intToByteArray(1))
            writeOutputStreamString(out, note.password)
        }

        val info = note.noteInfo
        info.notePath = note.notePath
        val zoomManager = manager.otherPanelManager
        // Zoom offsets come from the linked panel only when linking is on and that panel exists;
        // otherwise both are reset to 0 rather than keeping old values.
        if (manager.isLinkZoom() && zoomManager != null) {
            info.zoomOffsetX = zoomManager.offsetX
            info.zoomOffsetY = zoomManager.offsetY
        } else {
            info.zoomOffsetX = 0F
            info.zoomOffsetY = 0F
        }

        if (note.version >= Version.newNoteInfoStruct.value) {
            // An out-of-range page index, e.g. 5 in a note with 3 pages, falls back to 0, so the
            // range check just below always passes.
            if (info.pageIndex < 0 || info.pageIndex >= note.pages.size) {
                info.pageIndex = 0
            }

            info.date = currentTime()
            info.movableBackground = manager.isDefaultBackgroundMovable()
            // The header string is built before shapeMatrix is assigned, so the matrix is not in
            // this string; it can only reach the info JSON serialized later from the same info
            // object.
            val notePropsStr: String = NoteInfo.noteInfoToString(info)
            val currentPageIndex = info.pageIndex
            if (currentPageIndex >= 0 && currentPageIndex < note.pages.size) {
                val page = note.pages[currentPageIndex]
                info.shapeMatrix = page.getMainShapeMatrix()
            }
            writeOutputStreamString(out, notePropsStr)
        }

        // Clearing the note from NetLatestNotes is best-effort; any exception is swallowed and the
        // save continues.
        try {
            NetLatestNotes.clearNote(info.id)
        } catch (ignore: Exception) {
        }
        val res = info.res
        // The resource name is reset from the note file name without suffix when res is empty,
        // missing on disk or not a resource dir; for a note path ending in a.x it is derived from
        // a.
        if (res.isNullOrEmpty() || !File(res).exists() || !NoteInfo.isResDir(res)) {
            info.setResWithSuffix(FileUtils.getFileNameWithoutSuffix(note.notePath))
        }

        val resPath = info.resWithDir

        val pageIds: MutableList<String> = mutableListOf()
        // The loop runs over a copy of the page list.
        val pages: MutableList<Page> = note.pages.toMutableList()
        // A note with no pages is never saved; false is returned after the header has already been
        // written.
        if (pages.isEmpty()) {
            XLog.dbg("save note cannot empty pages")
            return false
        }

        XLog.dbg("save note: ${note.noteInfo.name}, ${note.pages.size}")

        val startTime = currentTime()

        note.noteInfo.platform = "android"
        if (note.version >= Version.onlyMaterials.value) {
            val pageCount = pages.size
            val pageStorageInfoList: MutableList<PageStorageInfo> = mutableListOf()
            writeToStream(pageCount, out)
            // The old page file info list is only consulted by page id; a new list is filled so
            // that only pages reaching the end of the loop are listed when it is written.
            var pageFileInfoList = NoteFileUtils.readPageFileInfoList(resPath)
            val newPageFileInfoList = PageFileInfoList()
            if (pageFileInfoList == null) {
                pageFileInfoList = PageFileInfoList()
            }
            var pageStorageInfo: PageStorageInfo? = null
            var pageIndex = 0
            val currentPage = manager.currentPage
            var logContent = 0
            var pageInfo: PageFileInfo?
            for (ref in pages) {
                val pageId = ref.getId()
                val path = Page.getPagePath(resPath, pageId)

                pageIds.add(pageId)

                val pf = File(path)
                ref.pagePath = path
                val exists = pf.exists()
                val mainPdfPath: String? = note.noteInfo.pdfPath
                // A page with loaded info, usn 0 and an existing file is checked against that
                // file. If the disk copy loads with usn above 0, the page is skipped, leaving it
                // out of the new page file info list while its id stays in pageIds. Exceptions
                // while probing are ignored and the page is handled normally.
                if (ref.isLoadedInfo() && ref.usn == 0L && exists) {
                    try {
                        val p = Page.createEmptyPage(manager)
                        p.pagePath = path
                        // the file on disk already carries a newer version of this page
                        if (p.loadInfo() && p.usn > 0) {
                            continue
                        }
                    } catch (e: Exception) {
                    }
                }

                // When only the shape matrix changed, the page info is written back to its file
                // without rewriting the content.
                if (ref.isDirty() && ref.onlyShapeMatrixDirty) {
                    ref.updateInfoToFile()
                    ref.setDirty(false)
                } else {
                    // Content is rewritten when the page is dirty, or when its file is missing and
                    // it is not a document page; e.g. a clean non-document page with no file on
                    // disk is still written.
                    if (!((!exists && !ref.isDocument() && (!ref.isDocument() || ref.getPageInfo().width > 0)) || ref.isDirty())) {
                        if (pageIndex == note.noteInfo.pageIndex) {
                        }
                    } else {
                        // A missing file with no loaded info leaves nothing to write from, so the
                        // page is skipped and gets no page file info entry.
                        if (!exists && !ref.isLoadedInfo()) continue
                        if (!ref.isLoaded()) {
                            ref.load(ref.pagePath)
                        }
                        if (!exists) {
                            pf.parentFile!!.mkdirs()
                        }

                        // A changed page is a content update of the note, so its usn rises with this save.
                        if (ref.isDirty()) note.updateUsn = true
                        // New content goes to a random temp file in TEMP_DIR first; tmpPath1 is a
                        // sibling of the page file that holds the old file during the swap.
                        val tmpPath: String = PanelManager.TEMP_DIR + "/" + getUUID(6) + "2.p"
                        val tmpPath1: String = path + "." + getUUID(5)
                        // Only the first 20 written pages are logged per save.
                        if (logContent++ < 20) {
                            XLog.dbg("write page: ${pageIndex}, ${ref.isDirty()}")
                        }
                        val pageOut = NoteOutPutStream(tmpPath)
                        // On an exception the temp stream is closed and the exception leaves
                        // invoke. A null result fails the whole save after the temp file is
                        // deleted.
                        pageStorageInfo = try {
                            ref.writeContent(pageOut)
                        } catch (e: Exception) {
                            pageOut.close()
                            throw e
                        }
                        if (pageStorageInfo == null) {
                            XLog.error("write page content failed")
                            pageOut.close()
                            File(tmpPath).delete()
                            return false
                        }
                        if (XLog.DEBUT_TIME) {
                            XLog.dbg("before flush page: ${currentTime() - startTime}")
                        }

                        if (XLog.DEBUT_TIME) {
                            XLog.dbg("after flush page: ${currentTime() - startTime}")
                        }

                        pageOut.flush()

                        Utils.sleep(2)

                        pageOut.close()

                        if (pf.exists()) {
                            // keep the old page file as a backup until the new one is verified
                            val tFile = File(tmpPath)
                            // Swap order: the old file moves to tmpPath1, the temp file moves into
                            // path, then the new file is reloaded. If its info fails to load or
                            // the file is empty, the backup is moved back; otherwise the backup is
                            // deleted.
                            if (tFile.exists() && tFile.length() > 0 && FileUtils.renameOrMoveFile(
                                    File(path), File(tmpPath1)
                                )
                            ) {
                                if (FileUtils.renameOrMoveFile(File(tmpPath), File(path))) {
                                    val f = File(path)
                                    val p = Page.createEmptyPage(manager)
                                    p.pagePath = path
                                    if (!p.loadInfo()) {
                                        FileUtils.renameOrMoveFile(File(tmpPath1), f)
                                        XLog.error("save page with wrong content")
                                    } else if (f.exists() && f.length() > 0) {
                                        File(tmpPath1).delete()
                                    } else {
                                        FileUtils.renameOrMoveFile(File(tmpPath1), f)
                                        XLog.dbg("save page with wrong content 2")
                                    }
                                } else {
                                    // When the temp file cannot take the page's place, the backup
                                    // is restored; if that file then fails to load its info, the
                                    // page content is written straight into path.
                                    FileUtils.renameOrMoveFile(
                                        File(tmpPath1),
                                        File(path)
                                    )

                                    val p = Page.createEmptyPage(manager)
                                    p.pagePath = path
                                    if (!p.loadInfo()) {
                                        val o = NoteOutPutStream(path)
                                        try {
                                            ref.writeContent(o)
                                        } finally {
                                            o.close()
                                        }
                                    }
                                    XLog.dbg("rename page 2 failed")
                                }
                            } else {
                                // An empty temp file, or an old file that cannot be moved aside,
                                // aborts the save with the old page file left where it was.
                                XLog.dbg("rename page failed")
                                File(tmpPath).delete()
                                return false
                            }
                        } else {
                            // A page with no previous file only needs the temp file moved into
                            // place.
                            if (!FileUtils.renameOrMoveFile(File(tmpPath), pf)) {
                                XLog.dbg("move new page failed")
                                File(tmpPath).delete()
                                return false
                            }
                        }
                        pageStorageInfoList.add(pageStorageInfo)

                        if (pageIndex in 0 until note.pages.size) {
                            ref.setDirty(false)
                        }
                    }
                }

                // An existing entry is refreshed only when the page info is loaded, or in a
                // document note when the entry has di == -2 and the info loads now. A new entry
                // takes res from the file name and loads the info if needed. pdf is recorded only
                // when it differs from the note's main pdf path.
                pageInfo = NoteFileUtils.findPageFileInfo(pageFileInfoList, pageId)
                if (pageInfo == null) {
                    pageInfo = PageFileInfo()
                    pageInfo.id = pageId
                    pageInfo.res = FileUtils.getFileName(path)
                    if (!ref.isLoadedInfo()) {
                        ref.loadInfo()
                    }
                    pageInfo.usn = ref.usn
                    pageInfo.di = ref.getDocumentIndex()
                    val pp = ref.documentPath
                    if (pp != null && pp != mainPdfPath) {
                        pageInfo.pdf = pp
                    }
                    if (ref.isCustom()) {
                        pageInfo.customPage = ref.customPageId
                    }
                } else if (ref.isLoadedInfo()) {
                    pageInfo.usn = ref.usn
                    pageInfo.customPage = ref.customPageId
                    pageInfo.di = ref.getDocumentIndex()
                    val pp = ref.documentPath
                    if (pp != null && pp != mainPdfPath) {
                        pageInfo.pdf = pp
                    }
                } else if (manager.isDocumentNote && pageInfo.di == -2 && ref.loadInfo()) {
                    pageInfo.usn = ref.usn
                    pageInfo.customPage = ref.customPageId
                    pageInfo.di = ref.getDocumentIndex()
                    val pp = ref.documentPath
                    if (pp != null && pp != mainPdfPath) {
                        pageInfo.pdf = pp
                    }
                }

                newPageFileInfoList.addPageFileInfo(pageInfo)
                pageIndex += 1
            }

            if (XLog.DEBUT_TIME) {
                XLog.dbg("after save pages: ${note.notePath} @ ${currentTime() - startTime}")
            }

            if (info.type == NoteInfo.NoteType.document) {
                try {
                    val pdf = info.pdfPath
                    val f = File(pdf)
                    // move the pdf and its ocr data into the note's resource directory
                    if (f.exists() && f.parent!! != File(info.resWithDir).absolutePath) {
                        val name = FileUtils.getFileNameWithoutSuffix(info.notePath)
                        val newPdfPath = info.resWithDir + "/." + name + ".pdf"
                        val newF = File(newPdfPath)
                        newF.parentFile!!.mkdirs()
                        FileUtils.copyFile(f, newF)

                        // info.pdf becomes a dot-prefixed name relative to the res directory; a
                        // note path ending in a.x gives .a.pdf.
                        info.pdf = "." + name + ".pdf"

                        val newOcrPath = newPdfPath + PanelManager.OCR_FILE_SUFFIX
                        val ocrPath = f.absolutePath + PanelManager.OCR_FILE_SUFFIX
                        var ocrFile = File(ocrPath)
                        // The ocr file is looked up beside the old pdf first, then under
                        // PDF_DOC_DIR/ocr. When found it is copied beside the new pdf and the
                        // original is deleted; any exception in this block is ignored.
                        if (!ocrFile.exists()) {
                            val ocrPath = PanelManager.PDF_DOC_DIR + "/ocr/" + f.name + PanelManager.OCR_FILE_SUFFIX
                            ocrFile = File(ocrPath)
                        }
                        val newOcrFile = File(newOcrPath)
                        if (ocrFile.exists()) {
                            FileUtils.copyFile(ocrFile, newOcrFile)
                            ocrFile.delete()
                        }
                        f.delete()
                    }
                } catch (ignore: Exception) {
                }
            }

            // Written after the loop, so the list holds the pages that finished their iteration,
            // in note order.
            NoteFileUtils.writePageFileInfoList(resPath, newPageFileInfoList)

            val noteStorageInfo: NoteStorageInfo
            val infoJson: String
            val contentCount: Int
            val infoCount: Int
            val md5 = "nc"

            // contentCount is out.size() before the storage JSON and infoCount is out.size()
            // before the info JSON. Both are written as the last two ints before the flag, marking
            // where each JSON section starts.
            contentCount = out.size()

            PanelManagerUtils.updateNoteNameInRes(note.noteInfo)

            XLog.dbg("save note note.updateUsn = ${note.updateUsn}")
            // The note usn rises by exactly 1 per save while updateUsn is set, however many pages
            // were dirty, and the flag is cleared for the next save.
            if (note.updateUsn) {
                note.noteInfo.usn += 1L
                note.updateUsn = false
            }
            note.noteInfo.version = NoteInfo.NoteVersion.split
            // Serialized after usn, version, platform and shapeMatrix are set on info, so the JSON
            // carries all of them.
            infoJson = Utils.gsonToString(info)

            noteStorageInfo = NoteStorageInfo()
            noteStorageInfo.md5 = md5
            noteStorageInfo.pages = pageStorageInfoList
            noteStorageInfo.pageList = pageIds

            val noteJson = Utils.gsonToString(noteStorageInfo)

            writeOutputStreamString(out, noteJson)
            infoCount = out.size()

            writeOutputStreamString(out, infoJson)

            writeToStream(contentCount, out)
            writeToStream(infoCount, out)

            // The IO task is scheduled only when this note is the one open in manager and info is
            // not in fixed-page mode.
            if (manager.getNotePath() == note.notePath && !PanelManager.isFixedPageMode(info)) {
                Utils.runInIOThread(1L, SaveNoteIoTask(manager, note))
            }

            writeToStream(Flag.NCC_GSON_FILE_FLAG, out)

            // Listeners are notified before the final flush and close.
            NoteEventManager.handleAfterNoteSaved(manager, info.notePath, info)
        } else if (pages.size > 0) {
            // Older format: page index, page count, each page serialized inline, then the int 55;
            // the first page that fails to write ends the save with false.
            out.write(intToByteArray(info.pageIndex))
            val pageCount = pages.size
            out.write(intToByteArray(pageCount))
            var page: Page
            for (i in 0 until pageCount) {
                page = pages[i]

                result = page.writeObject(out)
                if (!result) {
                    XLog.error("write object failed")
                    return false
                }
            }
            out.write(intToByteArray(55))
        }
        // Reached only on success in either format.
        out.flush()
        out.close()
        return true
    }
}
