/*
 * Persists FilePathInfoManager2.saveInfoList as JSON when invoked, and runs initPathInfo first
 * when built with version 0. The write holds the list's lock and goes to a .tmp file that is then
 * rotated into place, so the main file is replaced only after the full JSON is written.
 * saveInfoLock is reset to 0 in every outcome, including failures.
 */
package com.britefen.note.paint.notefile

import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils
import com.britefen.note.paint.utils.Utils
import com.britefen.note.paint.utils.XLog
import com.britefen.note.paint.utils.synchronized_

class SaveInfoToFileAction(private val version: Int): () -> Unit {
    override fun invoke() {
        try {
            if (version == 0) FilePathInfoManager2.initPathInfo()

            synchronized_(FilePathInfoManager2.saveInfoList) {
                FilePathInfoManager2.saveInfoList.version = FilePathInfoManager2.currentVersion
                val path = FilePathInfoManager2.PATH_INFO_FILE_PATH
                val tmp1 = path + ".tmp"
                val tmp2 = path + ".tmp2"
                val tmp3 = path + ".tmp3"
                try {
                    if (File(path).exists()) {
                        FileUtils.deleteFile(File(tmp1))
                        FileUtils.copyFile(File(path), File(tmp2)) // 复制源文件覆盖备份文件
                    }
                    val jsonStr = Utils.gsonToString(FilePathInfoManager2.saveInfoList)

                    Utils.saveToFile(tmp1, jsonStr)
                    if (File(path).exists()) {
                        // After the rotation, the previous main file sits at .tmp, and a copy of
                        // it made earlier sits at .tmp2.
                        FileUtils.renameOrMoveFile(File(path), File(tmp3)) // 把源文件命名为备份
                        FileUtils.renameOrMoveFile(File(tmp1), File(path)) // 把最新文件修改为源文件
                        FileUtils.renameOrMoveFile(File(tmp3), File(tmp1)) // 把备份文件设置为临时
                    } else {
                        FileUtils.renameOrMoveFile(File(tmp1), File(path)) // 把最新文件修改为源文件
                    }
                } catch (e: Exception) {
                    // write failures are logged
                    XLog.error("save path info", e)
                }
            }
        } catch (e: Exception) {
            XLog.error("save user data", e)
        } finally {
            // Runs in finally, so this action never leaves the lock set.
            FilePathInfoManager2.saveInfoLock.set(0)
        }
    }
}
