/*
 * Keeps the cloud copy of the note path-info list in step with local moves, deletes and restores,
 * and stores a shared upload-error list in the cloud. Most changes end in
 * mergeCloudPathInfoAndUpload, which fetches the server list through getServerInfoList, merges it
 * into FilePathInfoManager2's local list and uploads the local file through uploadInfoListFile.
 * Entry points that touch the network check connectivity, take a per-panel sync lock from Locker
 * and release it in a finally block. Deletions are written to NoteDeletesRecord and saved first;
 * an id leaves that record only after its cloud files are gone, so an unfinished deletion stays
 * recorded.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.core.NoteEventManager
import com.britefen.note.paint.core.NoteNetManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteInfo
import com.britefen.note.paint.misc.AtomicInteger
import com.britefen.note.paint.net.Locker
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.PanelConstants
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog

/**
 * Stateless apart from the companion's uploadInfoLock flag, so every entry point is called on the
 * class itself.
 */
class NoteNetManager2 {
    companion object {
        //新方案网盘合并列表并且上传新的列表
        private var uploadInfoLock : AtomicInteger = AtomicInteger(0)
        /**
         * Uses uploadInfoLock as a busy flag: the first caller sets it to 1 and later calls return
         * at once until it drops back to 0. The flag is cleared only after the delayed background
         * work finishes, so calls made during the one-second delay or the upload are dropped, not
         * queued. When logged in, the caller returns right away and the merge runs later on its
         * own thread.
         */
        fun mergeCloudPathInfoAndUpload(){
            //多次触发只响应一次
            synchronized(uploadInfoLock) {
                // The test and the set share one monitor, so two threads cannot both see 0 and
                // both start a merge.
                if (uploadInfoLock.get() > 0) {
                    return
                }
                uploadInfoLock.set(1)
            }

            if (!NoteNetManager.hasNetSyncUser()) {
                //未登录时只保存pathInfoFile到本地
                try {
                    FilePathInfoManager2.saveInFoToFile()
                } finally {
                    // Cleared in finally so a failing local save cannot leave the flag at 1, which
                    // would block all later merges.
                    uploadInfoLock.set(0)
                }
                return
            }

            Utils.runInNewThread(1000) {//延时一秒再执行
                try {
                    //获取网盘pathInfo.json
                    val serverInfoList = getServerInfoList()
                    // A null list (no sync manager, failed download or unreadable file) skips the
                    // merge, and the local list is uploaded over the cloud copy.
                    serverInfoList?.let {//如果获取到云端列表
                        // A server list at version 0 is not merged, so the upload replaces it with
                        // the local list.
                        if (it.version > 0) { //并且云端列表有版本
                            FilePathInfoManager2.mergeInfoList(it)  //与本地列表合并
                            Utils.sleep(1000)
                        }
                        uploadInfoListFile(it)      //上传本地列表
                    }?:uploadInfoListFile(null)  //直接上传本地列表
                } finally {
                    // Reset whether or not the upload succeeded, so the next change can trigger a
                    // new merge.
                    uploadInfoLock.set(0)
                }
            }
        }

        /**
         * Only the path-info list is synced here; note files are not transferred. Null or
         * directory targets are ignored. The sync lock covers only the scheduling of the merge,
         * because the merge itself runs on a separate delayed thread.
         */
        fun netMoveNote(manager: PanelManager, targetInfo : PathInfo?){
            if(targetInfo == null || targetInfo.isDir){
                XLog.dbg("netMoveNote# sourceInfo = null || sourceInfo is dir")
                return
            }
            Utils.runInNewThread {
                val netManager = NoteNetManager.netSyncManager ?: return@runInNewThread

                var isConnected = netManager.isConnected(manager.context)

                // A null lock means another sync holds it, and the whole step is skipped.
                val lock = Locker.addSyncLock(manager) ?: return@runInNewThread
                try {
                    if(isConnected){
                        mergeCloudPathInfoAndUpload()
                    }
                } finally {
                    Locker.unLock(manager, lock)
                }

            }
        }

        /**
         * Same flow as netMoveNote, but the target is looked up by id and must be a directory.
         */
        fun netMoveDir(manager: PanelManager,targetId  : String){
            val sourceInfo = FilePathInfoManager2.getPathInfoFromId(targetId)
            if(sourceInfo == null || !sourceInfo.isDir){
                return
            }
            Utils.runInNewThread {
                val netManager = NoteNetManager.netSyncManager ?: return@runInNewThread

                var isConnected = netManager.isConnected(manager.context)

                val lock = Locker.addSyncLock(manager) ?: return@runInNewThread
                try {
                    if(isConnected){
                        mergeCloudPathInfoAndUpload()
                    }
                } finally {
                    Locker.unLock(manager, lock)
                }

            }

        }

        /**
         * Returns true whether the merge was scheduled or dropped as a duplicate.
         */
        fun netMoveOrRenameInfo(targetId  : String) :Boolean{
            mergeCloudPathInfoAndUpload()
            return true
        }

        /**
         * The id is recorded and saved before any network check, so the deletion persists even
         * with no sync manager or no connection. Returns false with no sync manager; otherwise
         * returns the connection state, or the package-delete result when the lock was taken and
         * the device is online.
         */
        fun netDeleteNote(manager: PanelManager,targetId : String,deleteCloudOnly: Boolean = false) : Boolean{
            //ids合并到删除记录中
            NoteDeletesRecord.add(targetId)
            NoteDeletesRecord.save()

            val netManager = NoteNetManager.netSyncManager ?: return false

            var isConnected = netManager.isConnected(manager.context)
            XLog.dbg("synced: $isConnected")

            // When the lock is busy this returns true if online, even though nothing was deleted
            // and the id stays in the record.
            val lock = Locker.addSyncLock(manager) ?: return isConnected
            try {
                if (isConnected) {
                    isConnected = netDeleteNotePackage(netManager, targetId, deleteCloudOnly)
                }
            }finally {
                Locker.unLock(manager, lock)
            }

            return isConnected

        }

        private fun getDeletesNoteIds(): MutableList<String> {
            return NoteDeletesRecord.deletes
        }
        /**
         * Works on a freshly downloaded server list and returns false if none is available. An id
         * absent from that list deletes nothing and returns true, and the id stays in
         * NoteDeletesRecord. For a directory, every descendant from InfoList.listDeep is handled
         * too. The first failed file deletion returns false and leaves the record unchanged. On
         * success, the target is flagged cd for cloud-only deletion or rcl otherwise, and its id
         * is removed from the record.
         */
        fun netDeleteNotePackage(netSyncManager: NetSyncManager, targetId: String, deleteCloudOnly: Boolean = false, updatePathInfo : Boolean = true): Boolean {
            XLog.dbg("-----------netDeleteNotePackage------------")
            //-------通知服务端删除---------------//
            //获取网盘pathInfo.json
            val serverInfoList = getServerInfoList() ?: return false
            var needUploadInfo = false
            serverInfoList.getPathInfoFromId(targetId)?.let { serverTargetInfo ->
                needUploadInfo = true
                val infos = arrayListOf(serverTargetInfo)

                val t = Utils.currentTime()
                if (serverTargetInfo.isDir) {//待删除的目录：加入子节点
                    infos.addAll(InfoList.listDeep(serverTargetInfo, serverInfoList, true, true))
                }
                // Debug timing of the listDeep call, with the number of nodes collected.
                XLog.dbg("netDeleteNotePackage children: ${Utils.currentTime() - t}, ${infos.size}")
                for (info in infos) {
                    val path = serverInfoList.getServerRealFilePath(info, netSyncManager)

                    XLog.dbg("net delete path: $path")
                    // existFile is checked first, so a file already missing on the server counts
                    // as deleted, not as a failure.
                    if (netSyncManager.existFile(path) && !NoteNetManager.deleteFile(netSyncManager, path)) {
                        XLog.error("net delete note file error")
                        return false
                    }
                    // Each note's resource directory is deleted alongside the note file, and a
                    // failure here also aborts with false.
                    val resRPath = PanelManager.removeNoteDir(NoteInfo.getResDir(path))
                    if (netSyncManager.existFile(resRPath) && !NoteNetManager.deleteFile(netSyncManager, resRPath)) {
                        return false
                    }
                }

                if(deleteCloudOnly){
                    serverTargetInfo.cd = true
                }else {
                    serverTargetInfo.rcl = true
                }
                NoteDeletesRecord.remove(targetId)
                NoteDeletesRecord.save()
            }

            // With updatePathInfo false the caller can delete several ids and run a single merge
            // afterward.
            if (needUploadInfo && updatePathInfo) {
                mergeCloudPathInfoAndUpload()
            }
            return true
        }

        /**
         * Forwards with updatePathInfo set to true, so each single delete schedules its own merge.
         */
        fun netDeleteNotePackage(netSyncManager: NetSyncManager, targetId: String, deleteCloudOnly: Boolean = false): Boolean {
            return netDeleteNotePackage(netSyncManager, targetId, deleteCloudOnly, true)
        }


        /** 批量删除, 使用id列表 */
        fun netDeleteNotes(manager: PanelManager ,ids : ArrayList<String>,deleteCloudOnly: Boolean = false) : Boolean{
            // Debug dump of the local list before deletion.
            FilePathInfoManager2.infoList.dbg("netDeleteNotes")
            // Unlike netDeleteNote, this returns before the ids are recorded when there is no sync
            // manager.
            val netManager = NoteNetManager.netSyncManager ?: return false

            var synced = netManager.isConnected(manager.context)

            //ids合并到删除记录中
            for(id in ids){
                NoteDeletesRecord.add(id)
            }
            NoteDeletesRecord.save()

            // Offline: the ids stay in the saved record and false is returned.
            if(!synced){
                return synced
            }
            // synced is true at this point, so a busy lock returns true with nothing deleted.
            val lock = Locker.addSyncLock(manager) ?: return synced
            try {
                synced = netDeleteNotePackages(netManager, ids,deleteCloudOnly)
            } finally {
                Locker.unLock(manager, lock)
            }


            return synced
        }

        /** 删除网盘文件, 使用id列表 */
        fun netDeleteNotePackages(netSyncManager: NetSyncManager, ids: ArrayList<String>,deleteCloudOnly: Boolean = false): Boolean {
            //-------通知服务端删除---------------//
            //获取网盘pathInfo.json
            val serverInfoList = getServerInfoList() ?: return false
            var needUploadInfo = false
            // Unlike the single-id version, a failed note deletion does not stop the loop:
            // allDeleted keeps the id in the record, and resource-directory failures are ignored.
            // The result is true even when some deletions failed or no id was found on the server.
            for(id in ids) {
                serverInfoList.getPathInfoFromId(id)?.let { serverTargetInfo ->
                    needUploadInfo = true
                    val infos = arrayListOf(serverTargetInfo)

                    //加入所有子节点
                    if (serverTargetInfo.isDir) {
                        infos.addAll(InfoList.listDeep(serverTargetInfo, serverInfoList, true, true))
                    }

                    var allDeleted = true
                    for (info in infos) {
                        val path = serverInfoList.getServerRealFilePath(info, netSyncManager)
                        XLog.dbg("#net delete path: $path")
                        if (netSyncManager.existFile(path) && !NoteNetManager.deleteFile(netSyncManager, path)) {
                            XLog.error("net delete note file error")
                            allDeleted = false
                        }
                        val resRPath = PanelManager.removeNoteDir(NoteInfo.getResDir(path))
                        if (netSyncManager.existFile(resRPath) && !NoteNetManager.deleteFile(netSyncManager, resRPath)) {
                            //删除失败时忽略
                        }
                    }

                    if(deleteCloudOnly){
                        serverTargetInfo.cd = true
                    }else {
                        serverTargetInfo.rcl = true
                    }
                    if (allDeleted) {
                        NoteDeletesRecord.remove(id)
                    }
                }
            }
            // Saved once after the loop, covering every id removed above.
            NoteDeletesRecord.save()

            if (needUploadInfo){
                mergeCloudPathInfoAndUpload()
            }
            return true
        }

        /** 恢复笔记, 使用id列表  */
        fun restoreNoteFile(ids : ArrayList<String>,manager: PanelManager){
            // Runs on a background thread and quietly skips the restore when there is no sync
            // manager, no connection or no free lock. Once the lock is taken, the recycle-sync
            // flag is set for the duration, any exception turns the result into false, and
            // handleCloudSyncEnd is always called with that result.
            Utils.runInNewThread {
                val netManager = NoteNetManager.netSyncManager ?: return@runInNewThread

                var synced = netManager.isConnected(manager.context)
                if (!synced)
                    return@runInNewThread

                XLog.dbg("synced: $synced")

                val lock = Locker.addSyncLock(manager) ?: return@runInNewThread
                try {
                    Locker.setUploadRecycleSynchronizing(true)
                    //开始从回收站恢复文件
                    synced = netRestoreNote(manager, ids)
                }catch (e : Exception){
                    XLog.error("net restore note error: ${e.message}")
                    synced = false
                } finally {
                    Locker.unLock(manager, lock)
                    Locker.setUploadRecycleSynchronizing(false)
                    NoteEventManager.handleCloudSyncEnd(manager, synced, false)
                }
            }
        }

        /**
         * Ids not found on the server list are skipped. Returns false only when the server list
         * cannot be fetched; otherwise true, whatever the per-note uploads did.
         */
        internal fun netRestoreNote(manager: PanelManager,ids : ArrayList<String>):Boolean{
            //-------通知服务端恢复---------------//
            //获取网盘pathInfo.json
            val serverInfoList = getServerInfoList() ?: return false
            val localInfoList = FilePathInfoManager2.infoList
            var needUploadInfo = false
            for(id in ids) {
                val serverTargetInfo = serverInfoList.infos.firstOrNull {
                    it.id == id
                }
                val targetInfo = FilePathInfoManager2.getPathInfoFromId(id)
                if(serverTargetInfo == null) {
                    continue
                }
                // Only server nodes that also exist locally are handled: directories may be
                // reparented, and notes are uploaded again from local storage.
                if(serverTargetInfo.isDir) {//文件夹恢复
                    //逐一查找该目录的子节点
                    for (serverInfo in serverInfoList.infos.getSubList{ serverInfoList.isChildOf(it, serverTargetInfo)}) {
                        //本地列表中对应的节点，本地不存在则略过
                        val localInfo = localInfoList.infos.find {lInfo->
                            lInfo.id == serverInfo.id
                        }?:continue

                        if(localInfo.isDir) {
                            // Only direct children of the restored directory get the local parent
                            // id and modification time. For example, a child with pid equal to the
                            // target's id takes localInfo.pid; deeper descendants keep their pid.
                            if(serverInfo.pid == serverTargetInfo.id) {
                                serverInfo.pid = localInfo.pid
                                serverInfo.lmf = localInfo.lmf//最后修改本地
                            }
                            continue
                        } else {
                            val filePath = FilePathInfoManager2.infoList.getRealFilePath(localInfo)
                            // The note is uploaded only when both its file and the sibling path
                            // with the note suffix replaced by "__res__" exist locally.
                            if(File(filePath).exists() && File(filePath.replace(PanelConstants.NOTE_FILE_SUFFIX, "__res__")).exists()) {//本地存在此笔记才需要上传
                                NoteNetManager.syncNote(manager, null,filePath, NoteNetManager.SyncNoteType.upload)
                            }
                            continue
                        }
                    }

                    // A directory with no local counterpart is dropped from the server list;
                    // otherwise it leaves the recycle bin under its local name.
                    val isMerge = targetInfo == null
                    if (isMerge){//合并丢弃冲突节点
                        serverInfoList.infos.remove(serverTargetInfo)//移除此目录
                    } else {//覆盖到原目录
                        serverTargetInfo.rcl = false//取消回收站标记
                        serverTargetInfo.n = targetInfo!!.n//使用本地名称
                    }

                    needUploadInfo = true
                }else {//文件则直接恢复
                    if(targetInfo != null){
                        NoteNetManager.syncNote(manager,null,FilePathInfoManager2.infoList.getRealFilePath(targetInfo), NoteNetManager.SyncNoteType.upload)
                        serverTargetInfo.rcl = false //取消回收站标记
                    }
                }
            }

            // Only directory restores trigger a path-info merge here.
            if(needUploadInfo) {
                mergeCloudPathInfoAndUpload()
            }
            return true
        }



        //获取服务端存储结构列表
        fun getServerInfoList(): InfoList? {
            // Returns null with no sync manager, on a failed download or on a parse error, which
            // is logged. The temp name combines the current time with a 4-character UUID, and the
            // temp file is deleted whatever the outcome.
            val netManager = NoteNetManager.netSyncManager ?: return null

            var infoList : InfoList? = null

            val fp = PanelManager.TEMP_DIR + "/list" + Utils.currentTime() + Utils.getUUID(4)
            val file = File(fp)
            // Removes any leftover file with the same name before the download writes to it.
            if (file.exists()) {
                file.delete()
            }
            val serverInfoListPath = FilePathInfoManager2.getPathInfoFileRelativePath()
            if (netManager.downloadFile(serverInfoListPath, file)) {
                try {
                    XLog.dbg("getServerInfoList: ${file.length()}")
                    infoList = FilePathInfoManager2.readInfoList(file)
                }catch (e : Exception){
                    XLog.error("getServerInfoList error", e)
                }
            }
            file.delete()

            return infoList
        }

        //网盘上传本地的pathInfo.json
        fun uploadInfoListFile(infoList: InfoList?):Boolean {
            // Uploads a copy of FilePathInfoManager2.pathInfoFile whatever list is passed in, and
            // returns false when there is no sync manager or on any exception.
            val netManager = NoteNetManager.netSyncManager ?: return false
            XLog.dbg("uploadIfoListFile")
            try{
                val tmpFile = File(PanelManager.TEMP_DIR + "/infolist" + Utils.getUUID(8))
                FileUtils.copyFile(FilePathInfoManager2.pathInfoFile, tmpFile)

                //上传临时文件
                var result = NoteNetManager.uploadFile(
                    netManager,
                    FilePathInfoManager2.getPathInfoFileRelativePath(),
                    tmpFile
                )
                tmpFile.delete()
                return result
            }catch (e : Exception){
                return false
            }
        }

        //网盘上传错误记录列表
        fun uploadErrorList(errorList: UploadErrorList):Boolean {
            // Stamps the device id, serializes the list to JSON in a temp file and uploads it to
            // the fixed path pathinfo/error.json. That replaces whatever list was stored there
            // before. Any exception gives false.
            val netManager = NoteNetManager.netSyncManager ?: return false
            XLog.dbg("----------------uploadErrorList-------------------")
            try{
                val tmpFile = File(PanelManager.TEMP_DIR + "/error_list_" + Utils.getUUID(8))

                errorList.device = Utils.getDeviceId()
                val jsonStr = Utils.gsonToString(errorList)

                Utils.writeToFile(tmpFile.absolutePath,jsonStr)

                var result = NoteNetManager.uploadFile(
                    netManager, "pathinfo/error.json", tmpFile)
                tmpFile.delete()
                return result
            }catch (e : Exception){
                return false
            }
        }

        //网盘下载错误记录列表
        fun downloadErrorList():UploadErrorList? {
            // Reads the same fixed path pathinfo/error.json. Returns null with no sync manager, on
            // a failed download, when parsing yields null or on an exception. The temp file is
            // removed in finally on every path.
            val netManager = NoteNetManager.netSyncManager ?: return null
            XLog.dbg("--------------------downloadErrorList----------------------")

            val tmpFile = File(PanelManager.TEMP_DIR + "/error_list_" + Utils.getUUID(8))
            try{

                if (netManager.downloadFile("pathinfo/error.json", tmpFile)) {
                    val str = Utils.readFromFile(tmpFile.absolutePath)

                    val errList : UploadErrorList? = Utils.stringToGson(str, UploadErrorList())

                    if (errList != null) {
                        return errList
                    }
                }
            }catch (e : Exception){
                XLog.error("downloadErrorList error", e)
            } finally {
                tmpFile.delete()
            }
            return null
        }

    }
}
