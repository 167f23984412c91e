/*
 * Keeps the note-ware index (a list of path entries) in step between the local copy and the
 * server, and keeps a usn counter. Most server edits follow one path: download the index into a
 * temp file named from the current time, parse it, change the entries in memory, write the JSON
 * back to that same file, upload it, then delete the temp file. A call returns true only when
 * something changed and the upload reported success. Download failures, parse failures and
 * swallowed exceptions all return false.
 */
package com.britefen.note.paint.misc

import com.britefen.note.paint.core.NetSyncManager
import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.gson.NoteWareFileInfo
import com.britefen.note.paint.gson.NoteWareInfo
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.NoteFileUtils
import com.britefen.note.paint.utils.Utils

object NetSyncUtils {


    /**
     * 网络同步对服务器上的notewareinfo文件移动对应的目录节点路径
     */
    fun netMoveServerNoteDirWareInfo(netSyncManager:NetSyncManager, path: String, toPath: String):Boolean
    {
        // The temp file is both the download target and the upload source, and it is removed at
        // the end on every path out.
        val tempPath =  PanelManager.TEMP_DIR + Utils.currentTime()
        val tempFile = File(tempPath)
        var result =false
        var update = false
        // If the download fails, nothing is edited and false is returned.
        if (netSyncManager.downloadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)) {
            val info = NoteFileUtils.getNoteWareInfoFromFile(tempPath)
            if(null != info)
            {
                for ( file in info.files ) {

                    // A prefix match moves the node and all its descendants: with path "a/" and
                    // toPath "b/", the entry "a/x" becomes "b/" + "x" = "b/x".
                    if(file.path.startsWith(path))
                    {
                        update = true
                        file.path = toPath + file.path.substring(path.length)
                    }

                }
                // Nothing is uploaded when no entry matched, so an unchanged index yields false
                // even though the download worked.
                if(update) {

                    // Any exception from the write or the upload is swallowed and leaves result
                    // false.
                    try {
                        Utils.writeToFile(tempPath, Utils.gsonToString(info))
                        result = netSyncManager.uploadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)

                    } catch (e: Exception) {
                    }
                }
            }
        }
        if (tempFile.exists()) {
            tempFile.delete()
        }

        return result
    }


    /**
     * 网络同步对服务器上的notewareinfo文件移动对应的节点路径
     */
    fun netMoveServerNoteWareInfo(netSyncManager:NetSyncManager, path: String, toPath: String):Boolean
    {
        val tempPath =  PanelManager.TEMP_DIR + Utils.currentTime()
        val tempFile = File(tempPath)
        var result =false
        var update = false
        if (netSyncManager.downloadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)) {
            val info = NoteFileUtils.getNoteWareInfoFromFile(tempPath)
            if(null != info)
            {
                for ( file in info.files ) {

                   // This is an exact match, and the break means only the first matching entry is
                   // renamed.
                   if(path == file.path)
                    {
                        file.path = toPath
                        update = true
                        break
                    }

                }
                if(update) {

                    try {
                        Utils.writeToFile(tempPath, Utils.gsonToString(info))
                        result = netSyncManager.uploadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)

                    } catch (e: Exception) {
                    }
                }
            }
        }
        if (tempFile.exists()) {
            tempFile.delete()
        }

        return result
    }

    /**
     * 网络同步添加服务器上的notewareinfo文件对应的节点路径
     */
    fun netAddServerNoteWareInfo(netSyncManager:NetSyncManager, news : NoteWareFileInfo):Boolean
    {
        val tempPath =  PanelManager.TEMP_DIR + Utils.currentTime()
        val tempFile = File(tempPath)
        var result =false
        // Starts true so the entry is added unless one with the same path already exists; a
        // duplicate gives false with no upload.
        var update = true
        if (netSyncManager.downloadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)) {
            val info = NoteFileUtils.getNoteWareInfoFromFile(tempPath)
            if(null != info)
            {
                for ( file in info.files ) {

                    if(news.path == file.path)
                    {
                        update = false
                        break
                    }

                }
                if(update) {

                    try {
                        info.files.add(news)

                        Utils.writeToFile(tempPath, Utils.gsonToString(info))
                         result = netSyncManager.uploadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)

                    } catch (e: Exception) {
                    }
                }
            }
        }
        if (tempFile.exists()) {
            tempFile.delete()
        }

        return result
    }


    /**
     * 删除本地的notewareinfo对应节点的配置
     */
    fun removeLocalNoteWareInfo(remove : NoteWareFileInfo):Boolean
    {
        // A trailing "/" marks a directory, which removes the entry and every descendant; a plain
        // file removes only the last matching entry.
        val isDir = remove.path.endsWith("/")
        var result =false
        var update = false
        // Separators are stripped on both sides, so "a/" and "a" compare equal.
        val removePath = FileUtils.removeLastSeparator(remove.path)

        val info = NoteFileUtils.getLocalNoteWareInfo()
        if(null != info) {

            //从后向前删除
            for (index in info.files.size - 1 downTo 0) {

                // Walking from the end lets removeAt drop items without shifting the indices still
                // to be visited.
                val file = info.files[index]
                val p = FileUtils.removeLastSeparator(file.path)
                if (removePath == p) {
                    info.files.removeAt(index)
                    update = true
                    if (!isDir) {
                        break
                    }
                } else {
                    // Appending "/" keeps siblings with a shared prefix: removePath "notes"
                    // removes "notes/x" but not "notes2/x".
                    if (isDir && p.startsWith(removePath + "/")) {
                        info.files.removeAt(index)
                        update = true
                    }
                }
            }
        }

        if(update)
        {
            // info cannot be null here, because update is only set inside the non-null branch.
            NoteFileUtils.writeNoteWareInfo(info!!)
            result = true
        }
        // Returns false when there is no local index or no entry matched.
        return result
    }


    /**
     * 网络同步删除服务器上的notewareinfo文件对应的节点路径
     */
    fun netRemoveServerNoteWareInfo(netSyncManager:NetSyncManager, remove : NoteWareFileInfo):Boolean
    {
        val tempPath =  PanelManager.TEMP_DIR + Utils.currentTime()
        val tempFile = File(tempPath)
        val isDir = remove.path.endsWith("/")
        var result =false
        var update = false
        val removePath = FileUtils.removeLastSeparator(remove.path)
        if (netSyncManager.downloadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)) {
            val info = NoteFileUtils.getNoteWareInfoFromFile(tempPath)
            if(null != info)
            {

                //从后向前删除
                for (index in info.files.size-1 downTo 0) {

                    // Same backward removal as removeLocalNoteWareInfo, applied to the downloaded
                    // server copy before it is uploaded.
                    val file = info.files[index]
                    val p = FileUtils.removeLastSeparator(file.path)
                    if(removePath == p)
                    {
                        info.files.removeAt(index)
                        update = true
                        if(!isDir)
                        {
                            break
                        }
                    }else
                    {
                        if(isDir && p.startsWith(removePath + "/"))
                        {
                            info.files.removeAt(index)
                            update = true

                        }
                    }

                }

                if(update) {

                    try {
                        Utils.writeToFile(tempPath, Utils.gsonToString(info))
                        result = netSyncManager.uploadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)

                    } catch (e: Exception) {
                    }
                }
            }
        }
        if (tempFile.exists()) tempFile.delete()

        return result
    }


    /**
     * 更新服务器上的文件配置列表
     */
    fun netUpdateServerNoteWareInfo(syncManager: NetSyncManager,info :NoteWareInfo):Boolean
    {
        // Overwrites the server index with the given info without reading the server copy first;
        // any exception returns false.
        try {
            val tempPath =  PanelManager.TEMP_DIR + Utils.currentTime()
            val tempFile = File(tempPath)
            // Clears any leftover file of the same name so the write starts empty.
            if (tempFile.exists()) {
                tempFile.delete()
            }
            tempFile.createNewFile()
            Utils.writeToFile(tempPath, Utils.gsonToString(info))
            val result = syncManager.uploadFile( PanelManager.noteWareInfoFileRelativePath, tempFile)
            tempFile.delete()
            return result

        }catch (e:Exception)
        {
            return false
        }
    }


    /**
     * 读取本地笔记数据的usn数值
     */
 fun getLocalNoteUusn() :Long
 {

     // A missing file gives 0, as does a read or parse error or a null parse result.
     val path = PanelManager.noteDataInfoFilePath
     val file = File(path)
     if (!file.exists()) {

         return 0
     }

     try {

         val info =  Utils.readFromFile(path)
         val n =  Utils.stringToGson(info, NoteDataInfo())
         if (n != null) {

             return n.usn
         }

     } catch (e: Exception) {

     }
     return 0
 }

    /**
     * 更新本地的usn数值到服务器
     */
 fun updateLocalNoteUsnToNet(syncManager: NetSyncManager,add:Boolean) :Boolean
 {
     // Increments the local usn by one, saves it, then uploads the file and returns the upload
     // result.
     val path = PanelManager.noteDataInfoFilePath
     val file = File(path)
     if (!file.exists()) {

           val n =NoteDataInfo()
           // With no local file the counter starts from 0, so the first stored and uploaded usn is
           // 1.
           n.usn ++
         try{
             Utils.writeToFile(path, Utils.gsonToString(n))
             //上传到服务器
             return syncManager.uploadFile(PanelManager.noteDataInfoFileRelativePath, file)
         }catch (e :Exception)
         {
             return false
         }

     }

     try {

         val info =  Utils.readFromFile(path)
         val n =  Utils.stringToGson(info, NoteDataInfo())
         if (n != null) {
             // For example, a stored usn of 4 is written back as 5 before the upload.
             n.usn ++
             Utils.writeToFile(path, Utils.gsonToString(n))
             return syncManager.uploadFile(PanelManager.noteDataInfoFileRelativePath, file)

         }

     } catch (e: Exception) {

     }
         // If the upload throws after the write, the local usn stays incremented while false is
         // returned.
         return false
 }

    /**
     * 将需要更新的关联笔记，将关联的节点信息插入列表
     */
    fun addPathToUpdateNodeList(updateNodeList:MutableList<String>,path:String)
    {
        // Maps the note path to its node file path and adds it only if absent, so the list holds
        // no duplicates.
        val nodePath = NoteFileUtils.getNoteFileForNote(path)
        if(!updateNodeList.contains(nodePath))
        {
            updateNodeList.add(nodePath)
        }
    }


}
