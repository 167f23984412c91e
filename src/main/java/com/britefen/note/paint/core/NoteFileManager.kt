/*
 * Handles note files and folders for one PanelManager: deleting, opening a note into the panel,
 * saving, copying, backing up, creating notes and folders, importing PDF and office documents, and
 * setting a note password. Deletion sits in the companion, so it can run without an instance, and
 * the instance deleteNote forwards to it. restoreNote guards itself with the loadingNote flag and
 * stops rendering. It checks the password, takes the note from notePool or loads it from file, and
 * swaps it into the panel. It then finishes redraw and PDF catalog loading on new threads.
 * importPdf builds on newNote through newPdfNote, adds one page per PDF page and saves. The office
 * imports convert to a temporary PDF first and then go through importPdf.
 */
package com.britefen.note.paint.core

import android.graphics.Color

import com.britefen.note.paint.gson.BackgroundAssist
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.DocPageIndex
import com.britefen.note.paint.gson.DocPageIndexInfo
import com.britefen.note.paint.gson.Note
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.PdfCatalog
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.misc.PdfHelp
import com.britefen.note.paint.misc.PdfPasswordException
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.notefile.PathInfo
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.OcrUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.PanelUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.clean
import com.obtenor.paint.core.PanelPluginManager

import kotlin.NotImplementedError

/**
 * Every operation goes through the given panelManager. When it is a side panel, newNote and
 * importPdf switch to its mainPanelManager and restoreNote returns false.
 */
class NoteFileManager(val panelManager: PanelManager) {

    companion object {
        /**
         * Shared by all instances. newNote sleeps 1000 ms when it is called within 100 ms of the
         * previous call, which spreads out back-to-back creations.
         */
        var lastNewNoteTime: Long = 0

        /**
         * Physically removes a note, a plain file or a folder, and first hands the path to
         * FilePathInfoManager2 with PathLocation.recycle. It returns false only for the two root
         * note directories or when an exception is caught; otherwise it returns true.
         */
        fun deleteNoteOnly(notePath: String): Boolean {
            val file = File(notePath)
            val fPath = file.absolutePath

            // Both sides are compared by absolutePath, so the root note directories themselves are
            // never deleted by this method.
            if (fPath == File(PanelManager.NOTE_FILE_DIR).absolutePath || fPath == File(PanelManager.NOTE_DIR).absolutePath) {
                return false
            } else {
                XLog.dbg("deleteNoteOnly: $notePath")
                try {
                    // The index call with PathLocation.recycle runs before any file is removed. If
                    // it throws, the catch returns false and nothing on disk is touched.
                    File(PanelManager.RECYCLED_NOTE_DIR).mkdirs()
                    FilePathInfoManager2.deleteNote(notePath, PathLocation.recycle)

                    if (file.isFile()) {
                        // A note file takes its sidecars with it. For a note at /a/b/x.<suffix>,
                        // the files /a/b/x.pdf and /a/b/x.pdf plus OCR_FILE_SUFFIX are deleted,
                        // along with the resource directory from NoteInfo.getResDir.
                        if (PanelManager.isNoteFile(file)) {
                            FileUtils.deleteFile(file)
                            val name = FileUtils.getFileNameWithoutSuffix(notePath)
                            val parentPath = FileUtils.getParentPath(notePath)
                            var f = File("$parentPath/$name.pdf")
                            FileUtils.deleteFile(f)
                            f = File(f.absolutePath + PanelManager.OCR_FILE_SUFFIX)
                            FileUtils.deleteFile(f)

                            val resDir = NoteInfo.getResDir(notePath)
                            FileUtils.deleteDirectory(File(resDir))

                            // A remote package delete is issued only when a sync manager exists
                            // and the index still yields an entry for the path under
                            // PathLocation.all. The entry id is what gets sent.
                            val netSyncManager = NoteNetManager.netSyncManager
                            if (netSyncManager != null) {
                                val info = FilePathInfoManager2.infoList.getPathInfoFromPath(notePath, PathLocation.all, true)
                                if (info != null) {
                                    NoteNetManager2.netDeleteNotePackage(netSyncManager, info.id, false)
                                }
                            }
                        } else {
                            // A plain file that is not a note is removed directly, with no sidecar
                            // handling.
                            file.delete()
                        }
                    } else {
                        // Folders inside the note directory are deleted through the index rather
                        // than from disk. Each entry whose pid equals the folder's id is deleted
                        // recursively through its real file path. Deeper levels are reached only
                        // through those recursive calls.
                        if (PanelManager.isInNoteDir(file.absolutePath)) {
                            XLog.dbg("delete dir: $notePath")
                            val info = FilePathInfoManager2.infoList.getPathInfoFromVirtualPath(notePath, true, true)
                            if (info != null) {
                                XLog.dbg("# delete: " + info.id)
                                for (child in FilePathInfoManager2.infoList.infos) {
                                    if (child.pid == info.id) {
                                        val realFilePath = FilePathInfoManager2.infoList.getRealFilePath(child)
                                        if (realFilePath != null) {
                                            NoteFileManager.deleteNoteOnly(realFilePath)
                                        }
                                    }
                                }
                            }
                        } else {
                            // Folders outside the note directory are removed from disk as a whole.
                            FileUtils.deleteDirectory(file)
                        }

                        val netSyncManager = NoteNetManager.netSyncManager

                        if (netSyncManager != null) {
                            val info = FilePathInfoManager2.getFileInfoFromPath(notePath)
                            if (info != null) {
                            }
                        }
                    }

                    return true
                } catch (e: Exception) {
                    XLog.error("delete: $notePath", e)
                    return false
                }
            }
        }

        /**
         * Logical delete through the index. A backup path goes straight to deleteNoteOnly. A path
         * with no index entry returns false. An already recycled entry either stays as it is or is
         * purged. A fast note with deleteFast set is flagged and purged. Any other note is moved
         * through FilePathInfoManager2.deleteNote.
         */
        fun deleteNote(notePath: String, manager: PanelManager, deleteFast: Boolean = false, onlyAllNote: Boolean = false): Boolean {
            XLog.dbg("deleteNote:" + (notePath) + ", onlyAllNote: " + (onlyAllNote))

            val file = File(notePath)
            val p = file.absolutePath

            if (p == File(PanelManager.NOTE_FILE_DIR).absolutePath || p == File(PanelManager.NOTE_DIR).absolutePath) {
                return false
            } else {
                var pathInfo: PathInfo? = null
                try {
                    // Notes under the backup area have no index bookkeeping, so they are removed
                    // physically right away.
                    if (PanelManager.inBackup(p)) {
                        return deleteNoteOnly(p)
                    }

                    // With onlyAllNote set, the lookup is narrowed to PathLocation.note, so an
                    // entry found only in another location counts as missing and the method
                    // returns false.
                    pathInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(p, if (onlyAllNote) PathLocation.note else PathLocation.all, false)

                    XLog.dbg("delete: pathInfo == null: " + (pathInfo == null))

                    if (pathInfo == null) {
                        XLog.dbg("delete null pathInfo")
                        return false
                    }

                    // The entry is already in the recycle bin. If the same path also resolves
                    // under PathLocation.note, true is returned without touching anything.
                    // Otherwise the files are purged for good through deleteNoteOnly.
                    if (pathInfo.rcl) {
                        val p2 = FilePathInfoManager2.infoList.getPathInfoFromPath(p, PathLocation.note, false)

                        XLog.dbg("delete rcl: " + (p2 == null))

                        if (p2 != null) {
                            return true
                        } else {
                            return deleteNoteOnly(p)
                        }
                    } else {
                        XLog.dbg("manager.isFastNote(notePath) = " + (manager.isFastNote(p)))

                        if (deleteFast && manager.isFastNote(p)) {
                            XLog.dbg("delete fast")

                            // The flags and the modification time are written to the index file by
                            // saveInFoToFile before deleteNoteOnly runs, so they are persisted
                            // even if the physical delete then fails.
                            pathInfo.rcl = true
                            pathInfo.del = true
                            pathInfo.lmf = Utils.currentTime()

                            FilePathInfoManager2.saveInFoToFile()

                            return deleteNoteOnly(p)
                        } else {
                            FilePathInfoManager2.deleteNote(p, if (onlyAllNote) PathLocation.note else PathLocation.all)
                        }
                    }
                } catch (e: Exception) {
                    XLog.error("delete: $p", e)
                    return false
                }

                // Only the non-fast, non-recycled branch reaches this point, because every other
                // branch returns. If the deleted note is the one open in the panel, its path is
                // cleared so the panel no longer points at it.
                if (p == manager.getNotePath()) {
                    XLog.dbg("delete current")
                    manager._setNotePath("")
                }

                // lastSyncUSN is zeroed and written back through PanelManager.updateNoteInfo. When
                // getNoteInfo returns null, this step is skipped and true is still returned.
                var noteInfo = FilePathInfoManager2.getNoteInfo(pathInfo);

                if (noteInfo != null) {
                    noteInfo.lastSyncUSN = 0
                    PanelManager.updateNoteInfo(noteInfo, noteInfo.notePath, manager)
                }

                return true
            }
        }

        const val REQUEST_IS_OPENED_NOTE_ACTION: String = "net.britefen.action.request_is_opened_note"
        const val RESPONSE_NOTE_IS_OPENED_ACTION: String = "net.britefen.action.response_note_is_opened"
        const val BROADCAST_NOTE_CLOSED_ACTION: String = "net.britefen.action.note_closed"
    }

