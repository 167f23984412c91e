/*
 * When invoked, tells each registered listener, in list order, about info through
 * onDeletedUpdated.
 */
package com.britefen.note.paint.notefile

internal class FilePathInfoManager2OnDeletedUpdated(private val info: PathInfo) : Function0<Unit> {
    override fun invoke() {
        for (listener in FilePathInfoManager2.listeners) {
            listener.onDeletedUpdated(info)
        }
    }
}
