package com.britefen.note.paint.core

import android.content.Context
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.net.ECloudManager
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import kotlinx.coroutines.sync.Semaphore

class NoteNetManager {
	public enum class SyncNoteSelection { both, local, server }

	public enum class SyncNoteWareSelection { merge, abort }

	public enum class SyncNoteDeleteSelection { delete, upload }

	public enum class SyncNoteCheckSelection { update, keepAndDeleteCloud, nothing }

	public enum class SyncNoteType { auto,  upload, download, pure, uploadOrNote, downloadForce  }

	companion object {
		var netSyncManager:NetSyncManager? = null

		fun hasNetSyncUser(): Boolean {
			return (netSyncManager != null)
		}

		fun setNetSyncManager(netSyncManager: NetSyncManager?, context: Context?) {
			// A null manager logs out and clears the current one. A non-null one gets its context
			// before the login event fires.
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
		 * 1000 × 60 × 5 = 300000 ms, which is five minutes.
		 */
		val syncSafeIntervalTime: Long
			get() = (1000L * 60 * 5)

		var connectedSaveStatus:Boolean = false
		fun isNetSyncConnected(context: Context?): Boolean {
			// With no sync manager or no network, this returns false before any connection check.
			val netManager = netSyncManager ?: return false

			if(!Utils.isNetworkConnected(context)) {
				return false
			}

			netManager.setContext(context)

			if(Utils.isMainThread()) {
				// The check runs on a worker thread; the main thread waits for it at most 5 seconds
				val sem = Semaphore(1, 0)
				connectedSaveStatus = false
				Utils.runInNewThread {
					connectedSaveStatus = netManager.isConnected(context)
					sem.release()
				}
				try{
					sem.wait(5000)
				}catch (e:Exception) {
					return false
				}
				return connectedSaveStatus
			}else {
				// Off the main thread the check runs directly, with no time limit.
				if(netManager.isConnected(context)) {
					return true
				}
			}

			return false
		}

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
					Utils.runInOneNetThread {
						NoteNetManager.uploadNoteToNet(manager, path)
					}
				}
			}
		}

		val noteActionRecorder:NoteActionRecorder
			get() {
				val locationFileName = PanelManager.getNoteActionRecorderFilePath()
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

		fun clearNoteActionRecorder() {
			try {
				val locationFileName = PanelManager.getNoteActionRecorderFilePath()
				val data = NoteActionRecorder()
				val jsonString = Utils.gsonToString(data)
				Utils.writeToFile(locationFileName, jsonString)
			} catch (e: Exception) {
				XLog.error("write NoteActionRecorder", e)
			}
		}

		fun addNoteActionRecord(record: NoteActionRecord) {
			XLog.dbg("add note action record: " + record.action)
			// The whole recorder is read, extended and written back. If the write fails, the error
			// is only logged and the new record is not stored.
			val recorder = NoteFileUtils.getNoteActionRecorder()
			recorder.actions.add(record)
			try {
				val locationFileName = PanelManager.getNoteActionRecorderFilePath()
				val jsonString = Utils.gsonToString(recorder)
				Utils.writeToFile(locationFileName, jsonString)
			} catch (e: Exception) {
				XLog.error("write NoteActionRecorder", e)
			}
		}


		public fun uploadNoteToNet(panelManager: PanelManager, path: String): NoteInfo? {
			return uploadNoteToNet(panelManager, path, null, SyncNoteType.auto)
		}

		/**
		 * Returns true when the server path does not exist. Failed file downloads do not change
		 * the result.
		 */
		private fun downloadDir(netManager: NetSyncManager, fromNetPath: String, toLocalFile: File, ignoreDirNamesInPageRes: List<String>?): Boolean{
			XLog.dbg("download dir: " + fromNetPath)
			if (!netManager.existFile(fromNetPath)) {
				XLog.dbg("not exist")
				return true
			}

			toLocalFile.mkdirs()

			// Server paths are mapped into the local note dir by addNoteDir.
			val nodes = ArrayList(netManager.listItemsDeep(fromNetPath))
			for (item in nodes) {
				if (hasParentDirSegment(item.path)) {
					XLog.dbg("skip item outside note dir: " + item.path)
					continue
				}
				val localPath = PanelManager.addNoteDir(item.path)
				val toLocalFileNew = File(localPath)
				if (isPathInPluginOfPage(localPath, ignoreDirNamesInPageRes)) {
					continue
				}
				// Directories are only created locally; files are downloaded below.
				if (item.isDirectory) {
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
					if (toLocalFileNew.exists() && (name.endsWith(".png") || name.endsWith(".m4v") || name.endsWith(".mp3")) ||
						name.endsWith(".pdf") && toLocalFileNew.exists()
					) {  // media and PDF files already present are not downloaded again
						continue
					}
				}
				downloadFile(netManager, item.path, toLocalFileNew)
			}
			return true
		}

		/**
		 * Checks for a ".." segment split on either separator, so a server item cannot map outside
		 * the note dir. "a/../b" gives true; "a..b" gives false.
		 */
		private fun hasParentDirSegment(path: String): Boolean {
			return path.split('/', '\\').any { it == ".." }
		}

		/**
		 * Example: ".../note_x__res__/note_page1/p/f" with ignore list ["p"] gives true. A null
		 * list always gives false. Both loops stop before the last segment, so the segment after
		 * the page one always exists.
		 */
		fun isPathInPluginOfPage(path:String, ignoreDirNamesInPageRes: List<String>?):Boolean{
			if(ignoreDirNamesInPageRes == null) {return false}

			val parts = path.split("/".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
			var noteResIndex = -1
			for (i in 0 until (parts.size - 1)) {
				if (parts[i].startsWith("note_") && parts[i].endsWith("__res__")) {
					noteResIndex = i
					break
				}
			}

			var pageNameIndex = -1
			// If no "note_…__res__" segment is found, the index stays -1 and the page search
			// starts at the first segment.
			for (i in (noteResIndex + 1) until (parts.size - 1)) {
				if (parts[i].startsWith("note_page")) {
					pageNameIndex = i
					break
				}
			}
			if (pageNameIndex == -1) {
				return false
			}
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
		 * Recurses depth first and returns false at the first file that still fails after three
		 * attempts. A missing directory counts as success.
		 */
		private fun uploadDir(panelManager: PanelManager, netManager: NetSyncManager, toRelativeDirPath: File, ignoreDirNamesInPageRes: List<String>?): Boolean {
			if (isPathInPluginOfPage(toRelativeDirPath.absolutePath, ignoreDirNamesInPageRes)) {
				return true
			}

			val toRelativeDirPathString = toRelativeDirPath.absolutePath
			if (!toRelativeDirPath.exists()) return true
			val netPath = if (PanelManager.inNoteDir(toRelativeDirPathString)) PanelManager.removeNoteDir(toRelativeDirPath.absolutePath) else toRelativeDirPathString.replaceFirst(PanelManager.NOTE_DIR.toRegex(), "")
			netManager.createDirectory(netPath)
			val nodes = toRelativeDirPath.listFiles()
			for (f in nodes) {
				if (f.isDirectory()) {
					if (!uploadDir(panelManager, netManager, f, ignoreDirNamesInPageRes)) return false
				} else if (f.isFile()) {
					val p = f.absolutePath
					if (p.endsWith(Page.suffix)) {
						val page = Page.createEmptyPage(panelManager)
						page.setPagePath(p)
						// A page whose info fails to load is still uploaded. Only a loaded usn of
						// 0 or 1 skips it.
						if (page.loadInfo()) {
							XLog.dbg("page usn: " + page.pageInfo.usn)
							if (page.pageInfo.usn == 1L || page.pageInfo.usn == 0L) {
								// pages with usn 0 or 1 are not uploaded
								continue
							}
						} else {
							XLog.dbg("load page error")
						}
					}
					val noteDir = if (PanelManager.inNoteDir(p)) PanelManager.removeNoteDir(p) else p.replaceFirst(PanelManager.NOTE_DIR.toRegex(), "")
					var ret = false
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
		 * Tries up to three times and stops at the first success.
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
		 * Tries up to three times and stops at the first success.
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
		 * The file is downloaded into a temp file, with up to three attempts. The local file is
		 * replaced only on success. The returned value reflects the download alone, not whether
		 * the move into place worked.
		 */
		fun downloadFile(syncManager: NetSyncManager, relativePath: String, file: File): Boolean {
			val tmpFile = File(PanelManager.TEMP_DIR + "/" +  "downnet" + Utils.UUID6)
			val tmpFile2 = File(PanelManager.TEMP_DIR + "/" + "downnet2" + Utils.UUID6)
			var ret = syncManager.downloadFile(relativePath, tmpFile)
			if(!ret) {
				ret = syncManager.downloadFile(relativePath, tmpFile)
			}
			if(!ret){
				ret = syncManager.downloadFile(relativePath, tmpFile)
			}
			try {
				// An empty download never overwrites an existing local file. When no local file
				// exists, even an empty result is moved into place.
				if(ret && (tmpFile.length() > 0 || !file.exists())) {
					if(file.exists()) {
						// The old copy is moved aside first and deleted only after the new file
						// has been moved into place.
						FileUtils.renameOrMoveFile(file, tmpFile2)
					}
					if (FileUtils.renameOrMoveFile(tmpFile, file)) {
						tmpFile2.delete()
					}
				}
				tmpFile.delete()
			}catch (e:Exception) {
				XLog.error("downloadFile")
				XLog.errorCurrent(e)
			}

			return ret
		}

	}

	public fun deletePage(path: String?): Boolean{
		// path must not be null. Returns false when no sync manager is set.
		return netSyncManager?.deleteFile(PanelManager.removeNoteDir(path!!)) ?: false
	}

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
