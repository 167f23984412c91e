/*
 * When invoked, removes all the given path infos from the shared info list in a single removeAll
 * call.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2RemoveDumpIds(private val deleteInfos: ArrayList<PathInfo>) :
    Function0<Unit> {
    override fun invoke() {
        for (item in deleteInfos) {
        }
        FilePathInfoManager2.infoList.infos.removeAll(deleteInfos)
    }
}
