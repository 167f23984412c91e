/*
 * Holds a dir and, when invoked, passes it to _checkInfoList.
 */
package com.britefen.note.paint.notefile

private class FilePathInfoManager2CheckInfoList(private val dir: String) : Function0<Unit> {
    override fun invoke() {
        FilePathInfoManager2._checkInfoList(dir)
    }
}
