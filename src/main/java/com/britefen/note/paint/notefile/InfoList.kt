package com.britefen.note.paint.notefile

import com.britefen.note.paint.core.PanelManager
import com.britefen.note.paint.net.NetItem
import com.britefen.note.paint.storage.File
import com.britefen.note.paint.utils.FileUtils

inline fun <T> ArrayList<T>.getSubList(predicate: (T) -> Boolean): ArrayList<T> {
    val subList = arrayListOf<T>()
    // Iterates over a copy, so a predicate that changes this list does not break the loop.
    for (i in ArrayList<T>(this)) {
        if (predicate(i))
            subList.add(i)
    }
    return subList
}

fun NetItem.toFileInfo(): PathInfo {
    val info = PathInfo()
    val path = PanelManager.addNoteDir(this.path)
    // A known path keeps its id and pid; only a new path gets a fresh id.
    val oldInfo = FilePathInfoManager2.getFileInfoFromPath(path)
    if (oldInfo == null) {
        info.createId(PanelManager.isNotePath(path), PanelManager.removeAppDir(path), false)
    } else {
        info.id = oldInfo.id
        info.pid = oldInfo.pid
    }

    info.n = File(path).name
    // Both path and vPath carry the "note/" prefix.
    info.path = FileUtils.removeDoubleSeparator("note/" + this.path)
    info.vPath = FileUtils.removeDoubleSeparator("note/" + this.path)
    return info
}
