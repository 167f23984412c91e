/*
 * When invoked, appends ns then rs to the shared info list without clearing it, so calling twice
 * adds every entry twice.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2InitPathInfoAddAll(private val ns: ArrayList<PathInfo>, private val rs: ArrayList<PathInfo>) :
    Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2.infoList.infos.addAll(ns)
        FilePathInfoManager2.infoList.infos.addAll(rs)
    }
}