    /**
     * Holds the path of the restore in progress. The deferred redraw task in restoreNote compares
     * against it and does nothing if a later restore has replaced it.
     */
    private var restoreNotePath: String = ""
    /**
     * Set to true once restoreNote is past its wait loop, and cleared in its finally block.
     * hasLoadingNote exposes it, and restoreNote polls it to wait for an earlier load.
     */
    private var loadingNote = AtomicBoolean(false)

    /**
     * Non-forced restore: it fails if another open panel already shows the same note.
     */
    fun restoreNote(path: String, password: String = ""): Boolean {
        return restoreNote(path, false, password)
    }

    fun hasLoadingNote(): Boolean {
        return loadingNote.get()
    }

    /**
     * Opens the note at path in this panel and returns false on any failure. The finally block
     * clears busy and loadingNote on every exit, including the early returns.
     */
    fun restoreNote(path: String, force: Boolean, password: String = ""): Boolean {
        try {
            if (panelManager.isSidePanelManager()) {
                return false
            }

            // Waits at most 20 × 50 ms, about one second, for an earlier restore to finish, then
            // proceeds even if that restore is still loading.
            var i = 20

            while (hasLoadingNote() && i > 0) {
                Utils.sleep(50)
                --i;
            }

            panelManager.busy = true

            panelManager.stopReDrawBitmap()

            panelManager.setStopDrawBackground2(true)

            loadingNote.set(true)

            XLog.dbg("restoreNote: $path")

            val file = File(path)

            if (!file.exists()) {
                XLog.dbg("file not exists")
                return false;
            }

            // Unless force is set, a note already open in any other panel is refused, matched by
            // absolutePath. reImportPdf passes force as true so it can reopen a note that is shown
            // elsewhere.
            if (!force) {
                PanelManager.openedPanels.forEach { m ->
                    if (m != panelManager) {
                        val f = File(m.getNotePath())

                        if (f.absolutePath == file.absolutePath) {
                            XLog.error("already open: $path")
                            return false;
                        }
                    }
                }
            }

            restoreNotePath = path;

            val oldNotePath = panelManager.getNotePath()

            panelManager.unselectAll()

            // The pool lookup happens before the switch. Whether the note is pooled decides which
            // backup threshold applies below.
            val note = PanelManager.notePool.get(path);

            // A dirty outgoing note is saved on a new thread. The captured currentNote reference
            // is what gets saved, even though the panel will hold a different note by then.
            if (panelManager.isDirty()) {
                val currentNote = panelManager.note;
                Utils.runInNewThread(50) {
                    panelManager.noteFileManager.saveNote(currentNote, currentNote.notePath);
                }
            }

            // A backup of the old note runs only when the note really changes. usn minus openUsn
            // counts the updates since that note was opened. For example, a note opened at usn 10
            // and now at 13 gives 3, which exceeds 2 and triggers a backup when the target note is
            // not pooled. A pooled target needs more than 80.
            if (oldNotePath != null && oldNotePath != file.absolutePath) {
                if (note == null) {
                    if (panelManager.getNoteInfo().usn - panelManager.note.openUsn > 2) {
                        Utils.runInNewThread(100) {
                            panelManager.backupNote(oldNotePath)
                        }
                    }
                } else {
                    if (panelManager.getNoteInfo().usn - panelManager.note.openUsn > 80) {
                        Utils.runInNewThread(50) {
                            panelManager.backupNote(oldNotePath)
                        }
                    }
                }
            }

            var password = password
            if (NoteFileUtils.noteFileHasPassword(path)) {
                var tryTime = 0;
                // Each failed check asks for a password with the current tryTime, then increments
                // it. An empty or null answer aborts. Once tryTime reaches 10 the method returns
                // false before checking that answer. So prompts 0 to 8 are checked, and the answer
                // to prompt 9 is never checked.
                while (!NoteFileUtils.checkNoteFilePassword(path, password)) {
                    val pwd = NoteEventManager.getNotePassword(panelManager, tryTime++)
                    if (pwd == null || pwd.isEmpty()) {
                        return false;
                    }
                    if (tryTime >= 10) {
                        return false;
                    }

                    password = pwd;
                }
            }

            val notePassword = password

            // The note's info is fetched from the panel by path. A null result means the note
            // cannot be opened.
            val noteInfo = panelManager.getNoteInfo(path);

            if (noteInfo == null) {
                XLog.dbg("restoreNote: noteInfo == null, return")
                return false;
            }

            XLog.dbg("note: " + noteInfo.name)

            // A cloud-only note must first be downloaded through syncNote. Without a connection,
            // or if the download fails, the restore stops and returns false.
            if (noteInfo.isCloudFile()) {
                XLog.dbg("is cloud file")

                if (!NoteNetManager.isNetSyncConnected(panelManager.context)) {
                    return false
                }

                XLog.dbg("restoreNote: sync note")

                if (!NoteNetManager.syncNote(panelManager, null, FileUtils.removeDoubleSeparator(path), NoteNetManager.SyncNoteType.download)) {
                    XLog.dbg("download note error")
                    return false;
                }
            }

            // Rendering is stopped again here because the download above may have taken a long
            // time.
            panelManager.setStopDrawBackground2(true)

            panelManager.updateSetPageIndex = -1
            panelManager.cancelMoveAnimation()
            panelManager.stopReDrawBitmap()

            // Keeps asking materialRender to stop, sleeping 10 ms each round, for about 51 rounds
            // at most. resetReDraw is called afterwards whether or not the redraw actually
            // stopped.
            if (panelManager.materialRender.isReDrawing()) {
                panelManager.materialRender.stopReDraw();

                var i = 50;
                while (panelManager.materialRender.isReDrawing()) {
                    panelManager.materialRender.stopReDraw();
                    Utils.sleep(10);
                    panelManager.materialRender.stopReDraw();
                    if (i < 0) {
                        break
                    }
                    --i;
                }

                panelManager.materialRender.resetReDraw()
            }

            panelManager.note;

            // A fresh Note with an empty notePath marks "not found in the pool". If it stays
            // empty, unused pooled notes are cleared and the note is loaded from file with the
            // checked password.
            var restoredNote: Note = Note();
            restoredNote.notePath = ""

            val pooledNote = PanelManager.notePool.get(path);

            if (pooledNote != null) {
                restoredNote = pooledNote
            }

            if (restoredNote.notePath.isEmpty()) {
                XLog.dbg("----------------restoreNote: load note from file --------------------")
                PanelManager.notePool.clearUnusedNote()
                val loadedNote = NoteFileUtils.loadNote(panelManager, path, notePassword);
                if (loadedNote == null) {
                    return false;
                }
                restoredNote = loadedNote;
            } else {
                XLog.dbg("----------------restoreNote: load note from notePool --------------------")
            }

            // Errors from the before-change event are swallowed, so a failing listener cannot
            // block the switch.
            try {
                NoteEventManager.handleBeforeNoteChanged(panelManager, path)
            } catch (e: Exception) {

            }

            // Records the current position on noteLocationStack before the panel's note is
            // replaced.
            val location = panelManager.createLocation()

            if (location != null) {
                panelManager.noteLocationStack.addLocation(location)
            }

            panelManager.note.pages

            // The incoming note is removed from the pool cache and the outgoing panel note is
            // handed to notePool.save. The next switch back to it can then take the pooled branch
            // above.
            PanelManager.notePool.removeFromCache(restoredNote.notePath)
            PanelManager.notePool.save(panelManager.note)

            val pages = restoredNote.pages;

            // The pages are re-owned when the first page's manager has a different hashCode than
            // this panel. For an empty page list, getOrNull gives null, which also counts as "not
            // me", and the forEach does nothing.
            var oldPageNotMe = pages.getOrNull(0)?.manager?.hashCode() != panelManager.hashCode()

            if (oldPageNotMe) {
                XLog.dbg("restoreNote: free old pages")
                pages.forEach { p ->
                    p.manager = panelManager;
                }
            }

            // Each page key is passed to every split-window delegate so its panels follow this
            // manager.
            pages.forEach { p ->
                PanelPluginManager.getSplitWindowDelegates()
                    .forEach { d ->
                        d.changePanelsOfMindMapManager(panelManager, p.pageKey)
                    }
            }

            // setNote runs before setNotePath. openUsn is taken from the loaded usn so the backup
            // threshold on the next switch counts only edits made after this open.
            panelManager.setNote(restoredNote);
            restoredNote.noteInfo.pageIndex2 = restoredNote.noteInfo.pageIndex;
            restoredNote.openUsn = restoredNote.noteInfo.usn
            panelManager.setNotePath(path);

            panelManager.setVersion(restoredNote, PanelManager.CURRENT_NOTE_VERSION)
            OcrUtils.clearOcrLabels();
            panelManager.preloadManager.setPdfCacheSize(2.0f) //////////////////// 初始化时，缺省2倍

            if (panelManager.isContinuousFixedPages()) {
                panelManager.continuousActionStack.clearActions();
            }

            val setIndex = restoredNote.noteInfo.pageIndex

            // The index is reset to -1 first, so setIndex is always a change from a non-page index
            // when handleNotePageChanged and setPage run.
            panelManager.setCurrentPageIndex(-1);
            panelManager.handleNotePageChanged(true);
            panelManager.pageManager.setPage(setIndex, false, false, false);

            // The note is marked clean after page setup and PDF info loading, so a freshly opened
            // note does not count as edited.
            panelManager.setDirty(false);

            panelManager.loadPdfInfos(setIndex)

            panelManager.lockWrite = false;

            // In PDF page mode only the current page is preloaded into memory. The scroll
            // direction flag comes from the vertical or horizontal setting of actualSwipeVertical.
            if (panelManager.isPdfPageMode()) {
                val pis = PageInScreen()
                pis.first = panelManager.getCurrentPageIndex()
                pis.last = panelManager.getCurrentPageIndex()
                panelManager.preloadManager.preloadPdfToMemory(pis, if (panelManager.actualSwipeVertical()) panelManager.isScrollDown else panelManager.isScrollRight);
            }

            panelManager.rebuildThread.renderPdfTime = 0.0f
            panelManager.rebuildThread.renderPdfCount = 0

            // Set to the restored note's own path, which the deferred task below compares against.
            restoreNotePath = restoredNote.notePath

            val noteRef = restoredNote;

            // Deferred finish on a new thread. It returns at once if another restore has replaced
            // restoreNotePath in the meantime. In fixed-page mode, a page narrower than the panel
            // is centered. For example, a page of 800 screen pixels in a 1200-pixel panel is
            // centered, while one of 1300 pixels is not.
            Utils.runInNewThread(8) {
                if (restoreNotePath != noteRef.notePath) {
                    return@runInNewThread
                }

                if (PanelManager.isFixedPageMode(noteRef.noteInfo)) {
                    panelManager.currentPage?.let { p ->
                        var pw = panelManager.pageManager.getPanelPageWidthWithExtend(panelManager.getCurrentPageIndex());
                        pw = panelManager.toScreenWidth(pw);

                        if (pw < panelManager.width) {
                            panelManager.suitPageToCenter(
                                panelManager.getCurrentPageIndex()
                            );
                        }
                    }
                }

                panelManager.shapeMatrix.checkAndReset();

                if (panelManager.isFixedPageMode) {
                    panelManager.currentPage?.let { it.getPageInfo()?.width }
                }

                panelManager.handleScrollStateChanged()

                panelManager.canvas?.clean()
                panelManager.getBackgroundCanvas()?.clean()
                panelManager.materialRender.clearMarkPens();
                panelManager.preloadManager.preloadPageCache(noteRef.noteInfo.pageIndex)
                panelManager.stopReDrawBitmap()
                panelManager.reDraw(false)
                panelManager.reDrawBackground()

                panelManager.drawScreen();

                // A linked side panel is placed on the UI thread, using a scale of 3.0f and the
                // zoom offsets saved in the note info.
                if (panelManager.sidePanelManager != null && panelManager.isLinkZoom()) {
                    Utils.runInUIThread(1) {
                        PanelHelper.initSidePanelManagerLocation(
                            panelManager,
                            panelManager.sidePanelManager!!,
                            3.0f,
                            noteRef.noteInfo.zoomOffsetX,
                            noteRef.noteInfo.zoomOffsetY
                        )
                    }
                }
            }

            // Loads the PDF catalog on a new thread. It first reads the JSON at pdfCatalog. For a
            // document note whose catalog is missing or unreadable, it reads the catalog from the
            // first document and writes it back, writing an empty string when none could be read.
            // noteRef.catalog is set even when the result is null.
            Utils.runInNewThread(1) {
                var catalog: PdfCatalog? = null
                val catalogPath = noteRef.noteInfo.pdfCatalog

                try {
                    val str = Utils.readFromFile(catalogPath);
                    catalog = Utils.stringToGson(str, PdfCatalog())
                } catch (e: Exception) {

                }

                if (catalog == null && panelManager.isDocumentNote(noteRef.noteInfo)) {
                    val doc = noteRef.noteDocuments.firstOrNull()
                    if (doc != null) {
                        catalog = PdfHelp.readPdfCatalog(doc)

                        try {
                            var txt = ""
                            if (catalog != null) {
                                txt = Utils.gsonToString<PdfCatalog?>(catalog);
                            }
                            Utils.writeToFile(catalogPath, txt)
                        } catch (e: Exception) {

                        }
                    }
                }

                noteRef.catalog = catalog
            }

            XLog.dbg("#### scale: ${panelManager.currentPage?.getMainShapeMatrix()?.scaleX}")

            PanelUtils.dumpBriefMemory2(panelManager.context)
            // The preload index is cleared and the PDF cache is checked against both the new and
            // the old note paths after the switch.
            panelManager.preloadManager.clearPrealoadIndex()  ////////////////// 清除缓冲索引

            panelManager.triggerActionChanged(false)

            panelManager.preloadManager.checkAndClearPdfCache(restoredNote.notePath, oldNotePath)
        } catch (e: Exception) {
            XLog.error("loadNote", e)
            return false
        } finally {
            panelManager.busy = false
            loadingNote.set(false)
        }

        return true
    }

