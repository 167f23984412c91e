/*
 * Keeps local notes and a cloud store in step through whichever NetSyncManager is installed in the
 * companion object, comparing each note's usn and lastSyncUSN with the values recorded on the
 * server. uploadNoteToNet pushes a note's PDF, catalog, cover, page-recycle file, changed page
 * files and their resources, then the note file and the shared path-info list. downloadNoteFromNet
 * pulls newer pages, rebuilds missing document pages and swaps the note file in through temp
 * files. syncNote picks upload, download or a conflict copy for one note; syncAllNotes and
 * uploadAllLatestNotes walk every entry of the path-info list. Shared state lives in companion
 * fields and AtomicBoolean flags, and Locker entries bracket each note so that two transfers never
 * run on the same path at once.
 */
package com.britefen.note.paint.core

import com.britefen.note.paint.core.PanelManager.Companion.removeNoteDir
import com.britefen.note.paint.core.pdf.PdfDocument
import com.britefen.note.paint.drawable.AudioRecorder
import com.britefen.note.paint.drawable.Image
import com.britefen.note.paint.gson.BackgroundType
import com.britefen.note.paint.gson.DocPageIndex
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.gson.NoteNetItems
import com.britefen.note.paint.gson.NotePageInfos
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.gson.PageFileInfo
import com.britefen.note.paint.gson.PageFileInfoList
import com.britefen.note.paint.gson.PdfCatalog
import com.britefen.note.paint.misc.AtomicBoolean
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.notefile.CloudResult
import com.britefen.note.paint.notefile.FilePathInfoManager2
import com.britefen.note.paint.notefile.InfoList
import com.britefen.note.paint.notefile.NoteNetManager2
import com.britefen.note.paint.notefile.PathInfo
import com.britefen.note.paint.notefile.PathLocation
import com.britefen.note.paint.notefile.UploadErrorList
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.storage.NoteOutPutStream
import com.britefen.note.paint.storage.NoteOutput
import com.britefen.note.paint.storage.SharedPreferences
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NetLatestNotes
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.PanelConstants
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
import kotlinx.coroutines.sync.Semaphore

/**
 * Upload side of note sync. All entry points live in the companion object.
 *
 * Syncs one note file with the cloud by comparing USNs, uploading, downloading, or keeping both
 * versions on conflict.
 */
class NoteNetManager {
    // 云同步策略
    enum class SyncNoteSelection {
        /**
         * Keep both versions. When onNoteDownloadOlder returns this value, syncNote gives up the
         * download and returns false. Any other answer leaves hasConflict set, so the conflict
         * copy path runs.
         */
        both, // 两份
        local, // 保留本地
        server // 保留服务器
    }

    /**
     * Answer type of SyncNoteConflictHandle.onNoteWareConflict.
     */
    enum class SyncNoteWareSelection {
        merge, // 合并
        abort // 放弃
    }

    /**
     * Answer type of SyncNoteConflictHandle.onNoteDeleteConflict.
     */
    enum class SyncNoteDeleteSelection {
        delete, // 删除笔记
        upload // 上传笔记
    }

    //选择使用本地或者云端的情况
    enum class SyncNoteCheckSelection {
        /**
         * checkCloudNote starts a download-type syncNote only when hasUpdate returns this value.
         * Every other value ends the check with a true result and leaves the local note untouched.
         */
        update,  // 返回这个就是use cloud
        keepAndDeleteCloud,  // 使用本地并且删除云端
        nothing           // 不需要任何处理
    }

    /**
     * How syncNote chooses a direction. auto and uploadOrNote compare USNs, download forces the
     * download branch and upload forces the upload branch. pure and downloadForce reach the empty
     * else branch, so upload stays at its default of true unless a conflict was found.
     */
    enum class SyncNoteType {
        auto,           // 自动同步
        upload,         // 只上传
        download,       // 只下载
        pure,           // 纯同步
        uploadOrNote,   // 视情况上传笔记或信息
        downloadForce   // 强制下载
    }

    // 同步笔记冲突处理接口
    interface SyncNoteConflictHandle {
        // When the current note conflicts
        fun onNoteConflict(local: NoteInfo, server: NoteInfo): SyncNoteSelection
        /**
         * Declared for ware conflicts. No call to it appears in these companion functions.
         */
        fun onNoteWareConflict(local: NoteWareInfo, server: NoteWareInfo): SyncNoteWareSelection
        fun onNoteDeleteConflict(local: NoteInfo): SyncNoteDeleteSelection
        /**
         * syncNote calls this in download mode when the server is ahead and the local note also
         * has unsynced edits. It always passes null for server.
         */
        fun onNoteDownloadOlder(local: NoteInfo, server: NoteInfo?): SyncNoteSelection
        /**
         * Receives the name of the copied note, including the "(Conflict)" prefix. It is called
         * only after the copy's info has been saved.
         */
        fun onCreateConflictNote(name: String)
        // 同步开始时调用
        fun onSyncStart()
        // 同步结束时调用
        fun onSyncEnd(success: Boolean)
    }

    /**
     * Callback used by checkCloudNote. hasUpdate is asked only when the server's lastSyncUSN is
     * ahead of the local one. onEnd runs from the finally block whatever the outcome.
     */
    interface SyncNoteCheckHandle {
        /**
         * 云端有更新时询问如何处理
         * @param path
         * @return  处理方式
         */
        fun hasUpdate(path: String?): SyncNoteCheckSelection
        /**
         * Called once per checkCloudNote call that got past the note-dir and null-handle checks,
         * including calls that throw.
         */
        fun onEnd(path: String?)
    }

