/*
 * Returns true only when the given path's id is in the shared hide list.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2IsHideItem(private val pathInfo: PathInfo) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return FilePathInfoManager2.hideList.contains(pathInfo.id)
    }
}
