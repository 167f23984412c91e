/*
 * Filter predicate that keeps a path info only when isChildOf reports it under dir.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2ListChildrenDeep(private val dir: PathInfo) :
    Function1<PathInfo, Boolean> {
    override fun invoke(it: PathInfo): Boolean {
        return FilePathInfoManager2.isChildOf(it, dir)
    }
}
