/*
 * Returns true only when the given id string is in the shared hide list.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2IsHideItemById(private val id: String) : Function0<Boolean> {
    override fun invoke(): Boolean {
        return FilePathInfoManager2.hideList.contains(id)
    }
}