    /**
     * The panel dirty flag is captured before saving and restored afterwards unless clearDirty is
     * set. With clearDirty true, the flag is left however NoteFileUtils.saveNote leaves it.
     */
    fun saveNote(note: Note, path: String, clearDirty: Boolean): Boolean {
        val dirty = panelManager.isDirty()
        val result = NoteFileUtils.saveNote(panelManager, note, path, "");

        if (!clearDirty) {
            panelManager.setDirty(dirty);
        }

        return result
    }

    /**
     * Start time of the last save of the current note. It is used to release the in-progress flag
     * after 60000 ms.
     */
    private var lastSaveCurrentTime = 0L
    private val savingCurrentNote = AtomicBoolean(false)
    fun isSavingCurrentNote(): Boolean {
        return savingCurrentNote.get()
    }
    /**
     * Saves the panel's current note to its own path. A call made while another save is running
     * returns true without saving. The flag is checked and set inside synchronized on the same
     * object, so two callers cannot both pass. A flag still set 60000 ms after the last start is
     * cleared first. The note is marked clean only when the save succeeds.
     */
    fun saveNote(): Boolean {
        val t = Utils.currentTime()
        if ((t - lastSaveCurrentTime) > 60000) {
            savingCurrentNote.set(false)
        }

        synchronized(savingCurrentNote) {
            if (savingCurrentNote.get()) {
                return true
            }
            savingCurrentNote.set(true)
        }

        var result = false
        val notePath = panelManager.getNotePath();

        try {
            savingCurrentNote.set(true)
            lastSaveCurrentTime = t
            result = NoteFileUtils.saveNote(panelManager, panelManager.note, notePath, "");
            if (result) {
                panelManager.note.dirty = false;
            }
        } finally {
            savingCurrentNote.set(false)
        }

        return result
    }

