/*
 * When invoked, adds the path's id to the shared hide list unless it is already present, keeping
 * entries unique.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2AddHideItem(private val pathInfo: PathInfo) : Function0<Unit> {
    override fun invoke() {
        if (!FilePathInfoManager2.hideList.contains(pathInfo.id)) {
            FilePathInfoManager2.hideList.add(pathInfo.id)
        }
    }
}
