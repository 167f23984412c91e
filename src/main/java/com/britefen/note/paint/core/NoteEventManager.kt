/*
 * Broadcasts note, page, selection, password and cloud-sync events to every registered
 * OnNoteChangedListener through one shared listener list held in the companion object. Most
 * handlers just loop over that list in registration order. Some also do work of their own around
 * the loop: bumping the panel's load counter, refreshing the file-manager record after a save,
 * stopping uploads on logout, or raising and clearing NoteNetManager.cloudSynchronizing around a
 * sync. The two password lookups differ from the rest, because they stop at the first listener
 * that answers. A listener hears events only after addOnNoteChangedListener has registered it.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.notefile.CloudResult
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.utils.NetLatestNotes
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

open class NoteEventManager {

    companion object {

        /**
         * The order of this list is the order of notification and, for the password lookups, the
         * order of priority; nothing stops the same listener being added twice, in which case it
         * hears each event twice.
         */
        var mOnNoteChangedListeners: MutableList<OnNoteChangedListener> = mutableListOf()

        // 选择了其他的选项，如切换了工具等
        fun handleSelectionChanged(panelManager: PanelManager, old: Boolean, current: Boolean) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onSelectionChanged(panelManager, old, current)
            }
        }

        // 获取笔记的密码
        fun getNotePassword(manager: PanelManager?, tryTime: Int): String? {
            // Asks each listener in turn, passing tryTime through unchanged, and returns the first
            // non-null password; with no listeners, or when every listener returns null, the
            // result is null.
            for (listener in mOnNoteChangedListeners) {
                val password = listener.needNotePassword(manager!!, tryTime)
                if (password != null) {
                    return password
                }
            }
            return null
        }

        // 获取打开pdf用的密码
        fun getPdfPassword(manager: PanelManager?, tryTime: Int): String? {
            // Uses the same first-answer-wins lookup as getNotePassword, after logging how many
            // listeners will be asked.
            XLog.dbg("#### >>> " + mOnNoteChangedListeners.size)
            for (listener in mOnNoteChangedListeners) {
                val password = listener.needPdfPassword(manager!!, tryTime)
                if (password != null) {
                    return password
                }
            }
            return null
        }

        fun handleNewNote(manager: PanelManager?, notePath: String?, isDocument: Boolean) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNewNote(manager!!, notePath!!, isDocument)
            }
        }

        /**
         * Listeners are told first, and only then is the file-manager record for notePath brought
         * in line with the saved NoteInfo.
         */
        fun handleAfterNoteSaved(manager: PanelManager?, notePath: String?, noteInfo: NoteInfo) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.afterNoteSaved(manager!!, notePath!!, noteInfo)
            }
            // 当笔记更新后需要同步更新文件管理的信息
            var updated = false
            val pathInfo = FilePathInfoManager2.getFileInfoFromPath(notePath)
            if (pathInfo != null) {
                // update date
                if (pathInfo.usn != noteInfo.usn || pathInfo.nn != noteInfo.name) {
                    // Example: a stored usn of 5 against a saved usn of 6 copies the usn and name
                    // over and stamps lmf with the current time; if usn and name both already
                    // match, nothing changes.
                    pathInfo.usn = noteInfo.usn
                    pathInfo.nn = noteInfo.name
                    pathInfo.lmf = Utils.currentTime() // 更新修改时间
                    updated = true
                }
            }
            // The info file is rewritten only when a field changed, so a path with no record, or
            // one already up to date, causes no write.
            if (updated) {
                FilePathInfoManager2.saveInFoToFile()
            }
        }

        fun handleBeforeNoteChanged(manager: PanelManager, newPath: String?) {
            // The handwriting model is told about the switch before any listener runs.
            manager.handWriteAi.noteChanged()  // 通知AI模型，当前笔记变化
            mOnNoteChangedListeners.forEach { listener ->
                listener.beforeNoteChanged(manager, newPath)
            }
        }

        fun handleNotePageInfoChanged(panelManager: PanelManager) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNotePageInfoChanged(panelManager, panelManager.currentPage, panelManager.getCurrentPageIndex())
            }
        }

        /**
         * Sends the same onNotePageInfoChanged callback, with the same arguments, as
         * handleNotePageInfoChanged.
         */
        fun handleNoteInfoChanged(panelManager: PanelManager) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNotePageInfoChanged(panelManager, panelManager.currentPage, panelManager.getCurrentPageIndex())
            }
        }

        fun handleNotePageDeleted(panelManager: PanelManager, removeIndex: Int, tmpPage: Page?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onPageDeleted(panelManager, removeIndex, tmpPage)
                // Each listener gets the deletion first and then a page-info update whose current
                // page and index are read after the removal.
                listener.onNotePageInfoChanged(panelManager, panelManager.currentPage, panelManager.getCurrentPageIndex())
            }
        }

        fun handleNoteSizeChanged(panelManager: PanelManager?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onSizedChanged(panelManager!!)
            }
        }

        fun handleNoteChanged(panelManager: PanelManager, notePath: String?) {
            // The counter is raised before listeners run, so they already see the incremented
            // value.
            panelManager.loadNoteCounter += 1
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNotePathChanged(panelManager, notePath)
            }
        }

        fun handleNoteWorkModeChanged(panelManager: PanelManager) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onWorkModeChanged(panelManager, panelManager.workMode)
            }
        }

        fun clearListeners() {
            mOnNoteChangedListeners.clear()
        }

        fun triggerTempPageChangeEvent(index: Int, manager: PanelManager?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onTempPageChanged(index, manager!!)
            }
        }

        fun handleNoteShapeMatrixChanging(panelManager: PanelManager?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onShapeMatrixMoving(panelManager!!)
            }
        }

        fun handleNoteShapeMatrixChanged(panelManager: PanelManager?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onShapeMatrixMoved(panelManager!!)
            }
        }

        fun updateCurrentNoteContent(panelManager: PanelManager) {
            val info: NoteInfo? = panelManager.getNoteInfo(panelManager.getNotePath())
            // If no NoteInfo can be read for the current path, the panel keeps its old info and no
            // listener is told.
            if (info == null) {
                return
            }
            panelManager.setNoteInfo(info)
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNoteContentChanged(panelManager)
            }
        }

        fun addOnNoteChangedListener(listener: OnNoteChangedListener) {
            mOnNoteChangedListeners.add(listener)
        }

        /**
         * MutableList.remove drops only the first matching entry and does nothing for a listener
         * that is not registered.
         */
        fun removeOnNoteChangedListener(listener: OnNoteChangedListener?) {
            mOnNoteChangedListeners.remove(listener)
        }

        fun handleOnlyReadChanged(panelManager: PanelManager?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onOnlyReadChanged(panelManager!!)
            }
        }

        fun handleCloudAutoUpload(panelManager: PanelManager?, notePath: String?) {
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudAutoUpload(panelManager!!, notePath!!)
            }
        }

        fun handleCloudSyncEnd(panelManager: PanelManager?, result: Boolean, updateLocal: Boolean) {
            // 同步结束，恢复标识
            NoteNetManager.cloudSynchronizing.set(false)

            // The flag is cleared before listeners are told, so they already see no sync in
            // progress; panelManager is not passed on to them.
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudSyncEnd(result, updateLocal)
            }
        }

        /**
         * 笔记同步结束
         * @param path 笔记路径
         */
        fun handleNoteSyncEnd(path: String?, result: CloudResult?) {
            // 同步结束，恢复标识
            NoteNetManager.cloudSynchronizing.set(false)

            // This clears the same shared flag as handleCloudSyncEnd, so either kind of ending
            // resets it.
            mOnNoteChangedListeners.forEach { listener ->
                listener.onNoteSyncEnd(path!!, result!!)
            }
        }

        /**
         * @param progress 位置
         * @param count 总数量
         */
        fun handleCloudSyncProgress(progress: Int, count: Int, noteName: String?) {
            // progress and count are passed through as given, with no check that progress stays
            // within count.
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudProgress(progress, count, noteName!!)
            }
        }

        fun handleCloudSyncStart(panelManager: PanelManager?) {
            // 标识开始同步
            NoteNetManager.cloudSynchronizing.set(true)
            // The flag is set before listeners hear onCloudSyncStart and stays set until
            // handleCloudSyncEnd or handleNoteSyncEnd clears it.
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudSyncStart()
            }
        }

        /**
         * 同步已注销，修改状态
         */
        fun handleCloudSyncLogout() {
            // 停止上传
            NoteNetManager.stopUploadAll()
            // Uploads are stopped before listeners learn of the logout.
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudSyncLogout()
            }
        }

        fun handleCloudSyncLogin() {
            // Cloud files are checked and moved before listeners hear of the login, so that step
            // has returned by the time they run.
            NetLatestNotes.checkAndMoveCloudFileFromOld()
            mOnNoteChangedListeners.forEach { listener ->
                listener.onCloudSyncLogin()
            }
        }

        /**
         * Unlike the overload that takes a panel and path, this one names no note and calls
         * onAutoUploadNotes on each listener.
         */
        fun handleCloudAutoUpload() {
            Utils.dumpLine()
            mOnNoteChangedListeners.forEach { listener ->
                listener.onAutoUploadNotes()
            }

        }

    }

}
