/*
 * When invoked, replaces the shared info list's entries with ns followed by rs, so repeated calls
 * do not stack duplicates.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2InitPathInfo(private val ns: ArrayList<PathInfo>, private val rs: ArrayList<PathInfo>) :
    Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2.infoList.infos.clear()
        FilePathInfoManager2.infoList.infos.addAll(ns)
        FilePathInfoManager2.infoList.infos.addAll(rs)
    }
}
