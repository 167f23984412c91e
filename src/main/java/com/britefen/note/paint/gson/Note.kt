/*
 * Holds the state of an open notebook: its pages, PDF documents, catalog, paths, password, version
 * counters and current search hits. free() tears this down in a fixed order. It saves through a
 * matching opened panel, then lets each storage delegate see the note, then releases the pages and
 * closes the documents.
 */
package com.britefen.note.paint.gson

import com.britefen.note.paint.core.NoteDocument
import com.britefen.note.paint.core.Page
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.OcrPageOcrLableInfo
import com.obtenor.paint.core.PanelPluginManager
import com.obtenor.paint.core.PanelStorageDelegate

open class Note {
    var version = 0 //pdf笔记层数版本

    var noteInfo: NoteInfo = NoteInfo() //笔记本对象

    var pages: MutableList<Page> = ArrayList()

    var noteDocuments: MutableList<NoteDocument> = ArrayList() //pdf document

    /**
     * In free() this list is only cleared; freeNow is called on entries of pages alone.
     */
    var loadPages: MutableList<Page> = ArrayList()

    var catalog: PdfCatalog? = null   //pdf目录生成

    var notePath = "" //笔记本路径

    var saveToPath = ""

    var password = ""

    var passwordHint = ""

    var dirty = false

    //标记笔记当前内容是否更新版本号(层次更新和笔迹更新)
    var updateUsn = false

    //标记笔记打开时的版本号, 通过这个版本号来检测笔记在本地有没有更新
    var openUsn = 0L

    // 搜索查找
    var searchIndex = 0
    var searchResults: MutableList<OcrPageOcrLableInfo> = ArrayList()

    /**
     * The order matters: the save and the delegate callbacks run while pages and documents are
     * still loaded.
     */
    open fun free() {
        if (!PanelManager.openedPanels.isEmpty()) {
            for (panel in PanelManager.openedPanels) {
                // A failure while checking or saving one panel is swallowed, and the loop moves on
                // to the next panel.
                try {
                    val f1 = File(panel.getNotePath())
                    val f2 = File(notePath)
                    if (f1.absolutePath == f2.absolutePath) {
                        panel.noteFileManager.saveNote()
                        // Only the first panel whose path resolves to the same absolute path
                        // saves.
                        break
                    }
                } catch (e: Exception) {

                }
            }
        }
        for (delegate in PanelPluginManager.getPanelStorageDelegates()) {
            delegate.beforeCloseNote(this)
        }
        for (p in pages) {
            p.freeNow()
            // Drops the page's link to note info after its resources are freed.
            p.setNoteInfo(null)
        }
        pages.clear()
        // Every document is closed before the list is cleared.
        for (d in noteDocuments) {
            d.close()
        }
        noteDocuments.clear()
        loadPages.clear()
    }
}
