/*
 * Filter predicate that keeps path infos whose id is absent from the shared hide list.
 */
package com.britefen.note.paint.notefile

internal object FilePathInfoManager2ListFilePaths : Function1<PathInfo, Boolean> {
    override fun invoke(it: PathInfo): Boolean {
        return !FilePathInfoManager2.hideList.contains(it.id)
    }
}