    /**
     * Plain save of the given note to the given path, with no dirty-flag handling.
     */
    fun saveNote(note: Note, path: String): Boolean {
        return NoteFileUtils.saveNote(panelManager, note, path, "");
    }

    fun getContext(): Context {
        return panelManager.context
    }


    private val maxOfficeCount: Int = 23

    private fun increaseOfficeCount() {
        throw NotImplementedError("An operation is not implemented: increaseOfficeCount")
    }

    private fun getOfficeCount(): Int {
        return 10
    }

    /**
     * A single conversion through OfficeSuite.toPdf. The listener is told the output path and
     * whether the result was non-null, and that result is returned.
     */
    private fun office2Pdf(officePath: String, pdfPath: String, async: Boolean, tryCount: Int = 3, listener: ImportOfficeListener?): String? {
        val pdf = OfficeSuite.toPdf(officePath, pdfPath)
        listener?.onImportOfficeEnd(pdfPath, pdf != null)
        return pdf;
    }

    /**
     * Builds a document-type NoteInfo named after the PDF and creates the note with
     * NoteType.limited as the page type. Any exception is logged and null is returned. importPdf
     * passes copyPdf as false for password-protected files, which leaves an empty placeholder PDF.
     */
    private fun newPdfNote(path: String, name: String, doc: String, copyPdf: Boolean = true): Note? {
        try {
            val noteInfo = NoteInfo();
            noteInfo.type = NoteInfo.NoteType.document;
            noteInfo.name = name;

            return newNote(NoteInfo.NoteType.limited, path, noteInfo, doc, copyPdf, false, false)
        } catch (e: Exception) {
            XLog.error("newNote", e)
        }
        return null;
    }

