/*
 * Loads one page's info from the page file at path and reports through two shared flags: hasFile
 * turns false when the file is missing or empty, and result turns true on success. When the file
 * exists, it is read through NoteByteInputStream into page.loadInfo. When it is missing or empty
 * and the note is a document note, the info is built instead from the document page index and the
 * open PDF, and layers are copied from the first page in page.pages. If the open note has no index
 * file yet, one is written from all its pages and the info is loaded again; otherwise the path is
 * recorded as failed. Exceptions are logged, and the flags keep whatever they held at that moment.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.DocPageIndex
import com.britefen.note.paint.gson.DocPageIndexInfo
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PageInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteByteInputStream
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_
import kotlin.jvm.internal.Ref

internal class PageLoadInfoTask(
    private val path:String,
    private val page: Page,
    private val hasFile:Ref.BooleanRef,
    private val result:Ref.BooleanRef,
    ) : ()->Unit {

    override fun invoke() {
        kotlin.run {
            try {
                val f = File(path)
                // A path recorded in loadFailedPath is skipped while its file is still missing, so
                // repeated loads stop before any more work is done.
                if (!f.exists() && page.loadFailedPath != null && path == page.loadFailedPath) {
                    XLog.dbg(" file not exists and failed")
                    return@run
                }

                var noteInfo = page.getNoteInfo()
                val pm = page.getPanelManager()
                // The panel manager's note info is used only when the page belongs to that
                // manager, i.e. pageIndexOf returns 0 or more.
                if (noteInfo == null && pm != null && pm.pageIndexOf(page)>=0) {
                    noteInfo = pm.getNoteInfo()
                }
                // A zero-length file is treated the same as a missing one.
                if ((!f.exists() || f.length() == 0L) && noteInfo != null) {

                    hasFile.element = false

                    val id = page.getId()


                    val docPageIndex = DocPageIndex.restore(noteInfo)
                    if (docPageIndex != null && noteInfo.type == NoteInfo.NoteType.document) {
                        var changed = false
                        val basePagePath = path

                        val pageInfo = page.getPageInfo()
                        // The stored index entry's position wins; without an entry, the page's
                        // tmpDocIndex is used.
                        var dInfo = docPageIndex.find(id)
                        if (dInfo != null) {
                            pageInfo.docIndex = dInfo.index
                        } else {
                            pageInfo.docIndex = page.tmpDocIndex
                        }

                        pageInfo.type = NoteInfo.PageType.document
                        pageInfo.document = noteInfo.pdfPath
                        pageInfo.backgroundMode = BackgroundType.empty.ordinal
                        // -1 stays as the size when no open document matches the note's PDF.
                        pageInfo.width = -1f
                        pageInfo.height = -1f

                        var doc : NoteDocument? = page.tmpDoc
                        if (page.tmpDoc == null) doc = page.getPanelManager()?.currentDocument
                        if (doc != null && doc.getPath() != null) {
                            val manager = page.getPanelManager() ?: return@run
                            // Only file names are compared, so the same PDF name in another folder
                            // still matches.
                            if (FileUtils.getFileName(doc.getPath()) == FileUtils.getFileName(noteInfo.pdfPath!!)) {
                                // Stored sizes under 10 count as unset. For example, a width of 0
                                // is computed from page 0 of the PDF and written back into the
                                // entry, while a width of 595 is reused as is.
                                if (dInfo == null || dInfo.width<10) {
                                    pageInfo.width = manager.pdfHelp.getSuitPdfPageWidth(doc, 0, page)
                                    if (dInfo != null) {
                                        dInfo.width = pageInfo.width
                                        changed = true
                                    }
                                } else {
                                    pageInfo.width = dInfo.width
                                }

                                if (dInfo == null || dInfo.height<10) {
                                    pageInfo.height = manager.pdfHelp.getSuitPdfPageHeight(doc, 0, page)
                                    if (dInfo != null) {
                                        dInfo.height=pageInfo.height
                                        changed = true
                                    }
                                } else pageInfo.height = dInfo.height

                                pageInfo.document = noteInfo.pdfPath
                                // Every matching load raises saveCount, but the index is written
                                // only when this load changed it and the count is a multiple of 5.
                                // A change made on count 3 therefore stays in memory until a later
                                // save.
                                DocPageIndex.saveCount++
                                if (changed && DocPageIndex.saveCount % 5 == 0) DocPageIndex.save(
                                    noteInfo,
                                    docPageIndex
                                )
                            }
                        }

                        pageInfo.backgroundGridMovable = true

                        // The page is marked loaded and clean even though nothing was read from a
                        // file.
                        page.setLoadedInfo(true)
                        page.setLoaded(true)
                        page.setDirty(false)

                        val pages = page.pages
                        if (pages != null && pages.size > 0) {
                            var i = 0
                            val p = pages[0]
                            // Under materialLock, only each layer's name, visibility and layerUUID
                            // are copied from pages[0]. The new layers start with no materials and
                            // share their source's layerUUID.
                            synchronized_(page.materialLock) {
                                page.layers.clear()
                                page.getPageInfo().layerInfos.clear()
                                p.getAllLayers().forEach { layer ->
                                    val name = layer.name
                                    val show = layer.show
                                    val newInfo = PageInfo.LayerInfo()
                                    newInfo.name = name
                                    newInfo.show = show
                                    newInfo.layerUUID=layer.layerUUID
                                    pageInfo.layerInfos.add(newInfo)

                                    val newLayer = PageLayer(name)
                                    newLayer.layerUUID=newInfo.layerUUID
                                    newLayer.show = layer.show
                                    page.layers.add(newLayer)
                                    i++
                                }
                            }
                        } else {
                            page.addNewLayer(false)
                        }

                        result.element = true
                        return@run
                    } else if(noteInfo.type == NoteInfo.NoteType.document
                        && page.getPanelManager() != null
                    ) {
                        val manager = page.getPanelManager()!!
                        // This runs only when the manager's open note is the note in noteInfo,
                        // with the paths compared as absolute paths.
                        if (File(manager.getNotePath()).absolutePath
                            == File(noteInfo.notePath).absolutePath
                        ) {
                            val indexPath = DocPageIndex.getDocPageIndexFilePath(noteInfo)
                            val indexFile = File(indexPath)
                            // The index is built only when its file is absent: one entry per note
                            // page, holding the page id, its position and its fixed width and
                            // height.
                            if (!indexFile.exists()) {
                                val docIndexs = DocPageIndex()
                                var i=0
                                manager.note.pages.forEach{ p ->
                                    val width = manager.getFixedPageWidth(p, i)
                                    val height =  manager.getFixedPageHeight(p, i)
                                    docIndexs.pages.add(DocPageIndexInfo(p.getPageInfo().id,
                                        i, width, height))
                                    i++
                                }

                                DocPageIndex.save(noteInfo, docIndexs)
                                // After saving, the index is restored to confirm it can be read,
                                // and then the info is loaded again through
                                // page.loadInfo(page.pagePath).
                                val restoredIndex = DocPageIndex.restore(noteInfo)
                                if (restoredIndex != null) {
                                    if (page.loadInfo(page.pagePath)) {
                                        result.element = true
                                        return@run
                                    }
                                }
                            }
                        }
                    }

                    XLog.error("Page loadInfo, file not found: $path, $id")
                    // Recording the path makes the check at the top end the next attempt early
                    // while the file is still missing.
                    page.loadFailedPath = path
                    return@run
                }

                if (f.exists()) {
                    val fin = NoteByteInputStream(path, false, false)
                    val r = page.loadInfo(fin)
                    fin.close()

                    // result takes loadInfo's return value directly.
                    result.element = r
                } else {
                    XLog.dbg(" page file not exists: " + f.absolutePath)
                    result.element = false
                }


            } catch (e: Exception) {
                XLog.error("read page info failed", e)
            }

        }
    }
}
