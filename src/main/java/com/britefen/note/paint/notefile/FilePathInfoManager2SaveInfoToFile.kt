/*
 * When invoked, makes the save list match the live info list: it clears the save list's entries,
 * adds all live entries in their current order, and copies version, last update time and device
 * across.
 */
package com.britefen.note.paint.notefile

object FilePathInfoManager2SaveInfoToFile : Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2.saveInfoList.infos.clear()
        FilePathInfoManager2.saveInfoList.infos.addAll(FilePathInfoManager2.infoList.infos)
        FilePathInfoManager2.saveInfoList.version = FilePathInfoManager2.infoList.version
        FilePathInfoManager2.saveInfoList.lastUpdateTime = FilePathInfoManager2.infoList.lastUpdateTime
        FilePathInfoManager2.saveInfoList.device = FilePathInfoManager2.infoList.device
    }
}