    /**
     * Moves a note or folder in the index and then on the server by the target id. An identical
     * source and destination, or a null result from moveNoteFile, returns false without any
     * network call.
     */
    fun moveNoteDir(source: String, dest: String): Boolean {
        XLog.dbg("moveNoteDir: " + source + " -> " + (dest))
        if (FileUtils.equalsPath(source, dest)) {
            XLog.error("moveNoteDir: source == dest: " + (PanelManager.removeAppDir(source)))
            return false;
        }

        val targetPathInfo = FilePathInfoManager2.moveNoteFile(source, dest)
            ?: return false;

        XLog.dbg("netMoveDir: move " + source + " -> " + (dest));

        NoteNetManager2.netMoveDir(panelManager, targetPathInfo.id)

        return true;
    }

    /**
     * A null destination yields null. Otherwise the copy keeps changeId set to true.
     */
    fun copyNotes(path: String, dest: String?): String? {
        if (dest == null) {
            XLog.dbg("copyNotes: dest == null")
            return null;
        }
        return copyNotes(path, dest, true)
    }

    /**
     * Copies one of three things: a note file, a folder known to the index, or any other file. The
     * source must exist on disk or have an index entry that is not recycled. It returns the new
     * path or null.
     */
    fun copyNotes(path: String, destPath: String, changeId: Boolean): String? {
        val file = File(path)

        val sourceInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(path, PathLocation.all, false)

        if (!file.exists() && (sourceInfo == null || sourceInfo.rcl)) {
            XLog.dbg("source note is not exists: " + path)
            return null
        }

        val isNote = PanelManager.isNotePath(destPath)
        val copyDump = "(Copy)"

        // Notes in the old format are converted first, and a failed conversion aborts the copy.
        if (path.endsWith(PanelConstants.NOTE_FILE_SUFFIX)) {
            if (!NoteFileUtils.isNewNoteFormat(path) && !NoteFileUtils.convertToNewNoteFormat(panelManager, path, false)) {
                return null
            }

            // When destPath is itself a note path it is used as the target; otherwise the file
            // name is appended. A target that already exists in the index or as a real file in the
            // note directory is replaced by generated names, up to 20 tries.
            var targetPath = if (isNote) destPath else "$destPath/${file.name}"
            if (FilePathInfoManager2.isExists(targetPath) || File(PanelManager.addNoteDir(File(targetPath).name)).exists()) {
                for (i in 0..19) {
                    targetPath = if (!isNote) "$destPath/${NoteFileUtils.generalNoteName()}" else "${FileUtils.getParentPath(destPath)}/${NoteFileUtils.generalNoteName()}";
                    if (FilePathInfoManager2.isExists(targetPath) || File(PanelManager.addNoteDir(File(targetPath).name)).exists()) {
                        continue
                    } else {
                        break;
                    }
                }
            }

            // The real file always lands directly in the note directory under the target's file
            // name. targetPath keeps the virtual folder used for the index.
            val realPath = PanelManager.addNoteDir(File(targetPath).name)

            val s = NoteFileUtils.copyNoteFile2(panelManager, file.absolutePath, realPath, changeId)

            if (s == null) {
                return null
            }

            // The copy may come back under another name, and targetPath then takes that name. For
            // example, targetPath /d/a.x with s = /n/b.x becomes /d/b.x.
            if (File(s).name != File(targetPath).name) {
                targetPath = targetPath.substring(0, targetPath.length - File(targetPath).name.length) + File(s).name;
            }

            FilePathInfoManager2.copyNote(sourceInfo, targetPath);

            FilePathInfoManager2.infoList.dbg("copy: " + targetPath)

            // The new index entry starts clean: not deleted, not recycled, both usn values zero
            // and modified now. The copied note's cloud usn is also reset in its info.
            val pathInfoFromVirtualPath = FilePathInfoManager2.infoList.getPathInfoFromVirtualPath(targetPath,false,false)

            if (pathInfoFromVirtualPath != null) {
                val info = pathInfoFromVirtualPath;

                info.del = false;
                info.rcl = false;
                info.usn = 0;
                info.lUsn = 0;
                info.lmf = Utils.currentTime();

                val p = FilePathInfoManager2.infoList.getRealFilePath(info)
                val noteInfo = NoteFileUtils.getNoteInfo(p);

                if (noteInfo != null) {
                    XLog.dbg("copyNotes: $noteInfo")

                    noteInfo.resetCloudUsn()

                    NoteFileUtils.updateNoteInfo(noteInfo, p, null)
                }
            }

            return targetPath;
        } else if (sourceInfo != null && sourceInfo.isDir) {
            var subDest = "$destPath/${file.name}"

            var dump = FilePathInfoManager2.isExists(subDest);

            if (dump) {
                var name = Utils.getFileName(path) + "-";
                subDest = "$destPath/$name$copyDump"
                for (i in 0..9) {
                    if (!FilePathInfoManager2.isExists(subDest)) {
                        break;
                    } else {
                        subDest = "$destPath/$name$copyDump$i"
                    }
                }
            }

            val destDir = File(subDest)

            XLog.dbg("copyNotes: destPath = " + (subDest))

            FilePathInfoManager2.copyNote(sourceInfo, subDest)

            val subFiles = FilePathInfoManager2.listFilePaths(path, true)

            // Children are copied recursively into the new folder. The first failing child returns
            // null and leaves the children already copied in place.
            for (i in 0..(subFiles.size - 1)) {
                val p = subFiles.get(i)

                if (copyNotes(p, subDest, changeId) == null) {
                    return null;
                }
            }

            return destDir.absolutePath;
        } else {
            val dest = "$destPath/${file.name}"

            // A nodes.json file is not copied, but its destination path is still returned as if
            // the copy had succeeded.
            if ("nodes.json" == file.name) {
                return dest;
            }

            try {
                Utils.copyFile(file, File(dest))
            } catch (e: Exception) {
                return null;
            }

            return dest;
        }
    }

    /**
     * Copies a single note file into BACKUP_NOTE_DIR and returns the backup path. Anything that is
     * not a note file, or any failure, yields null.
     */
    fun backupNotes(path: String, changeId: Boolean): String? {
        XLog.dbg("backupNotes")

        val file = File(path)

        if (!file.exists()) {
            XLog.dbg("source note is not exists: " + path)
            return null
        }

        val dir = File(PanelManager.BACKUP_NOTE_DIR);

        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }

        // A file sitting where the backup directory should be is deleted and replaced by a
        // directory.
        if (dir.isFile()) {
            dir.delete();
            if (!dir.exists() && !dir.mkdirs()) {
                return null;
            }
        }

        val dest = dir.absolutePath;