	/**
	 * Everything below is process-wide: one installed cloud manager, one set of in-progress flags,
	 * and static helpers that every panel shares.
	 */
	companion object {
		/**
		 * Null means no cloud user is logged in. Almost every entry point returns early, with
		 * false or null, when this is null.
		 */
		var netSyncManager:NetSyncManager? = null

		/**
		 * True once setNetSyncManager has stored a non-null manager, and until it is called with
		 * null.
		 */
		fun hasNetSyncUser(): Boolean {
			return (netSyncManager != null)
		}

		/**
		 * With null this fires the logout event before clearing the field. Otherwise it stores the
		 * manager, gives it the context, schedules a task five minutes (300000 ms) later and fires
		 * the login event last, so login listeners already see the new manager.
		 */
		fun setNetSyncManager(netSyncManager: NetSyncManager?, context: Context?) {
			if(netSyncManager == null) {
				NoteEventManager.handleCloudSyncLogout()
				this.netSyncManager = null
			}else {
				NoteNetManager.netSyncManager = netSyncManager
			}

			if(netSyncManager != null) {
				netSyncManager.context = context
				XLog.dbg("setNetSyncManager: " + netSyncManager.getCloudName())
				// Delayed task, started once the safe sync interval has passed
				Utils.runInNewThread(1000L * 60 * 5) {
				}
				NoteEventManager.handleCloudSyncLogin()
			}
		}

		/**
		 * Five minutes in milliseconds, 1000 * 60 * 5 = 300000, the same delay that
		 * setNetSyncManager uses for its scheduled task.
		 */
		val syncSafeIntervalTime: Long
			get() = (1000L * 60 * 5)

		/**
		 * Written by the worker thread in isNetSyncConnected and read by the main thread once it
		 * stops waiting. It holds only the result of the latest main-thread check.
		 */
		var connectedSaveStatus:Boolean = false
		/**
		 * Returns false when there is no manager or no network. Otherwise it asks the manager's
		 * isConnected, which may block, so a call from the main thread hands that work to another
		 * thread.
		 */
		fun isNetSyncConnected(context: Context?): Boolean {
			val netManager = netSyncManager ?: return false

			if(!Utils.isNetworkConnected(context)) {
				return false
			}

			netManager.context = context

			if(Utils.isMainThread()) {
				// The check runs on a worker thread; the main thread waits for it at most 5 seconds
				val sem = java.util.concurrent.Semaphore(0)
				// Reset before the worker starts, so a check that has not finished within 5 s
				// reports false. The boolean returned by tryAcquire is not read; this flag alone
				// decides the result.
				connectedSaveStatus = false
				Utils.runInNewThread {
					connectedSaveStatus = netManager.isConnected(context)
					sem.release()
				}
				try{
					// Waits at most 5000 ms. An interruption is caught below and reported as not
					// connected.
					sem.tryAcquire(5000, java.util.concurrent.TimeUnit.MILLISECONDS)
				}catch (e:Exception) {
					return false
				}
				return connectedSaveStatus
			}else {
				// Off the main thread, isConnected is called directly and its answer is returned.
				if(netManager.isConnected(context)) {
					return true
				}
			}

			return false
		}

		/**
		 * Only paths inside the note directory are uploaded. netSyncManager is read again when the
		 * new thread runs, so a logout in between turns the upload into a no-op.
		 */
		fun netUploadDir(manager:PanelManager, path: String) {
			if (PanelManager.isInNoteDir(path))
			{
				XLog.dbg("nteUploadDir: " + path)
				Utils.runInNewThread {
					netSyncManager?.let { uploadDir(manager, it, File(path), null) }
				}
			}
		}

		fun netAddNote(manager:PanelManager, path: String) {
			XLog.dbg("netAddNote: " + path)
			if (PanelManager.isInNoteDir(path)) {
				// Only clouds other than eCloud, and only while it is not full
				if (netSyncManager != null && !ECloudManager.isEcloud(netSyncManager!!.getCloudName()) && !ECloudManager.isFull()) {
					// runInOneNetThread is used here rather than a fresh thread per note.
					Utils.runInOneNetThread {
						NoteNetManager.uploadNoteToNet(manager, path)
					}
				}
			}
		}

		/**
		 * Reads the recorder file again on every access and returns a fresh empty
		 * NoteActionRecorder when the file is missing, empty after parsing or fails to read.
		 * Changes to the returned object are not written back.
		 */
		val noteActionRecorder:NoteActionRecorder
			get() {
				val locationFileName = PanelManager.noteActionRecorderFilePath
				val file = File(locationFileName)
				if (!file.exists()) {
					return NoteActionRecorder()
				}
				try {
					val jsonString = Utils.readFromFile(locationFileName)
					val gson = Utils.stringToGson(jsonString, NoteActionRecorder())
					if(gson != null) {
						return gson
					}
				} catch (e: Exception) {

				}
				return NoteActionRecorder()
			}

		/**
		 * Overwrites the recorder file with an empty recorder. Write failures are only logged.
		 */
		fun clearNoteActionRecorder() {
			try {
				val locationFileName = PanelManager.noteActionRecorderFilePath
				val data = NoteActionRecorder()
				val jsonString = Utils.gsonToString(data)
				Utils.writeToFile(locationFileName, jsonString)
			} catch (e: Exception) {
				XLog.error("write NoteActionRecorder", e)
			}
		}

		/**
		 * Read-modify-write of the whole recorder: it loads the current list through
		 * NoteFileUtils.getNoteActionRecorder, appends one record and writes the full JSON back.
		 * If the write fails, the record is lost.
		 */
		fun addNoteActionRecord(record: NoteActionRecord) {
			XLog.dbg("add note action record: " + record.action)
			val recorder = NoteFileUtils.getNoteActionRecorder()
			recorder.actions.add(record)
			try {
				val locationFileName = PanelManager.noteActionRecorderFilePath
				val jsonString = Utils.gsonToString(recorder)
				Utils.writeToFile(locationFileName, jsonString)
			} catch (e: Exception) {
				XLog.error("write NoteActionRecorder", e)
			}
		}


		/**
		 * Convenience overload with no cached server listing and auto sync type.
		 */
		public fun uploadNoteToNet(panelManager: PanelManager, path: String): NoteInfo? {
			return uploadNoteToNet(panelManager, path, null, SyncNoteType.auto)
		}

		/**
		 * Mirrors a cloud directory into the note directory. Each item path from listItemsDeep is
		 * mapped to a local path with addNoteDir. It returns true when the remote directory is
		 * missing and also after the loop, whatever individual downloads returned.
		 */
		private fun downloadDir(netManager: NetSyncManager, fromNetPath: String, toLocalFile: File, ignoreDirNamesInPageRes: List<String>?): Boolean{
			XLog.dbg("download dir: " + fromNetPath)
			if (!netManager.existFile(fromNetPath)) {
				XLog.dbg("not exist")
				return true
			}

			toLocalFile.mkdirs()

			// The listing is copied into an ArrayList before the loop.
			val nodes = ArrayList(netManager.listItemsDeep(fromNetPath))
			for (item in nodes) {
				// Items with a ".." segment are skipped, so a server path cannot be mapped outside
				// the note directory by addNoteDir.
				if (hasParentDirSegment(item.path)) {
					XLog.dbg("skip item outside note dir: " + item.path)
					continue
				}
				val localPath = PanelManager.addNoteDir(item.path)
				val toLocalFileNew = File(localPath)
				// Plugin-owned page resource folders named in ignoreDirNamesInPageRes are left for
				// their storage delegates.
				if (isPathInPluginOfPage(localPath, ignoreDirNamesInPageRes)) {
					continue
				}
				if (item.isDirectory) {
					// For directories the local folder is created and nothing is downloaded.
					toLocalFileNew.mkdirs()
					if (toLocalFile.equals(fromNetPath)) {
						continue
					}
					continue
				} else {
					val dir = toLocalFileNew.parentFile
					if (dir != null && !dir.exists()) {
						dir.mkdirs()
					}
					val name = FileUtils.getFileName(toLocalFileNew.absolutePath)
					// Existing .png, .m4v, .mp3 and .pdf files are treated as unchanged and kept.
					// Every other file, such as a page file, is downloaded again even if it
					// exists. For example, an existing "a.png" is skipped, while an existing page
					// file is overwritten through downloadFile's temp swap.
					if (toLocalFileNew.exists() && (name.endsWith(".png") || name.endsWith(".m4v") || name.endsWith(".mp3")) ||
						name.endsWith(".pdf") && toLocalFileNew.exists()
					) {  // media and PDF files already present are not downloaded again
						continue
					}
				}
				// downloadFile retries up to three times and replaces the target only through temp
				// files.
				downloadFile(netManager, item.path, toLocalFileNew)
			}
			return true
		}

		/**
		 * Splits on both '/' and '\\' and looks for a segment exactly "..". For example "x/../y"
		 * gives true, while "x..y" and "x/y.." give false.
		 */
		private fun hasParentDirSegment(path: String): Boolean {
			return path.split('/', '\\').any { it == ".." }
		}

		/**
		 * Returns true when the segment right after the first "note_page…" folder, under a
		 * "note_…__res__" folder, is one of the ignored names. For example, with ignore ["rec"],
		 * ".../note_A__res__/note_page1/rec/f" gives true and ".../note_A__res__/note_page1/img/f"
		 * gives false. A null list always gives false.
		 */
		fun isPathInPluginOfPage(path:String, ignoreDirNamesInPageRes: List<String>?):Boolean{
			if(ignoreDirNamesInPageRes == null) {return false}

			// Trailing empty segments are dropped, so a path ending with "/" behaves like the same
			// path without it.
			val parts = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			var noteResIndex = -1
			// The last segment is never taken as the res folder, because the loop stops at size -
			// 2.
			for (i in 0 until (parts.size - 1)) {
				if (parts[i].startsWith("note_") && parts[i].endsWith("__res__")) {
					noteResIndex = i
					break
				}
			}

			var pageNameIndex = -1
			// When no res folder was found, noteResIndex is -1 and the search starts at segment 0.
			for (i in (noteResIndex + 1) until (parts.size - 1)) {
				if (parts[i].startsWith("note_page")) {
					pageNameIndex = i
					break
				}
			}
			if (pageNameIndex == -1) {
				return false
			}
			// Safe index: pageNameIndex is at most size - 2, so pageNameIndex + 1 is still inside
			// parts.
			val pagePluginPath = parts[pageNameIndex + 1]
			var isChild = false
			for(i in ignoreDirNamesInPageRes){
				if(pagePluginPath == i) {
					isChild = true
					break
				}
			}

			return isChild
		}

		/**
		 * Recursive upload of a local folder. Skipped plugin folders and missing folders count as
		 * success. The remote folder is created first, subfolders recurse, and any failed file
		 * makes the whole call return false at once, leaving later entries unvisited.
		 */
		private fun uploadDir(panelManager: PanelManager, netManager: NetSyncManager, toRelativeDirPath: File, ignoreDirNamesInPageRes: List<String>?): Boolean {
			if (isPathInPluginOfPage(toRelativeDirPath.absolutePath, ignoreDirNamesInPageRes)) {
				return true
			}

			val toRelativeDirPathString = toRelativeDirPath.absolutePath
			if (!toRelativeDirPath.exists()) return true
			// Turns the absolute path into the cloud-relative one, either with removeNoteDir or by
			// stripping the first match of NOTE_DIR used as a regex.
			val netPath = if (PanelManager.inNoteDir(toRelativeDirPathString)) PanelManager.removeNoteDir(toRelativeDirPath.absolutePath) else toRelativeDirPathString.replaceFirst(PanelManager.NOTE_DIR.toRegex(), "")
			netManager.createDirectory(netPath)
			val nodes = toRelativeDirPath.listFiles()
			for (f in nodes) {
				if (f.isDirectory()) {
					if (!uploadDir(panelManager, netManager, f, ignoreDirNamesInPageRes)) return false
				} else if (f.isFile()) {
					val p = f.absolutePath
					// Page files are loaded to read their usn. If loading fails, the page is still
					// uploaded.
					if (p.endsWith(Page.suffix)) {
						val page = Page.createEmptyPage(panelManager)
						page.pagePath = p
						if (page.loadInfo()) {
							XLog.dbg("page usn: " + page.getPageInfo().usn)
							// Pages whose usn is 0 or 1 are never uploaded by this walk.
							if (page.getPageInfo().usn == 1L || page.getPageInfo().usn == 0L) {
								// pages with usn 0 or 1 are not uploaded
								continue
							}
						} else {
							XLog.dbg("load page error")
						}
					}
					val noteDir = if (PanelManager.inNoteDir(p)) PanelManager.removeNoteDir(p) else p.replaceFirst(PanelManager.NOTE_DIR.toRegex(), "")
					var ret = false
					// Up to three attempts, with i running 3, 2, 1, stopping at the first success.
					for (i in 3 downTo 1) {
						ret = netManager.uploadFile(noteDir, f)
						if (ret) break
					}
					if (!ret) return false
				}
			}
			return true
		}

		/**
		 * Up to three delete attempts. The result of the last attempt is returned.
		 */
		fun deleteFile(syncManager: NetSyncManager, relativePath: String): Boolean {
			var ret = syncManager.deleteFile(relativePath)
			if(!ret) {
				ret = syncManager.deleteFile(relativePath)
			}
			if(!ret){
				ret = syncManager.deleteFile(relativePath)
			}
			return ret
		}

		/**
		 * Up to three upload attempts on the same path and file. The first success ends the
		 * retries.
		 */
		fun uploadFile(syncManager: NetSyncManager, toRelativePath: String, file: File):Boolean {
			var ret:Boolean = syncManager.uploadFile(toRelativePath, file)
			if(!ret) {
				ret = syncManager.uploadFile(toRelativePath, file)
			}
			if(!ret){
				ret = syncManager.uploadFile(toRelativePath, file)
			}
			return ret
		}

		/**
		 * Downloads into a unique temp file with up to three attempts, then swaps it into place:
		 * the old file moves to a second temp name, the new one moves to the target, and the
		 * backup is deleted only when that move succeeded. The returned value is the download
		 * result, not the move result.
		 */
		fun downloadFile(syncManager: NetSyncManager, relativePath: String, file: File): Boolean {
			// The two temp names differ by prefix and by their getUUID6 suffixes, so concurrent
			// downloads do not share temp files.
			val tmpFile = File(PanelManager.TEMP_DIR + "/" +  "downnet" + Utils.getUUID6())
			val tmpFile2 = File(PanelManager.TEMP_DIR + "/" + "downnet2" + Utils.getUUID6())
			var ret = syncManager.downloadFile(relativePath, tmpFile)
			if(!ret) {
				ret = syncManager.downloadFile(relativePath, tmpFile)
			}
			if(!ret){
				ret = syncManager.downloadFile(relativePath, tmpFile)
			}
			try {
				// An empty download never replaces an existing file. For example, a 0-byte result
				// for an existing 20 KB file keeps the 20 KB file, yet the method still returns
				// true.
				if(ret && (tmpFile.length() > 0 || !file.exists())) {
					if(file.exists()) {
						FileUtils.renameOrMoveFile(file, tmpFile2)
					}
					if (FileUtils.renameOrMoveFile(tmpFile, file)) {
						tmpFile2.delete()
					}
				}
				// Removes the temp file when it was not moved, for example after a failed or empty
				// download.
				tmpFile.delete()
			}catch (e:Exception) {
				XLog.error("downloadFile")
				XLog.errorCurrent(e)
			}

			return ret
		}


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
            // Returns null when no manager is installed, when another transfer holds this path,
            // when the path is outside the note directory, or when any required upload fails. On
            // success it returns the updated local NoteInfo. Both serverItems and syncType are
            // accepted, but only serverItems is used, for the res-dir existence check.
            if (netSyncManager == null) {
                return null
            }

            // Locker entries are per path. The lock is taken inside the try below and released in
            // finally, so every return after it unlocks.
            if (Locker.contains(path)) {
                XLog.dbg("#$path is uploading")
                return null
            }

            if (!PanelManager.isInNoteDir(path)) {
                XLog.dbg("uploadNoteToNet not a note file: $path")
                return null
            }

            // These two exceptions are thrown before the try, so they reach the caller and no lock
            // is taken. Cloud placeholder notes, which carry isCloudFile, must be downloaded
            // rather than uploaded.
            val localNoteInfo = NoteFileUtils.getNoteInfo(path)
                ?: throw IllegalStateException("upload null note")
            if (localNoteInfo.isCloudFile()) {
                throw IllegalStateException("cloud note")
            }
            var uploadResult = false
            var errorList = UploadErrorList()
            try {
                Locker.addNote(path)
                val ns = netSyncManager ?: return null
                val lastUSN = localNoteInfo.lastSyncUSN
                var usn = localNoteInfo.usn
                // If lastSyncUSN is ahead of usn, usn is raised to match. For example, lastSyncUSN
                // 12 and usn 9 both end as 12, and 12 is later written back as lastSyncUSN.
                if (lastUSN > usn) {
                    localNoteInfo.usn = lastUSN
                    usn = lastUSN
                }
                val result = true

                XLog.dbg("upload note to net: $path")
                XLog.dbg("lastUSN=" + localNoteInfo.lastSyncUSN + ", USN=" + localNoteInfo.usn + ", result=" + result)
                val resDir = localNoteInfo.resWithDir
                val resRelativeDir = PanelManager.removeNoteDir(resDir)
                // The page-file-info list inside the res dir records each page id with its usn. It
                // is compared against the server copy to decide which pages to send.
                val usnPath = NoteFileUtils.getPageFileInfoListPath(resDir)
                val usnFile = File(usnPath)
                var hasRes = false
                try {
                    // Failures of the existence check are logged and leave hasRes false. The
                    // upload continues either way.
                    hasRes = ns.existFile(resRelativeDir, serverItems)
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                }
                // The path-info entry links the note to its id in the shared cloud path list.
                val pathInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(
                    path,
                    PathLocation.all,
                    false
                )
                if (pathInfo != null) {
                    // The cloud copy is marked deleted (cd), so nothing is uploaded. The note info
                    // is returned as is, and finally unlocks without clearing the error entry,
                    // because uploadResult is still false.
                    if (pathInfo.cd) {
                        //云端记录已经删除
                        XLog.dbg("cloud deleted: " + pathInfo.path)
                        return localNoteInfo
                    } else {
                        val realPath = FilePathInfoManager2.infoList.getRealFilePath(pathInfo)
                        val rPath = PanelManager.removeAppDir(realPath)
                        XLog.dbg("rPath: $rPath")
                        XLog.dbg("path: " + pathInfo.path)
                        // When the stored path no longer matches the real file location, the entry
                        // is updated, stamped with the current time and chp = 1, and saved before
                        // the upload goes on.
                        if (pathInfo.path != rPath) {
                            pathInfo.path = rPath
                            pathInfo.lmf = Utils.currentTime()
                            pathInfo.chp = 1
                            FilePathInfoManager2.saveInFoToFile()
                        }
                    }
                }
                // The server's error list is loaded, and this note's id is added and pushed before
                // any file moves. The id is removed only in finally after a full success, so an
                // interrupted upload stays recorded, and syncNote then refuses its fast path for
                // this id.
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
                    // Computed before lastSyncPdfUSN is updated below. Afterwards the two values
                    // are equal, and only this flag remembers that the PDF changed, so pageInfos
                    // gets regenerated.
                    var updatePageInfos = localNoteInfo.pdfUSN > localNoteInfo.lastSyncPdfUSN
                    if (pdfFile.exists()) {
                        val noCloudPdf = !ns.existFile(removeNoteDir(pdfPath))
                        if (noCloudPdf || localNoteInfo.pdfUSN > localNoteInfo.lastSyncPdfUSN) {
                            XLog.dbg("upload pdf: $pdfPath")
                            // A PDF that cannot be uploaded aborts the whole note upload, leaving
                            // the note's id in the error list.
                            if (!uploadFile(ns, removeNoteDir(pdfPath), pdfFile)) {
                                XLog.error("upload pdf error")
                                return null
                            }
                            localNoteInfo.lastSyncPdfUSN = localNoteInfo.pdfUSN
                            // The new lastSyncPdfUSN is saved at once, so a later failure in this
                            // call does not upload the same PDF again.
                            PanelManager.updateNoteInfo(localNoteInfo, localNoteInfo.notePath, manager)
                            val docPath = DocPageIndex.getDocPageIndexFilePath(localNoteInfo)
                            val docFile = File(docPath)
                            if (docFile.exists()) {
                                uploadFile(ns, removeNoteDir(docPath), docFile)
                            }
                            // Counts the size toward used volume only for ECloudManager, and only
                            // when the PDF was new to the cloud, not when it replaced one.
                            if (noCloudPdf && netSyncManager is ECloudManager) {
                                ECloudManager.volumeUsedSize += (pdfFile.length())
                            }
                        }
                    }
                    val indexPath = DocPageIndex.getDocPageIndexFilePath(localNoteInfo)
                    val indexFile = File(indexPath)
                    val hasCloudIndexFile = ns.existFile(removeNoteDir(indexPath))
                    // The doc page index is sent here only when the cloud lacks it, with a single
                    // attempt whose result is ignored. A PDF upload above also sends it.
                    if (!hasCloudIndexFile) {
                        if (indexFile.exists()) {
                            ns.uploadFile(PanelManager.removeNoteDir(indexPath), indexFile)
                        }
                    }
                    val infoPath = NotePageInfos.getPageInfosPath(resDir)
                    XLog.dbg("uploadFile infoPath: $infoPath")
                    // Page infos are rebuilt from the note when the PDF changed or the local file
                    // is missing, and uploaded when the PDF changed or the cloud lacks them. A
                    // failed upload returns null.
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
                // The cover is sent only when its counter is ahead of the last uploaded one and
                // the path is absolute. On failure, lastNetCover stays behind, so the next upload
                // tries again.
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
                    // The catalog is sent when the cloud lacks it or catalogUSN is ahead of
                    // lastCatalogUSN. A failure is only logged and does not stop the note upload.
                    val hasCloudCatalogFile = ns.existFile(removeNoteDir(catalogPath!!))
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
                    // Same rule as the catalog, using pageRecycleUsn and pageRecycleLastUsn.
                    val hasCloudPageRecycleFile = ns.existFile(removeNoteDir(pageRecyclePath!!))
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
                        val tmpPath = PanelManager.TEMP_DIR + "/page" + currentTime()
                        val tmpFile = File(tmpPath)
                        // A missing server list means the note is new to the cloud. A server list
                        // that exists but fails to download throws, and the outer catch turns that
                        // into a null result.
                        val serverHasUsnFile = ns.existFile(removeNoteDir(usnPath!!))
                        if (!serverHasUsnFile) {
                            XLog.dbg("uploadNoteToNet: serverHasUsnFile = false")
                        } else {
                            val ok = downloadFile(ns, removeNoteDir(usnPath), tmpFile)
                            if (!ok) {
                                throw IllegalStateException("uploadNoteToNet: down usn file failure")
                            }
                        }
                        // A note new to the cloud starts from an empty server list.
                        val serverPageFileInfoList: PageFileInfoList? = if (!serverHasUsnFile) PageFileInfoList() else
                            NoteFileUtils.readPageFileInfoListFromFile(tmpPath)
                        var hasNoCloudFiles = true
                        // An unreadable server list aborts the whole upload through the outer catch.
                        if (serverPageFileInfoList == null) {
                            throw IllegalStateException("server PageFileInfoList error")
                        }
                        var i = 0
                        var pageItemsFile: NoteNetItems = NoteNetItems()
                        // list all files under note page directory
                        var pageItems: MutableList<NetItem>? = null
                        // A per-note cache of cloud file items, stored under
                        // NetLatestNotes.cloudDir and named by note id. It saves a full remote
                        // listing when its recorded usn is positive.
                        val dir = NetLatestNotes.cloudDir
                        val cf = dir + "/" + localNoteInfo.id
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
                        // The cloud is listed again when the cache was never filled (usn <= 0) or
                        // the cloud name isEcloud. Otherwise the cached items stand in for the
                        // remote listing.
                        if (pageItemsFile.usn <= 0 || ECloudManager.isEcloud(netSyncManager?.getCloudName())) {
                            pageItems = ns.listItemsDeep(removeNoteDir(resDir)).toMutableList()
                            XLog.dbg("after list: " + pageItems!!.size)
                            pageItemsFile.items = pageItems
                        } else {
                            pageItems = pageItemsFile.items
                        }
                        if (pageItems == null) {
                            pageItems = ArrayList()
                        }
                        var pageCount = 0
                        XLog.dbg("page infos: " + infos.size)
                        // Each local page entry is matched against the server list by id. Server
                        // entries matched here are removed from that list, and whatever is left
                        // afterwards is treated as deleted locally.
                        for (pageFileInfo in infos) {
                            var serverInfo: PageFileInfo? = null
                            // Pages with usn 0 are neither uploaded nor counted.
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
                            // Existence is checked against pageItems, the cached or freshly listed
                            // items, not through a new remote request.
                            val cloudHasPageFile = ns.existFile(rPath, pageItems)
                            // The condition is true exactly when cloudHasPageFile is true.
                            if (serverInfo != null && cloudHasPageFile || cloudHasPageFile) {
                                (serverPageFileInfoList.infos as MutableCollection<PageFileInfo?>).remove(serverInfo)
                                if (serverInfo != null) {
                                    // A page is skipped when the server usn is at least the local
                                    // one. For example, server 7 and local 7 skip the page, while
                                    // server 7 and local 8 upload it.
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
                                // Plugin delegates sync their own folders under the page resource
                                // dir. Here force is false, because the page already exists in the
                                // cloud.
                                val ok: Boolean = handlePluginOnPageUpload(
                                    netSyncManager,
                                    pageResPath,
                                    pageResRelativePath,
                                    false
                                )
                                if (!ok) {
                                    XLog.dbg("update plugin failed")
                                    return null
                                }
                                // The cache gains an entry for a newly uploaded page, so later
                                // existence checks find it without listing.
                                if (findNetItem(pageItems, rPath) == null) {
                                    val newItem = NetItem(removeNoteDir(pagePath))
                                    pageItems.add(newItem)
                                }
                                XLog.dbg("upload : $pagePath")
                                // The custom background is sent only when the page has one, the
                                // server knew the page, and the server's customPage value differs
                                // from the local one.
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
                                    // imageItems starts as a copy of every cached item. Each local
                                    // image found is removed from it, so what stays includes
                                    // server images that no longer exist locally.
                                    val imageItems: MutableList<NetItem> = ArrayList(pageItems)
                                    for (f in imageDir.listFiles()) {
                                        val iPath = f.absolutePath
                                        val relative = removeNoteDir(iPath)
                                        var item = findNetItem(pageItems, relative)
                                        XLog.dbg("upload: $item @ $relative")
                                        // An image is uploaded only when the cache lacks it.
                                        // Images already cached are assumed to be current in the
                                        // cloud.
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
                                        // Only leftover .png files directly inside this page's
                                        // image folder are deleted, so items of other pages and
                                        // folders survive. For example, "p1/img/a.png" is deleted
                                        // for page p1 when no local a.png exists.
                                        if (!item.isDirectory && parentPath.endsWith(imageDirPath)
                                            && item.path.endsWith(".png")
                                        ) {
                                            deleteFile(ns, item.path)
                                            // The deleted item is also dropped from pageItems, so
                                            // the saved cache matches the cloud.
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
                                    // Same leftover technique as the images: every cached item
                                    // minus the audio files found locally for this page.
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
                                        // Leftover items that AudioRecorder.isAudioFile accepts
                                        // are deleted from the cloud and from the cache.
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
                                // The cloud has no file for this page, so the page is loaded to
                                // decide whether it needs a first upload.
                                val page: Page = Page.createEmptyPage(manager)
                                page.pagePath = pagePath
                                val pageFile = File(pagePath)
                                if (pageFile.exists()) {
                                    if (!page.isLoadedInfo()) {
                                        page.loadInfo()
                                    }
                                    XLog.dbg("uploadNoteToNet: page docIndex = ${page.getPageInfo().docIndex}, usn = ${page.getPageInfo().usn}")
                                    // Document pages with usn below 1 are skipped unless their
                                    // docIndex is exactly 0. For example, docIndex 3 with usn 0 is
                                    // skipped, while docIndex 0 with usn 0 is uploaded.
                                    if (page.isDocument() && page.getPageInfo().usn < 1) {
                                        val docIndex = page.getPageInfo().docIndex
                                        // 兼容
                                        if (docIndex == null || docIndex != 0) {
                                            XLog.dbg("origin usn = 0")
                                            continue
                                        }
                                    }
                                    // On failure the cache is written first, so items uploaded
                                    // earlier in this call are not listed again next time, and
                                    // then null is returned.
                                    if (!uploadFile(ns, rPath, File(pagePath))) {
                                        XLog.error("upload page file failed")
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
                                    // force is true here, because the cloud has never seen this
                                    // page.
                                    val ok: Boolean = handlePluginOnPageUpload(
                                        netSyncManager,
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
                                    // The plain upload of the page folder excludes the folders
                                    // owned by storage delegates, which the plugin call above
                                    // already handled.
                                    val pluginDirNamesOfNetStorageDelegate =
                                        PanelPluginManager.getPageResDirNamesOfNetStorageDelegate()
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
                                    deleteFile(ns, removeNoteDir(pagePath))
                                    deleteFile(ns, removeNoteDir(pageResPath))
                                }
                            }
                            if (tmpFile.exists()) {
                                tmpFile.delete()
                            }
                            // The cache is stamped with the note path and the current usn, so the
                            // next upload can trust it instead of listing the cloud.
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
                // The local page-file-info list is uploaded only after the pages it describes,
                // with its result ignored.
                if (usnFile.exists()) {
                    uploadFile(ns, removeNoteDir(usnPath!!), usnFile)
                }
                XLog.dbg("update usn file: " + localNoteInfo.pageIndex + ", " + manager.getCurrentPageIndex())
                // lastSyncUSN takes the usn read at the start, the higher of usn and lastSyncUSN,
                // which marks the note clean.
                localNoteInfo.lastSyncUSN = usn
                localNoteInfo.netDirty = false
                localNoteInfo.synced = true
                // prefer the in-memory note info of an opened or pooled note
                var openNoteInfo: NoteInfo? = null
                // If several opened panels show the same file, the last match wins. notePool is
                // checked only when no panel shows the note.
                for (panel in PanelManager.openedPanels) {
                    if (File(panel.getNotePath()).absolutePath == File(path).absolutePath) {
                        openNoteInfo = panel.getNoteInfo()
                    }
                }
                if (openNoteInfo == null) {
                    val note = PanelManager.notePool.get(path, false)
                    if (note != null) {
                        openNoteInfo = note.noteInfo
                    }
                }
                // The counters are copied onto the in-memory info, so saving it cannot write back
                // the pre-upload values. The page-recycle counters are not among the copied
                // fields.
                if (openNoteInfo != null) {
                    openNoteInfo.usn = localNoteInfo.usn
                    openNoteInfo.lastSyncUSN = usn
                    openNoteInfo.netDirty = false
                    openNoteInfo.synced = true
                    openNoteInfo.catalogUSN = localNoteInfo.catalogUSN
                    openNoteInfo.lastCatalogUSN = localNoteInfo.lastCatalogUSN
                    openNoteInfo.pdfUSN = localNoteInfo.pdfUSN
                    openNoteInfo.lastSyncPdfUSN = localNoteInfo.lastSyncPdfUSN
                    openNoteInfo.coverSN = localNoteInfo.coverSN
                    openNoteInfo.lastNetCover = localNoteInfo.lastNetCover
                    manager.updateNoteInfo(openNoteInfo, openNoteInfo.notePath)
                } else {
                    manager.updateNoteInfo(localNoteInfo, localNoteInfo.notePath)
                }
                XLog.dbg("after set:  " + manager.getCurrentPageIndex())
                // The note file goes up last, after all its resources. A failed upload returns
                // null and leaves the error entry in place.
                val ok = uploadFile(ns, removeNoteDir(path), File(path))
                if (!ok) {
                    return null
                }
                val pathInfoPath = FilePathInfoManager2.getPathInfoFileRelativePath()
                var hasCloud = false
                var tryCount = 5
                // Up to five attempts. If the shared path-info file is missing it is uploaded, the
                // local entry gets the new usn values and cd = false, and the server list is
                // merged only when this upload carried new changes (lastUSN < usn). An exception
                // retries; success breaks out.
                while (tryCount-- > 0) {
                    hasCloud = ns.existFile(pathInfoPath)
                    XLog.dbg("uploadNoteToNet: hasCloud = $hasCloud")
                    try {
                        var serverInfoList: InfoList? = null
                        if (!hasCloud) {
                            uploadFile(ns, pathInfoPath, FilePathInfoManager2.pathInfoFile)
                        }
                        val localAddInfo = FilePathInfoManager2.getFileInfoFromPath(path)
                        if (localAddInfo != null) {
                            localAddInfo.lUsn = localNoteInfo.lastSyncUSN
                            localAddInfo.usn = localNoteInfo.usn
                            localAddInfo.cd = false
                        }
                        XLog.dbg("uploadNoteToNet: serverInfoList = null " + true + ", " + (lastUSN < usn))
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
                // Runs on every exit after the lock was taken. Only a full success removes the
                // note id from the server error list and from the in-memory one. The path lock is
                // always released.
                val pathInfo = FilePathInfoManager2.getFileInfoFromPath(path)
                XLog.dbg("upload end: $uploadResult")
                if (pathInfo != null && uploadResult) {
                    errorList.removeUploadNote(pathInfo.id)
                    NoteNetManager2.uploadErrorList(errorList)
                    val list = FilePathInfoManager2.uploadErrorList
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
            // Every delegate runs even after one fails. Each gets "<pageResPath>/<dirName>"
            // locally and the same suffix remotely; for example "res/p1" with dirName "x" gives
            // "res/p1/x".
            for (delegate in PanelPluginManager.getPanelNetStorageDelegates()) {
                val dirName = delegate.getPageResDirName()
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
         * Linear search by page id. It returns null when either argument is null or no entry
         * matches.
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
         * Exact string match on NetItem.path. Null arguments or no match give null.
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

        /**
         * @param syncType  auto为自动，upload为上传，download为下载，其他类型按下载处理
         */
        fun downloadNoteFromNet(manager: PanelManager, netRelativePath: String, localPath: String, syncType: SyncNoteType?): Boolean {
            // Returns false when no manager is installed, when the path is locked, or on the
            // failures logged below. Thrown exceptions are not caught here; they reach the caller
            // after finally closes any opened document and releases the lock.
            if (netSyncManager == null) {
                XLog.dbg("download note netSyncManager = null")
                return false
            }

            if (Locker.contains(localPath)) {
                return false
            }

            var document: NoteDocument? = null
            try {
                Locker.addNote(localPath)
                var syncManager = netSyncManager ?: return false
                // The start event is fired only when syncNote or syncAllNotes has not already
                // fired one.
                val tempSyncStart = isCloudSynchronizing()
                if (!tempSyncStart) {
                    NoteEventManager.handleCloudSyncStart(manager)
                }

                var needReLoadPage = false
                var localFile = File(localPath)
                // Both temp names use the current time, and their different "n1"/"n2" prefixes
                // keep them apart even within the same millisecond.
                val newTempPath = PanelManager.TEMP_DIR + "/n1" + Utils.currentTime()
                val oldTempPath = PanelManager.TEMP_DIR + "/n2" + Utils.currentTime()
                val newFile = File(newTempPath)
                val oldTempFile = File(oldTempPath)
                newFile.parentFile?.mkdirs()

                var info: NoteInfo? = null

                // The manager's cached item list is used when present. When it is absent, clouds
                // that are not ECloudManager get a deep listing from "/".
                var items = syncManager.getItems()
                if (items == null && !ECloudManager.isEcloud(syncManager)) {
                    items = syncManager.listNotesDeep("/")
                }
                //获取文件信息

                if (PanelManager.isNoteFile(localFile)) {
                    info = manager.getNoteInfo(localPath)
                    if (info != null) { //配置文件存在
                        val resDir = info.resWithDir
                        // With local info present, the download goes ahead only if the cloud has
                        // the note's res folder, checked in the cached items and then remotely.
                        if (syncManager.existFile(PanelManager.removeNoteDir(resDir), (items)) || syncManager.existFile(PanelManager.removeNoteDir(resDir))) { //网盘页数据存在
                        } else {
                            XLog.dbg("cloud is not complete")
                            return false
                        }
                    } else { //配置文件不存在 需要下载下来
                        // With no readable local info, the cloud note file is fetched first, so
                        // that its info can drive the page download.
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

                // Paths that are not note files end here with success once the lock is released.
                if (!PanelManager.isNoteFile(localFile)) {
                    return true
                }

                if (info == null) {
                    XLog.dbg("download note info = null: " + syncManager.existFile(PanelManager.removeNoteDir(localPath)))
                    return false
                }

                // Marked synced and saved before any page moves. The final note file is replaced
                // from the cloud further below anyway.
                info.netDirty = false
                info.synced = true
                manager.updateNoteInfo(info, localPath)

                val isDocument = manager.isDocumentNote
                // Old counters are captured now and later compared with the server's values in the
                // downloaded note file. A value set to -1 later suppresses the range checks,
                // because -1 is never in 0 until n.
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
                // Incremental path: only pages whose server usn differs from the local page list
                // are transferred. Without a readable local list, the whole res folder is
                // downloaded further below.
                if (localUsnFile.exists()) { //增量同步
                    val localPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(localUsnFilePath)
                    if (localPageFileInfoList != null) {
                        hasUsn = true
                        val localItems = localPageFileInfoList.infos
                        val localServerTempFilePath = PanelManager.TEMP_DIR + "/page" + Utils.currentTime()
                        val localServerTempFile = File(localServerTempFilePath)
                        // A failed download of the server list throws rather than falling back to
                        // a full download.
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localUsnFilePath!!), localServerTempFile)) { //下载失败
                            throw IllegalStateException("down usn file failure")
                        }

                        val serverPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(localServerTempFilePath)
                                ?: throw IllegalStateException("server PageFileInfoList error")
                        XLog.dbg("### :${serverPageFileInfoList.infos.size}")
                        for (item in localItems) {
                            val localPagePath = resDir + "/" + item.id + Page.suffix
                            val localPageFile = File(localPagePath)

                            val serverPageInfo = findPageFileInfo(serverPageFileInfoList.infos, item.id)
                            // Pages absent from the server list but present on disk are treated as
                            // new local pages and uploaded with their resources. The upload
                            // results are ignored.
                            if (serverPageInfo == null) { //服务器端不存在id的页面文件，疑似本地新增
                                if (localPageFile.exists()) { //是本地新增,上传该文件到服务器
                                    uploadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile) //上传ncp

                                    val localPageResPath = resDir + "/" + item.id
                                    //上传页资源
                                    handlePluginOnPageUpload(netSyncManager, localPageResPath, PanelManager.removeNoteDir(localPageResPath), true)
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
                                // Images are rechecked when the missing-image marker exists, or
                                // when the usns match and the image folder exists. The download
                                // runs only if the marker exists or the folder is empty or
                                // unlistable, and then the page file is ensured, the folder
                                // downloaded, a redraw requested and the marker deleted.
                                if (localPageImageMissingFile_exists || serverPageInfo.usn == item.usn && localPageImgDir.exists()) { //如果页面文件夹存在的话，进行进一步检测
                                    val files = FileUtils.listFiles(localPageImgDir)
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
                                XLog.dbg("downloadNoteFromNet: page server usn = ${serverPageInfo.usn}, pageFileInfo.usn = ${item.usn}, ${localPageFile.name}")

                                // The page is current when the server usn is not above the local
                                // one and the page file exists.
                                if (serverPageInfo.usn <= item.usn && localPageFile.exists()) { //本地usn和服务器的usn一致，并且本地文件存在，继续下一个
                                    XLog.dbg("downloadNoteFromNet: continue")
                                    continue
                                }

                                var localUpload = false
                                // download gives false and upload gives true. auto gives true only
                                // when the server usn is at most the local one, which at this
                                // point means the file is missing. Other types and null give
                                // false, so those pages download.
                                when (syncType) {
                                    SyncNoteType.download -> {
                                        localUpload = false
                                    }
                                    SyncNoteType.upload -> {
                                        localUpload = true
                                    }
                                    SyncNoteType.auto -> {
                                        localUpload = serverPageInfo.usn <= item.usn
                                    }
                                    else -> {
                                    }
                                }

                                if (!localUpload) {
                                    XLog.dbg("down usn: ${serverPageInfo.usn}")
                                    // A usn 0 or 1 page missing locally is not downloaded. A blank
                                    // document page is written from the server entry's di instead.
                                    if ((serverPageInfo.usn == 1L || serverPageInfo.usn == 0L) && !localPageFile.exists()) {// 非法数据
                                        try {
                                            val pdfBackgroundColor = -1
                                            val page = Page.createEmptyPage(manager)
                                            page.getInfo().type = NoteInfo.PageType.document

                                            var ok = false
                                            pageInfos?.let {info ->
                                                val pInfo = info.findPageInfo(item.id)
                                                if (pInfo != null) {
                                                    ok = true
                                                    page.setPageInfo(pInfo)
                                                }
                                            }

                                            if (!ok) {
                                                page.getInfo().backgroundGridMovable = true
                                                page.getInfo().docIndex = serverPageInfo.di
                                                page.setPageBackgroundColor(pdfBackgroundColor)
                                                page.getInfo().backgroundMode = BackgroundType.empty.ordinal
                                                page.getInfo().width = 0f
                                                page.getInfo().height = 0f
                                                // The page name is the 1-based document index, so di
                                                // 4 gives "5".
                                                page.name = "${serverPageInfo.di + 1}"

                                                // The PDF is opened once and reused for every
                                                // rebuilt page. It is closed before the note file
                                                // swap and again in finally.
                                                if (document == null) {
                                                    document = NoteDocument.openDocument(File(info.pdfPath), info.pdfPassword)
                                                }

                                                page.getInfo().width = manager.pdfHelp.getSuitPdfPageWidth(document, serverPageInfo.di, page)
                                                page.getInfo().height = manager.pdfHelp.getSuitPdfPageHeight(document, serverPageInfo.di, page)
                                            }

                                            page.pagePath = localPagePath
                                            val output: NoteOutput = NoteOutPutStream(localPagePath)
                                            try {
                                                page.writeContent(output)
                                                XLog.dbg("write to " + serverPageInfo.di + " : " + localPagePath)
                                                output.flush()
                                            } finally {
                                                output.close()
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                    } else {
                                        //服务器端上最新版本或者该页本地缺失，需要下载页面文件
                                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localPagePath), localPageFile)) {
                                            XLog.error("download page2 failed")
                                            // A usn 0 or 1 page whose download fails is skipped.
                                            // Any other failed page download ends the method with
                                            // false.
                                            if (serverPageInfo.usn == 1L || serverPageInfo.usn == 0L)
                                                continue
                                            return false
                                        }

                                        //下载页面内容文件
                                        if (!downloadPageFiles(syncManager, localPagePath, serverPageInfo, resDir, items)) {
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
                                        handlePluginOnPageUpload(netSyncManager, localPageResPath, PanelManager.removeNoteDir(localPageResPath))
                                        uploadDir(manager, syncManager, File(localPageResPath), PanelPluginManager.getPageResDirNamesOfNetStorageDelegate())
                                    } else {
                                        XLog.dbg("downloadNoteFromNet: pageFile not exists, $localPagePath")
                                    }
                                }
                            }
                        }

                        // Pages listed on the server but not present locally are fetched when the
                        // cloud has their file. Failures here are ignored.
                        for (item in serverPageFileInfoList.infos) {
                            val serverPageFilePath = resDir + "/" + item.id + Page.suffix
                            val serverPageFile = File(serverPageFilePath)
                            val localPageResPath = resDir + "/" + item.id

                            if (!serverPageFile.exists() && syncManager.existFile(PanelManager.removeNoteDir(serverPageFilePath))) {
                                //下载页面内容文件
                                downloadPageFiles(syncManager, serverPageFilePath, item, resDir, items)
                            }
                        }

                        // A redraw happens only for the note this panel has open, and only when
                        // images were restored.
                        if (needReDraw && manager.getNotePath() == localPath) {
                            manager.reDraw()
                        }
                    } else { //本地文件解析失败，老版本文件
                        hasUsn = false
                    }
                } else { //需要下载服务器上的文件夹
                    hasUsn = false
                }

                if (isDocument && hasUsn) {
                    val pdfPath = info.pdfPath
                    val localPdfFile = File(pdfPath)
                    var localPdfError = false
                    try {
                        // Opening the PDF is used as a validity test. Any exception marks the
                        // local file as damaged.
                        PdfDocument.newDocument(pdfPath, info.pdfPassword, 10)
                    } catch (e: Exception) {
                        localPdfError = true
                    }
                    // A missing, empty or unreadable PDF is downloaded now together with its doc
                    // page index, and oldPdfUSN becomes -1 so the PDF range check after the note
                    // swap does not download it twice.
                    if (!localPdfFile.exists() || localPdfFile.length() == 0L || localPdfError) {
                        XLog.dbg("download pdf: $pdfPath")
                        downloadFile(syncManager, PanelManager.removeNoteDir(pdfPath), localPdfFile)
                        needReLoadPage = true
                        oldPdfUSN = -1

                        val pdfDcoPath = DocPageIndex.getDocPageIndexFilePath(info)
                        downloadFile(syncManager, PanelManager.removeNoteDir(pdfDcoPath), File(pdfDcoPath))
                    }
                    //download pageInfos.json
                    val localPageInfoPath = NotePageInfos.getPageInfosPath(resDir)
                    val localPageInfoFile = File(localPageInfoPath)
                    // pageInfos.json is downloaded only when missing locally and present in the
                    // cloud. A failed download of an existing cloud copy returns false.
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

                // The full fallback downloads the whole res folder with no plugin exclusions and
                // forces a content reload.
                if (!hasUsn) { //老版本文件 直接下载功能所有文件
                    downloadDir(syncManager, PanelManager.removeNoteDir(resDir), File(resDir), null)
                    XLog.dbg("download has not usn: " + (pageInfos == null))
                    needReLoadPage = true
                    oldPdfUSN = -1
                    if (isDocument) {
                        val serverPageFileInfoListPath = PanelManager.TEMP_DIR + "/page" + Utils.currentTime()
                        val serverPageFileInfoListTempFile = File(serverPageFileInfoListPath)
                        // For documents, the server page list is also needed to recreate document
                        // pages that were never uploaded.
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(localUsnFilePath!!), serverPageFileInfoListTempFile)) {
                            XLog.error("download usn failed")
                            return false
                        }
                        val serverPageFileInfoList = NoteFileUtils.readPageFileInfoListFromFile(serverPageFileInfoListPath)

                        val docPageIndexFilePath = DocPageIndex.getDocPageIndexFilePath(info)
                        val docPageIndexFile = File(docPageIndexFilePath)
                        if (serverPageFileInfoList != null) {
                            // Blank pages are built only when the doc page index file is missing,
                            // and only for server entries with usn 0 or 1 whose page file is
                            // absent.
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
                                                    page.setPageInfo(pInfo)
                                                    XLog.dbg("info: " + pInfo.type + ", " + pInfo.docIndex)
                                                }
                                            }

                                            if (!ok) {
                                                page.getInfo().type = NoteInfo.PageType.document
                                                page.getInfo().backgroundGridMovable = true
                                                page.getInfo().docIndex = serverPageFileInfo.di
                                                page.setPageBackgroundColor(pdfBackgroundColor)
                                                page.getInfo().backgroundMode = BackgroundType.empty.ordinal
                                                page.getInfo().width = 0f
                                                page.getInfo().height = 0f
                                                page.name = "${serverPageFileInfo.di + 1}"

                                                if (document == null) {
                                                    document = NoteDocument.openDocument(File(info.pdfPath), info.pdfPassword)
                                                }

                                                page.getInfo().width = manager.pdfHelp.getSuitPdfPageWidth(document, serverPageFileInfo.di, page)
                                                page.getInfo().height = manager.pdfHelp.getSuitPdfPageHeight(document, serverPageFileInfo.di, page)
                                            }

                                            page.pagePath = pagePath
                                            val output: NoteOutput = NoteOutPutStream(pagePath)
                                            try {
                                                page.writeContent(output)
                                                output.flush()
                                            } finally {
                                                output.close()
                                            }
                                        } catch (ignore: Exception) {
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The shared PDF handle is closed before the note file is replaced.
                document?.close()
                document = null

                // Swap order: the new note is downloaded to a temp file, the current file moves to
                // a second temp, and then the new file moves into place. Any failing step throws.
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

                // From here on serverNoteInfo holds the server's values, read from the note file that was
                // just moved into place.
                val serverNoteInfo = NoteFileUtils.getNoteInfo(localPath) ?: return false

                // The PDF is downloaded when it is missing locally, or when the old counter lies
                // in 0 until the server's pdfUSN. For example, old 3 and server 5 download; old -1
                // or old 5 do not.
                val localPdfPath = serverNoteInfo.pdfPath
                val localPdfFile = File(localPdfPath)
                val localPdfError = !localPdfFile.exists()
                if (localPdfError || (oldPdfUSN in (0 until serverNoteInfo.pdfUSN))) {
                    XLog.dbg("download pdf file")
                    val serverPdfPath = PanelManager.removeNoteDir(localPdfPath)
                    // The doc page index path comes from the pre-swap info and is fetched before
                    // the PDF itself.
                    val pdfDcoPath = DocPageIndex.getDocPageIndexFilePath(info)
                    downloadFile(syncManager, PanelManager.removeNoteDir(pdfDcoPath), File(pdfDcoPath))

                    // When the path does not end in .pdf, the cloud lacks it, or the download
                    // fails, both PDF counters are reset to the old value, so the next sync sees
                    // the PDF as still pending.
                    if (!serverPdfPath.endsWith(".pdf") || !syncManager.existFile(serverPdfPath) || !downloadFile(syncManager, serverPdfPath, localPdfFile)) {
                        serverNoteInfo.pdfUSN = oldPdfUSN
                        serverNoteInfo.lastSyncPdfUSN = oldPdfUSN
                    } else {
                        //pdf文件跟新了,需要重新解析，如果当前正打开了该文件，需要重新换文件
                        var panel: PanelManager? = null
                        // A panel showing this note gets its documents closed and replaced with
                        // the new PDF, then a full re-render.
                        for (m in PanelManager.openedPanels) {
                            if (m.getNotePath() == serverNoteInfo.notePath) {
                                panel = m
                                break
                            }
                        }

                        if (panel != null) {
                            val doc = NoteDocument.openDocument(File(localPdfPath), serverNoteInfo.pdfPassword)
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

                XLog.dbg("oldCatalogUSN: $oldCatalogUSN, ${serverNoteInfo.catalogUSN}")
                // Same range rule as the PDF. For example, oldCatalogUSN 2 and server 4 download;
                // -1 never does.
                if (oldCatalogUSN in (0 until serverNoteInfo.catalogUSN)) {
                    val catalogPath = serverNoteInfo.pdfCatalog
                    val catalogFile = File(catalogPath)

                    XLog.dbg("download catalog")
                    // On failure the counters return to the old value. On success an open panel
                    // gets the parsed catalog, and a parse error also restores the counters.
                    if (!downloadFile(syncManager, PanelManager.removeNoteDir(catalogPath!!), catalogFile)) {
                        serverNoteInfo.catalogUSN = oldCatalogUSN
                        serverNoteInfo.lastCatalogUSN = oldCatalogUSN
                    } else { //下载成功,如果当前打开了该文件，需要重新更新当前的目录对象
                        var panel: PanelManager? = null
                        for (m in PanelManager.openedPanels) {
                            if (m.getNotePath() == serverNoteInfo.notePath) {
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
                                serverNoteInfo.catalogUSN = oldCatalogUSN
                                serverNoteInfo.lastCatalogUSN = oldCatalogUSN
                            }
                        }
                    }
                }

                //处理封面下载
                XLog.dbg("downloadNoteFromNet: cover usn local = $oldCoverUsn, server = ${serverNoteInfo.coverSN}")
                // The cover is downloaded into the spare temp file and then moved over the cover
                // path. On failure coverSN is reset, so the next sync tries again.
                if (serverNoteInfo.coverSN > oldCoverUsn) {
                    val cover = serverNoteInfo.noteCover
                    if (cover.startsWith("/")) {
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(cover), oldTempFile)) {
                            serverNoteInfo.coverSN = oldCoverUsn
                        } else {
                            FileUtils.renameOrMoveFile(oldTempFile, File(cover))
                        }
                    }
                }

                //处理页面回收文件
                val pageRecyclePath = serverNoteInfo.pageRecyclePath
                val pageRecycleFile = File(pageRecyclePath)
                XLog.dbg("downloadNoteFromNet: page recycle usn local = $oldPageRecycleUsn, server = ${serverNoteInfo.pageRecycleUsn}")
                // The recycle file is fetched when the server counter is ahead and the cloud has
                // the file. Success forces a content reload; failure resets both recycle counters.
                if (serverNoteInfo.pageRecycleUsn > oldPageRecycleUsn) {
                    if (syncManager.existFile(PanelManager.removeNoteDir(pageRecyclePath!!))) {
                        XLog.dbg("download page recycle.json")
                        if (!downloadFile(syncManager, PanelManager.removeNoteDir(pageRecyclePath), pageRecycleFile)) {
                            serverNoteInfo.pageRecycleUsn = oldPageRecycleUsn
                            serverNoteInfo.pageRecycleLastUsn = oldPageRecycleUsn
                        } else {
                            needReLoadPage = true
                        }
                    }
                }

                // Only cloud placeholder notes get lastSyncUSN set to usn and are saved here.
                if (serverNoteInfo.isCloudFile()) {
                    serverNoteInfo.lastSyncUSN = serverNoteInfo.usn
                    NoteFileUtils.updateNoteInfo(serverNoteInfo, localPath, manager)
                }
                XLog.dbg("downloadNoteFromNet: cur: " + manager.getNotePath())
                XLog.dbg("downloadNoteFromNet: loc: " + localFile.absolutePath)
                XLog.dbg("downloadNoteFromNet: hasContentUpdate: $needReLoadPage")
                // The open note is reloaded when pages or the PDF changed, or when the local PDF
                // had been missing.
                if ((needReLoadPage || localPdfError) && manager.getNotePath() == localFile.absolutePath) {
                    NoteEventManager.updateCurrentNoteContent(manager)
                }

                // The path-info entry takes the server note's counters and is saved, so the next
                // syncNote comparison starts from them.
                val notePathInfo = FilePathInfoManager2.getFileInfoFromPath(serverNoteInfo.notePath)
                if (notePathInfo != null) {
                    notePathInfo.lUsn = serverNoteInfo.lastSyncUSN
                    notePathInfo.usn = serverNoteInfo.usn
                    FilePathInfoManager2.saveInFoToFile()
                }
                return true
            } finally {
                document?.close()
                Locker.removeNote(localPath)
            }
        }

        /**
         * Download counterpart of handlePluginOnPageUpload. Each delegate syncs "<toFile>/<dir>"
         * from "<cloudFile>/<dir>", all delegates run, and false is returned if any argument is
         * null or any delegate fails.
         */
        private fun handlePluginOnPageDownload(
            syncManager: NetSyncManager?,
            toFile: String?,
            cloudFile: String?,
            readOnly: Boolean = false
        ): Boolean {
            if (toFile == null || cloudFile == null || syncManager == null) {
                return false
            }
            var ok = true
            for (delegate in PanelPluginManager.getPanelNetStorageDelegates()) {
                val dir = delegate.getPageResDirName()
                val toDir = toFile + "/" + dir
                val remoteDir = cloudFile + "/" + dir
                val res = delegate.onPageDownload(syncManager, toDir, remoteDir, readOnly)
                if (res.type == PluginResultType.failed) {
                    ok = false
                }
            }
            return ok
        }

        /**
         * Fetches one page and its resources in a fixed order: page file (failure returns false),
         * plugin folders (result ignored), custom background, the shared bg folder, then images
         * and audio, where local-only files are uploaded and server-only files downloaded.
         */
        private fun downloadPageFiles(
            syncManager: NetSyncManager,
            pagePath: String,
            pageInfo: PageFileInfo,
            pagesResFile: String, serverItems: List<NetItem>?
        ): Boolean {
            // 同步图片和音频，dir 等等

            // 1.同步page文件
            val pageFile = File(pagePath)
            if (!downloadFile(
                    syncManager, PanelManager.removeNoteDir(pagePath),
                    pageFile
                )
            ) {
                return false
            }

            // 2.同步各种文件夹
            val pageIdFile = pagesResFile + "/" + pageInfo.id
            handlePluginOnPageDownload(
                syncManager,
                pageIdFile,
                PanelManager.removeNoteDir(pageIdFile)
            )
            // 2.2 同步自定义背景页
            XLog.dbg("custom: " + pageInfo.customPage)
            // The background id stored in an existing file is read through the first opened panel.
            // With no panel open, oldBgId stays unset, so a non-empty customPage always downloads.
            if (pageInfo.customPage.length != 0) {
                var bgFile = pagesResFile + "/" + pageInfo.id + "/" + Page.customBackgroundFileName
                val file = File(bgFile)
                var oldBgId = ""
                if (file.exists() && !PanelManager.openedPanels.isEmpty()) {
                    val oldPage = Page.createEmptyPage(PanelManager.openedPanels[0])
                    oldPage.loadInfo(bgFile)
                    oldBgId = oldPage.getPageInfo().id
                }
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
            // The whole shared bg folder is listed for every page. Only missing files are
            // downloaded, and their failures are ignored.
            val serverScreenBgItems = syncManager.listItemsDeep(
                PanelManager.removeNoteDir(screenBgFile)
            )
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
            // The image sync runs when either side has the folder. With a local folder, local
            // files missing remotely are uploaded and matched server items are dropped from the
            // download list. Without one, every server image is downloaded and the list cleared.
            if (pageImagesF.exists() || syncManager.existFile(netPageImagesDir)) {
                val serverPageImageItems = syncManager.listItemsFromNet(netPageImagesDir).toMutableList()
                val listFiles = pageImagesF.listFiles()
                if (listFiles != null) {
                    // 检查本地文件列表
                    for (imageFile in listFiles) {
                        val file = imageFile.absolutePath
                        val filePath = PanelManager.removeNoteDir(file)
                        val netItem = findNetItem(serverPageImageItems, filePath)
                        if (netItem == null) {
                            // 上传
                            uploadFile(syncManager, filePath, imageFile)
                        }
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
                    serverPageImageItems.clear()
                }

                // 按照server records标记删除
                val recordsFile = Page.getRecordsImagesFile(pagesResFile)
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
                            val netItem = findNetItem(serverPageImageItems, filePath)
                            if (netItem != null) {
                                needDeleteImages.add(s)
                                serverPageImageItems.remove(netItem)
                            }
                        }
                    } catch (e: Exception) {
                    }
                }
                // Remaining server images are downloaded by file name into the page image folder.
                // The first failure returns false.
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
            // The same three steps as images, applied to the page's audio folder and its own
            // records file.
            if (pageAudiosFile.exists() || syncManager.existFile(netPageAudiosDir)) {
                val serverPageAudioItems = syncManager.listItemsFromNet(netPageAudiosDir).toMutableList()
                val listFiles = pageAudiosFile.listFiles()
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

        /**
         * Set to the current time when syncNote or syncAllNotes starts.
         */
        private var lastSyncTime: Long = 0
        /**
         * Set by syncNote and syncAllNotes and cleared in their finally blocks. syncAllNotes
         * returns at once while it is set, and downloadNoteFromNet uses it to avoid a second start
         * event.
         */
        var cloudSynchronizing = AtomicBoolean(false)
        private var updatingAll = AtomicBoolean(false)

        fun isCloudSynchronizing(): Boolean {
            return cloudSynchronizing.get()
        }

        /**
         * checkCloudNote 是否正在进行，不支持重进
         */
        private var cloudOneSynchronizing = AtomicBoolean(false)

        /**
         * 快速下载note文件看一下cloud有没有更改，当前只查看USN
         */
        fun checkCloudNote(
            manager: PanelManager, handle: SyncNoteCheckHandle?,
            notePath: String
        ): Boolean {
            // Returns false with no manager, when the path is outside the note directory, without
            // a handle, offline, when the cloud lacks the note, or when local is missing.
            // Otherwise it compares lastSyncUSN values and may run syncNote. The flag refuses
            // reentry by throwing.
            val syncManager = netSyncManager ?: return false
            if (PanelManager.isInNoteDir(notePath) && handle != null) {
                if (cloudOneSynchronizing.get()) {
                    throw IllegalStateException("checkCloudNote synchronizing")
                }
                // The cloud note is downloaded to this temp name and deleted in finally.
                val noteTemp = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime()
                var ok = true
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
                                // The exception passes through finally, which still calls onEnd
                                // and clears the flag, and then reaches the caller.
                                throw IllegalStateException("down note file error")
                            } else {
                                // 读取server note的lastusn
                                val serverNoteInfo = NoteFileUtils.getNoteInfo(noteTemp)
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
                                // For example, local 4 and server 6 ask, while local 6 and server
                                // 6 leave selection at nothing and return true.
                                if (localLastUSN < serverLastUSN) {
                                    // 询问要不要下载
                                    selection = handle.hasUpdate(notePath)
                                }
                                if (selection != SyncNoteCheckSelection.update) {
                                    return ok
                                }
                                // 使用服务器的版本
                                manager.busy = true
                                ok = syncNote(manager, null, notePath, SyncNoteType.download)
                                manager.busy = false
                                return ok
                            }
                        } else {
                            return false
                        }
                    }
                } finally {
                    val f = File(noteTemp)
                    if (f.exists()) {
                        f.delete()
                    }
                    handle.onEnd(notePath)
                    cloudOneSynchronizing.set(false)
                }
            }
            return false
        }

        /**
         * 检查notePath是否已经存在于云端，存在则比对usn，返回是否可以上传notePath
         */
        fun canAutoUpload(manager: PanelManager, syncManager: NetSyncManager, notePath: String): Boolean {
            // Returns true when the cloud lacks the note but it exists locally. When both exist,
            // it downloads the cloud copy and allows the upload only if local lastSyncUSN has
            // reached the server usn. Offline or any exception gives false.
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
                    val items = syncManager.getItems()
                    // 首先在item中找，找不到，再查远程
                    if (items != null) {
                        // The cached items are matched by name against the relative note path, and
                        // the remote check runs only when no match is found.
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
                    if (!cloudHas) {
                        if (!notePathF.exists()) {
                            XLog.dbg("cloud $notePath not exist, local not exist")
                            return false
                        }
                        return true
                    } else {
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
                            if (serverNoteInfo == null) {
                                // An unreadable server note does not block the upload.
                                return true
                            }

                            // 读取本地note的lastusn
                            val localNoteInfo = NoteFileUtils.getNoteInfo(notePath)
                            XLog.dbg(
                                "check cloud: " + localNoteInfo!!.lastSyncUSN +
                                        ", " + serverNoteInfo.usn
                            )
                            // For example, local lastSyncUSN 7 against server usn 7 allows the
                            // upload, while server usn 8 does not.
                            return localNoteInfo.lastSyncUSN >= serverNoteInfo.usn
                        }
                    }
                }
                ok = false
            } catch (e: Exception) {
                return false
            }
            return ok
        }

        /**
         * Neither argument beyond the context is used. It only merges and uploads the shared
         * path-info list on a new thread when connected.
         */
        fun netCreateDir(manager: PanelManager, path: String) {
            Utils.runInNewThread {
                val syncManager = netSyncManager
                if (syncManager != null && syncManager.isConnected(manager.context)) {
                    NoteNetManager2.mergeCloudPathInfoAndUpload()
                }
            }
        }

        /**
         * Runs the path-info merge on the calling thread, and only for paths inside the note
         * directory.
         */
        fun netUpdateNoteName(manager: PanelManager, path: String, newName: String?) {
            if (!PanelManager.isInNoteDir(path)) {
                return
            }
            if (netSyncManager != null && netSyncManager!!.isConnected(manager.context)) {
                NoteNetManager2.mergeCloudPathInfoAndUpload()
            }
        }

        /**
         * Remember the last download-type sync, so that a second request for the same note within
         * 3 s forces a full file check.
         */
        private var lastDownloadNoteTime:Long = 0
        private var lastDownloadNotePath = ""

        /**
         * Single-note sync. It takes a sync lock, uploads when the cloud lacks the note, downloads
         * placeholders or missing notes, and otherwise compares local usn/lastSyncUSN with the
         * server's lUsn to upload, download or make a conflict copy. finally reports cloudResult
         * and clears the flags; exceptions reach the caller.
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
            // A null lock returns false before the try, so none of the finally cleanup runs for
            // that call.
            val syncLock = Locker.addSyncLock(manager, notePath) ?: return false
            val cloudResult = CloudResult()
            val tempPath = PanelManager.TEMP_DIR + "/cloud" + Utils.currentTime()
            // Looked up before the try. A null entry only throws later, after the checks for a
            // missing cloud note and for placeholders.
            val pathInfo = FilePathInfoManager2.getFileInfoFromPath(notePath)
            try {
                cloudSynchronizing.set(true)
                var cloudName = "[]"
                cloudName = syncManager.getCloudName()
                XLog.dbg("set cloudSynchronizing.. $cloudName")
                lastSyncTime = Utils.currentTime()
                handle?.onSyncStart()
                NoteEventManager.handleCloudSyncStart(manager)
                val context = manager.context
                if(!Utils.isNetworkConnected(context) || !syncManager.isConnected(context)) {
                    // setResult codes mark the branch taken. This one is the offline path; 1000 is
                    // used on every success branch.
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

                // A note the cloud lacks is uploaded unless the type is download, and a note
                // missing locally as well fails.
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
                if(!cloudExists) {
                    cloudResult.setResult(false, 1004)
                    return false
                }

                val localUS = NoteFileUtils.getNoteInfo(notePath)

                // A missing local file or a cloud placeholder is fully downloaded without any USN
                // comparison.
                if(!localFile.exists() || localUS!=null && localUS.isCloudFile()) {
                    val ret = downloadNoteFromNet(manager, relPath, notePath, SyncNoteType.download)
                    if(ret) {
                        cloudResult.setResult(true, 1000)
                    } else {
                        cloudResult.setResult(false, 1006)
                    }
                    return ret
                }

                val device = FilePathInfoManager2.infoList.device
                var serverDevice = device
                val serverInfoList = NoteNetManager2.getServerInfoList()
                if (serverInfoList != null) {
                    serverDevice = serverInfoList.device
                }

                // True when the server's path list was last written by another device id. That
                // sends an otherwise clean note through the full comparison below.
                val deviceDiff = serverDevice != device

                var localUSN: Long = 0
                var localLastUSN: Long = 0
                var lastUpdateUSN: Long = 0
                var usn: Long = 0

                if(pathInfo==null) {
                    throw IllegalStateException("syncNote: local pathInfo is null")
                }
                if (localUS != null) {
                    localLastUSN = localUS.lastSyncUSN
                    localUSN = localUS.usn
                }

                var serverPathInfo: PathInfo? = null
                if (serverInfoList != null) {
                    serverPathInfo = serverInfoList.getPathInfoFromId(pathInfo.id)
                }
                // usn and lastUpdateUSN both take the server's lUsn, so one value stands for the
                // server side in every comparison. Both stay 0 when the server has no entry.
                if (serverPathInfo != null) {
                    lastUpdateUSN = serverPathInfo.lUsn
                    usn = lastUpdateUSN
                }
                XLog.dbg("syncNote: otherDevice = $deviceDiff")
                Utils.dumpLine("syncNote: usn")
                if(!deviceDiff) {
                    XLog.dbg("device: $device, $serverDevice")
                }
                var check = false
                // The error list is loaded once from the server and kept in memory. Ids listed
                // there are notes whose last upload did not finish.
                var errorList = FilePathInfoManager2.uploadErrorList
                if(errorList==null) {
                    errorList = NoteNetManager2.downloadErrorList()
                    FilePathInfoManager2.uploadErrorList = errorList
                }
                val list = ArrayList<String>().apply { if(errorList!=null) addAll(errorList.errorList) }

                // Fast path when local lastSyncUSN and usn both equal the server lUsn and the id
                // has no pending error. For example, local 9/9 against server 9 qualifies; local
                // usn 10 does not.
                if (localLastUSN == lastUpdateUSN && localUSN == usn && !list.contains(pathInfo.id)) {
                    if(localUS==null) {
                        return false
                    }
                    if (deviceDiff && syncType == SyncNoteType.upload) {
                        return true
                    }

                    // a broken pdf or a repeated download within 3s forces a file check
                    if (syncType == SyncNoteType.download) {
                        val currentTime = Utils.currentTime()
                        var damageNote = false
                        // For document notes, a PDF that fails to open marks the note as damaged.
                        if(manager.isDocumentNote) {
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

                        // A repeat download of the same note within 3000 ms is forced through. For
                        // example, requests at t and t+2000 force the second; at t+4000 the time
                        // is simply recorded.
                        if (lastDownloadNotePath == notePath && currentTime - lastDownloadNoteTime < 3000) {
                            XLog.dbg("syncNote: lastDownloadNotePath = $lastDownloadNotePath, now = $currentTime, lastDownloadNoteTime = $lastDownloadNoteTime")
                            damageNote = true
                        } else {
                            lastDownloadNoteTime = currentTime
                            lastDownloadNotePath = notePath
                        }
                        check = damageNote
                    }
                    // Without a forced check the result is success, and the same device returns at
                    // once. A different device continues to the full comparison.
                    if(!check) {
                        cloudResult.setResult(true, 1000)
                        if (!deviceDiff) {
                            return true
                        }
                    }

                }

                val cloudNcx = File(tempPath)
                XLog.dbg("DOWN $relPath @ ${FileUtils.getFileName(tempPath)}")

                // The cloud note is fetched to the temp path, removed in finally, and any failure
                // throws.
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

                // An unreadable local note is replaced by a full download.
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

                // Upload is the default. Only the auto/uploadOrNote and download branches turn it
                // off.
                var upload = true
                var hasConflict = false
                when(syncType) {
                    SyncNoteType.auto, SyncNoteType.uploadOrNote -> {
                        // In auto mode, a note matching the server with no local edits counts as
                        // synced, and its id is cleared from both error lists.
                        if(localLastUSN == lastUpdateUSN && localUSN == localLastUSN) {
                            XLog.dbg("syncNote: syncType = auto 自动判断usn, 本地的last usn跟服务器的一样，并且usn = lusn，没有内容更新 return true")
                            cloudResult.setResult(true, 1000)
                            if (errorList != null) {
                                errorList.removeUploadNote(pathInfo.id)
                                NoteNetManager2.uploadErrorList(errorList)
                            }
                            FilePathInfoManager2.getErrorList().remove(pathInfo.id)
                            return@syncNote true
                        }
                        // The server is ahead, so this is a download. Local edits on top of that
                        // (usn > lastSyncUSN) make a conflict. For example, local lastSync 5, usn
                        // 7, server 6 is a conflict.
                        if(localLastUSN<lastUpdateUSN) {
                            upload = false
                            if(localUSN>localLastUSN) {
                                hasConflict = true
                            }
                        }
                        // uploadOrNote never downloads. When the server is ahead it reports
                        // success and stops.
                        if(syncType == SyncNoteType.uploadOrNote && !upload) {
                            cloudResult.setResult(true, 1000)
                            return true
                        }
                    }
                    SyncNoteType.download -> {
                        upload = false
                        // Unless forced, a download with matching lastSyncUSN values does nothing
                        // and returns false.
                        if(!check && localLastUSN == lastUpdateUSN) {
                            XLog.dbg("syncNote: download 下载的时候判断云端last usn跟本地last usn一样，return false")
                            return false
                        }
                        // Asked only with a handle. both aborts with false; any other answer keeps
                        // hasConflict, so the conflict copy below runs.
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
                    // The copy and the local note both get three above the larger of the local usn
                    // and the server lUsn. For example, local 7 and server 6 give 10.
                    var newUSN = Math.max(localUSN, usn)
                    newUSN = newUSN + 3

                    val sourcePathInfo = FilePathInfoManager2.infoList.getPathInfoFromPath(notePath, PathLocation.note, false)
                    var parentInfo: PathInfo? = null
                    var parent: String? = null
                    if (sourcePathInfo != null) {
                        parentInfo = FilePathInfoManager2.infoList.getParentInfo(sourcePathInfo)
                    }
                    // The copy goes to the virtual folder of the source's parent, or to the
                    // path-derived parent when none is known.
                    parent = if (parentInfo != null) {
                        FilePathInfoManager2.infoList.getVirtualPath(parentInfo)
                    } else {
                        FilePathInfoManager2.getParent(notePath, true)
                    }

                    val file = manager.noteFileManager.copyNotes(notePath, parent)
                    if (file != null) {
                        val fileName = File(file).name
                        var dest = File(PanelManager.NOTE_FILE_DIR, fileName).absolutePath
                        // The copy is moved right after the source in the parent's children. For
                        // example, [a, src, b, copy] becomes [a, src, copy, b].
                        if(parentInfo!=null && sourcePathInfo!=null) {
                            val child = FilePathInfoManager2.infoList.getPathInfoFromPath(dest, PathLocation.note, false)
                            if(child!=null) {
                                val indexSrc = parentInfo.children.indexOf(sourcePathInfo.id)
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
                        destInfo.name = conflictName + destInfo.name

                        // The callback and the shared conflict flag fire only when the copy's info
                        // was saved and a handle exists.
                        if (NoteFileUtils.updateNoteInfo(destInfo, dest, manager) && handle != null) {
                            //callback
                            handle.onCreateConflictNote(destInfo.name)
                            Locker.hasConflict.set(true)
                        }

                        // The copy is processed by SyncNoteConflictTask on its own thread.
                        Utils.runInNewThread { SyncNoteConflictTask(manager, dest)() }

                        localInfo.lastSyncUSN = newUSN
                        localInfo.usn = newUSN

                        manager.updateNoteInfo(localInfo, notePath)
                        // Deleting the page list sends downloadNoteFromNet down its full path,
                        // which fetches the whole res folder rather than a usn diff. The download
                        // runs only if both the save and the delete succeed.
                        val usnPath = NoteFileUtils.getPageFileInfoListPath(notePath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__", false))
                        val usnFile = File(usnPath)
                        val success = usnFile.delete()
                        XLog.dbg("syncNote: delete usnFile $success")
                        if (manager.updateNoteInfo(localInfo, notePath) && success) {
                            manager.busy = true
                            try {
                                downloadNoteFromNet(manager, PanelManager.removeNoteDir(notePath), notePath, SyncNoteType.download)
                            } finally {
                                manager.busy = false
                            }
                        }
                        cloudResult.setResult(true, 1000)
                        return true
                    }
                } catch (exception: Exception) {
                    XLog.error("copy net note(both)", exception)
                    return true
                }
                return false
            } finally {
                // Cleanup on every exit after locking: on success the cloud-update mark is cleared
                // and, when note and res folder both exist, the hide mark too. Then the temp note
                // is deleted, the callbacks and events fire, and the flag is cleared.
                Locker.unLock(manager, syncLock)
                if(cloudResult.result && pathInfo != null) {
                    FilePathInfoManager2.removeCloudUpdateItem(pathInfo.id)
                    if(File(notePath).exists() && File(notePath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__", false)).exists()) {
                        FilePathInfoManager2.removeHideItem(pathInfo)
                    }
                }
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

        /**
         * Reentry guard for uploadAllLatestNotes, plus its progress counters, which are reset at
         * the start of each run.
         */
        private var uploadAllSynchronizing = AtomicBoolean(false)
        private var uploadIndex = 0
        private var uploadCount = 0
        private var uploadUserConfigSynchronizing = AtomicBoolean(false)
        private var downloadUserConfigSynchronizing = AtomicBoolean(false)

        /**
         * The note list file inside the note file folder.
         */
        fun NOTE_LIST_PATH(): String {
            return PanelManager.NOTE_FILE_DIR + "/notes.list"
        }

        fun NOTE_LIST_UPDATE_PATH(): String {
            return PanelManager.NOTE_FILE_DIR + "/note.flag"
        }

        /**
         * Read only inside the wait-and-retry loop of uploadAllLatestNotes.
         */
        private var stopUploadAll = false

        fun stopUploadAll() {
            stopUploadAll = true
        }

        fun isUploadingAll(): Boolean {
            val f = uploadAllSynchronizing.get()
            XLog.dbg("isUploadingAll: $f")
            return f
        }

        /**
         * Uploads every note from the path list that is not deleted, recycled or cloud-deleted.
         * Each success is remembered per cloud name in SharedPreferences, so unchanged notes are
         * skipped later. A failed note is retried every 10 s until it succeeds or stopUploadAll is
         * called.
         */
        fun uploadAllLatestNotes(loop: Boolean, context: Context, handle: SyncNoteConflictHandle?) {
            val netSyncManager = netSyncManager ?: return
            if (uploadAllSynchronizing.get()) {
                return
            }
            if (ECloudManager.isEcloud(netSyncManager)) {
                // For ECloudManager, a full or unknown (totalSize <= 0) volume stops the run
                // before the flag is set.
                if (ECloudManager.isFull() || ECloudManager.totalSize <= 0) {
                    return
                }
            }

            uploadAllSynchronizing.set(true)
            val path = PanelManager.NOTE_FILE_DIR
            // Free space is checked before the note list is built.
            NoteFileUtils.listFilesAndCheckSpace(path)
            val allLatestNote = FilePathInfoManager2.listAllNoteFiles()
            uploadCount = allLatestNote.size
            uploadIndex = 1
            NoteEventManager.handleCloudSyncProgress(0, uploadCount, "")
            var cloudName = ""
            var sp = SharedPreferences("cloud")
            var success: Boolean
            for (n in allLatestNote) {
                try {
                    XLog.dbg("uploadAllLatestNotes: nn = ${n.nn}, " +
                            " uploadIndex = $uploadIndex, uploadCount = $uploadCount, path = ${n.path}"
                    )
                    // Progress is reported with the 0-based position before each note is examined.
                    NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, n.nn)
                    ++uploadIndex
                    if (n.cd || n.del || n.rcl) {
                        continue
                    }
                    if (ECloudManager.isFull()) {
                        XLog.dbg("upload all: full")
                        break
                    }
                    val p = FilePathInfoManager2.infoList.getRealFilePath(n)
                    val file = File(p)
                    if (!file.exists()) {
                        continue
                    }
                    val info = NoteFileUtils.getNoteInfo(p)
                    if (null == info) {
                        XLog.dbg("upload all: noteInfo is null")
                        continue
                    }
                    cloudName = netSyncManager.getCloudName()
                    var latestNotes = NetLatestNotes()
                    // The uploaded-note ids are stored as JSON under "latestNotes_" plus the cloud
                    // name. Unreadable JSON falls back to an empty set.
                    val latestNotesString = sp.getString("latestNotes_$cloudName", "")
                    if (latestNotesString.isNotEmpty()) {
                        try {
                            Utils.stringToGson(latestNotesString, latestNotes)?.let {
                                latestNotes = it
                            }
                        } catch (e: Exception) {
                        }
                    }
                    val id = info.id
                    success = false
                    // A recorded note is skipped only while lastSyncUSN has reached usn. Any newer
                    // edit uploads it again.
                    if (latestNotes.notes.contains(id)) {
                        success = true
                    }
                    if (success) {
                        if (info.lastSyncUSN >= info.usn) {
                            XLog.dbg("already update")
                            continue
                        }
                    }
                    if (info.isCloudFile()) {
                        XLog.dbg("n is cloud file")
                        continue
                    }
                    var havePanelManager = false
                    var panelManager: PanelManager? = null
                    // panelManager ends as the last opened panel. A temporary PanelManager with
                    // the given context is created only when none is open.
                    for (panel in PanelManager.openedPanels) {
                        if (panel.getNotePath() == p) {
                            havePanelManager = true
                        }
                        panelManager = panel
                    }
                    if (null == panelManager) {
                        if (PanelManager.openedPanels.isEmpty()) {
                            XLog.dbg("null manager")
                            panelManager = PanelManager()
                            panelManager.context = context
                        } else {
                            panelManager = PanelManager.openedPanels.get(0)
                        }
                    }
                    if (null == panelManager) {
                        XLog.dbg("manager null@@ ")
                        break
                    }
                    XLog.dbg("upload $p")
                    success = syncNote(panelManager, handle, p, SyncNoteType.auto)

                    XLog.dbg("upload: $success")
                    // For ECloudManager clouds a failure is not retried. Otherwise the loop sleeps
                    // 10 s per round and, from the third round on, retries with upload each round;
                    // for example, rounds 1 and 2 only wait and round 3 retries.
                    if (success || ECloudManager.isEcloud(netSyncManager.getCloudName())) {
                        NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, info.name)
                    } else {
                        var count = 3
                        while (!success) {
                            XLog.dbg("upload failed, sleep 60s")
                            Utils.sleep(10 * 1000L)
                            --count
                            if (stopUploadAll) {
                                uploadAllSynchronizing.set(false)
                                return
                            }
                            if (count <= 0) {
                                success = syncNote(panelManager, handle, p, SyncNoteType.upload)
                            }
                        }
                    }

                    // The id is recorded and saved immediately, so a stopped run keeps its
                    // progress.
                    if (success) {
                        latestNotes.notes.add(id)
                        sp.putString("latestNotes_$cloudName", Utils.gsonToString(latestNotes))
                            .save()
                    }
                } catch (e: Exception) {
                    XLog.errorCurrent(e)
                    continue
                }
            }

            // The path-info list is merged and uploaded once after the loop.
            NoteNetManager2.mergeCloudPathInfoAndUpload()

            XLog.dbg("upload latest end")
            NoteEventManager.handleCloudSyncProgress(uploadIndex - 1, uploadCount, "")
            uploadAllSynchronizing.set(false)
            if (loop) {
                // With loop set, a task is scheduled 40 minutes (2400000 ms) later.
                Utils.runInNewThread(40 * 60 * 1000L) { }
            }
        }

        /**
         * Uploads under RESOURCE_DIR/config with the local file name. A missing file, a concurrent
         * call or any exception gives false.
         */
        fun uploadUserConfig(configPath: String): Boolean {
            val netSyncManager = netSyncManager ?: return false
            val file = File(configPath)
            if (!file.exists()) {
                return false
            }
            if (uploadUserConfigSynchronizing.get()) {
                return false
            }
            try {
                uploadUserConfigSynchronizing.set(true)
                val relativePath = InfoList.RESOURCE_DIR + "/config/" + FileUtils.getFileName(configPath)
                return uploadFile(netSyncManager, relativePath, file)
            } catch (e: Exception) {
                return false
            } finally {
                uploadUserConfigSynchronizing.set(false)
            }
        }

        /**
         * Downloads from RESOURCE_DIR/config, creating the target's parent first. A concurrent
         * call returns false without downloading.
         */
        fun downloadUserConfig(confiName: String, file: File): Boolean {
            val netSyncManager = netSyncManager ?: return false
            if (downloadUserConfigSynchronizing.get()) {
                return false
            }
            FileUtils.checkAndCreateParent(file)
            try {
                downloadUserConfigSynchronizing.set(true)
                val relativePath = InfoList.RESOURCE_DIR + "/config/" + confiName
                return downloadFile(netSyncManager, relativePath, file)
            } catch (e: Exception) {
                return false
            } finally {
                downloadUserConfigSynchronizing.set(false)
            }
        }

        /**
         * Null-tolerant; backslashes are turned into '/' before splitting, so "a\\..\\b" counts as
         * containing "..".
         */
        private fun hasParentSegment(path: String?): Boolean {
            if (path == null) return false
            return path.replace('\\', '/').split('/').any { it == ".." }
        }

        /**
         * Whole-library sync. It merges the server path list into the local one, then walks server
         * entries, downloading new notes as placeholders, updating names and covers, and syncing
         * folder covers. Next it uploads local entries the server lacks, updates hide marks, and
         * uploads the merged list. finally always clears the flags.
         */
        fun syncAllNotes(
            panelManager: PanelManager,
            handle: SyncNoteConflictHandle,
            force: Boolean
        ): Boolean {
            val manager = netSyncManager
            if (manager == null) {
                XLog.dbg("syncAllNotes: netSyncManager = null")
                return false
            }
            // A sync already in progress counts as success.
            if (cloudSynchronizing.get()) {
                return true
            }


            val locker = Locker.addSyncLock(panelManager, "all") ?: return true
            netSyncManager?.let { manager ->
                var syncSuc = false
                var serverChange = false
                try {
                    // wait until the local path info has been initialised
                    val startTime = Utils.currentTime()
                    // Sleeps 1 s per round while path info is being initialised or its version is
                    // 0. The loop breaks only when initialisation is still running after 10 s.
                    while (FilePathInfoManager2.doingInitPathInfo.get() || FilePathInfoManager2.infoList.version == 0) {
                        Utils.sleep(1000)
                        if (FilePathInfoManager2.doingInitPathInfo.get() && Utils.currentTime() - startTime > 10000) {
                            break
                        }
                    }
                    Locker.setListSynchronizing(true)
                    cloudSynchronizing.set(true)
                    XLog.dbg("set cloudSynchronizing: ${if (netSyncManager != null) manager.getCloudName() else "[]"}")
                    // A full or unknown ECloudManager volume disables the local upload pass. A
                    // negative totalSize also asks the panel to refresh the volume.
                    var full = false
                    if (ECloudManager.isEcloud(netSyncManager)) {
                        if (ECloudManager.isFull() || ECloudManager.totalSize <= 0) {
                            XLog.dbg("syncAllNotes: failed ${ECloudManager.totalSize}")
                            if (ECloudManager.totalSize < 0) {
                                panelManager.getUVolume(false)
                            }
                            full = true
                        }
                    }
                    lastSyncTime = Utils.currentTime()
                    handle.onSyncStart()
                    NoteEventManager.handleCloudSyncStart(panelManager)
                    val context = panelManager.context
                    if (!Utils.isNetworkConnected(context) || !manager.isConnected(context)) {
                        XLog.dbg("syncAllNotes: !isNetworkConnected")
                        return false
                    }
                    val pathInfoFileRelativePath = FilePathInfoManager2.getPathInfoFileRelativePath()
                    var count = 5
                    var hasServerFile = false
                    // Up to five checks for the server path list. A lost connection between checks
                    // returns false.
                    while (count-- > 0) {
                        hasServerFile = manager.existFile(pathInfoFileRelativePath)
                        if (hasServerFile) {
                            break
                        }
                        if (!manager.isConnected(context)) {
                            return false
                        }
                    }
                    NoteFileUtils.getNoteActionRecorder()
                    var serverLastCloudFileInfo: InfoList? = null
                    XLog.dbg("syncAllNotes:hasCloud = $hasServerFile")
                    serverLastCloudFileInfo = NoteNetManager2.getServerInfoList()
                    // A missing or unreadable server list is replaced by an empty one before the
                    // local list is uploaded. For ECloudManager with fewer than three local
                    // entries, a root plus a full cloud listing seeds both lists first.
                    if (!hasServerFile || serverLastCloudFileInfo == null) {
                        serverLastCloudFileInfo = InfoList()
                        if (manager is ECloudManager && manager is ECloudManager) {
                            if (FilePathInfoManager2.infoList.infos.size < 3) {
                                val rootInfo = PathInfo().apply {
                                    n = File(PanelManager.noteFileDir).name
                                    id = "folder_root"
                                }
                                serverLastCloudFileInfo.addInfo(rootInfo, false, false)
                                val listDeep = manager.listNotesDeep("/")
                                val infoList = InfoList.getInfoListFromNetItems(listDeep)
                                serverLastCloudFileInfo.infos.addAll(infoList)
                                FilePathInfoManager2.infoList.merge(serverLastCloudFileInfo)
                            }
                        }
                        uploadFile(
                            manager,
                            pathInfoFileRelativePath,
                            FilePathInfoManager2.pathInfoFile
                        )
                    }
                    if (hasServerFile) {
                        // merge reports whether the local list changed, and that feeds
                        // serverChange in the end event.
                        val merge = FilePathInfoManager2.infoList.merge(serverLastCloudFileInfo)
                        if (merge) {
                            serverChange = true
                        }
                    }
                    // A copy is taken so local entries can be appended during the local pass
                    // without changing the server InfoList.
                    val serverInfoList: MutableList<PathInfo?> = ArrayList(serverLastCloudFileInfo.infos)
                    var sc = 0
                    // The cloud-update marks are rebuilt from scratch during this walk.
                    FilePathInfoManager2.cloudUpdateList.clear()
                    try {
                        XLog.dbg("syncAllNotes: pathList " + serverInfoList.size)
                        val fileSize = serverInfoList.size
                        for (currentFile in serverInfoList) {
                            ++sc
                            // The root folder and deleted or recycled server entries are skipped.
                            if ((currentFile!!.n == "folder_root" || currentFile.del || currentFile.rcl)) {
                                continue
                            }
                            // Local entries are found by id, and then by the server entry's
                            // virtual path.
                            val localInfo: PathInfo? =
                                FilePathInfoManager2.getPathInfoFromId(currentFile.id).let {
                                    if (it == null) {
                                        FilePathInfoManager2.getFileInfoFromPath(
                                            serverLastCloudFileInfo.getVirtualPath(currentFile)
                                        )
                                    } else {
                                        it
                                    }
                                }
                            XLog.dbg("syncAllNotes: localInfo is null = ${localInfo == null} @ $sc/$fileSize")
                            if (!currentFile.isDir) {
                                val serverFileRealPath = serverLastCloudFileInfo.getServerRealFilePath(
                                    currentFile,
                                    netSyncManager
                                )
                                // Server paths or names with a ".." segment are skipped, so
                                // addNoteDir cannot map them outside the note directory.
                                if (hasParentSegment(serverFileRealPath) || hasParentSegment(currentFile.n)) {
                                    XLog.dbg("syncAllNotes: skip invalid path $serverFileRealPath")
                                    continue
                                }
                                val noteFile = File(PanelManager.addNoteDir(serverFileRealPath))
                                // A server note unknown locally, whose file is missing or shorter
                                // than 50 bytes, is downloaded as a cloud placeholder.
                                if (localInfo == null && (!noteFile.exists() || noteFile.length() < 50)) {
                                    val existFile = manager.existFile(serverFileRealPath)
                                    if (existFile) {
                                        val downloadFile = downloadFile(
                                            manager,
                                            serverFileRealPath,
                                            noteFile
                                        )
                                        if (downloadFile) {
                                            val noteInfo = NoteFileUtils.getNoteInfo(noteFile.absolutePath)
                                            noteInfo?.let {
                                                it.setCloudFile()
                                                NoteFileUtils.updateNoteInfo(
                                                    it,
                                                    noteFile.absolutePath,
                                                    panelManager
                                                )
                                            }
                                            serverChange = true
                                        }
                                    }
                                } else if (!noteFile.exists() || noteFile.length() < 50) {
                                    if (manager.existFile(serverFileRealPath)) {
                                        val downloadFile = downloadFile(
                                            manager,
                                            serverFileRealPath,
                                            noteFile
                                        )
                                        if (downloadFile) {
                                            val noteInfo = NoteFileUtils.getNoteInfo(noteFile.absolutePath)
                                            noteInfo?.let {
                                                it.setCloudFile()
                                                if (NoteFileUtils.updateNoteInfo(
                                                        it,
                                                        noteFile.absolutePath,
                                                        panelManager
                                                    )
                                                ) {
                                                    FilePathInfoManager2.setCloudFile(localInfo)
                                                }
                                            }

                                        }
                                    }
                                } else if (localInfo != null && !localInfo.isDir) {
                                    if (localInfo.cd != currentFile.cd) {
                                        localInfo.cd = currentFile.cd
                                        serverChange = true
                                    }
                                    val serverUsn = currentFile.usn
                                    var localUsn = localInfo.usn
                                    val localNoteInfo = NoteFileUtils.getNoteInfo(noteFile.absolutePath)
                                    var localNoteInfoChange = false
                                    if (localNoteInfo != null) {
                                        localUsn = localNoteInfo.usn
                                    }
                                    XLog.dbg("syncAllNotes: " + localInfo.n + " localUsn = " + localUsn + ", serverUsn = " + serverUsn)
                                    // Only note metadata is pulled when the server is ahead: name,
                                    // cover, cover colour and coverSN, plus cover.png when the
                                    // cover is "/cover.png". The content is left for a later
                                    // syncNote, marked through the cloud-update list.
                                    if (serverUsn > localUsn) {
                                        val filePath = File(PanelManager.TEMP_DIR, currentFile.n)
                                        if (manager.existFile(serverFileRealPath)
                                        ) {
                                            val downloadFile = downloadFile(
                                                manager,
                                                serverFileRealPath,
                                                filePath
                                            )
                                            if (downloadFile) {
                                                val noteInfo = NoteFileUtils.getNoteInfo(filePath.absolutePath)
                                                if (noteInfo != null && localNoteInfo != null) {
                                                    localNoteInfo.name = noteInfo.name
                                                    localNoteInfo.cover = noteInfo.cover
                                                    if(localNoteInfo.cover == "/cover.png"){
                                                        val serverCoverFilePath = serverFileRealPath.replace(
                                                            PanelConstants.NOTE_FILE_SUFFIX,
                                                            "__res__",
                                                            false) + "/cover.png"
                                                        if(manager.existFile(serverCoverFilePath)){
                                                            downloadFile(
                                                                manager,
                                                                serverCoverFilePath,
                                                                File(localNoteInfo.noteCover)
                                                            )
                                                        }

                                                    }
                                                    localNoteInfo.coverColor = noteInfo.coverColor
                                                    localNoteInfo.coverSN = noteInfo.coverSN
                                                    localNoteInfoChange = true
                                                    NoteFileUtils.updateNoteInfo(
                                                        localNoteInfo,
                                                        localNoteInfo.notePath,
                                                        panelManager
                                                    )
                                                }
                                            }
                                        }
                                        if (!FilePathInfoManager2.cloudUpdateList.contains(localInfo.id)) {
                                            FilePathInfoManager2.addCloudUpdateItem(localInfo.id)
                                            serverChange = true
                                        }
                                        continue
                                    }
                                    // Matching usns clear an earlier cloud-update mark.
                                    if ((serverUsn == localUsn) && FilePathInfoManager2.cloudUpdateList.contains(
                                            localInfo.id
                                        )
                                    ) {
                                        FilePathInfoManager2.removeCloudUpdateItem(localInfo.id)
                                        serverChange = true
                                    }

                                }

                            } else {
                                if (currentFile.isDir) {
                                    var localCoverLastModifyTime: Long = 0
                                    var lc = ""
                                    if (localInfo != null) {
                                        localCoverLastModifyTime = localInfo.clt
                                        lc = localInfo.getCoverFilePath()
                                    }

                                    val existsOldCoverFile = File(lc).exists()
                                    // The folder cover comes from whichever side has the later
                                    // clt. Equal times with a missing local file also download it.
                                    if (currentFile.clt > localCoverLastModifyTime || (currentFile.clt == localCoverLastModifyTime && !existsOldCoverFile)) {
                                        if (localInfo != null) {
                                            localInfo.cv = currentFile.cv
                                            localInfo.cc = currentFile.cc
                                            localInfo.clt = currentFile.clt
                                        }

                                        val serverFileRealPath1 = currentFile.getCoverFilePath()
                                        val serverFilePath1 =
                                            serverFileRealPath1.let { PanelManager.NOTE_DIR.toRegex().replaceFirst(it, "") }
                                        val localCoverFile1 = File(currentFile.getCoverFilePath())
                                        if (serverFilePath1.isNotEmpty() && !hasParentSegment(serverFileRealPath1) && manager.existFile(serverFilePath1)) {
                                            if (downloadFile(manager, serverFilePath1, localCoverFile1)) {
                                                if (existsOldCoverFile) {
                                                    val b = File(lc).delete()
                                                    XLog.dbg("syncAllNotes: delete old cover png file: $b")
                                                }
                                                serverChange = true
                                            }
                                        }
                                    } else if (currentFile.clt < localCoverLastModifyTime && localInfo != null) {
                                        val cloudCoverImageFilePath = currentFile.getCoverFilePath()
                                        val oldCloudCoverFilePath =
                                            PanelManager.NOTE_DIR.toRegex().replaceFirst(cloudCoverImageFilePath, "")
                                        XLog.dbg("syncAllNotes: oldCloudCoverFilePath = $oldCloudCoverFilePath")
                                        val exist = manager.existFile(oldCloudCoverFilePath)
                                        XLog.dbg("syncAllNotes: exist cover png $exist")
                                        if (exist) {
                                            val b = manager.deleteFile(oldCloudCoverFilePath)
                                            XLog.dbg("syncAllNotes:delete server old cover file: $b")
                                        }
                                        currentFile.cv = localInfo.cv
                                        currentFile.cc = localInfo.cc
                                        currentFile.clt = localInfo.clt

                                        val localCoverFile = File(localInfo.getCoverFilePath())
                                        val cloudCoverImageFilePath1 = localInfo.getCoverFilePath()
                                        val serverFilePath2 =
                                            PanelManager.NOTE_DIR.toRegex().replaceFirst(cloudCoverImageFilePath1, "")
                                        if (localCoverFile.exists()) {
                                            val b = uploadFile(
                                                manager,
                                                serverFilePath2,
                                                localCoverFile
                                            )
                                            if (b) {
                                                XLog.dbg("syncAllNotes: upload dir cover file success")
                                            }
                                        }

                                    }
                                }
                            }
                        }

                        val localInfoList = FilePathInfoManager2.infoList
                        XLog.dbg("start local")
                        XLog.dbg("upload locals")
                        // Local pass, skipped when the volume was full at the start. The remote
                        // match is by id, then by relative path (the last match wins). Entries the
                        // server lacks are uploaded, notes through syncNote and folders through
                        // their cover, and added to the list on success.
                        if (!full) for (localInfo in localInfoList.infos) {
                            if (ECloudManager.isFull()) {
                                return false
                            }
                            if (localInfo.rcl || localInfo.cd || localInfo.del) continue
                            var b = true
                            //check remote
                            val realPath = localInfoList.getRealFilePath(localInfo)
                            var remote: PathInfo? = null
                            if (serverLastCloudFileInfo != null) {
                                remote = serverLastCloudFileInfo.getPathInfoFromId(localInfo.id)
                                if (remote == null) {
                                    for (currentFile in serverInfoList) {
                                        if (serverLastCloudFileInfo.getInfoRelativePath(currentFile!!) ==
                                            localInfoList.getInfoRelativePath(localInfo)
                                        ) {
                                            remote = currentFile
                                        }
                                    }
                                }
                            }
                            if (remote == null) {
                                if (PanelManager.isNotePath(realPath)) {
                                    XLog.dbg("serverInfo == null: isNotePath")
                                    b = syncNote(
                                        panelManager,
                                        handle,
                                        realPath,
                                        SyncNoteType.upload
                                    )
                                } else if (localInfo.isDir && localInfo.cv != "") {
                                    val localCoverFile =
                                        File(localInfo.getCoverFilePath())
                                    val serverFilePath =
                                        PanelManager.NOTE_DIR.toRegex().replaceFirst(localInfo.getCoverFilePath(), "")
                                    if (localCoverFile.exists()) {
                                        b = uploadFile(manager, serverFilePath, localCoverFile)
                                    }
                                }
                                if (b) {
                                    serverInfoList.add(localInfo)
                                }
                            }
                        }
                        XLog.dbg("end locals")

                        // Hide marks: an entry is hidden when its res folder is missing locally
                        // and the cloud lacks it or marks it deleted. It is unhidden when the note
                        // file is non-empty and the cloud has the folder, and then set as a cloud
                        // file if the local folder is missing.
                        for (localInfo in FilePathInfoManager2.infoList.infos) {
                            if (localInfo.rcl || localInfo.del || localInfo.isDir) {
                                continue
                            }
                            var localNoteFolder = FilePathInfoManager2.getRealFilePath(localInfo)
                            localNoteFolder =
                                localNoteFolder.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")
                            val localNoteFile = File(FilePathInfoManager2.getRealFilePath(localInfo))
                            val localNoteFolderFile = File(localNoteFolder)
                            val serverNoteFolder =
                                manager.existFile(PanelManager.removeNoteDir(localNoteFolder))
                            if ((!localNoteFolderFile.exists() && (localInfo.cd || !serverNoteFolder))) {
                                FilePathInfoManager2.addHideItem(localInfo)
                            } else if ((localNoteFile.exists() && localNoteFile.length() != 0L) && serverNoteFolder) {
                                FilePathInfoManager2.removeHideItem(localInfo)
                                if (!localNoteFolderFile.exists()) {
                                    FilePathInfoManager2.setCloudFile(localInfo)
                                }
                            }
                        }


                        val list = NoteNetManager2.downloadErrorList()
                        if (list != null) {
                            FilePathInfoManager2.uploadErrorList = list
                        }
                        FilePathInfoManager2.saveInFoToFile()
                        // The merged list is written to a unique temp file and uploaded from
                        // there, not from the live path-info file.
                        val tmpPathInfoPath = PanelManager.TEMP_DIR + "/pathinfo.json.tmp" + Utils.getUUID(6)
                        val value: String = Utils.gsonToString(FilePathInfoManager2.infoList)
                        Utils.writeToFile(tmpPathInfoPath, value)
                        val tmpPathInfoFile = File(tmpPathInfoPath)
                        val result = uploadFile(
                            manager,
                            pathInfoFileRelativePath,
                            tmpPathInfoFile
                        )
                        XLog.dbg("serverChange: result = $result")
                        syncSuc = true
                        return true

                    } catch (e: Exception) {
                        XLog.error("list cloud items", e)
                    }
                    return false
                } finally {
                    cloudSynchronizing.set(false)
                    handle.onSyncEnd(true)
                    Locker.unLock(panelManager, locker)
                    Locker.setListSynchronizing(false)
                    NoteEventManager.handleCloudSyncEnd(panelManager, syncSuc, serverChange)
                }
            }
            return false
        }

        private const val maxUsnDiff = 2


        private const val userConfigPath = "user.json"

        // 十分钟
        private var sSyncNetMinInterval = 10 * 60 * 1000L

        /**
         * Stores a new minimum interval in milliseconds. The default is 10 * 60 * 1000 = 600000.
         */
        fun setSyncNetMinInterval(min: Long) {
            sSyncNetMinInterval = min
        }
	}

	/**
	 * Deletes the cloud copy of a local path with a single attempt. There is no retry, unlike the
	 * companion deleteFile. The !! throws on a null path, and no manager gives false.
	 */
	public fun deletePage(path: String?): Boolean{
		return netSyncManager?.deleteFile(PanelManager.removeNoteDir(path!!)) ?: false
	}

	/**
	 * Returns true without contacting the cloud; the same holds for deleteImage and addImage.
	 */
	public fun addPage(path: String?): Boolean{
		return true
	}

	public fun deleteImage(path: String?): Boolean{
		return true
	}

	public fun addImage(path: String?): Boolean{
		return true
	}

}
