/*
 * When invoked, removes the path's id from the shared hide list if present, and does nothing
 * otherwise.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2RemoveHideItem(private val pathInfo: PathInfo) : Function0<Unit> {
    override fun invoke() {
        if (FilePathInfoManager2.hideList.contains(pathInfo.id)) {
            FilePathInfoManager2.hideList.remove(pathInfo.id)
        }
    }
}
