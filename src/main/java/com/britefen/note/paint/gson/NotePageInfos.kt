/*
 * Builds, stores and reads back a JSON index of per-page info records kept in a note's resource
 * directory. noteToPageInfos derives the index from a loaded note, writePageInfos saves it to the
 * path from getPageInfosPath, and loadPageInfos parses it back. findPageInfo then looks up one
 * record by id.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlinx.serialization.Serializable

@Serializable
class NotePageInfos {
    var id = ""
    var infos: MutableList<PageInfo> = mutableListOf()

    companion object {
        var pageInfosName = "pageids.json"
        // Any exception, including a null note, is swallowed, so the caller gets an index with an
        // empty id or only the pages handled before the failure.
        fun noteToPageInfos(panelManager: PanelManager, path: String): NotePageInfos {
            val pageInfos = NotePageInfos()
            try {
                val note = NoteFileUtils.loadNote(panelManager, path, "", false)
                pageInfos.id = note!!.noteInfo.id
                val resDir = note.noteInfo.resWithDir
                note.pages.forEach { page->
                    val pageInfo = if (!page.isLoadedInfo()) {
                        // Pages whose info is not yet loaded get their path from resDir and their
                        // id before loadInfo runs; already loaded pages are used as they are.
                        page.pagePath = Page.getPagePath(resDir, page.getId())
                        page.loadInfo()
                        page.getPageInfo()
                    } else {
                        page.getPageInfo()
                    }
                    pageInfos.infos.add(pageInfo)
                }
            } catch (_:Exception) {
            }
            return pageInfos
        }
        fun getPageInfosPath (resDir: String): String {
            return File("$resDir/$pageInfosName").absolutePath
        }
        fun loadPageInfos(resDir: String) : NotePageInfos? {
            val filePath = getPageInfosPath(resDir)
            val file = File(filePath)
            if (file.exists()) {
                try {
                    val jsonString = Utils.readFromFile(filePath)
                    val pageInfos = Utils.stringToGson(jsonString, NotePageInfos())
                    // A missing file, a read or parse error, or a null parse result all give null,
                    // and exceptions are logged.
                    if (pageInfos != null) {
                        return pageInfos
                    }
                } catch (e: java.lang.Exception) {
                    XLog.errorCurrent(e)
                }
            }
            return null
        }

        fun writePageInfos(resDir: String, pageInfos: NotePageInfos?) {
            val filePath = getPageInfosPath(resDir)
            val file = File(filePath)
            // The parent directory is created before writing, and serialization or write failures
            // are ignored.
            FileUtils.checkAndCreateParent(file)
            try {
                val jsonString = Utils.gsonToString(pageInfos)
                Utils.writeToFile(filePath, jsonString)
            } catch (_: Exception) {

            }
        }
    }

    /**
     * Linear scan that returns the first record with a matching id, or null when none matches.
     */
    fun findPageInfo(id: String): PageInfo? {
        infos.forEach {
            if (id == it.id) {
                return it
            }
        }
        return null
    }

}