        if (file.isFile() && path.endsWith(PanelConstants.NOTE_FILE_SUFFIX)) {
            if (!NoteFileUtils.isNewNoteFormat(path) && !NoteFileUtils.convertToNewNoteFormat(panelManager, path, false)) {
                return null
            }

            var destPath = if (dir.isDirectory()) "$dest/${file.name}" else dest

            var destFile = File(destPath)

            if (destFile.exists()) {
                for (i in 0..19) {
                    destPath = if (destFile.isDirectory()) "$dest/${NoteFileUtils.generalNoteName()}" else "${FileUtils.getParentPath(destFile.absolutePath)}/${NoteFileUtils.generalNoteName()}";
                    destFile = File(destPath);
                    if (destFile.exists()) {
                        continue
                    } else {
                        break;
                    }
                }
            }

            val b = File(destPath)

            if (b.isDirectory()) {
                // A destination equal to the backup directory itself is refused, so a note copy
                // never replaces that directory.
                if (b.absolutePath == File(PanelManager.BACKUP_NOTE_DIR).absolutePath) {
                    return null;
                } else if (b.isFile()) {
                    val p = b.parent;
                    if (p != null && p == File(PanelManager.BACKUP_NOTE_DIR).absolutePath) {
                        return null;
                    }
                }
            }

            if (!NoteFileUtils.copyNoteFile(panelManager, file.absolutePath, destPath, changeId)) {
                return null;
            }

            return destPath;
        }
        return null;
    }

    /**
     * Instance form of the companion deleteNote, bound to this panelManager.
     */
    fun deleteNote(notePath: String, deleteFast: Boolean = false, onlyAllNote: Boolean = false): Boolean {
        return Companion.deleteNote(notePath, panelManager, deleteFast, onlyAllNote)
    }

    /**
     * Always returns true and always sends the network create, whatever createNewPathInfo returns.
     */
    fun newDirOld(path: String): Boolean {
        XLog.dbg("newDir: " + path)
        FilePathInfoManager2.createNewPathInfo(path, false)
        NoteNetManager.netCreateDir(panelManager, path)
        return true
    }

    /**
     * The network create is sent only when the index actually produced a new entry, and that entry
     * or null is returned.
     */
    fun newDir(path: String): PathInfo? {
        XLog.dbg("newDir: " + path)
        var info = FilePathInfoManager2.createNewPathInfo(path, false)

        if (info != null) {
            NoteNetManager.netCreateDir(panelManager, path)
        }

        return info
    }

    /**
     * Convenience overload that copies the PDF and makes neither a template nor a flash-card note.
     */
    fun newNote(type: NoteInfo.NoteType, path: String, info: NoteInfo?, update: Boolean): Note? {
        return newNote(type, path, info, null, true, false, false)
    }

    /**
     * Template creation: path is used as the directory as given and no index entry is made.
     */
    fun newTemplate(path: String): Note? {
        return newNote(NoteInfo.NoteType.limited, path, null, null, true, true, false)
    }

    /**
     * Creates and saves an empty one-page note and returns it, or null on failure. The directory
     * is NOTE_FILE_DIR by default, the flash Question or Sketch folder for those kinds, and
     * relativePath for templates and unit tests, whichever applies last. For ordinary notes
     * relativePath is used only for the index entry.
     */
    fun newNote(type: NoteInfo.NoteType, relativePath: String, info: NoteInfo?, doc: String?, copyPdf: Boolean = true, template: Boolean = false, isFlashCards: Boolean = false, isSketch: Boolean = false, unitTest: Boolean = false): Note? {
        var path = PanelManager.NOTE_FILE_DIR
        if (isFlashCards) {
            path = PanelManager.NOTE_DIR + "flash/Question/";
        }
        if (isSketch) {
            path = PanelManager.NOTE_DIR + "flash/Sketch/";
        }
        if (template || unitTest) {
            path = relativePath;
        }

        if (!File(path).exists()) {
            if (!File(path).mkdirs()) {
                return null;
            }
        }

        var panelManager = panelManager

        // A side panel delegates to its main panel manager, which must exist here.
        if (panelManager.isSidePanelManager()) {
            panelManager = panelManager.mainPanelManager!!
        }

        try {
            // The current note is saved first if dirty, and any error from that save is ignored.
            if (panelManager.isDirty()) {
                saveNote()
            }
        } catch (e: Exception) {

        }

        val t = Utils.currentTime()
        if (t - lastNewNoteTime < 100) {
            Utils.sleep(1000)
        }
        lastNewNoteTime = Utils.currentTime();

        // The outgoing note is backed up on a new thread.
        var oldNotePath = panelManager.getNotePath()
        Utils.runInNewThread { panelManager.backupNote(oldNotePath) }

        val page = Page(panelManager)
        page.initEmptyPaper(type)
        val note = Note()

        if (info == null) {
            note.noteInfo = NoteInfo()
            note.noteInfo.type = type
            // A limited note created without info gets the A4 dimensions with width and height
            // exchanged.
            if (type == NoteInfo.NoteType.limited) {
                note.noteInfo.height = NoteInfo.A4_Page.width.toFloat()
                note.noteInfo.width = NoteInfo.A4_Page.height.toFloat()
            }
        } else {
            note.noteInfo = info
        }

        note.dirty = true

        // Flash-card notes take a flash name and all others a general note name. The directory and
        // name are joined with exactly one slash.
        val noteName = if (!isFlashCards) NoteFileUtils.generalNoteName() else NoteFileUtils.generalFlashName();
        var notePath = if (path.endsWith("/")) path + noteName else path + "/" + noteName;
        note.notePath = notePath;
        note.noteInfo.notePath = notePath
        // Called after notePath is set on the info.
        note.noteInfo.createResDir();

        // Pages outside paper mode get no background assist.
        if (!panelManager.isPaperMode(note.noteInfo)) {
            page.getInfo().backgroundAssist = BackgroundAssist.nothing;
        }

        if (note.noteInfo.name.isEmpty()) {
            note.noteInfo.name = "No Title";
        }

        note.noteInfo.version = NoteInfo.NoteVersion.base
        note.pages.add(page)
        note.noteInfo.pageIndex = 0

        // An empty file is created on disk and notePath switches to its absolute form. Failures
        // are ignored, and the save below writes the file anyway.
        val newFile = File(notePath)

        try {
            newFile.parentFile?.mkdirs()
            newFile.createNewFile()
            notePath = newFile.absolutePath
        } catch (e: Exception) {

        }

        // A document note keeps a hidden copy of its PDF, named ".<note base name>.pdf", inside
        // its resource directory. With copyPdf false that file stays empty. Any failure here
        // returns null.
        if (doc != null) {
            val dupPdfFile = File(note.noteInfo.resWithDir + "/." + FileUtils.getFileNameWithoutSuffix(notePath) + ".pdf")
            try {
                FileUtils.checkAndCreateParent(dupPdfFile);
                dupPdfFile.createNewFile();
                if (copyPdf) {
                    Utils.copyPdfFile(File(doc), dupPdfFile);
                }
            } catch (e: Exception) {
                XLog.error("copy pdf", e);
                return null;
            }
            note.noteInfo.type = NoteInfo.NoteType.document;
            note.noteInfo.pdf = dupPdfFile.name;
        }

        // Saved with updateUsn set. A save exception returns null even though the file already
        // exists.
        try {
            note.dirty = true;
            note.updateUsn = true
            NoteFileUtils.saveNote(panelManager, note, notePath, "");
        } catch (e: Exception) {
            XLog.error("saveNote", e);
            return null;
        }

        // Only ordinary notes are indexed, under relativePath plus the generated name rather than
        // under the real path.
        if (!template && !PanelManager.isFlash(notePath) && !unitTest) {
            FilePathInfoManager2.createNewPathInfo(File(relativePath, noteName).absolutePath)
        }

        XLog.dbg("new note: " + notePath + " @ " + (note.noteInfo.name))

        // The network add and the new-note event fire only when autoSyncNote is on. The event
        // reports whether a document was attached.
        if (panelManager.noteUserData.autoSyncNote) {
            NoteNetManager.netAddNote(panelManager, notePath)
            NoteEventManager.handleNewNote(panelManager, notePath, doc != null)
        }
        return note
    }

    /**
     * Removes a half-imported note locally, limited to PathLocation.note. Only if that succeeds,
     * it deletes it on the server on a new thread using the id from the index.
     */
    private fun deleteImportedNote(manager: PanelManager, notePath: String) {
        if (deleteNote(notePath, false, true)) {
            Utils.runInNewThread {
                FilePathInfoManager2.getFileInfoFromPath(notePath)?.id?.let {
                    NoteNetManager2.netDeleteNote(manager, it)
                }
            }
        }
    }

    /**
     * Imports a PDF as a new document note and returns its path or null. The note gets one page
     * per PDF page, indexed in a DocPageIndex. A password-protected PDF is decrypted into the note
     * after one prompt.
     */
    fun importPdf(pdfPath: String, noteDir: String, saveCurrent: Boolean, checkPath: Boolean = true): String? {
        var manager = panelManager

        if (manager.isSidePanelManager()) {
            manager = manager.mainPanelManager ?: return null
        }

        val sourceFile = File(pdfPath);

        if (!sourceFile.exists()) {
            return null;
        }

        val toDir = PanelManager.NOTE_FILE_DIR;
        // A target folder outside the note directory falls back to NOTE_FILE_DIR.
        val relativeDir = if (PanelManager.isInNoteDir(noteDir)) noteDir else PanelManager.NOTE_FILE_DIR;

        try {
            // Creates a .nomedia file in the note directory, ignoring errors.
            File(toDir + "/.nomedia").createNewFile();
        } catch (e: Exception) {

        }

        XLog.dbg("import pdf to " + PanelManager.removeNoteDir(noteDir));

        var note: Note? = null
        try {
            var hasPassword = false

            // A probe open detects a password so the copy can be skipped. Any other exception from
            // the probe goes to the outer catch and the import returns null.
            try {
                val doc = PdfHelp.openDocument(File(pdfPath), null)
                doc?.close()
            } catch (pe: PdfPasswordException) {
                hasPassword = true
            }

            note = newPdfNote(relativeDir, sourceFile.nameWithoutExtension, sourceFile.absolutePath, !hasPassword)

            if (note == null) {
                XLog.error("new pdf note error")
                return null;
            }

            var openedDocument: NoteDocument?

            try {
                // The second open yields the document. A PdfPasswordException leads to a single
                // prompt. An empty answer, a failed decryptPdf into the note's pdfPath, or an
                // error while opening the decrypted file removes the new note and returns null. On
                // success the password is kept in the note info.
                openedDocument = PdfHelp.openDocument(File(pdfPath), null)
            } catch (pe: PdfPasswordException) {
                var tryTime = 1;
                val pwd = NoteEventManager.getPdfPassword(panelManager, tryTime++) ?: ""

                if (pwd.isEmpty()) {
                    deleteImportedNote(manager, note.notePath)
                    return null
                }

                try {
                    manager.busy = true

                    val result = PdfHelp.decryptPdf(pdfPath, note.noteInfo.pdfPath, pwd);

                    if (!result) {
                        NoteEventManager.getPdfPassword(panelManager, 0);
                        deleteImportedNote(manager, note.notePath)
                        return null;
                    }

                    openedDocument = PdfHelp.openDocument(File(note.noteInfo.pdfPath), "");
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                    NoteEventManager.getPdfPassword(panelManager, 0);
                    deleteImportedNote(manager, note.notePath)
                    return null
                }

                note.noteInfo.pdfPassword = pwd
            } catch (e: Exception) {
                if (deleteNote(note.notePath, false, true)) {
                    Utils.runInNewThread {
                        FilePathInfoManager2.getFileInfoFromPath(note?.notePath)?.id?.let {
                            NoteNetManager2.netDeleteNote(manager, it)
                        }
                    }
                }

                XLog.error("open pdf: " + pdfPath, e);

                return null
            }

            if (openedDocument == null) {
                manager.busy = false
                return null;
            }

            val document = openedDocument

            val count = document.pageCount
            XLog.dbg("pdf count: " + count)
            // The page created by newNote becomes PDF page 0. It gets a white empty background,
            // any custom background page is freed, and its size is taken from the PDF's first
            // page.
            var page = note.pages.get(0);
            page.getInfo().width = 0.0f
            page.getInfo().height = 0.0f
            page.getInfo().docIndex = 0;
            page.getInfo().backgroundMode = BackgroundType.empty.ordinal
            page.getInfo().backgroundAssist = BackgroundAssist.nothing;
            page.getInfo().width = manager.pdfHelp.getSuitPdfPageWidth(document, 0, page)
            page.getInfo().height = manager.pdfHelp.getSuitPdfPageHeight(document, 0, page)
            page.getInfo().backgroundGridMovable = true;
            val pdfColor = Color.WHITE;

            page.setPageBackgroundColor(pdfColor);

            if (page.customBackgroundPage != null) {
                page.customBackgroundPage?.free();
                page.customBackgroundPage = null;
            }

            page.name = "1";
            page.getInfo().type = NoteInfo.PageType.document;
            page.getInfo().backgroundColor = pdfColor;
            page.getInfo().docIndex = 0;
            page.setNoteInfo(note.noteInfo)
            page.getInfo().origin = true;

            // The index pairs each page id with its PDF page number and size. Only page 0 has a
            // real size; later pages are stored as -1.0f by -1.0f. For example, a 3-page PDF adds
            // pages named "2" and "3" with PDF indexes 1 and 2.
            val docIndexs = DocPageIndex();
            docIndexs.pages.add(DocPageIndexInfo(page.getId(), 0, page.getInfo().width, page.getInfo().height))

            for (i in 1..(count - 1)) {
                // Each new page is constructed with the previous page passed in, then reset to a
                // document page of its own PDF index.
                page = Page(manager, page);
                page.getInfo().type = NoteInfo.PageType.document;
                page.getInfo().backgroundGridMovable = true;
                page.getInfo().docIndex = i;
                page.setPageBackgroundColor(pdfColor);
                page.getInfo().backgroundMode = BackgroundType.empty.ordinal
                page.setNoteInfo(note.noteInfo);
                page.getInfo().origin = true;
                page.name = "${i + 1}";

                page.getInfo().width = -1.0f;
                page.getInfo().height = -1.0f;

                page.setDirty(false);//// 清除脏标
                note.pages.add(page);

                docIndexs.pages.add(DocPageIndexInfo(page.getId(), i, page.getInfo().width, page.getInfo().height))
            }

            XLog.dbg("save: " + docIndexs.pages.size + ", " + note.pages.size)

            // The page index is saved before the document is closed. pageCount then matches the
            // page list before the note is saved and queued for upload.
            DocPageIndex.save(note.noteInfo, docIndexs)

            document.close()

            XLog.dbg("save new note: " + note.noteInfo)

            note.dirty = true

            note.noteInfo.pageCount = note.pages.size

            manager.noteFileManager.saveNote(note, note.notePath)

            addNoteToAutoUpload(note.notePath)
        } catch (e: Exception) {
            XLog.error("import pdf", e);
            note = null
        } finally {
            manager.busy = false
        }

        if (note == null) {
            manager.busy = false
            return null;
        }

        // A second save stores the note with pageIndex 0, and any error from it is only logged.
        try {
            note?.let {
                it.noteInfo.pageIndex = 0

                manager.noteFileManager.saveNote(it, it.notePath)
            }
        } catch (e: Exception) {
            XLog.error("saveNote with import pdf", e);
        }

        manager.busy = false

        return note.notePath
    }

    /**
     * Replaces the PDF of an existing document note and reopens it. When pdfPath is a directory,
     * the file ".<id>.pdf" inside it is written; otherwise that path is overwritten. The forced
     * restore reopens the note even if another panel has it open.
     */
    fun reImportPdf(pdfPath: String, noteInfo: NoteInfo): Boolean {
        val pdfFile = File(pdfPath);
        XLog.dbg("reImportPdf: " + pdfFile.exists() + ", " + pdfPath)
        if (!pdfFile.exists()) {
            return false;
        }

        val destPath = noteInfo.pdfPath
        val p = File(destPath);

        val destFile = if (p.isDirectory()) {
            File(destPath + "/." + noteInfo.id + ".pdf");
        } else {
            File(destPath);
        }

        try {
            Utils.copyPdfFile(pdfFile, destFile)
            restoreNote(noteInfo.notePath, true);
        } catch (e: Exception) {
            XLog.error("reImportPdf", e)
            return false;
        }
        return true;
    }

    /**
     * Converts an office file to a PDF in TEMP_DIR, named after the source's base name, and
     * returns that path. The PDF is left in place. A missing source throws IllegalStateException
     * instead of returning null.
     */
    fun convertOffice2Pdf(docPath: String, noteDir: String, saveCurrent: Boolean, listener: ImportOfficeListener?): String? {
        XLog.dbg("convertOffice2Pdf: " + docPath + " -> " + PanelManager.removeNoteDir(noteDir));

        if (!File(docPath).exists()) {
            throw IllegalStateException("doc is not exists")
        }

        val tmpPdfPath = PanelManager.TEMP_DIR + "/" + FileUtils.getFileNameWithoutSuffix(docPath) + ".pdf";

        try {
            FileUtils.checkAndCreateParent(File(tmpPdfPath))
            listener?.onImportOfficeStart()

            val pdf = office2Pdf(docPath, tmpPdfPath, false, listener = listener) ?: return null

            return pdf;
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Converts to a temporary PDF and imports it with importPdf. A missing source throws
     * IllegalStateException, and conversion failure returns null.
     */
    fun importWord(docPath: String, noteDir: String, saveCurrent: Boolean, listener: ImportOfficeListener?): String? {
        XLog.dbg("importWord: " + docPath + " -> " + PanelManager.removeNoteDir(noteDir));

        if (!File(docPath).exists()) {
            throw IllegalStateException("doc is not exists")
        }

        val tmpPdfPath = PanelManager.TEMP_DIR + "/" + FileUtils.getFileNameWithoutSuffix(docPath) + ".pdf";

        try {
            FileUtils.checkAndCreateParent(File(tmpPdfPath))
            listener?.onImportOfficeStart()

            val pdf = office2Pdf(docPath, tmpPdfPath, false, listener = listener) ?: return null

            return importPdf(pdf, noteDir, saveCurrent);
        } catch (e: Throwable) {
            throw e
        }
    }

    /**
     * Same flow as importWord, but a missing file reports onImportOfficeError and returns null
     * instead of throwing. The temporary PDF is deleted in finally, after importPdf has copied or
     * decrypted it into the note.
     */
    fun importPPT(pptPath: String, noteDir: String, saveCurrent: Boolean, listener: ImportOfficeListener?): String? {
        XLog.dbg("importPPT: " + pptPath + " -> " + PanelManager.removeNoteDir(noteDir));

        if (!File(pptPath).exists()) {
            XLog.dbg("ppt is not exists")
            listener?.onImportOfficeError(pptPath)
            return null;
        }
        val tmpPdfPath = PanelManager.TEMP_DIR + "/" + FileUtils.getFileNameWithoutSuffix(pptPath) + ".pdf";

        try {
            FileUtils.checkAndCreateParent(File(tmpPdfPath))
            listener?.onImportOfficeStart()
            val pdf = office2Pdf(pptPath, tmpPdfPath, false, listener = listener) ?: return null
            return importPdf(pdf, noteDir, saveCurrent);
        } finally {
            File(tmpPdfPath).delete()
        }
    }

    /**
     * Clears only the in-memory password field and does not mark anything dirty.
     */
    fun clearNotePassword(note: Note) {
        note.password = ""
    }

    /**
     * Marks the panel dirty so the change is saved later. An empty password removes protection;
     * any other value stores the result of getPasswordMd5.
     */
    fun setNotePassword(password: String): Boolean {
        panelManager.setDirty(true)

        if (password.isEmpty()) {
            panelManager.note.password = ""
        } else {
            panelManager.note.password = NoteFileUtils.getPasswordMd5(password)

            panelManager.note.passwordHint = password.take(2)
        }
        return true
    }
}
